package com.raldanor.service.dto;

/**
 * Base of the JSON payloads carried in a visitor Message.
 */
public class Payload {
}
