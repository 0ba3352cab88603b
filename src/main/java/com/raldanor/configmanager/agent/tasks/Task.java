/*
 * Base of every playbook task. A subclass implements run, reading its arguments from the shared
 * description and using the stored context. execute wraps run and turns any thrown Exception into
 * a logged, failed TaskResult that carries the task ID and version.
 */
package com.raldanor.configmanager.agent.tasks;

import android.content.Context;

import com.raldanor.configmanager.agent.TaskResult;
import com.raldanor.wlog.WLog;

/**
 * A runnable task of a playbook. A task that throws is reported as failed.
 */
public abstract class Task {

    private static final String LOGTAG = "Task";

    final TaskDescription description;
    final Context context;

    Task(TaskDescription description, Context context) {
        this.description = description;
        this.context = context;
    }

    public String getTaskID() {
        return description.getTaskID();
    }

    public String getName() {
        // For example, an InstallApp task with ID 42 gives "InstallApp 42".
        return description.getType().getName() + " " + getTaskID();
    }

    public TaskResult execute() {
        boolean success = false;
        try {
            run();
            // This is set only after run returns, so any Exception leaves it false. An Error is
            // not caught and escapes execute.
            success = true;
        } catch (Exception e) {
            WLog.e(LOGTAG, "Task failed: " + getName(), e);
        }
        return new TaskResult(getTaskID(), success, description.getVersion());
    }

    abstract void run() throws Exception;
}
