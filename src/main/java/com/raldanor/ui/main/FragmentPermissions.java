/*
 * A settings screen of switches that shows whether location, storage, screen view, root, control,
 * accessibility and kiosk permissions are granted, and starts a request when a switch is tapped.
 * onCreate obtains the managers, and onCreateView loads the preference resource, hides switches by
 * device type and wires indicators and click handlers for the visible ones. onResume registers the
 * change listeners and refreshes every switch; onPause unregisters them. The listener lambdas
 * reread state from their manager and set the switch check state. Screen-view changes arrive
 * through screenViewPermissionChanged, which caches the result in hasScreenViewPermission and may
 * show a throttled denial toast.
 */
package com.raldanor.ui.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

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
import com.raldanor.ui.permission.OnPermissionResultListener;
import com.raldanor.ui.permission.PermissionManager;

public class FragmentPermissions extends PreferenceFragmentCompat implements OnScreenViewPermissionListener {

    private static final String LOGTAG = "FragmentPermissions";

    private PermissionManager permissionMgr;
    private ControlPermissionManager controlPermissionMgr;
    private ScreenViewPermissionMgr screenViewPermissionMgr;
    private KioskManager kioskMgr;

    /**
     * Cached result of screenViewPermissionMgr.permissionIsGranted, written only by
     * readScreenPermission; updateScreenViewPermissionUI drives both the screen and root switches
     * from it, so it must be reread before that call.
     */
    private boolean hasScreenViewPermission = false;
    /**
     * Time in milliseconds of the last denial toast shown; it starts at 0, so the first toast is
     * never throttled.
     */
    private long toastStart;
    /**
     * Read once in onCreate, so onResume and onPause agree on whether the control listener is
     * registered and the two calls stay paired.
     */
    private boolean isControllable = false;

    private SwitchPreferenceCompat gpsPermissionSwitch;
    private SwitchPreferenceCompat storagePermissionSwitch;
    private SwitchPreferenceCompat screenPermissionSwitch;
    private SwitchPreferenceCompat rootPermissionSwitch;
    private SwitchPreferenceCompat controlPermissionSwitch;
    private SwitchPreferenceCompat accessibilityPermissionSwitch;
    private SwitchPreferenceCompat kioskPermissionSwitch;

    /**
     * Left empty because the preference resource is added in onCreateView instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.permissionMgr = PermissionManager.getInstance(getActivity());
        this.screenViewPermissionMgr = ScreenViewPermissionMgr.getInstance(getContext());
        this.isControllable = DeviceFactory.isDeviceControllable();
        this.controlPermissionMgr = ControlPermissionManager.getInstance(getContext());
        this.kioskMgr = new KioskManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The resource must be added before findPreference can find the switches, and before
        // super.onCreateView builds the list from them. A rebuilt view keeps the screen added
        // the first time.
        if (getPreferenceScreen() == null) {
            addPreferencesFromResource(R.xml.fragment_permission_settings);
        }

        // findPreference gives null for a key absent from the resource; the visibility code and
        // isVisible checks below dereference every switch except GPS and storage, so those keys
        // must exist.
        this.gpsPermissionSwitch = findPreference("perm_key_gps_permission");
        this.storagePermissionSwitch = findPreference("perm_key_file_permission");
        this.screenPermissionSwitch = findPreference("perm_key_screen_permission");
        this.rootPermissionSwitch = findPreference("perm_key_root_permission");
        this.controlPermissionSwitch = findPreference("perm_key_control_permission");
        this.accessibilityPermissionSwitch = findPreference("perm_key_accessibility_permission");
        this.kioskPermissionSwitch = findPreference("perm_key_kiosk_permission");

        // Must run before the isVisible checks below, because hidden switches get neither an
        // indicator nor a click handler; GPS and storage are wired unconditionally.
        preparePermissionVisibilities();

        setUpGpsPermissionIndicator();
        setUpLocationPermissionClickListener();

        setUpStoragePermissionIndicator();
        setUpStoragePermissionClickListener();

        if (this.screenPermissionSwitch.isVisible()) {
            setUpScreenPermissionIndicator();
            setUpScreenPermissionClickListener();
        }

        if (this.rootPermissionSwitch.isVisible()) {
            setUpRootPermissionIndicator();
            setUpRootPermissionClickListener();
        }

        if (this.controlPermissionSwitch.isVisible()) {
            setUpControlPermissionIndicator();
            setUpControlPermissionClickListener();
        }

        if (this.accessibilityPermissionSwitch.isVisible()) {
            setUpAccessibilityPermissionIndicator();
            setUpAccessibilityPermissionClickListener();
        }

        if (this.kioskPermissionSwitch.isVisible()) {
            setUpKioskPermissionIndicator();
            setUpKioskPermissionClickListener();
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Hides switches by device type. Tracing the branches: AS shows accessibility and hides
     * control, screen and root; ROOTED shows root and hides control, screen and accessibility; any
     * other type shows control and screen and hides accessibility and root. Control is only
     * disabled, not hidden, on non-controllable devices. Kiosk is hidden unless kiosk mode is
     * enabled.
     */
    private void preparePermissionVisibilities() {
        DeviceFactory.DeviceType type = DeviceFactory.getDeviceType();

        if (type == DeviceFactory.DeviceType.AS) {
            this.controlPermissionSwitch.setVisible(false);
            this.screenPermissionSwitch.setVisible(false);
        } else {
            this.accessibilityPermissionSwitch.setVisible(false);
        }

        if (!DeviceFactory.isDeviceControllable()) {
            this.controlPermissionSwitch.setEnabled(false);
        }

        if (type == DeviceFactory.DeviceType.ROOTED) {
            this.controlPermissionSwitch.setVisible(false);
            this.screenPermissionSwitch.setVisible(false);
        } else {
            this.rootPermissionSwitch.setVisible(false);
        }

        if (!DeviceFactory.isKioskModeEnabled()) {
            this.kioskPermissionSwitch.setVisible(false);
        }
    }

