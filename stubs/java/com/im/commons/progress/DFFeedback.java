// Stand-in for the host's progress feedback: keeps the progress and logs the messages. The stand-in
// shows no progress window, so nothing cancels a run through it.
package com.im.commons.progress;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DFFeedback {

    public enum Type { INFO, WARNING, ERROR }

    private static final Logger LOG = Logger.getLogger(DFFeedback.class.getName());
    private volatile int total, progress;

    public void switchToDeterminate(int total) {
        this.total = total;
    }

    public void progress(int value) {
        progress = value;
        LOG.log(Level.FINE, "{0} of {1}", new Object[]{progress, total});
    }

    public void addMessage(Type type, String message, Throwable ex) {
        LOG.log(type == Type.INFO ? Level.INFO : Level.WARNING, message, ex);
    }

    public boolean isCancelled() {
        return false;
    }
}
