package com.raldanor.dashboard.devices;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Devices {

    /**
     * Boxed count, taken as sent and not checked against the sizes of the lists below.
     */
    @SerializedName("TotalDevices") @Expose
    public Integer totalDevices;
    /**
     * Starts null and stays null if the Groups key is absent, so callers must null-check before
     * iterating.
     */
    @SerializedName("Groups") @Expose
    public List<Group> groups = null;
    @SerializedName("Devices") @Expose
    public List<DeviceInfo> devices = null;

}
