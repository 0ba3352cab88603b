/*
 * Builds the Task subclass for a description's type and gives each task the application context
 * from WebkeyApplication.
 */
package com.raldanor.configmanager.agent.tasks;

import com.raldanor.WebkeyApplication;

public class TaskFactory {

    /**
     * @return the task for the description, or null for a type this factory cannot run
     */
    public Task getTask(TaskDescription description) {
        // Each ArgumentsType constant shown has a case, so null comes only for a constant that has
        // no case here. A null type throws NullPointerException at the switch.
        switch (description.getType()) {
            case DEVICE_RENAME:
                return new DeviceRenameTask(description, WebkeyApplication.getContext());
            case ENFORCE_LAN_SERVER:
                return new EnforceLanServerTask(description, WebkeyApplication.getContext());
            case INSTALL_APP:
                return new InstallAppTask(description, WebkeyApplication.getContext());
            case UNINSTALL_APP:
                return new UninstallAppTask(description, WebkeyApplication.getContext());
            default:
                return null;
        }
    }
}
