/*
 * Immutable holder of a pin string, fixed in the constructor.
 */
package com.raldanor.dashboard.devices;

public class Pairing {
    public final String pin;

    public Pairing(String pin) {
        this.pin = pin;
    }
}
