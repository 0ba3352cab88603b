/*
 * Follows location and storage permissions through three places: the home indicators of
 * MainActivity, the switches of FragmentPermissions and the welcome page of RegistrationActivity.
 * Grants are made on the shadow application. The system dialog's answer is fed in by calling
 * onRequestPermissionsResult by hand, with request code 1 for location and 2 for storage.
 * openPermissionsScreen, which PermissionRulesTest reuses, opens the screen from the navigation
 * drawer and returns the fragment shown in the nav host.
 */
package com.raldanor.ui;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.navigation.NavigationView;
import com.raldanor.R;
import com.raldanor.ui.main.FragmentPermissions;
import com.raldanor.ui.main.MainActivity;
import com.raldanor.ui.registration.RegistrationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home indicators, the Permissions screen and the welcome page follow the grants. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
  /**
   * One-element result arrays for onRequestPermissionsResult, because every request in these tests
   * asks for a single permission.
   */
  private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
  private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

  static FragmentPermissions openPermissionsScreen(MainActivity main) {
    NavigationView nav = main.findViewById(R.id.nav_view);
    nav.getMenu().performIdentifierAction(R.id.nav_permissions, 0);
    // The navigation change is left pending on the main looper. Idling it runs that work, so the
    // fragment exists before it is looked up.
    shadowOf(Looper.getMainLooper()).idle();
    // The destination lives in the nav host fragment's child manager, where the primary navigation
    // fragment is the one currently shown.
    return (FragmentPermissions) main.getSupportFragmentManager()
        .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
  }

  private static String lastRequested(android.app.Activity activity) {
    // Only the first permission of the last request is read, since every request here asks for
    // exactly one.
    return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
  }

  @After
  public void tearDown() {
    AppLockTest.destroyStarted();
  }

  @Test
  public void homePermissionsAndWelcomePagesFollowTheGrants() {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity main = AppLockTest.startMain().get();
    View gps = main.findViewById(R.id.gps_tracking_indicator);
    assertEquals(View.VISIBLE, gps.getVisibility());
    assertEquals(View.VISIBLE, main.findViewById(R.id.txt_webkey_permissions).getVisibility());

    // home: the indicator asks, the host's dialog grants
    gps.performClick();
    assertEquals(ACCESS_FINE_LOCATION, lastRequested(main));
    // The grant is made on the shadow before the callback, so any later permission check also sees
    // location as granted.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    main.onRequestPermissionsResult(1, new String[] {ACCESS_FINE_LOCATION}, GRANTED);
    assertEquals(View.GONE, gps.getVisibility());

    // Permissions screen: switches follow the grants, turning one off is set back on
    FragmentPermissions screen = openPermissionsScreen(main);
    SwitchPreferenceCompat location = screen.findPreference("perm_key_gps_permission");
    SwitchPreferenceCompat storage = screen.findPreference("perm_key_file_permission");
    assertTrue(location.isChecked());
    assertFalse(storage.isChecked());
    // Clicking the granted location switch to turn it off is expected to leave it checked.
    location.performClick();
    assertTrue(location.isChecked());
    storage.performClick();
    assertEquals(WRITE_EXTERNAL_STORAGE, lastRequested(main));
    // A denial while nothing is granted leaves storage off. The grant and the GRANTED result that
    // follow turn it on.
    main.onRequestPermissionsResult(2, new String[] {WRITE_EXTERNAL_STORAGE}, DENIED);
    assertFalse(storage.isChecked());
    shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    main.onRequestPermissionsResult(2, new String[] {WRITE_EXTERNAL_STORAGE}, GRANTED);
    assertTrue(storage.isChecked());

    // back from the next page, the rebuilt screen shows each switch once
    int switches = screen.getPreferenceScreen().getPreferenceCount();
    // Navigating to home and popping back rebuilds the fragment's view. Comparing preference
    // counts catches switches added again on each rebuild.
    NavController navController = Navigation.findNavController(main, R.id.nav_host_fragment);
    navController.navigate(R.id.nav_home);
    shadowOf(Looper.getMainLooper()).idle();
    navController.popBackStack();
    shadowOf(Looper.getMainLooper()).idle();
    // A non-null view shows that the same fragment object was recreated, so screen still refers to
    // the live one.
    assertNotNull(screen.getView());
    assertEquals(switches, screen.getPreferenceScreen().getPreferenceCount());

    // welcome page of the registration
    RegistrationActivity registration =
        AppLockTest.started(Robolectric.buildActivity(RegistrationActivity.class).setup()).get();
    // onRegistered is called directly to bring up the welcome page, and the idle runs any work it
    // posted to the main looper.
    registration.onRegistered("fleet-1", null);
    shadowOf(Looper.getMainLooper()).idle();
    SwitchCompat welcomeLocation = registration.findViewById(R.id.gps_location_switch);
    // Location is still granted from the home part of the test, so the welcome switch starts
    // checked.
    assertTrue(welcomeLocation.isChecked());
    // Location is revoked first, so the click on the welcome page asks for it again, as
    // lastRequested then checks.
    shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
    registration.findViewById(R.id.gps_location_switch_container).performClick();
    assertEquals(ACCESS_FINE_LOCATION, lastRequested(registration));
    registration.onRequestPermissionsResult(1, new String[] {ACCESS_FINE_LOCATION}, DENIED);
    assertFalse(welcomeLocation.isChecked());
  }
}
