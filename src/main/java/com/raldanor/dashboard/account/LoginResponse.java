/*
 * Gson target for a login reply, each field bound to the capitalised JSON key named in its
 * @SerializedName.
 */
package com.raldanor.dashboard.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("FleetID")  @Expose
    public String fleetId;
    /**
     * Boxed Boolean, so it stays null when the Confirmed key is absent rather than defaulting to
     * false.
     */
    @SerializedName("Confirmed")@Expose
    public Boolean confirmed;
    @SerializedName("Message") @Expose
    public String message;

}