    /**
     * Each listener is invoked right after registration so the switches pick up changes made while
     * paused, such as a grant in system settings. readScreenPermission must come before
     * updateScreenViewPermissionUI, which reads the cached field.
     */
    @Override
    public void onResume() {
        this.permissionMgr.registerPermissionListener(PermissionManager.Permission.GPS_PERMISSION, this.locationPermissionChanged);
        this.permissionMgr.registerPermissionListener(PermissionManager.Permission.STORAGE_PERMISSION, this.storagePermissionChanged);
        this.screenViewPermissionMgr.registerScreenViewPermissionListener(this);

        if (this.isControllable) {
            this.controlPermissionMgr.registerControlPermissionListener(this.controlPermissionChanged);
            this.controlPermissionChanged.controlPermissionChanged();
        }

        this.locationPermissionChanged.permissionChanged();
        this.storagePermissionChanged.permissionChanged();

        this.kioskMgr.checkPermission(this.kioskPermissionChanged);

        readScreenPermission();
        updateScreenViewPermissionUI();

        super.onResume();
    }

    /**
     * Mirrors the registrations in onResume; the kiosk check registers nothing, so there is
     * nothing to undo for it.
     */
    @Override
    public void onPause() {
        this.permissionMgr.unregisterPermissionListener(PermissionManager.Permission.GPS_PERMISSION, this.locationPermissionChanged);
        this.permissionMgr.unregisterPermissionListener(PermissionManager.Permission.STORAGE_PERMISSION, this.storagePermissionChanged);
        this.screenViewPermissionMgr.unregisterScreenViewPermissionListener(this);
        if (this.isControllable) {
            this.controlPermissionMgr.unregisterControlPermissionListener(this.controlPermissionChanged);
        }

        super.onPause();
    }

    /**
     * UI work here is posted with runOnUiThread, so this callback does not touch the switches
     * directly. The cast requires the host activity to be MainActivity. A grant reports an
     * analytics event only for the types "media_projection" and "root"; any other type string
     * reports nothing, but the switches are still refreshed.
     */
    @Override
    public void screenViewPermissionChanged(String permissionType) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        readScreenPermission();

        if (this.hasScreenViewPermission) {
            switch (permissionType) {
                case "media_projection":
                    WebkeyApplication.getGoogleAnalytics().GrantMediaProjectionPermission();
                    break;
                case "root":
                    WebkeyApplication.getGoogleAnalytics().GrantRootPermission();
                    break;
            }

        } else {
            activity.runOnUiThread(this::showPermissionDeniedToast);
        }

