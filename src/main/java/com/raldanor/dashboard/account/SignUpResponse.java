/*
 * Gson target for a sign-up reply, reading FleetID and Message; either stays null if its key is
 * missing.
 */
package com.raldanor.dashboard.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SignUpResponse {

    @SerializedName("FleetID")  @Expose
    public String fleetId;
    @SerializedName("Message") @Expose
    public String message;

}
