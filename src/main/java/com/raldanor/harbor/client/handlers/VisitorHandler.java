package com.raldanor.harbor.client.handlers;

import com.raldanor.WebkeyApplication;
import com.raldanor.file.http.HttpDownloader;
import com.raldanor.file.http.HttpUploader;
import com.raldanor.file.http.OnResultListener;
import com.raldanor.harbor.Visitor;
import com.raldanor.harbor.VisitorFactory;
import com.raldanor.harbor.client.HRPCProto;
import com.raldanor.harbor.client.HarborClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves VISITOR, TRANSPORT and FILETRANSFER messages: one Visitor per remote address, its
 * TRANSPORT data handed to it, and file transfers run over HTTP(S) with their result sent back.
 */
public class VisitorHandler implements HarborMessageHandler {
    private static final String LOGTAG = "VisitorHandler";

    private final VisitorFactory factory;
    private final HarborClient client;
    private final Map<String, Visitor> visitors = new ConcurrentHashMap<>();

    public VisitorHandler(VisitorFactory factory, HarborClient client) {
        this.factory = factory;
        this.client = client;
    }

    @Override
    public void onMessage(HRPCProto.Message msg) {
        switch (msg.getType()) {
            case VISITOR:
                onVisitorEvent(msg.getVisitor());
                break;
            case TRANSPORT:
                Visitor visitor = visitors.get(msg.getTransport().getRemoteaddress());
                if (visitor != null) {
                    visitor.onData(msg.getTransport().getData().toByteArray());
                }
                break;
            case FILETRANSFER:
                // Transfers block, so they run off the socket's thread.
                HRPCProto.FileTransfer request = msg.getFiletransfer();
                new Thread(() -> transferFile(request)).start();
                break;
        }
    }

    @Override
    public void onClosed() {
        for (Visitor visitor : visitors.values()) {
            visitor.close();
        }
        visitors.clear();
    }

    private void onVisitorEvent(HRPCProto.VisitorEvent event) {
        String remoteAddress = event.getRemoteaddress();
        if (event.getEvent() == HRPCProto.VisitorEvent.Event.DISCONNECTED) {
            Visitor visitor = visitors.remove(remoteAddress);
            if (visitor != null) {
                visitor.close();
            }
            return;
        }
        if (visitors.containsKey(remoteAddress)) {
            return;
        }
        Visitor visitor = factory.getPeer(remoteAddress, client);
        visitors.put(remoteAddress, visitor);
        visitor.open(event.getBrowserinfo());
    }

    private void transferFile(HRPCProto.FileTransfer request) {
        OnResultListener listener = new OnResultListener() {
            @Override
            public void onSuccess() {
                sendResult(true, "");
            }

            @Override
            public void onError(Exception ex) {
                sendResult(false, String.valueOf(ex));
            }

            @Override
            public void onError(String msg) {
                sendResult(false, msg);
            }

            @Override
            public void onProgress(int percents) {
            }

            private void sendResult(boolean success, String error) {
                WebkeyApplication.log(LOGTAG, "File transfer " + request.getId() + " done: " + success + " " + error);
                client.sendFileTransferResult(request.toBuilder().setSuccess(success).setError(error).build());
            }
        };
        if (request.getDirection() == HRPCProto.FileTransfer.Direction.UPLOAD) {
            new HttpUploader(WebkeyApplication.getContext()).upload(listener, request.getLocalpath(), request.getRemotepath());
        } else {
            new HttpDownloader(WebkeyApplication.getContext()).download(listener, request.getRemotepath(), request.getLocalpath());
        }
    }
}
