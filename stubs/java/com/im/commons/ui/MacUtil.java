// Stand-in for the host's look helpers: panels painted opaque or see-through.
package com.im.commons.ui;

import javax.swing.JComponent;

public final class MacUtil {

    private MacUtil() {
    }

    public static void setOpaque(JComponent component) {
        component.setOpaque(true);
    }

    public static void setTransparent(JComponent... components) {
        for (JComponent c : components) {
            c.setOpaque(false);
        }
    }
}
