package com.raldanor.service.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class JitterControlTest {
  @Test
  public void slowAcksStretchTheIntervalBetweenFrames() {
    JitterControl jitterControl = new JitterControl();
    AtomicInteger goal = new AtomicInteger();
    jitterControl.setFrequencyListener(goal::set);
    assertEquals(100, goal.get());
    long now = System.currentTimeMillis();
    for (int i = 0; i < 5; i++) {
      assertEquals(i, jitterControl.newImage(now - 500 + 100 * i));
    }
    assertTrue(jitterControl.channelIsFree());

    // five acks of 900 ms against sends 100 ms apart: 10% above the receiver's median
    for (int i = 0; i < 5; i++) {
      jitterControl.receivedAck((byte) i, 900);
    }
    assertEquals(990, goal.get());
    assertFalse(jitterControl.channelIsFree());
    long delay = jitterControl.estimatedDelay();
    assertTrue(delay > 0 && delay <= 890 && delay >= 890 - (System.currentTimeMillis() - now));

    // samples are dropped until the ack two sequence numbers ahead, which counts again
    for (int i = 0; i < 4; i++) {
      jitterControl.receivedAck((byte) 5, 2000);
    }
    assertEquals(990, goal.get());
    // fast acks: after four steady rounds on a full window the interval shrinks by 20%
    for (int i = 0; i < 9; i++) {
      jitterControl.receivedAck((byte) 7, 20);
    }
    assertEquals(792, goal.get());
  }
}
