// Stand-in for the host's list renderer of data items: shows an item's name.
package com.chemaxon.df.ui.util;

import com.im.df.api.ddl.DFItem;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class DFObjectListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
        return super.getListCellRendererComponent(list, value instanceof DFItem ? ((DFItem) value).getName() : value,
                index, selected, focus);
    }
}
