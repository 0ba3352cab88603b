/*
 * Immutable record of one playbook task. TaskFactory picks a Task class by the type, each task
 * casts the arguments to the class its type names, and Task.execute copies the ID and version into
 * the result.
 */
package com.raldanor.configmanager.agent.tasks;

import com.raldanor.configmanager.agent.taskArgumentsDto.Arguments;
import com.raldanor.configmanager.agent.taskArgumentsDto.ArgumentsType;

/**
 * One task of a playbook as it was read: ID, type, arguments and version.
 */
public class TaskDescription {

    private final String taskID;
    private final ArgumentsType type;
    private final Arguments arguments;
    private final String version;

    public TaskDescription(String taskID, ArgumentsType type, Arguments arguments, String version) {
        this.taskID = taskID;
        this.type = type;
        this.arguments = arguments;
        this.version = version;
    }

    public String getTaskID() {
        return taskID;
    }

    public ArgumentsType getType() {
        return type;
    }

    public Arguments getArguments() {
        return arguments;
    }

    public String getVersion() {
        return version;
    }
}
