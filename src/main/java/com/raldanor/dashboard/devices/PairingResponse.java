/*
 * Gson target for a pairing reply holding only the FleetID value, null when absent.
 */
package com.raldanor.dashboard.devices;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PairingResponse {

    @SerializedName("FleetID")  @Expose
    public String fleetId;

}
