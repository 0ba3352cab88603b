/*
 * Gson target for the subscription answer, where the JSON keys Plan, Status, PlanName and
 * MaxDevices fill these fields. A missing key leaves its field null, including the Integer
 * maxDevices.
 */
package com.raldanor.dashboard.merchant;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Subscription {

    @SerializedName("Plan") @Expose
    public Plan plan;
    @SerializedName("Status") @Expose
    public String status;

    public static class Plan {
        @SerializedName("PlanName") @Expose
        public String planName;
        @SerializedName("MaxDevices") @Expose
        public Integer maxDevices;
    }
}
