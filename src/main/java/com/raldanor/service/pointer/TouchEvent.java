package com.raldanor.service.pointer;

/**
 * A touch in screen pixels with its MotionEvent action.
 */
class TouchEvent {
  final int action;
  final float x;
  final float y;

  TouchEvent(int action, float x, float y) {
    this.action = action;
    this.x = x;
    this.y = y;
  }
}
