package com.raldanor.dashboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.raldanor.R;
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.Dashboard;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
  private StubServer server;
  private final List<String> results = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = StubServer.start(443);
  }

  @After
  public void tearDown() {
    if (server != null) server.stop();
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  private String next() throws InterruptedException {
    await(() -> !results.isEmpty());
    return results.remove(0);
  }

  /** Job 11: the welcome tour's sign up checks the form, creates the account, stores its fleet and shows the permissions page. */
  @Test
  public void signUpStoresFleetAndShowsPermissions() throws Exception {
    RegistrationActivity activity = Robolectric.setupActivity(RegistrationActivity.class);
    activity.findViewById(R.id.button_signup).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    EditText email = activity.findViewById(R.id.signup_email);
    Button send = activity.findViewById(R.id.button_signup_send);
    email.setText("anna at example");
    ((EditText) activity.findViewById(R.id.signup_password)).setText("secret1");
    ((EditText) activity.findViewById(R.id.signup_first_name)).setText("Anna");
    ((EditText) activity.findViewById(R.id.signup_last_name)).setText("Lopez");
    send.performClick();
    assertNotNull(email.getError());
    assertTrue(send.isEnabled()); // no request went out

    email.setText("anna@example.com");
    send.performClick();
    await(() -> activity.getSupportFragmentManager().findFragmentByTag(WelcomePermissionsFragment.FRAGMENT_TAG) != null);
    String fleetId = new HarborAuthSettings(activity).getRegCredentials().getFleetID();
    assertNotEquals(Dashboard.DEFAULT_FLEET, fleetId);
    assertTrue(server.dashboard().knowsFleet(fleetId));
  }

  @Test
  public void validators() {
    assertTrue(UserInfoProvider.validateEmailAddress("anna@example.com"));
    assertFalse(UserInfoProvider.validateEmailAddress("anna.example.com"));
    assertTrue(UserInfoProvider.validatePassword("secret"));
    assertFalse(UserInfoProvider.validatePassword("short"));
    assertTrue(UserInfoProvider.validateName("Anna-Maria O'Neil"));
    assertFalse(UserInfoProvider.validateName("R2D2"));
    assertFalse(UserInfoProvider.validateName("A"));
  }

  /** The dashboard's refusals reach onError with its message; a dashboard that is down reaches onInternalError. */
  @Test
  public void serverErrorsAndLocalFailures() throws Exception {
    ApiService api = new ApiService(RuntimeEnvironment.getApplication());
    api.signUp(new SignUpCredentials("bob@example.com", "secret1", "Bob", "Smith", false), signUpListener());
    String created = next();
    assertTrue(created, created.startsWith("ok "));
    String fleetId = created.substring(3);
    api.signUp(new SignUpCredentials("bob@example.com", "other1", "Bob", "Smith", false), signUpListener());
    assertEquals("error this address is already taken", next());

    api.login(new LoginCredentials("bob@example.com", "wrong1"), loginListener());
    assertEquals("error wrong address or password", next());
    api.login(new LoginCredentials("bob@example.com", "secret1"), loginListener());
    assertEquals("ok " + fleetId, next());

    api.pairing(new Pairing("12345"), pairingListener()); // issued PINs have six digits
    assertEquals("error unknown PIN", next());
    String pin = server.dashboard().issuePin(fleetId);
    api.pairing(new Pairing(pin), pairingListener());
    assertEquals("ok " + fleetId, next());
    api.pairing(new Pairing(pin), pairingListener()); // used up
    assertEquals("error unknown PIN", next());

    server.stop();
    server = null;
    api.getSubscription(new OnGetSubscriptionListener() {
      @Override public void onSuccess(Subscription subscription) { results.add("ok"); }
      @Override public void onError(String err) { results.add("error " + err); }
      @Override public void onInternalError(String err) { results.add("internal " + err); }
    });
    assertTrue(next().startsWith("internal "));
  }

  private OnSignUpListener signUpListener() {
    return new OnSignUpListener() {
      @Override public void onSuccess(String fleetId) { results.add("ok " + fleetId); }
      @Override public void onError(String err) { results.add("error " + err); }
      @Override public void onInternalError(String err) { results.add("internal " + err); }
    };
  }

  private OnLoginListener loginListener() {
    return new OnLoginListener() {
      @Override public void onSuccess(LoginResponse response) { results.add("ok " + response.fleetId); }
      @Override public void onError(String err) { results.add("error " + err); }
      @Override public void onInternalError(String err) { results.add("internal " + err); }
    };
  }

  private OnPairingListener pairingListener() {
    return new OnPairingListener() {
      @Override public void onSuccess(String fleetId) { results.add("ok " + fleetId); }
      @Override public void onError(String err) { results.add("error " + err); }
      @Override public void onInternalError(String err) { results.add("internal " + err); }
    };
  }
}
