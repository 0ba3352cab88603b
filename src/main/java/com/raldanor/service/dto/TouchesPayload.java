package com.raldanor.service.dto;

/**
 * The touches of one TOUCH message, in the order they happened.
 */
public class TouchesPayload extends Payload {

    public TouchPayload[] events;
}
