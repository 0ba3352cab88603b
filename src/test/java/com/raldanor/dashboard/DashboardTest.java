/*
 * Drives sign up, features, devices and account calls against the stub server's dashboard and
 * harbor on port 443. The UI is worked through Robolectric: drawer items are performed on the
 * menu, the main looper is idled by hand, and await polls a condition for up to 20 seconds.
 * ApiService callbacks are recorded as strings such as "ok" plus a fleet id, or "error" plus a
 * message, in a list that next() drains in arrival order. Two tests stop the server midway to
 * reach local failure paths, and tearDown then skips the stop.
 */
package com.raldanor.dashboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.raldanor.AppHost;
import com.raldanor.R;
import com.raldanor.billing.FeatureStore;
import com.raldanor.dashboard.account.LoginCredentials;
import com.raldanor.dashboard.account.LoginResponse;
import com.raldanor.dashboard.account.OnLoginListener;
import com.raldanor.dashboard.account.OnSignUpListener;
import com.raldanor.dashboard.account.SignUpCredentials;
import com.raldanor.dashboard.devices.OnPairingListener;
import com.raldanor.dashboard.devices.Pairing;
import com.raldanor.dashboard.merchant.OnGetSubscriptionListener;
import com.raldanor.dashboard.merchant.Subscription;
import com.raldanor.harbor.settings.HarborAuthSettings;
import com.raldanor.service.BackgroundService;
import com.raldanor.ui.main.MainActivity;
import com.raldanor.ui.registration.RegistrationActivity;
import com.raldanor.ui.registration.fragments.UserInfoProvider;
import com.raldanor.ui.registration.fragments.WelcomePermissionsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.Dashboard;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
  private StubServer server;
  /**
   * Written from callback threads and drained by the test thread; the copy-on-write list lets both
   * sides touch it without locks.
   */
  private final List<String> results = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = StubServer.start(443);
  }

  @After
  public void tearDown() {
    if (server != null) server.stop();
  }

  /**
   * Checks first, fails once 20 seconds have passed, and otherwise idles the main looper and
   * sleeps 20 ms before checking again.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  /** Starts the launcher as the host would (service created, bound and started) and waits until the harbor knows the device. */
  private MainActivity startMain() throws Exception {
    AppHost.newHarborClient();
    MainActivity activity = AppHost.launch(Robolectric.buildService(BackgroundService.class).create());
    // The device counts as known once the stub harbor has exactly one device and its device info
    // is filled in.
    await(() -> server.harbor().devices().size() == 1 && server.harbor().devices().get(0).deviceInfo != null);
    return activity;
  }

  /**
   * Selects a drawer item by id the way a tap would, then idles the main looper so work posted by
   * the selection runs before the caller looks for the page's views.
   */
  private static void open(MainActivity activity, int item) {
    ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Removes the oldest result, so results pair with requests in the order they came back.
   */
  private String next() throws InterruptedException {
    await(() -> !results.isEmpty());
    return results.remove(0);
  }

  /** The welcome tour's sign up checks the form, creates the account, stores its fleet and shows the permissions page. */
  @Test
  public void signUpStoresFleetAndShowsPermissions() throws Exception {
    RegistrationActivity activity = Robolectric.setupActivity(RegistrationActivity.class);
    assertFalse(new HarborAuthSettings(activity).hasAccountRegistration());
    activity.findViewById(R.id.button_signup).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    EditText email = activity.findViewById(R.id.signup_email);
    Button send = activity.findViewById(R.id.button_signup_send);
    // An address without an @ must be refused on the device: the field gets an error and the
    // button stays enabled.
    email.setText("anna at example");
    ((EditText) activity.findViewById(R.id.signup_password)).setText("secret1");
    ((EditText) activity.findViewById(R.id.signup_first_name)).setText("Anna");
    ((EditText) activity.findViewById(R.id.signup_last_name)).setText("Lopez");
    send.performClick();
    assertNotNull(email.getError());
    assertTrue(send.isEnabled()); // no request went out

    email.setText("anna@example.com");
    send.performClick();
    // Success shows as the permissions fragment being added under its tag.
    await(() -> activity.getSupportFragmentManager().findFragmentByTag(WelcomePermissionsFragment.FRAGMENT_TAG) != null);
    String fleetId = new HarborAuthSettings(activity).getRegCredentials().getFleetID();
    // The stored fleet must be a new one, not the stub dashboard's default, and the dashboard must
    // know it.
    assertNotEquals(Dashboard.DEFAULT_FLEET, fleetId);
    assertTrue(server.dashboard().knowsFleet(fleetId));
    assertTrue(new HarborAuthSettings(activity).hasAccountRegistration());
  }

  /** Billing answers unavailable: the features page shows the stored LAN server, the purchase dialog is a notice; only a paid plan in state "active" is active. */
  @Test
  public void featuresPageShowsSubscriptionAndErrorToast() throws Exception {
    MainActivity activity = startMain();
    // LAN server enforcement is stored on the device before the features page opens.
    new FeatureStore(activity).setEnforcedLanServer(true);
    // Each row holds the plan name, its state and the indicator resource expected for the device
    // limit; only pro in state active shows online.
    String[][] plans = {{"pro", "active", "indicator_online"}, {"free", "active", "indicator_offline"},
        {"pro", "canceled", "indicator_offline"}};
    for (String[] plan : plans) {
      server.dashboard().setPlan(Dashboard.DEFAULT_FLEET, plan[0], 25, plan[1]);
      // Going home and back makes the features page open again for each plan.
      open(activity, R.id.nav_home);
      open(activity, R.id.nav_features);
      TextView limit = activity.findViewById(R.id.txt_feature_plan);
      ImageView indicator = activity.findViewById(R.id.feature_indicator_device_limit);
      // The device limit of 25 appears as "(25)" once the subscription answer has been shown.
      await(() -> limit.getText().toString().equals("(25)"));
      assertEquals(plan[0] + " " + plan[1], plan[2],
          activity.getResources().getResourceEntryName(shadowOf(indicator.getDrawable()).getCreatedFromResId()));
    }
    ImageView lanServer = activity.findViewById(R.id.feature_indicator_local_server);
    await(() -> shadowOf(lanServer.getDrawable()).getCreatedFromResId() == R.drawable.indicator_online);
    // While the LAN server is enforced, the purchase button is hidden.
    assertEquals(View.GONE, activity.findViewById(R.id.feature_btn_open_purchase).getVisibility());
    // With enforcement off the indicator must turn offline and the purchase button appear.
    new FeatureStore(activity).disableEnforcedLanServer();
    open(activity, R.id.nav_home);
    open(activity, R.id.nav_features);
    ImageView lanServerOff = activity.findViewById(R.id.feature_indicator_local_server);
    await(() -> shadowOf(lanServerOff.getDrawable()).getCreatedFromResId() == R.drawable.indicator_offline
        && activity.findViewById(R.id.feature_btn_open_purchase).getVisibility() == View.VISIBLE);
    activity.findViewById(R.id.feature_btn_open_purchase).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog purchase = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("lanpurchasedialog")).getDialog();
    assertEquals(activity.getString(R.string.purchase_billing_not_supported),
        ((TextView) purchase.findViewById(R.id.dialog_description)).getText().toString());
    // Billing is unavailable, so the dialog shows the not-supported text and hides its positive
    // button.
    assertEquals(View.GONE, purchase.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

    // With the server down, reopening the features page must end in the "internal error" toast.
    server.stop();
    server = null;
    open(activity, R.id.nav_home);
    open(activity, R.id.nav_features);
    await(() -> "internal error".equals(ShadowToast.getTextOfLatestToast()));

    // The page is left while its request is held; the request fails after the page is gone.
    try (ServerSocket dashboard = new ServerSocket(443, 1, InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")))) {
      open(activity, R.id.nav_features);
      Socket request = dashboard.accept();
      open(activity, R.id.nav_home);
      // Closing the accepted socket makes the held request fail after the page has been left.
      request.close();
    }
    // About a second of idling lets that late failure run on the main looper; the test only needs
    // nothing to throw.
    for (int i = 0; i < 20; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The drawer's devices page lists the devices the dashboard knows in this device's fleet. */
  @Test
  public void devicesPageListsFleetDevices() throws Exception {
    MainActivity activity = startMain();
    open(activity, R.id.nav_devices);
    RecyclerView list = activity.findViewById(R.id.devices_list);
    // Waits for the adapter count and for the laid-out row, which exists only after layout.
    await(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
    // The row reads the device model the harbor holds, followed by " (online)".
    assertEquals(server.harbor().devices().get(0).deviceInfo.getModel() + " (online)",
        ((TextView) list.getChildAt(0)).getText().toString());
  }

  @Test
  public void validators() {
    // "secret", six characters, passes and "short", five, fails. Names may hold hyphens,
    // apostrophes and spaces but not digits, and one letter fails. An email must be the whole
    // string, not one found inside text.
    assertTrue(UserInfoProvider.validatePassword("secret"));
    assertFalse(UserInfoProvider.validatePassword("short"));
    assertTrue(UserInfoProvider.validateName("Anna-Maria O'Neil"));
    assertFalse(UserInfoProvider.validateName("R2D2"));
    assertFalse(UserInfoProvider.validateName("A"));
    assertTrue(UserInfoProvider.validateEmailAddress("ana@example.org"));
    assertFalse(UserInfoProvider.validateEmailAddress("call me at ana@example.org"));
  }

  /** The dashboard's refusals reach onError with its message; a dashboard that is down reaches onInternalError. */
  @Test
  public void serverErrorsAndLocalFailures() throws Exception {
    // Every callback below appends to results, so next() returns the outcome of the call made just
    // before it.
    ApiService api = new ApiService(RuntimeEnvironment.getApplication());
    api.signUp(new SignUpCredentials("bob@example.com", "secret1", "Bob", "Smith", false), signUpListener());
    // A successful sign up records "ok " plus the fleet id, so the id is everything after the
    // first three characters.
    String created = next();
    assertTrue(created, created.startsWith("ok "));
    String fleetId = created.substring(3);
    // Signing up the same address again must bring the dashboard's refusal text to onError.
    api.signUp(new SignUpCredentials("bob@example.com", "other1", "Bob", "Smith", false), signUpListener());
    assertEquals("error this address is already taken", next());

    // Logging in with the first password must return the fleet made at sign up.
    api.login(new LoginCredentials("bob@example.com", "secret1"), loginListener());
    assertEquals("ok " + fleetId, next());

    // A pin the stub dashboard issues for that fleet pairs into the same fleet.
    String pin = server.dashboard().issuePin(fleetId);
    api.pairing(new Pairing(pin), pairingListener());
    assertEquals("ok " + fleetId, next());

    // With the server stopped the call fails on the device and reaches onInternalError, whatever
    // the message text.
    server.stop();
    server = null;
    api.getSubscription(new OnGetSubscriptionListener() {
      @Override public void onSuccess(Subscription subscription) { results.add("ok"); }
      @Override public void onError(String err) { results.add("error " + err); }
      @Override public void onInternalError(String err) { results.add("internal " + err); }
    });
    assertTrue(next().startsWith("internal "));
  }

  /**
   * Each listener maps its three callbacks to strings starting "ok", "error" or "internal", so
   * next() shows which path ran.
   */
  private OnSignUpListener signUpListener() {
    return new OnSignUpListener() {
      @Override public void onSuccess(String fleetId) { results.add("ok " + fleetId); }
      @Override public void onError(String err) { results.add("error " + err); }
      @Override public void onInternalError(String err) { results.add("internal " + err); }
    };
  }

  /**
   * Login success records the response's fleet id, so it can be compared with the one sign up
   * gave.
   */
  private OnLoginListener loginListener() {
    return new OnLoginListener() {
      @Override public void onSuccess(LoginResponse response) { results.add("ok " + response.fleetId); }
      @Override public void onError(String err) { results.add("error " + err); }
      @Override public void onInternalError(String err) { results.add("internal " + err); }
    };
  }

  /**
   * Pairing success records the fleet the pin joined.
   */
  private OnPairingListener pairingListener() {
    return new OnPairingListener() {
      @Override public void onSuccess(String fleetId) { results.add("ok " + fleetId); }
      @Override public void onError(String err) { results.add("error " + err); }
      @Override public void onInternalError(String err) { results.add("internal " + err); }
    };
  }
}
