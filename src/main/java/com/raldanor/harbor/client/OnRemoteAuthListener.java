package com.raldanor.harbor.client;

/**
 * Outcome of a remote auth request sent through the remote auth service.
 */
public interface OnRemoteAuthListener {

    void onAuthSuccess();

    void onAuthFailed();
}
