package com.raldanor.service.pointer;

import java.util.LinkedList;

/*
  Event pipeline acts as passthrough between event handler and producer
  When pointer service is activated, the eventHandler will be attached to
  the pipeline and when producer creates event, the eventHandler will be informed.
 */
class EventPipeline {
  private static final EventPipeline ourInstance = new EventPipeline();

  static EventPipeline getInstance() {
    return ourInstance;
  }

  private EventPipeline() {
  }

  /**
   * Only one handler at a time: setting a new one replaces the old, and null detaches it.
   */
  private EventListener eventHandler;

  /**
   * Delivers synchronously on the caller's thread.
   */
  void newEvent(final LinkedList<TouchEvent> events) {
    eventHandler.onEvent(events);
  }

  void setEventHandler(EventListener eventHandler) {
    this.eventHandler = eventHandler;
  }
}
