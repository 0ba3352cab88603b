package com.raldanor.harbor.client;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.raldanor.WebkeyApplication;
import com.raldanor.file.http.ConnectionArguments;
import com.raldanor.harbor.VisitorFactory;
import com.raldanor.harbor.client.connectionstatenotifier.ConnectionStateNotifier;
import com.raldanor.harbor.client.connectionstatenotifier.OnHarborConnectionListener;
import com.raldanor.harbor.client.connectionstatenotifier.OnServerConnectionListener;
import com.raldanor.harbor.client.fb.ConnectionListener;
import com.raldanor.harbor.client.fb.PresenceReporter;
import com.raldanor.harbor.client.handlers.ConfigMsgHandler;
import com.raldanor.harbor.client.handlers.HarborMessageHandler;
import com.raldanor.harbor.client.handlers.RemoteMethodMsgHandler;
import com.raldanor.harbor.client.handlers.VisitorHandler;
import com.raldanor.harbor.client.websocket.MyWebSocketClientNetty;
import com.raldanor.harbor.client.websocket.OnWebSocketEventListener;
import com.raldanor.harbor.settings.HarborAuthSettings;
import com.raldanor.harbor.settings.HarborServerSettings;
import com.raldanor.locationtracking.LocationInfo;
import com.raldanor.remotemethod.RemoteMethodResult;
import com.raldanor.wlog.WLog;

import io.netty.channel.ChannelFuture;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide client for the Harbor server. Incoming messages are routed to handlers by message
 * type; after authentication it also reports presence and sends device info.
 */
public class HarborClient {

    private static final String LOGTAG = "HarborClient";
    /**
     * Created once under lock by getInstance and never cleared.
     */
    private static HarborClient harborClient = null;
    private static final Object lock = new Object();

    private final Context context;
    private final AuthService authService;
    private final RemoteAuthService remoteAuthService;
    private final HarborAuthSettings harborAuthSettings;
    private final PresenceReporter presenceReporter;
    private final ConnectionStateNotifier connectionStateNotifier = new ConnectionStateNotifier();
    private MyWebSocketClientNetty webSocketClient;
    private final Map<HRPCProto.Message.Type, HarborMessageHandler> handlers = new HashMap<>();
    /**
     * Registered only after a successful auth, so Firebase events before the first auth do not
     * reach the socket client.
     */
    private final ConnectionListener fbListener = new ConnectionListener() {
        @Override
        public void onFBConnected() {
            // A regained Firebase connection is passed on to the socket client as an external
            // connect trigger before listeners are told.
            webSocketClient.externalConnectTrigger();
            connectionStateNotifier.notifyFireBaseConnected();
        }

        @Override
        public void onFBDisconnected() {
            connectionStateNotifier.notifyFireBaseDisconnected();
        }
    };

    private final OnAuthListener onAuthListener = new OnAuthListener() {
        @Override
        public void onAuthSuccess() {
            connectionStateNotifier.notifyHarborConnected();
            updateDeviceInfo();
            presenceReporter.setOnline();
            presenceReporter.addConnectionListener(fbListener);
        }

        @Override
        public void onAuthFailed() {
            webSocketClient.disconnect();
            presenceReporter.removeConnectionListeners();
            presenceReporter.setOffline();
            connectionStateNotifier.notifyHarborDisconnected();
            connectionStateNotifier.notifyFireBaseDisconnected();
        }
    };

    private HarborClient(Context context) {
        this.context = context;
        authService = new AuthService(context);
        harborAuthSettings = new HarborAuthSettings(context);
        presenceReporter = new PresenceReporter();
        remoteAuthService = new RemoteAuthService(context);
        // One auth handler serves both signed response types.
        handlers.put(HRPCProto.Message.Type.SIGNEDREGRESPONSE, authService.msgHandler);
        handlers.put(HRPCProto.Message.Type.SIGNEDAUTHRESPONSE, authService.msgHandler);
        handlers.put(HRPCProto.Message.Type.REMOTEAUTH, remoteAuthService.msgHandler);
    }

    /**
     * The context of the first caller is kept for the life of the process; later contexts are
     * ignored.
     */
    public static HarborClient getInstance(Context context) {

        synchronized (lock) {

            if (harborClient == null) {
                harborClient = new HarborClient(context);
            }

            return harborClient;
        }
    }

    public void setVisitorFactory(VisitorFactory factory) {
        // One handler instance serves three message types and replaces any handler set by an
        // earlier call.
        VisitorHandler visitorMsgHandler = new VisitorHandler(factory, this);
        handlers.put(HRPCProto.Message.Type.VISITOR, visitorMsgHandler);
        handlers.put(HRPCProto.Message.Type.TRANSPORT, visitorMsgHandler);
        handlers.put(HRPCProto.Message.Type.FILETRANSFER, visitorMsgHandler);
    }

