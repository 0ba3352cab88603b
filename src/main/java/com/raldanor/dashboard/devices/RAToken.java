/*
 * Holder of one token string; unlike the other holders the field is public and mutable.
 */
package com.raldanor.dashboard.devices;

public class RAToken {
    public String token;
}
