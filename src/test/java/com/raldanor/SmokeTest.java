package com.raldanor;

import static org.junit.Assert.*;

import com.google.firebase.FirebaseApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test
  public void appStarts() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof WebkeyApplication);
    assertNotNull(FirebaseApp.getInstance());
    assertEquals("dashboard.server.example", RuntimeEnvironment.getApplication().getString(R.string.wk_server_address));
    assertEquals(androidx.appcompat.R.attr.actionBarSize, R.attr.actionBarSize);
  }
}
