package com.raldanor.harbor.client;

/**
 * Receives the playbook text from a CONFIGURATION message handler.
 */
public interface PlaybookHandler {
    void onReceivedNewPlaybook(String playbook);
}
