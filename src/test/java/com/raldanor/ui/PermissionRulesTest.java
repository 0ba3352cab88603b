/*
 * Checks which indicators and Permissions switches MainActivity shows on a non-rooted Robolectric
 * host, and how a denied or a granted screen-capture consent is handled. Before each test the
 * ScreenViewPermissionMgr singleton is cleared by reflection and the stored consent intent is
 * reset. After each test, the activities opened through AppLockTest's helpers are destroyed.
 * answerConsent plays the consent flow: it takes the ScreenPermissionActivity intent that
 * MainActivity started, builds that activity, and hands it the system dialog's result.
 */
package com.raldanor.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import androidx.preference.SwitchPreferenceCompat;

import com.raldanor.R;
import com.raldanor.WebkeyApplication;
import com.raldanor.screen.ScreenPermissionActivity;
import com.raldanor.screen.ScreenViewPermissionMgr;
import com.raldanor.ui.main.FragmentPermissions;
import com.raldanor.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionRulesTest {

  /** Other tests leave their activities (listeners) and a consent in these process-wide holders. */
  @Before
  public void freshScreenPermission() throws Exception {
    Field instance = ScreenViewPermissionMgr.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // A static field is written with a null target object, which is why both arguments are null.
    instance.set(null, null);
    WebkeyApplication.getScreenPermissionIntentStorage().set(null);
  }

  @After
  public void tearDown() {
    AppLockTest.destroyStarted();
    // Cleared again here because the granted-consent test leaves an intent in the storage.
    WebkeyApplication.getScreenPermissionIntentStorage().set(null);
  }

  /** This host is not rooted: screen view by media projection, control blocked, kiosk by setting. */
  @Test
  public void visibilityByDeviceType() {
    // commit writes synchronously, so kiosk mode is already stored when startMain builds the
    // activity.
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit().putBoolean("kioskmode", true).commit();
    MainActivity main = AppLockTest.startMain().get();
    assertEquals(View.VISIBLE, main.findViewById(R.id.screen_view_indicator).getVisibility());
    assertEquals(View.GONE, main.findViewById(R.id.root_indicator).getVisibility());
    assertEquals(View.GONE, main.findViewById(R.id.accessibility_indicator).getVisibility());
    TextView control = main.findViewById(R.id.control_indicator);
    assertEquals(View.VISIBLE, control.getVisibility());
    // Index 0 of getCompoundDrawables is the left drawable. The blocked circle marks control as
    // unavailable on this host.
    assertEquals(R.drawable.circle_blocked, shadowOf(control.getCompoundDrawables()[0]).getCreatedFromResId());

    FragmentPermissions screen = PermissionsTest.openPermissionsScreen(main);
    SwitchPreferenceCompat controlSwitch = screen.findPreference("perm_key_control_permission");
    assertTrue(controlSwitch.isVisible());
    // The control switch is shown but disabled, matching the blocked indicator on the home screen.
    assertFalse(controlSwitch.isEnabled());
    assertTrue(screen.findPreference("perm_key_screen_permission").isVisible());
    assertFalse(screen.findPreference("perm_key_root_permission").isVisible());
    assertFalse(screen.findPreference("perm_key_accessibility_permission").isVisible());
    assertTrue(screen.findPreference("perm_key_kiosk_permission").isVisible());
  }

  private static void answerConsent(MainActivity main, int result) {
    Intent asked = shadowOf(main).getNextStartedActivity();
    assertEquals(ScreenPermissionActivity.class.getName(), asked.getComponent().getClassName());
    ScreenPermissionActivity consent = Robolectric.buildActivity(ScreenPermissionActivity.class, asked).setup().get();
    // The consent activity is expected to have started the system dialog for a result. The request
    // is read so that the answer can go back with the same intent.
    ShadowActivity.IntentForResult dialog = shadowOf(consent).getNextStartedActivityForResult();
    // Only an OK answer carries a data intent. Its action "consent" is what the last assertion
    // finds in the storage; a cancel carries null.
    shadowOf(consent).receiveResult(dialog.intent, result, result == Activity.RESULT_OK ? new Intent("consent") : null);
    assertTrue(consent.isFinishing());
  }

  /** A denied screen consent shows its toast once in 3 s; a granted one is kept for the capture. */
  @Test
  public void screenConsentDeniedToastThrottledThenGranted() {
    MainActivity main = AppLockTest.startMain().get();
    FragmentPermissions screen = PermissionsTest.openPermissionsScreen(main);
    SwitchPreferenceCompat screenSwitch = screen.findPreference("perm_key_screen_permission");

    screenSwitch.performClick();
    answerConsent(main, Activity.RESULT_CANCELED);
    assertFalse(screenSwitch.isChecked());
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(main.getString(R.string.toast_screen_mirrirong_permission_denied), ShadowToast.getTextOfLatestToast());

    screenSwitch.performClick();
    answerConsent(main, Activity.RESULT_CANCELED);
    // The second denial comes right after the first, well inside the 3 s window, so no new toast
    // appears and the count stays 1.
    assertEquals(1, ShadowToast.shownToastCount());

    screenSwitch.performClick();
    answerConsent(main, Activity.RESULT_OK);
    assertTrue(screenSwitch.isChecked());
    // The data intent from the OK answer is the one kept in the storage, recognised by its action.
    assertEquals("consent", WebkeyApplication.getScreenPermissionIntentStorage().get().getAction());
  }
}
