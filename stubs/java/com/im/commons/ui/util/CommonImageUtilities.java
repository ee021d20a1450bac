// Stand-in for the host's icons, drawn in code: an error mark and numbered step circles.
package com.im.commons.ui.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class CommonImageUtilities {

    private CommonImageUtilities() {
    }

    public static Icon getErrorIcon() {
        return circle(new Color(204, 0, 0), "!");
    }

    public static Icon getCircleStepIcon(int step) {
        return circle(new Color(70, 110, 170), String.valueOf(step));
    }

    private static Icon circle(Color color, String text) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.fillOval(0, 0, 15, 15);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        g.drawString(text, 8 - g.getFontMetrics().stringWidth(text) / 2, 12);
        g.dispose();
        return new ImageIcon(image);
    }
}
