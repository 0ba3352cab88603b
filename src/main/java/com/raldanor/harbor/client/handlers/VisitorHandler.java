package com.raldanor.harbor.client.handlers;

import com.raldanor.harbor.VisitorFactory;
import com.raldanor.harbor.client.HRPCProto;
import com.raldanor.harbor.client.HarborClient;

/**
 * Serves VISITOR, TRANSPORT and FILETRANSFER messages. Placeholder so HarborClient compiles: the
 * visitor session work (issue 4) fills it in.
 */
public class VisitorHandler implements HarborMessageHandler {

    public VisitorHandler(VisitorFactory factory, HarborClient client) {
    }

    @Override
    public void onMessage(HRPCProto.Message msg) {
    }

    @Override
    public void onClosed() {
    }
}
