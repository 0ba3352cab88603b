/*
 * Callback pair that PresenceReporter uses to report the Firebase connection flag.
 */
package com.raldanor.harbor.client.fb;

public interface ConnectionListener {
    void onFBConnected();
    void onFBDisconnected();
}