    /**
     * Does nothing while the channel is open. Otherwise a new socket client is built, picking up
     * the current server settings.
     */
    public synchronized void connect() {

        if (webSocketClient != null && webSocketClient.channelIsOpen()) {
            WebkeyApplication.log(LOGTAG, "Connection is already etablished!");
            return;
        }

        initializeWebSocketClient();
        connectionStateNotifier.notifyHarborConnecting();

        webSocketClient.connect();
    }

    public void disconnect() {
        if (webSocketClient != null) {
            webSocketClient.disconnect();
        }
        // Clears the notifier's state and marks presence offline even if no socket client exists
        // yet.
        connectionStateNotifier.reset();
        presenceReporter.setOffline();
    }

    public void transportMessage(HarborMessage message) {
        HRPCProto.Message msg = MessageBuilder.getTransportMessage(message);
        webSocketClient.writeAndFlush(msg);
    }

    public void sendFacts(String msg) {
        HRPCProto.Message factsMessage = MessageBuilder.getFactsMessage(msg);
        webSocketClient.writeAndFlush(factsMessage);
    }

    public void sendPlaybookReport(String msg) {
        HRPCProto.Message playbookReportMessage = MessageBuilder.getPlaybookResultMessage(msg);
        webSocketClient.writeAndFlush(playbookReportMessage);
    }

    public void sendFileTransferResult(HRPCProto.FileTransfer result) {
        webSocketClient.writeAndFlush(MessageBuilder.getFileTransferResultMessage(result));
    }

    public void sendScreenshot(byte[] imageData) {
        HRPCProto.Message screenshotMessage = MessageBuilder.getScreenshotMessage(imageData);
        webSocketClient.writeAndFlush(screenshotMessage);
    }

    public void sendRemoteMethodResult(RemoteMethodResult result) {
        HRPCProto.Message remoteMethodResultMessage = MessageBuilder.getRemoteMethodResultMessage(result);
        webSocketClient.writeAndFlush(remoteMethodResultMessage);
    }

    /**
     * The listener is optional. A null future means the write was not started, so failure is
     * reported at once; otherwise it fires when the write completes.
     */
    public void sendLocations(List<LocationInfo> data, MessageSentListener listener) {
        HRPCProto.Message locationMessage = MessageBuilder.getLocationsMessage(data);
        ChannelFuture future = webSocketClient.writeAndFlush(locationMessage);

        if (listener != null) {
            if (future == null) {
                listener.onResult(false);
            } else {
                future.addListener(l -> listener.onResult(l.isSuccess()));
            }
        }
    }

    public void addHarborConnectionListener(OnHarborConnectionListener listener) {
        connectionStateNotifier.addHarborConnectionListener(listener);
    }

    public void removeHarborConnectionListener(OnHarborConnectionListener listener) {
        connectionStateNotifier.removeHarborConnectionListener(listener);
    }

    public void addServerConnectionListener(OnServerConnectionListener listener) {
        connectionStateNotifier.addServerConnectionListener(listener);
    }

    public void removeServerConnectionListener(OnServerConnectionListener listener) {
        connectionStateNotifier.removeServerConnectionListener(listener);
    }

    /**
     * Reflects the auth service's state, not whether the socket channel is open.
     */
    public boolean isConnected() {
        return authService.isConnected();
    }

    public void sendRemoteAuthRequestToHarbor(String deviceInfos, OnRemoteAuthListener listener) {
        remoteAuthService.remoteAuthRequest(deviceInfos, listener);
    }

    public void addPlaybookHandler(PlaybookHandler playbookHandler) {
        ConfigMsgHandler msgHandler = new ConfigMsgHandler(playbookHandler);
        handlers.put(HRPCProto.Message.Type.CONFIGURATION, msgHandler);
    }

    public void addRemoteMethodHandler(RemoteMethodHandler remoteMethodHandler) {
        RemoteMethodMsgHandler msgHandler = new RemoteMethodMsgHandler(remoteMethodHandler);
        handlers.put(HRPCProto.Message.Type.REMOTEMETHOD, msgHandler);
    }

    /**
     * Follows the same order as onAuthFailed before deleting the Firebase registration.
     */
    public void invalidateFirebaseID() {
        presenceReporter.removeConnectionListeners();
        presenceReporter.setOffline();
        presenceReporter.deleteRegistration();
    }

    private void initializeWebSocketClient() {
        ConnectionArguments connectionArguments = getConnectionArguments();
        webSocketClient = new MyWebSocketClientNetty(context, connectionArguments, new OnWebSocketEventListener() {
            @Override
            public void onOpen() {
                // Each connect creates a new client, so auth runs and the remote auth service gets
                // the new instance on every open.
                authService.doAuth(webSocketClient, onAuthListener);
                remoteAuthService.setWebsocketClient(webSocketClient);
            }

            @Override
            public void onMessage(HRPCProto.Message msg) {
                onHarborMessage(msg);
            }

            @Override
            public void onClose() {
                harborConnectionClosed();
            }
        });

    }

