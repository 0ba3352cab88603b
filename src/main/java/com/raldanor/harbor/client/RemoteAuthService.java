package com.raldanor.harbor.client;

import android.content.Context;

import com.raldanor.harbor.client.handlers.HarborMessageHandler;
import com.raldanor.harbor.client.websocket.MyWebSocketClientNetty;
import com.raldanor.wlog.WLog;

/**
 * Asks the harbor to authorise a remote login with the given device infos. The REMOTEAUTH reply
 * goes to the listener of the pending request.
 */
class RemoteAuthService {

    private static final String LOGTAG = "RemoteAuthService";

    private MyWebSocketClientNetty webSocketClient;
    private OnRemoteAuthListener pendingListener;

    HarborMessageHandler msgHandler = new HarborMessageHandler() {
        @Override
        public void onMessage(HRPCProto.Message msg) {
            OnRemoteAuthListener listener = takePendingListener();
            if (listener == null) {
                return;
            }
            if (msg.getRemoteauth().getSuccess()) {
                listener.onAuthSuccess();
            } else {
                listener.onAuthFailed();
            }
        }

        @Override
        public void onClosed() {
            // A request whose reply can no longer arrive has failed.
            OnRemoteAuthListener listener = takePendingListener();
            if (listener != null) {
                listener.onAuthFailed();
            }
        }
    };

    RemoteAuthService(Context context) {
    }

    void setWebsocketClient(MyWebSocketClientNetty webSocketClient) {
        this.webSocketClient = webSocketClient;
    }

    void remoteAuthRequest(String deviceInfos, OnRemoteAuthListener listener) {
        synchronized (this) {
            pendingListener = listener;
        }
        HRPCProto.Message msg = MessageBuilder.getRemoteAuthRequestMessage(deviceInfos);
        if (webSocketClient == null || webSocketClient.writeAndFlush(msg) == null) {
            WLog.d(LOGTAG, "Remote auth request not sent");
            msgHandler.onClosed();
        }
    }

    private synchronized OnRemoteAuthListener takePendingListener() {
        OnRemoteAuthListener listener = pendingListener;
        pendingListener = null;
        return listener;
    }
}
