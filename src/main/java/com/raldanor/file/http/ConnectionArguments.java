/*
 * Holds the secure flag, host and port for reaching the server, fixed at construction either from
 * stored HarborServerSettings or from values the caller passes in.
 */
package com.raldanor.file.http;

import android.content.Context;

import com.raldanor.harbor.settings.HarborServerSettings;

public class ConnectionArguments {

    private final boolean secure;
    private final String host;
    private final int port;

    /**
     * Copies all three values once into final fields, so later changes to the stored settings are
     * not seen by this instance.
     */
    public ConnectionArguments(Context context) {
        HarborServerSettings harborServerSettings = new HarborServerSettings(context);
        this.secure = harborServerSettings.isSecure();
        this.host = harborServerSettings.getHarborServerHost();
        this.port = harborServerSettings.getHarborServerPort();
    }

    /**
     * Uses the given values as they are and does not read the stored settings.
     */
    public ConnectionArguments(Context context, String host, int port, boolean secure) {
        this.secure = secure;
        this.host = host;
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public boolean isSecure() {
        return secure;
    }
}
