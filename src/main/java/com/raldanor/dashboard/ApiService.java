/*
 * Each public method picks an HTTP method, a path, an optional body, whether to send the device
 * JWT and the Gson type of the answer, then calls send. send queues a Request on a shared cached
 * thread pool. Request.run performs the whole exchange and routes the outcome through deliver,
 * which checks that request's cancelled flag on the main thread. Only device list requests are
 * kept, so only they can be cancelled.
 */
package com.raldanor.dashboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.raldanor.WebkeyApplication;
import com.raldanor.dashboard.account.LoginCredentials;
import com.raldanor.dashboard.account.LoginResponse;
import com.raldanor.dashboard.account.OnLoginListener;
import com.raldanor.dashboard.account.OnSignUpListener;
import com.raldanor.dashboard.account.SignUpCredentials;
import com.raldanor.dashboard.account.SignUpResponse;
import com.raldanor.dashboard.devices.Devices;
import com.raldanor.dashboard.devices.OnDevicesListener;
import com.raldanor.dashboard.devices.OnPairingListener;
import com.raldanor.dashboard.devices.Pairing;
import com.raldanor.dashboard.devices.PairingResponse;
import com.raldanor.dashboard.merchant.OnGetSubscriptionListener;
import com.raldanor.dashboard.merchant.Subscription;
import com.raldanor.harbor.settings.HarborAuthSettings;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

/**
 * JSON calls to the dashboard at HarborAuthSettings.getWebkeyAddress(). Requests run on a
 * background thread; every callback is posted to the UI thread. A non-2xx answer goes to onError
 * with the server's Message, any failure on this side to onInternalError.
 */
public class ApiService {
    private static final String LOGTAG = "ApiService";
    /**
     * Fifteen seconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Static, so every ApiService shares the pool; a cached pool starts a thread for each
     * concurrent request and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private final HarborAuthSettings authSettings;
    /**
     * This plain ArrayList is touched only in getDevices and cancelDeviceListRequests, so both
     * must be called on the same thread.
     */
    private final List<Request<?>> deviceListRequests = new ArrayList<>();

    public ApiService(Context context) {
        authSettings = new HarborAuthSettings(context);
    }

    public void signUp(SignUpCredentials credentials, OnSignUpListener listener) {
        // Only the response's fleetId reaches the listener; login, by contrast, passes the whole
        // response.
        send("POST", "signup", credentials, false, SignUpResponse.class, listener,
                response -> listener.onSuccess(response.fleetId));
    }

    public void login(LoginCredentials credentials, OnLoginListener listener) {
        send("POST", "login", credentials, false, LoginResponse.class, listener, listener::onSuccess);
    }

    public void pairing(Pairing pairing, OnPairingListener listener) {
        send("POST", "pairing", pairing, false, PairingResponse.class, listener,
                response -> listener.onSuccess(response.fleetId));
    }

    /**
     * The device identifies itself with its harbor JWT; the dashboard answers with its fleet's
     * devices.
     */
    public void getDevices(OnDevicesListener listener) {
        // The request is kept even after it finishes; it stays in the list until
        // cancelDeviceListRequests clears it.
        deviceListRequests.add(send("GET", "devices", null, true, Devices.class, listener, listener::onSuccess));
    }

    /**
     * Pending device list requests never call back after this.
     */
    public void cancelDeviceListRequests() {
        for (Request<?> request : deviceListRequests) {
            // A result already posted but not yet run on the main thread is dropped too, because
            // deliver checks the flag when the post runs.
            request.cancelled = true;
        }
        deviceListRequests.clear();
    }

    public void getSubscription(OnGetSubscriptionListener listener) {
        send("GET", "subscription", null, true, Subscription.class, listener, listener::onSuccess);
    }

    private <T> Request<T> send(String method, String path, Object body, boolean auth, Class<T> type,
                                OnErrorListener listener, Consumer<T> onSuccess) {
        Request<T> request = new Request<>(method, path, body, auth, type, listener, onSuccess);
        executor.execute(request);
        return request;
    }

    private final class Request<T> implements Runnable {
        private final String method;
        private final String path;
        private final Object body;
        private final boolean auth;
        private final Class<T> type;
        private final OnErrorListener listener;
        private final Consumer<T> onSuccess;
        /**
         * Written from the caller's thread and read inside posted callbacks; volatile makes the
         * write visible across threads.
         */
        private volatile boolean cancelled = false;

        Request(String method, String path, Object body, boolean auth, Class<T> type,
                OnErrorListener listener, Consumer<T> onSuccess) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.auth = auth;
            this.type = type;
            this.listener = listener;
            this.onSuccess = onSuccess;
        }

        @Override
        public void run() {
            try {
                URL url = new URL(authSettings.getWebkeyAddress() + "/" + path);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestProperty("Accept", "application/json");
                if (auth) {
                    // The JWT is read when the request runs, not when it is queued.
                    connection.setRequestProperty("Authorization",
                            "Bearer " + authSettings.getAuthCredentials().getJwt());
                }
                if (body != null) {
                    // Output is enabled only when there is a body, so GET calls send none.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                    }
                }

                int code = connection.getResponseCode();
                // Codes below 400 are read from the input stream, others from the error stream. A
                // 3xx answer is read this way but still goes to onError below.
                String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();

                // Integer division accepts 200 through 299. For example, a 204 with an empty body
                // makes Gson return null, which is passed to onSuccess.
                if (code / 100 == 2) {
                    T result = gson.fromJson(text, type);
                    deliver(() -> onSuccess.accept(result));
                } else {
                    String message = errorMessage(code, text);
                    WebkeyApplication.log(LOGTAG, method + " " + path + ": " + message);
                    deliver(() -> listener.onError(message));
                }
            } catch (Exception e) {
                // Any exception from URL building to JSON parsing lands here. An exception thrown
                // by a listener does not, since listeners run later on the main thread.
                WebkeyApplication.log(LOGTAG, method + " " + path + " failed: " + e);
                deliver(() -> listener.onInternalError(e.toString()));
            }
        }

        private void deliver(Runnable callback) {
            // The flag is checked when the post runs, not when it is queued, so a cancel in
            // between still drops the callback.
            uiHandler.post(() -> {
                if (!cancelled) {
                    callback.run();
                }
            });
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no body; that becomes empty text.
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            return IOUtils.toString(input, StandardCharsets.UTF_8);
        }
    }

    /**
     * The dashboard puts its reason in the Message key; other bodies give the status code.
     */
    private static String errorMessage(int code, String text) {
        try {
            // For example, {"Message":"Invalid token"} gives "Invalid token". Non-JSON or empty
            // text, a non-object body or a missing key throws a RuntimeException, and code 401
            // then gives "HTTP 401".
            return JsonParser.parseString(text).getAsJsonObject().get("Message").getAsString();
        } catch (RuntimeException e) {
            return "HTTP " + code;
        }
    }
}
