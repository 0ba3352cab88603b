package com.raldanor.service.dto;

import com.google.gson.JsonElement;

/**
 * One JSON message between the device and a visitor: {"type": "...", "payload": {...}}.
 */
public class Message {

    public enum Type {
        TOUCH,
        POINTER_SETTING,
        SCREEN_START,
        SCREEN_STOP,
        SCREEN_ACK,
        LIST_FILES,
        CREATE_DIRECTORY,
        DELETE_FILE,
        MOVE_FILE,
        OPEN_FILE
    }

    public Type type;
    public JsonElement payload;

    public Message(Type type, JsonElement payload) {
        this.type = type;
        this.payload = payload;
    }
}
