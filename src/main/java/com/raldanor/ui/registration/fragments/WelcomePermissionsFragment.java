/*
 * Runs the permissions step of registration, with one switch row per permission (location,
 * storage, screen mirroring, root, control, accessibility, kiosk). onCreate gets the permission
 * managers, marks a new registration in Settings and starts the background service. onCreateView
 * binds the views, hides rows that do not apply to this device, and wires indicators and tap
 * handlers only for rows still shown. Listeners registered in onResume and removed in onDestroy
 * write each permission's current grant back into its switch. Done clears the new-registration
 * flag and finishes the activity, while Skip opens a dialog instead.
 */
package com.raldanor.ui.registration.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.raldanor.Environment;
import com.raldanor.R;
import com.raldanor.WebkeyApplication;
import com.raldanor.control.ControlPermissionManager;
import com.raldanor.control.OnControlPermissionListener;
import com.raldanor.device.DeviceFactory;
import com.raldanor.kiosk.KioskManager;
import com.raldanor.kiosk.OnKioskPermissionListener;
import com.raldanor.screen.OnScreenViewPermissionListener;
import com.raldanor.screen.ScreenViewPermissionMgr;
import com.raldanor.service.BackgroundService;
import com.raldanor.service.services.Settings;
import com.raldanor.ui.permission.OnPermissionResultListener;
import com.raldanor.ui.permission.PermissionManager;
import com.raldanor.ui.registration.RegistrationActivity;

import javax.annotation.Nonnull;

public class WelcomePermissionsFragment extends Fragment {

    public static final String FRAGMENT_TAG = "permissionsfragment";

    /**
     * Wall-clock millis of the last denied toast, used by shouldBlockToast; it starts at zero, so
     * the first toast is never blocked.
     */
    private long toastStart;

    private View view;

    private LinearLayout storagePermissionSwitchContainer;
    private SwitchCompat storagePermissionSwitch;

    private Settings settings;

    /**
     * Cached result of readScreenPermission, shared by the screen and root switches; call
     * readScreenPermission before reading it, or the switches show a stale value.
     */
    private boolean hasScreenViewPermission = false;
    /**
     * Read once here; onResume and onDestroy both test it, so the control listener is unregistered
     * exactly when it was registered.
     */
    private boolean isControllable = false;

    private LinearLayout locationPermissionSwitchContainer;
    private SwitchCompat locationPermissionSwitch;

    private LinearLayout rootPermissionSwitchContainer;
    private RelativeLayout rootPermissionRelativeLayout;
    private SwitchCompat rootPermissionSwitch;

    private LinearLayout controlSwitchContainer;
    private RelativeLayout controlPermissionRelativeLayout;
    private SwitchCompat controlPermissionSwitch;

    private LinearLayout accessibilityPermissionSwitchContainer;
    private RelativeLayout accessibilityPermissionRelativeLayout;
    private SwitchCompat accessibilityPermissionSwitch;

    private LinearLayout screenPermissionSwitchContainer;
    private RelativeLayout screenPermissionRelativeLayout;
    private SwitchCompat screenPermissionSwitch;

    private LinearLayout kioskSwitchContainer;
    private RelativeLayout kioskPermissionRelativeLayout;
    private SwitchCompat kioskPermissionSwitch;

