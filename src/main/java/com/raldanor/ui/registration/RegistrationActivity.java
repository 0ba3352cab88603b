package com.raldanor.ui.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.raldanor.R;
import com.raldanor.harbor.settings.HarborAuthSettings;
import com.raldanor.ui.registration.fragments.WelcomePermissionsFragment;
import com.raldanor.ui.registration.fragments.WelcomeTourFragment;

/**
 * Hosts the registration screens in fragment_container: the welcome tour with sign up, log in and
 * pairing, then the permissions page once the device has a fleet.
 */
public class RegistrationActivity extends AppCompatActivity implements RegistrationUtil {

  private ProgressBar progressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_registration);
    progressBar = findViewById(R.id.registration_progress);

    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(R.id.fragment_container, new WelcomeTourFragment(), WelcomeTourFragment.FRAGMENT_TAG)
          .commit();
    }
  }

  /**
   * Stores the fleet the dashboard gave (and the account, when known) and moves on to the
   * permissions page; the tour is dropped from the back stack.
   */
  public void onRegistered(String fleetId, String accountName) {
    HarborAuthSettings authSettings = new HarborAuthSettings(this);
    authSettings.setFleetId(fleetId);
    if (accountName != null) {
      authSettings.setAccountName(accountName);
    }
    if (isDestroyed()) {
      return;
    }

    FragmentManager fm = getSupportFragmentManager();
    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    fm.beginTransaction()
        .replace(R.id.fragment_container, new WelcomePermissionsFragment(), WelcomePermissionsFragment.FRAGMENT_TAG)
        .commit();
  }

  /** A request is running: its button is disabled and the progress bar shown. */
  @Override
  public void onProgress(View v) {
    v.setEnabled(false);
    progressBar.setVisibility(View.VISIBLE);
  }

  @Override
  public void onDismiss(View v) {
    v.setEnabled(true);
    progressBar.setVisibility(View.GONE);
  }

  /** A request failed: its button comes back and the reason is shown. */
  public void onRequestFailed(View v, String message) {
    onDismiss(v);
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }
}
