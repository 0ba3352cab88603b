package com.raldanor.harbor.client;

/**
 * Receives the outcome of a write; false if it never started.
 */
public interface MessageSentListener {
    void onResult(boolean success);
}