        getActivity().runOnUiThread(this::updateScreenViewPermissionUI);
    }

    /**
     * The accessibility and control switches both reflect the same controlPermissionMgr result, so
     * they always show the same state.
     */
    private void setUpAccessibilityPermissionIndicator() {
        if (this.accessibilityPermissionSwitch == null) {
            return;
        }

        boolean isGranted = this.controlPermissionMgr.permissionIsGranted(getContext());
        this.accessibilityPermissionSwitch.setChecked(isGranted);
    }

    private void setUpControlPermissionIndicator() {
        if (this.controlPermissionSwitch == null) {
            return;
        }

        boolean isGranted = this.controlPermissionMgr.permissionIsGranted(getContext());
        this.controlPermissionSwitch.setChecked(isGranted);
    }

    private void setUpScreenPermissionIndicator() {
        if (this.screenPermissionSwitch == null) {
            return;
        }

        boolean isGranted = this.screenViewPermissionMgr.permissionIsGranted();
        this.screenPermissionSwitch.setChecked(isGranted);
    }

    /**
     * Unlike refreshRootPermissionIndicator, this queries the manager directly instead of reading
     * the cached hasScreenViewPermission.
     */
    private void setUpRootPermissionIndicator() {
        if (this.rootPermissionSwitch == null) {
            return;
        }

        boolean isGranted = this.screenViewPermissionMgr.permissionIsGranted();
        this.rootPermissionSwitch.setChecked(isGranted);
    }

    private void refreshRootPermissionIndicator() {
        if (this.rootPermissionSwitch == null) {
            return;
        }

        this.rootPermissionSwitch.setChecked(this.hasScreenViewPermission);
    }

    private void setUpGpsPermissionIndicator() {
        // check if the preference has been created and is visible
        if(this.gpsPermissionSwitch == null || !this.gpsPermissionSwitch.isVisible()) {
            return;
        }

        boolean isGranted = this.permissionMgr.permissionIsGranted(PermissionManager.Permission.GPS_PERMISSION);
        this.gpsPermissionSwitch.setChecked(isGranted);
    }

    private void setUpStoragePermissionIndicator() {
        if (this.storagePermissionSwitch == null) {
            return;
        }

        boolean isGranted = this.permissionMgr.permissionIsGranted(PermissionManager.Permission.STORAGE_PERMISSION);
        this.storagePermissionSwitch.setChecked(isGranted);
    }

    /**
     * A SwitchPreference toggles its checked state before the click listener runs. If the switch
     * is now unchecked, the user tried to turn it off, and it is set back on, so a granted
     * permission cannot be revoked here. If it is now checked, a request starts, and the result
     * listener later sets the real state.
     */
    private void setUpStoragePermissionClickListener() {
        this.storagePermissionSwitch.setOnPreferenceClickListener(preference -> {
            if (!this.storagePermissionSwitch.isChecked()) {
                this.storagePermissionSwitch.setChecked(true);
                return true;
            }

            this.permissionMgr.checkPermission(getActivity(), PermissionManager.Permission.STORAGE_PERMISSION);
            return true;
        });
    }

    /**
     * Same revert-or-request pattern as storage, but passing the application's screen permission
     * intent storage.
     */
    private void setUpScreenPermissionClickListener() {
        this.screenPermissionSwitch.setOnPreferenceClickListener(preference -> {
            if (!this.screenPermissionSwitch.isChecked()) {
                this.screenPermissionSwitch.setChecked(true);
                return true;
            }

            ScreenViewPermissionMgr.askPermission(getContext(), WebkeyApplication.getScreenPermissionIntentStorage());
            return true;
        });
    }

    private void setUpLocationPermissionClickListener() {
        this.gpsPermissionSwitch.setOnPreferenceClickListener(preference -> {
            if (!this.gpsPermissionSwitch.isChecked()) {
                this.gpsPermissionSwitch.setChecked(true);
                return true;
            }

            this.permissionMgr.checkPermission(getActivity(), PermissionManager.Permission.GPS_PERMISSION);
            return true;
        });
    }

    /**
     * On a switch-on tap the switch is turned back off at once; it only becomes checked when
     * screenViewPermissionChanged reports a grant and updateScreenViewPermissionUI copies the
     * cached result.
     */
    private void setUpRootPermissionClickListener() {
        this.rootPermissionSwitch.setOnPreferenceClickListener(preference -> {
            if (!this.rootPermissionSwitch.isChecked()) {
                this.rootPermissionSwitch.setChecked(true);
                return true;
            }

            this.rootPermissionSwitch.setChecked(false);
            ScreenViewPermissionMgr.askPermission(getContext(), null);
            return true;
        });
    }

    /**
     * Control and accessibility taps start the same static request; which switch appears depends
     * on the device type.
     */
    private void setUpControlPermissionClickListener() {
        this.controlPermissionSwitch.setOnPreferenceClickListener(preference -> {
            if (!this.controlPermissionSwitch.isChecked()) {
                this.controlPermissionSwitch.setChecked(true);
                return true;
            }

            ControlPermissionManager.checkPermission(getActivity());
            return true;
        });
    }

    private void setUpAccessibilityPermissionClickListener() {
        this.accessibilityPermissionSwitch.setOnPreferenceClickListener(preference -> {
            if (!this.accessibilityPermissionSwitch.isChecked()) {
                this.accessibilityPermissionSwitch.setChecked(true);
                return true;
            }

            ControlPermissionManager.checkPermission(getActivity());
            return true;
        });
    }

    /**
     * The switch is not set here; the result arrives through kioskPermissionChanged.
     */
    private void setUpKioskPermissionIndicator() {
        if (this.kioskPermissionSwitch == null) {
            return;
        }

        this.kioskMgr.checkPermission(this.kioskPermissionChanged);
    }

    /**
     * There is no revert step: every tap starts a request whatever the new check state, and
     * kioskPermissionChanged then sets the actual state.
     */
    private void setUpKioskPermissionClickListener() {
        this.kioskPermissionSwitch.setOnPreferenceClickListener(preference -> {
            this.kioskMgr.requestPermission(this.kioskPermissionChanged);
            return true;
        });
    }

    // on UI thread
    private void updateScreenViewPermissionUI() {
        // Only the screen switch is guarded here; refreshRootPermissionIndicator checks the root
        // switch itself.
        if (this.screenPermissionSwitch == null) {
            return;
        }

        refreshRootPermissionIndicator();
        this.screenPermissionSwitch.setChecked(this.hasScreenViewPermission);
    }

    private void readScreenPermission() {
        if (this.screenViewPermissionMgr != null) {
            this.hasScreenViewPermission = this.screenViewPermissionMgr.permissionIsGranted();
        }
    }

    /**
     * The message depends on Environment.isRooted: the su denial text on rooted devices, otherwise
     * the screen mirroring denial text.
     */
    private void showPermissionDeniedToast() {
        if (shouldBlockToast()) {
            return;
        }

        final int txt = Environment.isRooted()
                ? R.string.toast_su_permission_denied
                : R.string.toast_screen_mirrirong_permission_denied;

        Toast toast = Toast.makeText(getActivity(), txt, Toast.LENGTH_LONG);

        this.toastStart = System.currentTimeMillis();
        toast.show();
    }

    /**
     * Example: with toastStart 10,000 and now 12,500, the gap is 2,500 < 3,000, so the toast is
     * blocked. At 13,000 the gap equals 3,000 and the toast shows. Blocked toasts do not reset the
     * timer.
     */
    private boolean shouldBlockToast() {
        final long timeToWaitTillNextToastShow = 3000;
        return (System.currentTimeMillis() - this.toastStart) < timeToWaitTillNextToastShow;
    }

    /**
     * Sets the switch directly without posting to the UI thread, unlike the control listener.
     */
    private final OnKioskPermissionListener kioskPermissionChanged = hasPermission -> {
        if (this.kioskPermissionSwitch == null) return;
        this.kioskPermissionSwitch.setChecked(hasPermission);
    };

    /**
     * Reports the location grant to analytics every time it runs while granted, including the
     * direct call in each onResume.
     */
    private final OnPermissionResultListener locationPermissionChanged = () -> {

        if(this.gpsPermissionSwitch == null) { return; }

        if (this.permissionMgr.permissionIsGranted(PermissionManager.Permission.GPS_PERMISSION)) {
            WebkeyApplication.getGoogleAnalytics().GrantLocationPermission();
            this.gpsPermissionSwitch.setChecked(true);
        } else {
            this.gpsPermissionSwitch.setChecked(false);
        }
    };

    private final OnPermissionResultListener storagePermissionChanged = () -> {

        if (this.storagePermissionSwitch == null) { return; }

        if (this.permissionMgr.permissionIsGranted(PermissionManager.Permission.STORAGE_PERMISSION)) {
            this.storagePermissionSwitch.setChecked(true);
        } else {
            this.storagePermissionSwitch.setChecked(false);
        }
    };

    /**
     * The grant state is read before the activity check. isAdded guards against updating a
     * fragment already detached. One value sets both the control and accessibility switches on the
     * UI thread.
     */
    private final OnControlPermissionListener controlPermissionChanged = () -> {

        if (this.controlPermissionSwitch == null) { return; }

        boolean perm = this.controlPermissionMgr.permissionIsGranted(getContext());

        final Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }

        activity.runOnUiThread(() -> {
            controlPermissionSwitch.setChecked(perm);
            accessibilityPermissionSwitch.setChecked(perm);
        });
    };
}
