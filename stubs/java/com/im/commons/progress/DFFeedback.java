// Stand-in for the host's progress feedback: records progress and messages, and can be cancelled.
package com.im.commons.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DFFeedback {

    public enum Type { INFO, WARNING, ERROR }

    private static final Logger LOG = Logger.getLogger(DFFeedback.class.getName());
    private final List<String> messages = new ArrayList<>();
    private volatile boolean cancelled;
    private volatile int total, progress;

    public void switchToDeterminate(int total) {
        this.total = total;
    }

    public void progress(int value) {
        progress = value;
    }

    public int getProgress() {
        return progress;
    }

    public synchronized void addMessage(Type type, String message, Throwable ex) {
        messages.add(message);
        LOG.log(type == Type.INFO ? Level.INFO : Level.WARNING, message, ex);
    }

    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
