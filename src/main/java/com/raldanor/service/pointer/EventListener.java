/*
 * Callback that receives one batch of converted touch events per call.
 */
package com.raldanor.service.pointer;

import java.util.LinkedList;

@FunctionalInterface
interface EventListener {
  public void onEvent(LinkedList<TouchEvent> events);
}
