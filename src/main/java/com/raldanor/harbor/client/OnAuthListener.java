package com.raldanor.harbor.client;

/**
 * Outcome of device authentication; failure closes the socket and presence.
 */
public interface OnAuthListener {

    void onAuthSuccess();

    void onAuthFailed();
}
