package com.raldanor.service.dto;

/**
 * One touch of a visitor: x and y from 0 to 1 in the unrotated frame, action a MotionEvent action.
 */
public class TouchPayload extends Payload {

    private float x;
    private float y;
    private int action;

    public float getNormalizedX() {
        return x;
    }

    public float getNormalizedY() {
        return y;
    }

    public int getMotionEvent() {
        return action;
    }
}
