/*
 * Hosts the main screen: a navigation drawer with toolbar, a switch that starts or stops the
 * background service, and icons for the app lock and the LAN server feature. onStart either binds
 * to a running BackgroundService or starts it, based on stored settings. The ServiceConnection
 * then saves the service, subscribes to its server connection state and tells every registered
 * OnServiceStateListener; onStop undoes the subscription and unbinds. If the device is neither
 * fleeted nor registered, onCreate sends the user to RegistrationActivity and finishes.
 */
package com.raldanor.ui.main;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.material.navigation.NavigationView;
import com.raldanor.R;
import com.raldanor.WebkeyApplication;
import com.raldanor.billing.FeatureStore;
import com.raldanor.billing.GoogleBilling;
import com.raldanor.harbor.client.connectionstatenotifier.OnServerConnectionListener;
import com.raldanor.harbor.settings.HarborAuthSettings;
import com.raldanor.harbor.settings.OnDeviceNickUpdate;
import com.raldanor.service.BackgroundService;
import com.raldanor.service.services.Settings;
import com.raldanor.ui.CustomPinActivity;
import com.raldanor.ui.permission.PermissionManager;
import com.raldanor.ui.registration.RegistrationActivity;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public class MainActivity extends PinCompatActivity {
  private static final String LOGTAG = "MainActivity";

  /**
   * Callers added through registerServiceStateListener; each gets BOUND with the service instance,
   * or UNBOUND with null, on every connection change.
   */
  private final ArrayList<OnServiceStateListener> onServiceStateListeners = new ArrayList<>();
  HarborAuthSettings harborAuthSettings;
  private ConnectionIndicator connectionIndicator;
  private Settings settings;
  private PermissionManager permissionMgr;
  private OnServerConnectionListener onServerConnectionListener;
  /**
   * Set in onServiceConnected and cleared in unbindFromService; isServiceBound tests this field,
   * so it must be checked before any call on it.
   */
  private BackgroundService service;
  private FeatureStore featureStore;
  private SwitchCompat btnRun;
  private AppCompatImageView btnLock;
  private AppCompatImageView localServerIndicator;

  private AppBarConfiguration appBarConfiguration;
  private NavigationView navigationView;

  private final ServiceConnection serviceIPC =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          WebkeyApplication.log(LOGTAG, "Background service binder communication established");
          // The binder is cast to BackgroundService.MyLocalBinder, so this connection works only
          // for binding to BackgroundService.
          BackgroundService.MyLocalBinder localBinder =
              (BackgroundService.MyLocalBinder) service;
          // The field must be assigned before refreshServerConnectionIndicator, which reads the
          // connection state from it.
          MainActivity.this.service = localBinder.getService();
          MainActivity.this.service.addServerConnectionListener(onServerConnectionListener);
          refreshServerConnectionIndicator();
          HarborAuthSettings.registerDeviceNickUpdateListener(onDeviceNickUpdate);

          for (OnServiceStateListener l : onServiceStateListeners) {
            l.serviceStateChanged(OnServiceStateListener.ServiceState.BOUND, MainActivity.this.service);
          }
          // Re-enables the switch, which onCreate and the click handler disable while a start or
          // stop is pending.
          btnRun.setChecked(true);
          btnRun.setClickable(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          WebkeyApplication.log(LOGTAG, "Background service binder communication unbounded");
          // Also reached directly from stopService with a null name, because unbinding from the
          // client side does not trigger this callback.
          for (OnServiceStateListener l : onServiceStateListeners) {
            l.serviceStateChanged(OnServiceStateListener.ServiceState.UNBOUND, null);
          }
          connectionIndicator.setOffline();
          btnRun.setChecked(false);
          btnRun.setClickable(true);
            HarborAuthSettings.unregisterDeviceNickUpdateListener(onDeviceNickUpdate);
        }
      };
  /**
   * Nick updates may arrive off the main thread, so the view update is posted to the UI thread.
   */
  private final OnDeviceNickUpdate onDeviceNickUpdate =
      () -> runOnUiThread(this::updateNickName);
  private final PropertyChangeListener onLanServerChange =
      event -> runOnUiThread(this::refreshLocalServerIcon);


  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    featureStore = new FeatureStore(this);

    super.onCreate(savedInstanceState);

    WebkeyApplication.log(LOGTAG, "onCreate");

    setContentView(R.layout.activity_main);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    navigationView = findViewById(R.id.nav_view);

    // These destinations are top level: the toolbar shows the drawer toggle for them instead of an
    // up arrow.
    appBarConfiguration =
        new AppBarConfiguration.Builder(
                R.id.nav_home,
                R.id.nav_devices,
                R.id.nav_features,
                R.id.nav_user_settings,
                R.id.nav_settings,
                R.id.nav_about,
                R.id.nav_permissions)
            .setOpenableLayout(drawer)
            .build();
    NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
    NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
    NavigationUI.setupWithNavController(navigationView, navController);

    settings = new Settings(this);
    harborAuthSettings = new HarborAuthSettings(this);
    permissionMgr = PermissionManager.getInstance(this);

    connectionIndicator = new ConnectionIndicator(toolbar);
    // Maps each server connection state to the toolbar indicator; it is added to the service on
    // bind and removed on stop or unbind.
    onServerConnectionListener =
        serverConnectionState -> {
          switch (serverConnectionState) {
            case CONNECTED:
              WebkeyApplication.log(LOGTAG, "set server state indicator to 'online'");
              connectionIndicator.setOnline();
              break;
            case CONNECTING:
              WebkeyApplication.log(LOGTAG, "set server state indicator to 'connecting'");
              connectionIndicator.setConnecting();
              break;
            case DISCONNECTED:
              WebkeyApplication.log(LOGTAG, "set server state indicator to 'offline'");
              connectionIndicator.setOffline();
              break;
          }
        };

    updateNickName();
    checkRegistration();

    localServerIndicator = findViewById(R.id.feature_local_server);
    featureStore.addLanServerFeatureListener(onLanServerChange);

    btnLock = findViewById(R.id.lockEnable);
    btnLock.setOnClickListener(view -> onClickLock());

    MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_btn_start);
    View actionView = menuItem.getActionView();
    // The switch is the action view of the drawer's start item; it stays unclickable until a bind
    // completes.
    btnRun = actionView.findViewById(R.id.drawer_switch);
    btnRun.setClickable(false);

    // Stops only when bound and the web service is alive; in every other case, including bound but
    // not alive, it starts and binds again.
    btnRun.setOnClickListener(
        view -> {
          btnRun.setClickable(false);
          if (service != null && service.webServiceIsAlive()) {
            stopService();
          } else {
            startService();
          }
        });

    GoogleBilling billing = new GoogleBilling(this, featureStore);
    // Refreshes the LAN server icon after billing sync, since sync may change the feature store's
    // LAN server flag.
    billing.sync((observable, o) -> refreshLocalServerIcon());
  }

  @Override
  public void onStart() {
    super.onStart();
    // Service already running: only bind. Otherwise the first launch always starts it and clears
    // the flag, and later launches start it only if the stored started flag is set. Example: fresh
    // install, getFirstStart true, service started, flag set to false.
    if (isServiceRunning()) {
      bindToService();
    } else {
      if (settings.getFirstStart()) {
        startService();
        settings.setFirstStart(false);
      } else if (settings.getStarted()) {
        startService();
      }
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
    return NavigationUI.navigateUp(navController, appBarConfiguration)
        || super.onSupportNavigateUp();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Before a bind has completed, service is null and the indicator cannot be refreshed.
    if (isServiceBound()) {
      refreshServerConnectionIndicator();
    }
    prepareAccountName();
    refreshLockIcon();
    refreshLocalServerIcon();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Unbinds on every stop when bound; leftActivity notifies the service before the connection is
    // dropped.
    if (isServiceBound()) {
      service.removeServerConnectionListener(onServerConnectionListener);
      service.leftActivity();
      unbindFromService();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Removes the listener added in onCreate so the feature store no longer calls into this
    // destroyed activity.
    featureStore.removeLanServerFeatureListener(onLanServerChange);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {

    // Only the request code is passed on; the listeners receive neither the permission names nor
    // the grant results.
    permissionMgr.notifyListeners(requestCode);
  }

  public boolean isServiceBound() {
    return service != null;
  }

  FeatureStore getFeatureStore() {
    return featureStore;
  }

  private void refreshLockIcon() {
    if (LockManager.getInstance().getAppLock().isPasscodeSet()) {
      btnLock.setImageResource(R.drawable.ic_lock_outline_24px);
    } else {
      btnLock.setImageResource(R.drawable.ic_lock_open_24px);
    }
  }

  private void refreshLocalServerIcon() {
    if (featureStore.getLanServer()) {
      localServerIndicator.setImageResource(R.drawable.ic_wifi);
    } else {
      localServerIndicator.setImageResource(R.drawable.ic_wifi_off_white_48dp);
    }
  }

  private void onClickLock() {
    Intent intent = new Intent(this, CustomPinActivity.class);

    // Opens the PIN setup only when no passcode exists; with a passcode set, clicking does
    // nothing.
    if (!LockManager.getInstance().getAppLock().isPasscodeSet()) {
      intent.putExtra(AppLock.EXTRA_TYPE, AppLock.ENABLE_PINLOCK);
      startActivity(intent);
    }
  }

  private boolean isServiceRunning() {
    // Returns false when the ActivityManager is unavailable; otherwise it matches running services
    // by BackgroundService's class name.
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    if (manager == null) {
      return false;
    }

    for (ActivityManager.RunningServiceInfo serviceInfo :
        manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceInfo.service.getClassName().equals(BackgroundService.class.getName())) {
        return true;
      }
    }

    return false;
  }

  /**
   * The new listener is called at once with the current state, so it need not wait for the next
   * bind or unbind.
   */
  void registerServiceStateListener(OnServiceStateListener listener) {
    onServiceStateListeners.add(listener);

    if (isServiceBound()) {
      listener.serviceStateChanged(OnServiceStateListener.ServiceState.BOUND, service);
    } else {
      listener.serviceStateChanged(OnServiceStateListener.ServiceState.UNBOUND, null);
    }
  }

  void unregisterServiceStateListener(OnServiceStateListener listener) {
    onServiceStateListeners.remove(listener);
  }

  void startService() {
    Intent intent = new Intent(this, BackgroundService.class);
    // The service is started with this action before binding, so it keeps running after the
    // activity unbinds.
    intent.setAction("com.raldanor.intent.action.START_SERVICE");
    startService(intent);

    bindToService();
  }

  private void bindToService() {
    Intent intent = new Intent(this, BackgroundService.class);
    // BIND_ABOVE_CLIENT asks the system to rank the service above this activity when deciding what
    // to kill.
    bindService(intent, serviceIPC, BIND_ABOVE_CLIENT);
  }

  private void unbindFromService() {
    unbindService(serviceIPC);
    service = null;
  }

  /**
   * Dereferences service, so callers must ensure it is bound; the click handler checks this first.
   */
  void stopService() {
    Intent intent = new Intent("com.raldanor.intent.action.STOP_SERVICE");
    // Asks the service to stop through a local broadcast rather than stopService on the intent.
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    service.removeServerConnectionListener(onServerConnectionListener);
    unbindFromService();
    serviceIPC.onServiceDisconnected(null);
  }

  private void checkRegistration() {
    if (shouldStartRegistrationActivity()) {
      Intent i = new Intent(this, RegistrationActivity.class);
      // NEW_TASK with CLEAR_TASK empties the task, and finish removes this activity, so back
      // cannot return here.
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(i);
      finish();
    }
  }

  private boolean shouldStartRegistrationActivity() {
    if (new Settings(this).isFleeted()) {
      /** Fleeted state prevents account registration on this device */
      return false;
    }

    return !new HarborAuthSettings(this).hasAccountRegistration();
  }

  private void refreshServerConnectionIndicator() {
    // Requires a bound service; pulls its current state through the same listener used for pushed
    // changes.
    onServerConnectionListener.onConnectionChanged(service.getServerConnectionState());
  }

  private void prepareAccountName() {
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_title_account))
                .setText(harborAuthSettings.getAccountName());
  }

  private void updateNickName() {
    // Also runs on the UI thread through onDeviceNickUpdate whenever the stored nickname changes.
    String nickName = harborAuthSettings.getDeviceNickName();
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_title_device))
                .setText(nickName);
  }
}
