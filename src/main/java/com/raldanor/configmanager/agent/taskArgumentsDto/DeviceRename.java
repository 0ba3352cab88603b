/*
 * Carries a device nick for a rename task; getNewDeviceNick returns the package-private deviceNick
 * field as is.
 */
package com.raldanor.configmanager.agent.taskArgumentsDto;

public class DeviceRename implements Arguments{

    String deviceNick;
    public DeviceRename() {
    }

    public String getNewDeviceNick(){
        return deviceNick;
    }
}
