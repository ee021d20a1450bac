// Stand-in for the host's background runner: phase 1 runs on a RequestProcessor thread, then
// phase 2 on the event thread. The Task ends with phase 1, so a caller on the event thread may wait for it.
package com.im.commons.progress;

import javax.swing.SwingUtilities;

import org.openide.util.RequestProcessor;

public abstract class BackgroundRunner {

    private static final RequestProcessor RP = new RequestProcessor("Background runner", 8);
    private final DFFeedback feedback = new DFFeedback();
    private final DFEnvironmentRW environment = () -> feedback;
    private Task task;

    public abstract void phase1InRequestProcessor();

    public void phase2InAWT() {
    }

    public DFEnvironmentRW getEnvironment() {
        return environment;
    }

    public synchronized Task start() {
        task = new Task(RP.post(() -> {
            try {
                phase1InRequestProcessor();
            } finally {
                SwingUtilities.invokeLater(this::phase2InAWT);
            }
        }));
        return task;
    }

    public synchronized Task getTask() {
        return task;
    }
}
