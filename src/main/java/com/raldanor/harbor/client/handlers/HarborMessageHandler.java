package com.raldanor.harbor.client.handlers;

import com.raldanor.harbor.client.HRPCProto;

/**
 * Receives the harbor messages of the types it is registered for in HarborClient.
 */
public interface HarborMessageHandler {
    void onMessage(HRPCProto.Message msg);

    /**
     * Called when the harbor connection is closed.
     */
    void onClosed();
}
