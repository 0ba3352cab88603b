package com.raldanor.service.handlers;

import com.raldanor.net.visitor.WebkeyVisitor;
import com.raldanor.service.dto.Message;

import java.util.LinkedList;

/**
 * Serves the visitor messages of the types it names.
 */
public interface MessageHandler {

    void onData(Message message);

    void onLeftUser(WebkeyVisitor visitor);

    void onLeftAllUsers();

    LinkedList<Message.Type> getInterestedMessageTypes();
}
