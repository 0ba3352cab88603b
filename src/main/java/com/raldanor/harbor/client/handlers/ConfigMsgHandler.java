package com.raldanor.harbor.client.handlers;

import com.raldanor.harbor.client.HRPCProto;
import com.raldanor.harbor.client.PlaybookHandler;

/**
 * Hands the playbook of a CONFIGURATION message to the playbook handler.
 */
public class ConfigMsgHandler implements HarborMessageHandler {
    private final PlaybookHandler playbookHandler;

    public ConfigMsgHandler(PlaybookHandler playbookHandler) {
        this.playbookHandler = playbookHandler;
    }

    @Override
    public void onMessage(HRPCProto.Message msg) {
        playbookHandler.onReceivedNewPlaybook(msg.getPlaybook());
    }

    @Override
    public void onClosed() {
    }
}
