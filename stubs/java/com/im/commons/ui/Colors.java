// Stand-in for the host's colour constants.
package com.im.commons.ui;

import java.awt.Color;

public final class Colors {

    public static final Color NB_ERROR_FOREGROUND = new Color(255, 0, 0);

    private Colors() {
    }
}
