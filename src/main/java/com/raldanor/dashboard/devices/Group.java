/*
 * Package-private Gson target for a device group; unlike sibling DTOs it uses lowercase JSON keys.
 */
package com.raldanor.dashboard.devices;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Group {

    @SerializedName("id") @Expose
    public Integer id;
    @SerializedName("name") @Expose
    public String name;

}
