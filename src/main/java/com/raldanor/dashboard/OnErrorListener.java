package com.raldanor.dashboard;

/**
 * Error half of every dashboard listener: onError carries the server's message, onInternalError a
 * failure on this side (no connection, bad response, missing keys).
 */
public abstract class OnErrorListener {
    public abstract void onError(String err);

    public abstract void onInternalError(String err);
}
