package com.raldanor.net.visitor;

import com.google.gson.Gson;
import com.raldanor.WebkeyApplication;
import com.raldanor.harbor.Visitor;
import com.raldanor.harbor.client.HarborClient;
import com.raldanor.harbor.client.HarborMessage;
import com.raldanor.service.dto.Message;
import com.raldanor.service.handlers.MessageHandler;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One browser visitor. Its JSON messages go to the handlers interested in their type; what the
 * handlers send goes back through the harbor as TRANSPORT data.
 */
public class WebkeyVisitor implements Visitor {
    private static final String LOGTAG = "WebkeyVisitor";

    private final Gson gson = new Gson();
    private final String remoteAddress;
    private final HarborClient harborClient;
    private final VisitorChangesListener changesListener;
    private final List<MessageHandler> handlers = new CopyOnWriteArrayList<>();

    public WebkeyVisitor(String remoteAddress, HarborClient harborClient, VisitorChangesListener changesListener) {
        this.remoteAddress = remoteAddress;
        this.harborClient = harborClient;
        this.changesListener = changesListener;
    }

    public void addHandler(MessageHandler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(MessageHandler handler) {
        if (handlers.remove(handler)) {
            handler.onLeftAllUsers();
        }
    }

    public void send(byte[] data) {
        harborClient.transportMessage(new HarborMessage(remoteAddress, data));
    }

    @Override
    public void open(String browserInfo) {
        BrowserInfo info = gson.fromJson(browserInfo, BrowserInfo.class);
        changesListener.onNewVisitor(remoteAddress, info != null ? info : new BrowserInfo());
    }

    @Override
    public void onData(byte[] data) {
        Message message;
        try {
            message = gson.fromJson(new String(data, StandardCharsets.UTF_8), Message.class);
        } catch (Exception e) {
            WebkeyApplication.log(LOGTAG, "Invalid visitor message: " + e);
            return;
        }
        // Unknown types parse as null and are dropped.
        if (message == null || message.type == null) {
            return;
        }

        for (MessageHandler handler : handlers) {
            if (handler.getInterestedMessageTypes().contains(message.type)) {
                handler.onData(message);
            }
        }
    }

    @Override
    public void close() {
        for (MessageHandler handler : handlers) {
            handler.onLeftUser(this);
            handler.onLeftAllUsers();
        }
        handlers.clear();
        changesListener.onLeftLastVisitor();
    }
}
