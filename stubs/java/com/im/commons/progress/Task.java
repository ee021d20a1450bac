// Stand-in for the host's handle of a background run.
package com.im.commons.progress;

public class Task {

    private final org.openide.util.Task task;

    Task(org.openide.util.Task task) {
        this.task = task;
    }

    public void waitFinished() {
        task.waitFinished();
    }
}
