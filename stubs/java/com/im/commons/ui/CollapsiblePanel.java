// Stand-in for the host's collapsible panel: a header button that shows and hides the content.
package com.im.commons.ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class CollapsiblePanel {

    private final JPanel panel = new JPanel(new BorderLayout());

    private CollapsiblePanel(final JComponent content, final String title) {
        final JButton header = new JButton();
        header.setHorizontalAlignment(SwingConstants.LEFT);
        header.setBorderPainted(false);
        header.setContentAreaFilled(false);
        header.addActionListener(e -> {
            content.setVisible(!content.isVisible());
            header.setText((content.isVisible() ? "\u25be " : "\u25b8 ") + title);
            panel.revalidate();
        });
        content.setVisible(false);
        header.setText("\u25b8 " + title);
        panel.add(header, BorderLayout.NORTH);
        panel.add(content, BorderLayout.CENTER);
    }

    public static CollapsiblePanel create(JComponent content, String title) {
        return new CollapsiblePanel(content, title);
    }

    public JPanel getPanel() {
        return panel;
    }
}