    private PermissionManager permissionMgr;
    private ScreenViewPermissionMgr screenViewPermissionMgr;
    private ControlPermissionManager controlPermissionMgr;
    private KioskManager kioskManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new Settings(getContext());
        // Only done() sets this back to false, so the flag stays true while the user is on this
        // screen or leaves it another way.
        settings.setNewReg(true);
        screenViewPermissionMgr = ScreenViewPermissionMgr.getInstance(getContext());
        permissionMgr = PermissionManager.getInstance(getActivity());
        controlPermissionMgr = ControlPermissionManager.getInstance(getContext());
        isControllable = DeviceFactory.isDeviceControllable();
        kioskManager = new KioskManager(getContext());
        // startBackgroundService uses requireActivity, which throws when detached; onCreate runs
        // after attach, so an activity is present here.
        startBackgroundService();
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_welcome_permissions, container, false);

        screenPermissionSwitchContainer = view.findViewById(R.id.screen_mirroring_switch_container);
        screenPermissionRelativeLayout = view.findViewById(R.id.screen_mirroring_container);
        screenPermissionSwitch = view.findViewById(R.id.screen_mirroring_switch);

        controlSwitchContainer = view.findViewById(R.id.control_switch_container);
        controlPermissionRelativeLayout = view.findViewById(R.id.control_container);
        controlPermissionSwitch = view.findViewById(R.id.control_switch);

        accessibilityPermissionSwitchContainer = view.findViewById(R.id.accessibility_permission_switch_container);
        accessibilityPermissionSwitch = view.findViewById(R.id.accessibility_permission_switch);
        accessibilityPermissionRelativeLayout = view.findViewById(R.id.accessibility_permission_container);

        rootPermissionSwitchContainer = view.findViewById(R.id.root_switch_container);
        rootPermissionSwitch = view.findViewById(R.id.root_switch);
        rootPermissionRelativeLayout = view.findViewById(R.id.root_container);

        locationPermissionSwitchContainer = view.findViewById(R.id.gps_location_switch_container);
        locationPermissionSwitch = view.findViewById(R.id.gps_location_switch);

        storagePermissionSwitchContainer = view.findViewById(R.id.storage_switch_container);
        storagePermissionSwitch = view.findViewById(R.id.storage_switch);

        kioskSwitchContainer = view.findViewById(R.id.kiosk_mode_switch_container);
        kioskPermissionSwitch = view.findViewById(R.id.kiosk_mode_switch);
        kioskPermissionRelativeLayout = view.findViewById(R.id.kiosk_container);

        // Must run before the isLayoutOnScreen checks below, because those checks read the
        // visibility it sets.
        preparePermissionVisibilities();

        // Location and storage rows are never hidden by preparePermissionVisibilities, so they are
        // always wired.
        setUpGpsPermissionIndicator();
        setUpLocationPermissionClickListener();

        setUpStoragePermissionIndicator();
        setUpStoragePermissionClickListener();

        // Hidden rows get no tap handler, but their switches are still written by
        // updateScreenViewPermissionUI and controlPermissionChanged.
        if (isLayoutOnScreen(screenPermissionRelativeLayout)) {
            setUpScreenPermissionIndicator();
            setUpScreenPermissionClickListener();
        }

        if (isLayoutOnScreen(rootPermissionRelativeLayout)) {
            setUpRootPermissionIndicator();
            setUpRootPermissionClickListener();
        }

        if (isLayoutOnScreen(controlPermissionRelativeLayout)) {
            setUpControlPermissionIndicator();
            setUpControlPermissionClickListener();
        }

        if (isLayoutOnScreen(accessibilityPermissionRelativeLayout)) {
            setUpAccessibilityPermissionIndicator();
            setUpAccessibilityPermissionClickListener();
        }

        if (isLayoutOnScreen(kioskPermissionRelativeLayout)) {
            setUpKioskPermissionIndicator();
            setUpKioskPermissionClickListener();
        }


        // The lambda parameter shadows the view field; neither handler uses it.
        view.findViewById(R.id.button_skip).setOnClickListener(view -> showSkipDialog());
        view.findViewById(R.id.button_done).setOnClickListener(view -> this.done());

        return view;
    }

    /**
     * Only GONE counts as off screen; an INVISIBLE row still gets wired.
     */
    private boolean isLayoutOnScreen(RelativeLayout layout) {
        return (layout.getVisibility() != View.GONE);
    }

    /**
     * Only ever hides rows, so a row hidden by any rule stays hidden. AS devices lose control and
     * screen; other types lose accessibility. Non-controllable devices lose control, ROOTED
     * devices lose control and screen, and every other type loses root. Example: a controllable
     * ROOTED device hides accessibility, then control and screen, leaving only root among the
     * four.
     */
    private void preparePermissionVisibilities() {
        DeviceFactory.DeviceType deviceType = DeviceFactory.getDeviceType();

        if (deviceType == DeviceFactory.DeviceType.AS) {
            controlPermissionRelativeLayout.setVisibility(View.GONE);
            screenPermissionRelativeLayout.setVisibility(View.GONE);
        } else {
            accessibilityPermissionRelativeLayout.setVisibility(View.GONE);
        }

        if (!DeviceFactory.isDeviceControllable()) {
            controlPermissionRelativeLayout.setVisibility(View.GONE);
        }

        if (deviceType == DeviceFactory.DeviceType.ROOTED) {
            controlPermissionRelativeLayout.setVisibility(View.GONE);
            screenPermissionRelativeLayout.setVisibility(View.GONE);
        } else {
            rootPermissionRelativeLayout.setVisibility(View.GONE);
        }

        if (!DeviceFactory.isKioskModeEnabled()) {
            kioskPermissionRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void setUpGpsPermissionIndicator() {
        // The guard covers a layout that lacks the switch; the listener reached from onResume has
        // the same guard.
        if (locationPermissionSwitch == null) {
            return;
        }

        boolean permissionIsGranted = permissionMgr.permissionIsGranted(PermissionManager.Permission.GPS_PERMISSION);

        locationPermissionSwitch.setChecked(permissionIsGranted);
    }

    private void setUpLocationPermissionClickListener() {
        // The switch is turned on at once as feedback; locationPermissionChanged later sets it to
        // the real grant when it runs, at the latest on the next onResume.
        locationPermissionSwitchContainer.setOnClickListener(view -> {
            if (!locationPermissionSwitch.isChecked()) {
                locationPermissionSwitch.setChecked(true);
            }
            permissionMgr.checkPermission(getActivity(), PermissionManager.Permission.GPS_PERMISSION);
        });
    }

    private void setUpStoragePermissionIndicator() {
        if (storagePermissionSwitch == null) {
            return;
        }

        boolean permissionIsGranted = permissionMgr.permissionIsGranted(PermissionManager.Permission.STORAGE_PERMISSION);

        storagePermissionSwitch.setChecked(permissionIsGranted);
    }

    private void setUpStoragePermissionClickListener() {
        storagePermissionSwitchContainer.setOnClickListener(view -> {
            if (!storagePermissionSwitch.isChecked()) {
                storagePermissionSwitch.setChecked(true);
            }
            permissionMgr.checkPermission(getActivity(), PermissionManager.Permission.STORAGE_PERMISSION);
        });
    }

    private void setUpScreenPermissionIndicator() {
        if (screenPermissionSwitch == null) { // view.findViewById(R.id.screen_mirroring_switch)
            return;
        }

        boolean permissionIsGranted = screenViewPermissionMgr.permissionIsGranted();

        screenPermissionSwitch.setChecked(permissionIsGranted);
    }

    private void setUpScreenPermissionClickListener() {
        screenPermissionSwitchContainer.setOnClickListener(view -> {
            if (!screenPermissionSwitch.isChecked()) {
                screenPermissionSwitch.setChecked(true);
            }
            // The screen row passes the application's intent storage, whereas the root row passes
            // null.
            ScreenViewPermissionMgr.askPermission(getContext(),
                    WebkeyApplication.getScreenPermissionIntentStorage());
        });
    }

    private void setUpRootPermissionIndicator() {
        if (rootPermissionSwitch == null) {
            return;
        }
        // The root row shows the same screen-view grant as the screen-mirroring row.
        boolean permissionIsGranted = screenViewPermissionMgr.permissionIsGranted();
        rootPermissionSwitch.setChecked(permissionIsGranted);
    }

    private void setUpRootPermissionClickListener() {

        rootPermissionSwitchContainer.setOnClickListener(view -> {
            if (!rootPermissionSwitch.isChecked()) {
                rootPermissionSwitch.setChecked(true);
            }
            // the real state is set once the permission result arrives
            rootPermissionSwitch.setChecked(false);
            // The request passes null where the screen row passes the application's intent
            // storage.
            ScreenViewPermissionMgr.askPermission(getContext(), null);
        });
    }

    /**
     * Uses the cached flag rather than asking the manager, so readScreenPermission must run first.
     */
    private void refreshRootPermissionIndicator() {
        if (rootPermissionSwitch == null) {
            return;
        }
        rootPermissionSwitch.setChecked(hasScreenViewPermission);
    }

    private void setUpControlPermissionIndicator() {
        if (controlPermissionSwitch == null) {
            return;
        }

        // Control and accessibility rows read the same check, and controlPermissionChanged sets
        // both together.
        boolean permissionIsGranted = controlPermissionMgr.permissionIsGranted(getContext());

        controlPermissionSwitch.setChecked(permissionIsGranted);
    }

    private void setUpControlPermissionClickListener() {

        controlSwitchContainer.setOnClickListener(view -> {
            if (!controlPermissionSwitch.isChecked()) {
                controlPermissionSwitch.setChecked(true);
            }
            ControlPermissionManager.checkPermission(getActivity());
        });
    }

    private void setUpAccessibilityPermissionIndicator() {
        if (accessibilityPermissionSwitch == null) {
            return;
        }

        boolean permissionIsGranted = controlPermissionMgr.permissionIsGranted(getContext());

        accessibilityPermissionSwitch.setChecked(permissionIsGranted);
    }

    private void setUpAccessibilityPermissionClickListener() {

        accessibilityPermissionSwitchContainer.setOnClickListener(view -> {
            if (!accessibilityPermissionSwitch.isChecked()) {
                accessibilityPermissionSwitch.setChecked(true);
            }
            ControlPermissionManager.checkPermission(getActivity());
        });
    }

    /**
     * Both checkPermission and requestPermission report through this listener, and it writes the
     * switch without posting to the UI thread.
     */
    private final OnKioskPermissionListener kioskPermissionChanged = granted -> kioskPermissionSwitch.setChecked(granted);

    private void setUpKioskPermissionIndicator() {
        if (kioskPermissionSwitch == null) { // view.findViewById(R.id.kiosk_mode_switch)
            return;
        }
        // The grant comes back through the callback rather than as a return value.
        kioskManager.checkPermission(kioskPermissionChanged);
    }

    private void setUpKioskPermissionClickListener() {
        // Unlike the other rows, the switch is not pre-checked here; it changes only when the
        // callback reports.
        kioskSwitchContainer.setOnClickListener(view -> kioskManager.requestPermission(kioskPermissionChanged));
    }

    /**
     * Registers the listeners and rereads every permission each time the fragment resumes, so the
     * switches match the current grants.
     */
    @Override
    public void onResume() {
        permissionMgr.registerPermissionListener(PermissionManager.Permission.GPS_PERMISSION, locationPermissionChanged);
        permissionMgr.registerPermissionListener(PermissionManager.Permission.STORAGE_PERMISSION, storagePermissionChanged);
        screenViewPermissionMgr.registerScreenViewPermissionListener(onScreenViewPermissionListener);

        if (isControllable) {
            controlPermissionMgr.registerControlPermissionListener(controlPermissionChanged);
            // Called directly so the control and accessibility switches update now, not only on
            // the next change.
            controlPermissionChanged.controlPermissionChanged();
        }

        locationPermissionChanged.permissionChanged();
        storagePermissionChanged.permissionChanged();
        // Runs even when the kiosk row is hidden; the callback still writes kioskPermissionSwitch.
        kioskManager.checkPermission(kioskPermissionChanged);

        // Order matters: updateScreenViewPermissionUI reads the flag that readScreenPermission has
        // just refreshed.
        readScreenPermission();
        updateScreenViewPermissionUI();

        super.onResume();
    }

    /**
     * Removes the listeners added in onResume; the control listener is removed only under the same
     * isControllable test.
     */
    @Override
    public void onDestroy() {
        permissionMgr.unregisterPermissionListener(PermissionManager.Permission.GPS_PERMISSION, locationPermissionChanged);
        permissionMgr.unregisterPermissionListener(PermissionManager.Permission.STORAGE_PERMISSION, storagePermissionChanged);
        screenViewPermissionMgr.unregisterScreenViewPermissionListener(onScreenViewPermissionListener);

        if (isControllable) {
            controlPermissionMgr.unregisterControlPermissionListener(controlPermissionChanged);
        }

        super.onDestroy();
    }

    /**
     * Returns early when detached. UI work is posted with runOnUiThread. When granted, the string
     * picks the analytics event: "root" or "media_projection" each record one, and any other value
     * records nothing. When denied, a rate-limited toast is shown, and in both cases the switches
     * are refreshed.
     */
    private final OnScreenViewPermissionListener onScreenViewPermissionListener = permission -> {
        RegistrationActivity activity = (RegistrationActivity)getActivity();
        if(activity == null) {
            return;
        }

        // Rereads the grant, because the listener receives only which permission kind changed.
        readScreenPermission();
        if (hasScreenViewPermission) {
            switch (permission) {
                case "root":
                    WebkeyApplication.getGoogleAnalytics().GrantRootPermission();
                    break;
                case "media_projection":
                    WebkeyApplication.getGoogleAnalytics().GrantMediaProjectionPermission();
                    break;
            }
        } else {
            activity.runOnUiThread(this::showPermissionDeniedToast);
        }
        activity.runOnUiThread(this::updateScreenViewPermissionUI);
    };

    /**
     * Reads the grant on the calling thread, then posts to the UI thread to set both the control
     * and accessibility switches, but only while attached. The guard checks only the control
     * switch.
     */
    private final OnControlPermissionListener controlPermissionChanged = () -> {
        if (controlPermissionSwitch == null) { //"control_switch"
            return;
        }

        final boolean controlPermissionIsGranted = controlPermissionMgr.permissionIsGranted(getContext());
        Activity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(() -> {
                controlPermissionSwitch.setChecked(controlPermissionIsGranted);
                accessibilityPermissionSwitch.setChecked(controlPermissionIsGranted);
            });
        }
    };

    /**
     * Records the location analytics event every time it runs while the grant is held, including
     * on each onResume.
     */
    private final OnPermissionResultListener locationPermissionChanged = () -> {
        if (locationPermissionSwitch == null) {
            return;
        }

        if (permissionMgr.permissionIsGranted(PermissionManager.Permission.GPS_PERMISSION)) {
            WebkeyApplication.getGoogleAnalytics().GrantLocationPermission();
            locationPermissionSwitch.setChecked(true);
        } else {
            locationPermissionSwitch.setChecked(false);
        }
    };

    private final OnPermissionResultListener storagePermissionChanged = () -> {
        if (storagePermissionSwitch == null) {
            return;
        }

        if (permissionMgr.permissionIsGranted(PermissionManager.Permission.STORAGE_PERMISSION)) {
            storagePermissionSwitch.setChecked(true);
        } else {
            storagePermissionSwitch.setChecked(false);
        }
    };

    /**
     * The flag is cleared before finish is posted. The post runs after the current click is
     * handled, and the null check covers a fragment detached by then.
     */
    private void done() {
        settings.setNewReg(false);

        view.post(() -> {

            if (getActivity() == null) {
                return;
            }

            getActivity().finish();
        });
    }

    /**
     * Leaves the previous value when the manager is null.
     */
    private void readScreenPermission() {
        if (screenViewPermissionMgr != null) {
            hasScreenViewPermission = screenViewPermissionMgr.permissionIsGranted();
        }
    }

    /**
     * The message depends on Environment.isRooted, and the timestamp is taken when a toast is
     * actually shown.
     */
    private void showPermissionDeniedToast() {
        if (shouldBlockToast()) {
            return;
        }

        @StringRes int resource = Environment.isRooted() ?
                R.string.toast_su_permission_denied :
                R.string.toast_screen_mirrirong_permission_denied;
        Toast toast = Toast.makeText(getActivity(), resource, Toast.LENGTH_LONG);

        toastStart = System.currentTimeMillis();

        toast.show();
    }

    /**
     * Writes the cached flag to both switches, so call readScreenPermission first.
     */
    private void updateScreenViewPermissionUI() {
        refreshRootPermissionIndicator();
        screenPermissionSwitch.setChecked(hasScreenViewPermission);
    }

    private void showSkipDialog() {
        PermissionsSkipDialog dialog = new PermissionsSkipDialog();
        dialog.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Explicit intent to BackgroundService carrying a custom start action.
     */
    private void startBackgroundService() {
        Intent intent = new Intent(getActivity(), BackgroundService.class);
        intent.setAction("com.raldanor.intent.action.START_SERVICE");
        requireActivity().startService(intent);
    }

    // suppresses repeated toasts within 3 seconds
    private boolean shouldBlockToast() {
        // Example: a toast at 10000 ms blocks a second at 12500 ms (2500 < 3000), but one at 13000
        // ms shows (3000 is not < 3000).
        return System.currentTimeMillis() - toastStart < 3000L;
    }
}
