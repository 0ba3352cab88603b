/*
 * Maps each task type name read from a playbook to its constant and to the Arguments class that
 * its arguments are read into. getByName matches the exact, case-sensitive name in declaration
 * order. It throws IllegalArgumentException for any unknown name and never returns null.
 */
package com.raldanor.configmanager.agent.taskArgumentsDto;

/**
 * Task types of a playbook, by the name the playbook's "Type" carries, with the class its
 * "Arguments" are read into.
 */
public enum ArgumentsType {
    DEVICE_RENAME("DeviceRename", DeviceRename.class),
    ENFORCE_LAN_SERVER("EnforceLanServer", EnforceLanServer.class),
    INSTALL_APP("InstallApp", InstallApp.class),
    UNINSTALL_APP("UninstallApp", UninstallApp.class);

    private final String name;
    private final Class<? extends Arguments> argumentsClass;

    ArgumentsType(String name, Class<? extends Arguments> argumentsClass) {
        this.name = name;
        this.argumentsClass = argumentsClass;
    }

    public static ArgumentsType getByName(String name) {
        for (ArgumentsType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown task type: " + name);
    }

    public String getName() {
        return name;
    }

    public Class<? extends Arguments> getArgumentsClass() {
        return argumentsClass;
    }
}
