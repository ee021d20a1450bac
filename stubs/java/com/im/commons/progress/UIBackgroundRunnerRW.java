// Stand-in for the host's background runner that writes under a lock and shows its title; the
// in-memory data needs no lock, and the title is only logged.
package com.im.commons.progress;

import java.util.logging.Logger;

public abstract class UIBackgroundRunnerRW extends BackgroundRunner {

    public UIBackgroundRunnerRW(DFLockable lockable, String title, boolean cancellable) {
        Logger.getLogger(UIBackgroundRunnerRW.class.getName()).fine(title);
    }
}
