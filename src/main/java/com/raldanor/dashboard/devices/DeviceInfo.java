/*
 * Gson target for one device record, each field read from the capitalised JSON key in its
 * @SerializedName. All fields are boxed or String, so any key missing from the JSON leaves that
 * field null instead of a zero or false default.
 */
package com.raldanor.dashboard.devices;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

    @SerializedName("PublicID")  @Expose
    public String publicID;
    @SerializedName("Build") @Expose
    public String build;
    @SerializedName("Location") @Expose
    public String location;
    @SerializedName("Online") @Expose
    public Boolean online;
    @SerializedName("Serial") @Expose
    public String serial;
    /**
     * Read as a JSON integer; a value outside the int range fails parsing.
     */
    @SerializedName("LastConnected") @Expose
    public Integer lastConnected;
    @SerializedName("GroupID") @Expose
    public Integer groupID;
    @SerializedName("Rooted") @Expose
    public Boolean rooted;
    @SerializedName("DeviceModel") @Expose
    public String deviceModel;
    @SerializedName("DeviceBrand") @Expose
    public String deviceBrand;
    @SerializedName("WebkeyVersion") @Expose
    public String webkeyVersion;
    @SerializedName("AndroidAPI") @Expose
    public Integer androidAPI;
    @SerializedName("AndroidVersion") @Expose
    public String androidVersion;
    @SerializedName("DisplayName") @Expose
    public String displayName;

}