    /**
     * With Play services the token is fetched on a separate thread. Without them, device info is
     * built with a null token. Either way it is sent only when its hash differs from the last one
     * sent.
     */
    private void updateDeviceInfo() {
        if (isGooglePlayServicesAvailable()) {
            sendDeviceInfoInAsync();
        } else {
            HRPCProto.Message deviceInfos = MessageBuilder.getDeviceInfosMessage(new DeviceInfos(context), null);

            if (isDeviceInfoChanged(deviceInfos)) {
                sendDeviceInfoMessage(deviceInfos);
            }
        }
    }

    private void sendDeviceInfoInAsync() {
        new Thread(() -> {
            DeviceInfos deviceInfos = new DeviceInfos(context);
            deviceInfos.getFirebaseToken(task -> {
                String token = null;
                try {
                    // If reading the token throws, the message is still built with a null token.
                    token = task.getResult();
                } catch (Exception exception) {
                    WLog.e(LOGTAG, "Failed read firebase token", exception);
                }

                HRPCProto.Message deviceInfosMsg = MessageBuilder.getDeviceInfosMessage(deviceInfos, token);

                if (isDeviceInfoChanged(deviceInfosMsg)) {
                    sendDeviceInfoMessage(deviceInfosMsg);
                }
            }, e -> {
                // A failed token request also falls back to sending without a token.
                HRPCProto.Message deviceInfosMsg = MessageBuilder.getDeviceInfosMessage(deviceInfos, null);

                if (isDeviceInfoChanged(deviceInfosMsg)) {
                    sendDeviceInfoMessage(deviceInfosMsg);
                }
            });
        }).start();
    }

    private void sendDeviceInfoMessage(HRPCProto.Message deviceInfosMsg) {

        // A null future means nothing was written and the hash stays unchanged, so the next auth
        // tries again.
        ChannelFuture future = webSocketClient.writeAndFlush(deviceInfosMsg);
        if (future == null) {
            return;
        }
        future.addListener(written -> {
            // Only cache the hash when the write went through, so a failed send is retried
            if (!written.isSuccess()) {
                return;
            }
            WebkeyApplication.log(LOGTAG, "Device info sent successfully");
            try {
                String hash = getMD5HashForMessage(deviceInfosMsg);
                harborAuthSettings.setLastDeviceInfoHash(hash);
            } catch (NoSuchAlgorithmException e) {
                WebkeyApplication.log(LOGTAG, "Unable to update cached device info hash");
            }
        });
    }

    /**
     * A hashing failure counts as unchanged, so nothing is sent. Relies on getLastDeviceInfoHash
     * not returning null.
     */
    private boolean isDeviceInfoChanged(HRPCProto.Message msg) {
        String messageHash;
        try {
            messageHash = getMD5HashForMessage(msg);
        } catch (Exception e) {
            return false;
        }

        String lastHash = harborAuthSettings.getLastDeviceInfoHash();
        return !lastHash.equals(messageHash);
    }


    private boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Lowercase hex MD5 of the serialized message, always 32 characters. Each byte is masked to
     * 0..255 and left-padded: byte -1 gives "ff", byte 10 gives "a", padded to "0a".
     */
    private String getMD5HashForMessage(HRPCProto.Message msg) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(msg.toByteArray());
        byte[] hashByteArray = digest.digest();
        StringBuilder hashHexaString = new StringBuilder();
        for (byte hash : hashByteArray) {
            StringBuilder hexaString = new StringBuilder(Integer.toHexString(hash & 0xff));
            while (hexaString.length() < 2) {
                hexaString.insert(0, "0");
            }
            hashHexaString.append(hexaString);
        }
        return hashHexaString.toString();
    }

    /**
     * Message types with no registered handler are dropped without notice.
     */
    private void onHarborMessage(HRPCProto.Message msg) {
        HarborMessageHandler handler = handlers.get(msg.getType());
        if (handler != null) {
            handler.onMessage(msg);
        }
    }

    /**
     * Handlers are torn down before listeners hear of the disconnect.
     */
    private void harborConnectionClosed() {
        WebkeyApplication.log(LOGTAG, "Connection closed");
        callHandlersTeardown();
        connectionStateNotifier.notifyHarborDisconnected();
    }

    private void callHandlersTeardown() {
        // A handler registered under several types gets onClosed once per type. The visitor
        // handler, for example, is called three times.
        for (HarborMessageHandler handler : handlers.values()) {
            if (handler != null) {
                handler.onClosed();
            }
        }
    }

    private ConnectionArguments getConnectionArguments() {
        HarborServerSettings harborServerSettings = new HarborServerSettings(context);
        return new ConnectionArguments(context, harborServerSettings.getHarborServerHost(),
                harborServerSettings.getHarborServerPort(), harborServerSettings.isSecure());
    }
}
