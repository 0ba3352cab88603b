package com.raldanor.harbor.client.websocket;

import com.raldanor.harbor.client.HRPCProto;

/**
 * Events of the harbor websocket, delivered on the main thread.
 */
public interface OnWebSocketEventListener {
    /**
     * The websocket handshake is done; messages can be written.
     */
    void onOpen();

    void onMessage(HRPCProto.Message msg);

    /**
     * The connection closed or could not be made.
     */
    void onClose();
}
