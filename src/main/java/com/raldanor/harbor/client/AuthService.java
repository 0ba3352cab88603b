/*
 * Signs the device in over a websocket: it registers first if no authentication id is stored, and
 * otherwise sends a signed auth request. Replies reach msgHandler, which chains a successful
 * registration into an auth request, records the login state and tells the OnAuthListener the
 * result. A failure clears loggedIn, calls onAuthFailed and shows a toast; a device-limit error
 * also posts a notification. doAuth must run before any reply arrives, because the handler writes
 * to the stored socket and calls the stored listener.
 */
package com.raldanor.harbor.client;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.raldanor.R;
import com.raldanor.harbor.client.handlers.HarborMessageHandler;
import com.raldanor.harbor.client.websocket.MyWebSocketClientNetty;
import com.raldanor.harbor.settings.HarborAuthSettings;
import com.raldanor.wlog.WLog;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

class AuthService {

    private static final String LOGTAG = "AuthService";

    /**
     * Fixed ID, so a repeated device-limit notification replaces the earlier one instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 58;
    /**
     * Compared with the auth response's error code to choose the device-limit notification and
     * toast over the generic failure toast.
     */
    private static final int DEVICE_LIMIT_EXCEEDED_ERR_CODE = 1;

    private final HarborAuthSettings harborAuthSettings;
    private final Context context;
    private MyWebSocketClientNetty webSocketClient;
    /**
     * Set true only in loginSuccess; cleared by any failure and when the connection closes.
     */
    private boolean loggedIn = false;
    private OnAuthListener authListener;

    /**
     * Routes incoming replies: a registration response, an auth response, or any other type, which
     * counts as a failed login.
     */
    HarborMessageHandler msgHandler = new HarborMessageHandler() {

        @Override
        public void onMessage(HRPCProto.Message msg) {
            if (msg.getType() == HRPCProto.Message.Type.SIGNEDREGRESPONSE) {
                onSignedRegResponseMsg(msg.getSignedregresponse());
            } else if (msg.getType() == HRPCProto.Message.Type.SIGNEDAUTHRESPONSE) {
                onSignedAuthResponseMsg(msg.getSignedauthresponse());
            } else {
                loginFailed();
                WLog.d(LOGTAG, "Authentication failed");
            }
        }

        // On success the returned authentication id is saved first, so the auth request that
        // follows on the same socket and any later doAuth both take the registered path.
        private void onSignedRegResponseMsg(HRPCProto.SignedRegResponse regResponse) {
            if (!regResponse.getSuccess()) {
                loginFailed();
                showToast(R.string.auth_service_device_reg_failed);
                WLog.d(LOGTAG, "Device registration failed");
                return;
            }

            WLog.d(LOGTAG, "Device registration success");
            saveCredentials(regResponse);

            //proceed to auth
            sendAuthRequest();
        }

        private void onSignedAuthResponseMsg(HRPCProto.SignedAuthResponse authResponse) {
            if (!authResponse.getSuccess()) {
                loginFailed();
                // Only this error code adds the notification; every other auth error shows the
                // generic toast.
                if (authResponse.getErrorcode() == DEVICE_LIMIT_EXCEEDED_ERR_CODE) {
                    showNotification();
                    showToast(R.string.auth_service_device_limit_exceeded);
                } else {
                    showToast(R.string.auth_service_device_auth_failed);
                }
                WLog.d(LOGTAG, "Authentication failed");
                return;
            }

            loginSuccess();
        }

        // A closed connection only clears the flag and does not notify the listener.
        @Override
        public void onClosed() {
            loggedIn = false;
        }
    };

    AuthService(Context context) {
        this.context = context;
        harborAuthSettings = new HarborAuthSettings(context);
    }

    /**
     * Keeps the socket and listener for the reply handler; the branch relies on a stored non-empty
     * authentication id, set only by a successful registration.
     */
    void doAuth(MyWebSocketClientNetty webSocketClient, OnAuthListener authListener) {
        this.webSocketClient = webSocketClient;
        this.authListener = authListener;
        if (hasRegistered()) {
            sendAuthRequest();
        } else {
            sendRegistrationRequest();
        }
    }

    /**
     * If building the signed message throws either crypto exception, login fails with the
     * unsupported-device toast; other exceptions reach the caller.
     */
    private void sendRegistrationRequest() {
        try {
            HRPCProto.Message signedRegRequestMessage = MessageBuilder.getSignedRegRequestMessage(harborAuthSettings.getRegCredentials());
            webSocketClient.writeAndFlush(signedRegRequestMessage);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            loginFailed();
            showToast(R.string.auth_service_unsupported_device);
        }
    }

    private void sendAuthRequest() {
        try {
            HRPCProto.Message signedAuthRequestMessage = MessageBuilder.getSignedAuthRequestMessage(harborAuthSettings.getAuthCredentials());
            webSocketClient.writeAndFlush(signedAuthRequestMessage);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            loginFailed();
            showToast(R.string.auth_service_unsupported_device);
        }
    }

    /**
     * Storing the id makes hasRegistered true from now on, and remote access is switched on
     * together with it.
     */
    private void saveCredentials(HRPCProto.SignedRegResponse regResponse) {
        harborAuthSettings.setAuthenticationId(regResponse.getAuthenticationid());
        harborAuthSettings.setRemoteAccess(true);
    }

    /**
     * Needs authListener set by doAuth; without it this call would throw.
     */
    private void loginFailed() {
        WLog.d(LOGTAG, "Logged in failed");
        loggedIn = false;
        authListener.onAuthFailed();
    }

    private void loginSuccess() {
        WLog.d(LOGTAG, "Login success to harbor");
        loggedIn = true;
        authListener.onAuthSuccess();
    }

    /**
     * A null or empty id both mean the device has not registered.
     */
    private boolean hasRegistered() {
        String authId = harborAuthSettings.getAuthenticationId();
        return authId != null && !authId.isEmpty();
    }

    /**
     * Posts to the main looper because replies may arrive on another thread and a toast needs a
     * looper thread.
     */
    private void showToast(int resId) {
        new Handler(context.getMainLooper()).post(() -> Toast.makeText(context, resId, Toast.LENGTH_LONG).show());
    }

    /**
     * Tapping opens a view intent for the address in resources; the notification channel id is the
     * package name.
     */
    private void showNotification() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(context.getString(R.string.auth_service_notif_dashboard_address)));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification notification = new NotificationCompat.Builder(context, context.getPackageName())
                .setContentTitle(context.getString(R.string.auth_service_notif_title))
                .setSmallIcon(R.drawable.notification_online)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.auth_service_notif_description)))
                .setContentIntent(pendingIntent)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Reports the auth result, not the socket state: true only after a successful auth and until a
     * failure or close.
     */
    public boolean isConnected() {
        return loggedIn;
    }
}
