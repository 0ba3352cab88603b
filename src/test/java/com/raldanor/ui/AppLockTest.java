/*
 * Drives MainActivity under Robolectric through setting a PIN and coming back from the background,
 * checking the lock icon and the unlock screen. startMain builds a BackgroundService and registers
 * its binder with the shadow application, so a bindService for that component receives this
 * service's binder, then sets up MainActivity. Every controller returned by startMain or started
 * goes into a static list that tearDown empties by destroying each one after every test.
 * PermissionRulesTest and PermissionsTest reuse these helpers, so their activities are cleaned up
 * the same way.
 */
package com.raldanor.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldanor.R;
import com.raldanor.service.BackgroundService;
import com.raldanor.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The lock button sets a PIN, the icon shows locked, the app asks for the PIN on return. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

  private static final List<ActivityController<?>> started = new ArrayList<>();

  /** Activities of a test are destroyed after it: the permission managers outlive a test. */
  static <T extends Activity> ActivityController<T> started(ActivityController<T> controller) {
    started.add(controller);
    return controller;
  }

  static void destroyStarted() {
    // Each activity is taken through its destroy lifecycle. The list is cleared afterwards so the
    // next test does not destroy the same controller twice.
    for (ActivityController<?> controller : started) {
      controller.destroy();
    }
    started.clear();
  }

  @After
  public void tearDown() {
    destroyStarted();
  }

  static ActivityController<MainActivity> startMain() {
    Application app = RuntimeEnvironment.getApplication();
    BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
        service.onBind(new Intent(app, BackgroundService.class)));
    return started(Robolectric.buildActivity(MainActivity.class).setup());
  }

  private static CustomPinActivity openPinScreen(MainActivity main, int type) {
    // getNextStartedActivity consumes the intent it returns, so each call yields the next started
    // activity or null.
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(CustomPinActivity.class.getName(), intent.getComponent().getClassName());
    // The type extra is 0 when a new PIN is set and 1 when the app is unlocked, matching the two
    // calls in the test.
    assertEquals(type, intent.getIntExtra("type", -1));
    // The activity is built from the very intent MainActivity started, so it sees the same extras.
    return Robolectric.buildActivity(CustomPinActivity.class, intent).setup().get();
  }

  private static void type(CustomPinActivity pin, String code) {
    ((EditText) pin.findViewById(R.id.pin_code)).setText(code);
    pin.findViewById(R.id.pin_ok).performClick();
  }

  private static int lockIcon(MainActivity main) {
    ImageView lock = main.findViewById(R.id.lockEnable);
    // The drawable is identified by the resource id Robolectric's shadow recorded when it was
    // created.
    return shadowOf(lock.getDrawable()).getCreatedFromResId();
  }

  @Test
  public void pinSetTwiceLocksAndIsAskedOnReturn() {
    ActivityController<MainActivity> controller = startMain();
    MainActivity main = controller.get();
    assertEquals(R.drawable.ic_lock_open_24px, lockIcon(main));

    main.findViewById(R.id.lockEnable).performClick();
    CustomPinActivity setPin = openPinScreen(main, 0);
    // A new PIN is entered twice. The screen is expected to finish only after the matching second
    // entry.
    type(setPin, "1234");
    type(setPin, "1234");
    assertTrue(setPin.isFinishing());

    // A pause and resume without a stop must not ask for the PIN. The null from
    // getNextStartedActivity checks that no unlock screen was started.
    controller.pause().resume();
    assertEquals(R.drawable.ic_lock_outline_24px, lockIcon(main));
    assertNull(shadowOf(main).getNextStartedActivity());

    // the app goes to the background and comes back
    controller.pause().stop().restart().start().resume();
    // The full stop, restart and resume cycle counts as leaving the foreground, so this resume
    // must start the unlock screen with type 1.
    CustomPinActivity unlock = openPinScreen(main, 1);
    type(unlock, "9999");
    // A wrong PIN keeps the screen open and puts the pin_wrong text in its title.
    assertFalse(unlock.isFinishing());
    assertEquals(main.getString(R.string.pin_wrong), ((TextView) unlock.findViewById(R.id.pin_title)).getText().toString());
    type(unlock, "1234");
    assertTrue(unlock.isFinishing());
  }
}
