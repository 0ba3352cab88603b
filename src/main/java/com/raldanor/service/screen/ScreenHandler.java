package com.raldanor.service.screen;

import android.content.Context;

import com.google.gson.Gson;
import com.raldanor.net.visitor.WebkeyVisitor;
import com.raldanor.screen.ImageListener;
import com.raldanor.screen.StreamSettings;
import com.raldanor.service.dto.Message;
import com.raldanor.service.dto.Payload;
import com.raldanor.service.handlers.MessageHandler;

import java.util.LinkedList;

/**
 * Streams the screen to one visitor: SCREEN_START starts (or restarts) the stream in the asked
 * type, SCREEN_ACK paces it through JitterControl, SCREEN_STOP and leaving stop it.
 */
public class ScreenHandler implements MessageHandler {

    private final Gson gson = new Gson();
    private final Context context;
    private final WebkeyVisitor webkeyVisitor;

    private JitterControl jitterControl;
    private ImageListener imageListener;

    public ScreenHandler(Context context, WebkeyVisitor webkeyVisitor) {
        this.context = context;
        this.webkeyVisitor = webkeyVisitor;
    }

    @Override
    public synchronized void onData(Message message) {
        switch (message.type) {
            case SCREEN_START:
                if (imageListener != null) {
                    imageListener.onRestartStream();
                    return;
                }
                StartPayload start = gson.fromJson(message.payload, StartPayload.class);
                if (start != null && start.streamType != null) {
                    new StreamSettings(context).setStreamType(start.streamType);
                }
                jitterControl = new JitterControl();
                imageListener = ImageListenerFactory.getImageListener(context, webkeyVisitor, jitterControl);
                ScreenCapturer.getInstance(context).addImageListener(imageListener);
                break;
            case SCREEN_ACK:
                if (jitterControl != null) {
                    AckPayload ack = gson.fromJson(message.payload, AckPayload.class);
                    jitterControl.receivedAck((byte) ack.seq, ack.transferTime);
                }
                break;
            case SCREEN_STOP:
                stopStream();
                break;
        }
    }

    @Override
    public void onLeftUser(WebkeyVisitor visitor) { }

    @Override
    public synchronized void onLeftAllUsers() {
        stopStream();
    }

    @Override
    public LinkedList<Message.Type> getInterestedMessageTypes() {
        LinkedList<Message.Type> msgTypes = new LinkedList<>();
        msgTypes.add(Message.Type.SCREEN_START);
        msgTypes.add(Message.Type.SCREEN_ACK);
        msgTypes.add(Message.Type.SCREEN_STOP);
        return msgTypes;
    }

    private void stopStream() {
        if (imageListener == null) {
            return;
        }
        ScreenCapturer.getInstance(context).removeImageListener(imageListener);
        imageListener.tearDown();
        imageListener = null;
        jitterControl = null;
    }

    private static class StartPayload extends Payload {
        String streamType;
    }

    /**
     * seq is the frame's trailing sequence byte, transferTime the visitor's measured delay in ms.
     */
    private static class AckPayload extends Payload {
        int seq;
        long transferTime;
    }
}
