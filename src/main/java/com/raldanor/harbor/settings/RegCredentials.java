/*
 * Immutable holder of the fleet id, public key and serial used for registration, filled by
 * HarborAuthSettings.
 */
package com.raldanor.harbor.settings;

import com.google.protobuf.ByteString;

import java.security.Key;

public class RegCredentials {
    private final String fleetId;
    private final Key publicKey;
    private final String serial;

    RegCredentials(String fleetId, Key publicKey, String serial) {
        this.fleetId = fleetId;
        this.publicKey = publicKey;
        this.serial = serial;
    }

    public String getFleetID() {
        return this.fleetId;
    }

    public ByteString getPublicKey() {
        // Each call copies the key's encoded bytes into a new ByteString.
        return ByteString.copyFrom(publicKey.getEncoded());
    }

    public String getSerial() {
        return serial;
    }
}
