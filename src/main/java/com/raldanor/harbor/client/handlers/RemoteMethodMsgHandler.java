package com.raldanor.harbor.client.handlers;

import com.raldanor.harbor.client.HRPCProto;
import com.raldanor.harbor.client.RemoteMethodHandler;

/**
 * Hands the method of a REMOTEMETHOD message to the remote method handler.
 */
public class RemoteMethodMsgHandler implements HarborMessageHandler {
    private final RemoteMethodHandler remoteMethodHandler;

    public RemoteMethodMsgHandler(RemoteMethodHandler remoteMethodHandler) {
        this.remoteMethodHandler = remoteMethodHandler;
    }

    @Override
    public void onMessage(HRPCProto.Message msg) {
        remoteMethodHandler.onReceivedNewMethod(msg.getRemotemethod());
    }

    @Override
    public void onClosed() {
    }
}
