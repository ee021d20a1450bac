// Stand-in for the host's document listener that reports every kind of change to one method.
package com.im.commons.ui.beans;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class DocumentAdapter implements DocumentListener {

    public abstract void change(DocumentEvent e);

    @Override
    public void insertUpdate(DocumentEvent e) {
        change(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        change(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        change(e);
    }
}
