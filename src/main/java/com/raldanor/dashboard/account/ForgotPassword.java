/*
 * Immutable holder of a single address string, fixed in the constructor.
 */
package com.raldanor.dashboard.account;

public class ForgotPassword {
    public final String address;

    public ForgotPassword(String address) {
        this.address = address;
    }
}
