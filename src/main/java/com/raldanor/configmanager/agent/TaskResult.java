/*
 * Outcome of one task run; its ID and version let TaskRegister match it against later playbooks.
 */
package com.raldanor.configmanager.agent;

public class TaskResult
{
    public TaskResult(String taskID, boolean isSuccess, String version) 
    {
        this.taskID = taskID;
        this.isSuccess = isSuccess;
        this.version = version;
    }

    final String taskID;
    private final boolean isSuccess;
    final String version;
}
