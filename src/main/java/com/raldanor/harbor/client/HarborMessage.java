package com.raldanor.harbor.client;

/**
 * Data for one visitor, sent through the harbor as a TRANSPORT message.
 */
public class HarborMessage {
    private final String remoteAddress;
    private final byte[] data;

    public HarborMessage(String remoteAddress, byte[] data) {
        this.remoteAddress = remoteAddress;
        this.data = data;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public byte[] getData() {
        return data;
    }
}
