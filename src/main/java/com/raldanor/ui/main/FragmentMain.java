/*
 * Shows the main screen: a panel for the current visitor and a row of permission indicators, each
 * hidden once its permission is granted and otherwise marked with an error icon. onCreate gets the
 * shared permission managers and the device's controllable flag. onCreateView inflates the layout,
 * hides the indicators that do not apply to the device type, and attaches click handlers that ask
 * for the missing permissions. onResume registers this fragment with MainActivity and the
 * permission managers and then refreshes every indicator, and onPause removes those listeners
 * again. Service bind and unbind callbacks switch the indicators between enabled with status icons
 * and disabled without icons. Callbacks that may arrive off the UI thread are posted through
 * runOnUiThread, and every indicator change ends by recomputing whether the permissions heading is
 * shown.
 */
package com.raldanor.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.raldanor.Environment;
import com.raldanor.R;
import com.raldanor.WebkeyApplication;
import com.raldanor.control.ControlPermissionManager;
import com.raldanor.control.OnControlPermissionListener;
import com.raldanor.device.DeviceFactory;
import com.raldanor.net.visitor.BrowserInfo;
import com.raldanor.net.visitor.VisitorChangesListener;
import com.raldanor.screen.OnScreenViewPermissionListener;
import com.raldanor.screen.ScreenViewPermissionMgr;
import com.raldanor.service.BackgroundService;
import com.raldanor.ui.devices.FragmentDevices;
import com.raldanor.ui.permission.OnPermissionResultListener;
import com.raldanor.ui.permission.PermissionManager;

import javax.annotation.Nonnull;

public class FragmentMain extends Fragment implements VisitorChangesListener, OnServiceStateListener, OnScreenViewPermissionListener {
    private static final String LOGTAG = FragmentMain.class.getSimpleName();

    private PermissionManager permissionMgr;

    private VisitorView visitorView;
    private TextView permissionLabel;
    private TextView gpsPermissionIndicator;
    private TextView storagePermissionIndicator;
    private TextView screenPermissionIndicator;
    private TextView rootPermissionIndicator;
    private TextView controlPermissionIndicator;
    private TextView accessibilityPermissionIndicator;
    private AppCompatImageView ctrlImg;

    private Toast screenPermissionDeniedToast;
    /**
     * Cached result of the screen-view permission check. Every caller runs readScreenPermission
     * before updateScreenViewPermissionUI, so the UI never reads a stale value.
     */
    private boolean hasScreenViewPermission = false;
    private ScreenViewPermissionMgr screenViewPermissionMgr;

    private ControlPermissionManager controlPermissionMgr;
    /**
     * Read once in onCreate. It decides whether the control listener is registered and whether the
     * running and not-running state methods touch the control indicator.
     */
    private boolean isControllable = false;

    /**
     * Assigned by serviceStateChanged for both BOUND and UNBOUND. It is null until the first bind
     * state arrives, which is why onPause checks it before removing the visitor listener.
     */
    private BackgroundService mService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The managers come from getInstance and are shared, so each listener registered on them
        // in onResume must be removed in onPause. Otherwise they would keep calling into this
        // fragment after it stops.
        permissionMgr = PermissionManager.getInstance(getActivity());
        screenViewPermissionMgr = ScreenViewPermissionMgr.getInstance(getContext());
        controlPermissionMgr = ControlPermissionManager.getInstance(getContext());
        isControllable = DeviceFactory.isDeviceControllable();
    }

    @Override
    public void onResume() {
        ((MainActivity) getActivity()).registerServiceStateListener(this);
        permissionMgr.registerPermissionListener(PermissionManager.Permission.GPS_PERMISSION, locationPermissionChanged);
        screenViewPermissionMgr.registerScreenViewPermissionListener(this);
        if (this.isControllable) {
            controlPermissionMgr.registerControlPermissionListener(controlPermissionChanged);
            // Called directly once after registering, so the control and accessibility indicators
            // show the current state without waiting for a change event.
            controlPermissionChanged.controlPermissionChanged();
        }
        locationPermissionChanged.permissionChanged();
        // No listener is registered for storage; it is refreshed only here and when the service
        // reports that it is running.
        storagePermissionChanged.permissionChanged();

        readScreenPermission();
        updateScreenViewPermissionUI();

        super.onResume();
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        visitorView = view.findViewById(R.id.visitor);
        gpsPermissionIndicator = view.findViewById(R.id.gps_tracking_indicator);
        storagePermissionIndicator = view.findViewById(R.id.file_explorer_indicator);
        screenPermissionIndicator = view.findViewById(R.id.screen_view_indicator);
        rootPermissionIndicator = view.findViewById(R.id.root_indicator);
        controlPermissionIndicator = view.findViewById(R.id.control_indicator);
        accessibilityPermissionIndicator = view.findViewById(R.id.accessibility_indicator);
        // permission label will later be set to visible by callbacks
        permissionLabel = view.findViewById(R.id.txt_webkey_permissions);
        permissionLabel.setVisibility(View.GONE);

        // Must run before the setUp calls below, because those calls and their click handlers are
        // wired only for indicators still VISIBLE after this filtering. For example, on a ROOTED
        // device only the GPS, storage and root indicators remain.
        preparePermissionVisibilities();

        setUpGpsPermissionIndicator();
        // The GPS and storage handlers are attached unconditionally because device type never
        // hides those two indicators; setUp hides them only when the permission is already
        // granted.
        gpsPermissionIndicator.setOnClickListener(v -> permissionMgr.checkPermission(getActivity(), PermissionManager.Permission.GPS_PERMISSION));

        setUpStoragePermissionIndicator();
        storagePermissionIndicator.setOnClickListener(v -> permissionMgr.checkPermission(getActivity(), PermissionManager.Permission.STORAGE_PERMISSION));

        if (screenPermissionIndicator.getVisibility() == View.VISIBLE) {
            setUpScreenPermissionIndicator();
            screenPermissionIndicator.setOnClickListener(v ->
                    ScreenViewPermissionMgr.askPermission(getContext(), WebkeyApplication.getScreenPermissionIntentStorage()
                    ));
        }

        if (rootPermissionIndicator.getVisibility() == View.VISIBLE) {
            setUpRootPermissionIndicator();
            // The root indicator asks for the same screen-view permission as the screen indicator,
            // through the stored permission intent.
            rootPermissionIndicator.setOnClickListener(v ->
                    ScreenViewPermissionMgr.askPermission(getContext(), WebkeyApplication.getScreenPermissionIntentStorage()
                    ));
        }

        if (controlPermissionIndicator.getVisibility() == View.VISIBLE) {
            setUpControlPermissionIndicator();
            controlPermissionIndicator.setOnClickListener(v ->
                    ControlPermissionManager.checkPermission(getActivity())
            );
        }

        if (accessibilityPermissionIndicator.getVisibility() == View.VISIBLE) {
            setUpAccessibilityPermissionIndicator();
            accessibilityPermissionIndicator.setOnClickListener(v ->
                    ControlPermissionManager.checkPermission(getActivity())
            );
        }

        ctrlImg = view.findViewById(R.id.control_img);

        view.findViewById(R.id.open_devices).setOnClickListener(v -> switchToDevices());

        // Evaluated after every setUp call, so the heading appears only if at least one indicator
        // is still visible.
        setPermissionLabelVisibility();
        return view;
    }

    @Override
    public void onPause() {
        MainActivity activity = (MainActivity) getActivity();
        if (mService != null) {
            mService.removeVisitorChangesListener(this);
        }
        activity.unregisterServiceStateListener(this);
        permissionMgr.unregisterPermissionListener(PermissionManager.Permission.GPS_PERMISSION, locationPermissionChanged);
        screenViewPermissionMgr.unregisterScreenViewPermissionListener(this);
        if (this.isControllable) {
            controlPermissionMgr.unregisterControlPermissionListener(controlPermissionChanged);
        }
        super.onPause();
    }


    @Override
    public void serviceStateChanged(ServiceState state, BackgroundService service) {
        mService = service;
        // Only BOUND and UNBOUND are handled; any other state just updates mService. On BOUND the
        // visitor listener is added before the views switch to the running state.
        switch (state) {
            case BOUND:
                mService.addVisitorChangesListener(this);
                onServiceConnected();
                break;
            case UNBOUND:
                onServiceDisconnected();
        }
    }

    private void setUpGpsPermissionIndicator() {
        if (gpsPermissionIndicator == null) return;
        if (permissionMgr.permissionIsGranted(PermissionManager.Permission.GPS_PERMISSION)) {
            gpsPermissionIndicator.setVisibility(View.GONE);
        } else {
            gpsPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_error, 0,0,0);
        }
    }

    private void setUpStoragePermissionIndicator() {
        if (storagePermissionIndicator == null) return;
        if (permissionMgr.permissionIsGranted(PermissionManager.Permission.STORAGE_PERMISSION)) {
            storagePermissionIndicator.setVisibility(View.GONE);
        } else {
            storagePermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_error, 0,0,0);
        }
    }

    private void setUpScreenPermissionIndicator() {
        if (screenPermissionIndicator == null) return;
        if (screenViewPermissionMgr.permissionIsGranted()) {
            screenPermissionIndicator.setVisibility(View.GONE);
        } else {
            screenPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_error, 0,0,0);
        }
    }

    private void setUpControlPermissionIndicator() {
        if (controlPermissionIndicator == null) return;
        // A device that is not controllable gets the blocked icon, and the indicator stays visible
        // instead of being hidden.
        if (!DeviceFactory.isDeviceControllable()) {
            controlPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_blocked, 0,0,0);
            return;
        }
        if (controlPermissionMgr.permissionIsGranted(getContext())) {
            controlPermissionIndicator.setVisibility(View.GONE);
        } else {
            controlPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_error, 0,0,0);
        }
    }

    private void setUpAccessibilityPermissionIndicator() {
        if (accessibilityPermissionIndicator == null) return;
        if (!DeviceFactory.isDeviceControllable()) {
            accessibilityPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_blocked, 0,0,0);
            return;
        }
        if (controlPermissionMgr.permissionIsGranted(getContext())) {
            accessibilityPermissionIndicator.setVisibility(View.GONE);
        } else {
            accessibilityPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_error, 0,0,0);
        }
    }

    private void setUpRootPermissionIndicator() {
        if (rootPermissionIndicator == null) return;
        if (screenViewPermissionMgr.permissionIsGranted()) {
            rootPermissionIndicator.setVisibility(View.GONE);
        } else {
            rootPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_error, 0,0,0);
        }
    }

    private void preparePermissionVisibilities() {
        DeviceFactory.DeviceType type = DeviceFactory.getDeviceType();

        // The two checks are independent, so a type that is neither AS nor ROOTED hides both the
        // accessibility and root indicators. Traced: AS leaves GPS, storage and accessibility;
        // ROOTED leaves GPS, storage and root; any other type leaves GPS, storage, screen and
        // control.
        if (type == DeviceFactory.DeviceType.AS) {
            controlPermissionIndicator.setVisibility(View.GONE);
            screenPermissionIndicator.setVisibility(View.GONE);
        } else {
            accessibilityPermissionIndicator.setVisibility(View.GONE);
        }

        if (type == DeviceFactory.DeviceType.ROOTED) {
            controlPermissionIndicator.setVisibility(View.GONE);
            screenPermissionIndicator.setVisibility(View.GONE);
        } else {
            rootPermissionIndicator.setVisibility(View.GONE);
        }
    }

    private void setPermissionLabelVisibility() {
        // Returns at the first visible indicator. The heading is hidden only when all six
        // indicators are GONE.
        if (gpsPermissionIndicator.getVisibility() == View.VISIBLE) {
            permissionLabel.setVisibility(View.VISIBLE);
            return;
        }
        if (storagePermissionIndicator.getVisibility() == View.VISIBLE) {
            permissionLabel.setVisibility(View.VISIBLE);
            return;
        }
        if (screenPermissionIndicator.getVisibility() == View.VISIBLE) {
            permissionLabel.setVisibility(View.VISIBLE);
            return;
        }
        if (rootPermissionIndicator.getVisibility() == View.VISIBLE) {
            permissionLabel.setVisibility(View.VISIBLE);
            return;
        }
        if (controlPermissionIndicator.getVisibility() == View.VISIBLE) {
            permissionLabel.setVisibility(View.VISIBLE);
            return;
        }
        if (accessibilityPermissionIndicator.getVisibility() == View.VISIBLE) {
            permissionLabel.setVisibility(View.VISIBLE);
            return;
        }
        permissionLabel.setVisibility(View.GONE);
    }

    /**
     * Held in a final field so that registerPermissionListener and unregisterPermissionListener
     * receive the same instance. Each run while permission is granted also records a location
     * grant through the application's analytics tracker. That happens on every resume and every
     * running-state refresh.
     */
    private final OnPermissionResultListener locationPermissionChanged = () -> {
        if (gpsPermissionIndicator == null) return;

        if (permissionMgr.permissionIsGranted(PermissionManager.Permission.GPS_PERMISSION)) {
            WebkeyApplication.getGoogleAnalytics().GrantLocationPermission();
            gpsPermissionIndicator.setVisibility(View.GONE);
        } else {
            gpsPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_error, 0,0,0);
        }

        setPermissionLabelVisibility();
    };

    private final OnPermissionResultListener storagePermissionChanged = () -> {
        if (storagePermissionIndicator == null) return;

        if (permissionMgr.permissionIsGranted(PermissionManager.Permission.STORAGE_PERMISSION)) {
            storagePermissionIndicator.setVisibility(View.GONE);
        } else {
            storagePermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_error, 0,0,0);
        }

        setPermissionLabelVisibility();
    };

    private void readScreenPermission(){
        if(screenViewPermissionMgr == null) return;
        // The manager is taken in onCreate, so the null guard only matters if this runs before
        // that.
        hasScreenViewPermission = screenViewPermissionMgr.permissionIsGranted();
    }

    private final OnControlPermissionListener controlPermissionChanged = () -> {
        if (controlPermissionIndicator == null) return;

        final Activity activity = getActivity();

        // Posts the update only while the fragment is attached to an activity. The runnable itself
        // calls getContext and touches the views later without checking again.
        if (activity != null && isAdded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Control and accessibility rely on the same control permission check, so they
                    // change together. The one already hidden by device type stays GONE, because
                    // the else branch only swaps its icon.
                    if (controlPermissionMgr.permissionIsGranted(getContext())) {
                        controlPermissionIndicator.setVisibility(View.GONE);
                        accessibilityPermissionIndicator.setVisibility(View.GONE);
                    } else {
                        controlPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_error, 0, 0, 0);
                        accessibilityPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_error, 0, 0, 0);
                    }
                    setPermissionLabelVisibility();
                }
            });
        }
    };

    @Override
    public void screenViewPermissionChanged(String type) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        readScreenPermission();

        // The type string chooses which grant event is recorded; values other than "root" and
        // "media_projection" record nothing. A denial shows the toast instead.
        if (hasScreenViewPermission) {
            switch (type) {
                case "root":
                    WebkeyApplication.getGoogleAnalytics().GrantRootPermission();
                    break;
                case "media_projection":
                    WebkeyApplication.getGoogleAnalytics().GrantMediaProjectionPermission();
                    break;
            }
        }else activity.runOnUiThread(this::showPermissionDeniedToast);

        // Posted whatever the outcome, so the indicators always reflect the value just read.
        activity.runOnUiThread(this::updateScreenViewPermissionUI);
    }

    public void onServiceConnected() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        // Service callbacks can come from any thread, so the view changes are posted to the UI
        // thread. They are dropped when the fragment has no activity.
        activity.runOnUiThread(this::setViewsToRunningState);
    }

    public void onServiceDisconnected() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.runOnUiThread(this::setViewsToNotRunningState);
    }

    @Override
    public void onLeftLastVisitor() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() ->{
            // Hides the whole visitor panel once no visitor remains; onNewVisitor shows it again.
            visitorView.setVisibility(View.GONE);
        });
    }

    @Override
    public void onNewVisitor(String id, BrowserInfo info) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            visitorView.setVisibility(View.VISIBLE);
            // The panel is made visible before it is filled with the visitor id and browser
            // details.
            visitorView.setNewVisitor(id, info);
        });
    }

    private void setViewsToNotRunningState() {
        visitorView.setVisibility(View.GONE);
        gpsPermissionIndicator.setEnabled(false);
        // Passing zero for every drawable removes the icons. Visibility is left unchanged, so an
        // indicator that was already hidden stays hidden.
        gpsPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        storagePermissionIndicator.setEnabled(false);
        storagePermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        screenPermissionIndicator.setEnabled(false);
        screenPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        if(isControllable) {
            controlPermissionIndicator.setEnabled(false);
            controlPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        Context context = getContext();
        // The indicator changes above do not depend on the context; only the tint of the control
        // image needs it, dimmed here with the light text colour.
        if (context == null) return;

        ImageViewCompat.setImageTintList(ctrlImg,
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.txt_light)));
    }

    private void setViewsToRunningState() {
        gpsPermissionIndicator.setEnabled(true);
        // Running the permission listeners after re-enabling restores the error icons that the
        // not-running state cleared, and hides indicators whose permission has since been granted.
        locationPermissionChanged.permissionChanged();
        storagePermissionIndicator.setEnabled(true);
        storagePermissionChanged.permissionChanged();
        screenPermissionIndicator.setEnabled(true);
        if(isControllable) {
            controlPermissionIndicator.setEnabled(true);
            controlPermissionChanged.controlPermissionChanged();
        }

        readScreenPermission();
        updateScreenViewPermissionUI();

        Context context = getContext();
        if (context == null) return;

        ImageViewCompat.setImageTintList(ctrlImg,
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.txt)));
    }

    private void showPermissionDeniedToast() {
        // Skips showing a toast while a previous one is still on screen, so repeated denials do
        // not stack. When getView returns null the check falls through and a new toast is shown.
        if (    this.screenPermissionDeniedToast != null &&
                this.screenPermissionDeniedToast.getView() != null &&
                this.screenPermissionDeniedToast.getView().getWindowVisibility() == View.VISIBLE
        ) return;

        // The message depends on whether Environment reports the device as rooted.
        int message_id = (Environment.isRooted()) ?
                R.string.toast_su_permission_denied :
                R.string.toast_screen_mirrirong_permission_denied;
        this.screenPermissionDeniedToast = Toast.makeText(getActivity(), message_id, Toast.LENGTH_LONG);
        this.screenPermissionDeniedToast.show();
    }

    private void switchToDevices()
    {
        FragmentDevices fragment = new FragmentDevices();

        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.nav_host_fragment, fragment);
        // Adding the transaction to the back stack lets Back return to this fragment after it is
        // replaced by the devices list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void updateScreenViewPermissionUI(){
        if (screenPermissionIndicator == null) return;

        // Screen and root indicators both reflect the single screen-view grant, so they are hidden
        // or marked together.
        if(hasScreenViewPermission){
            screenPermissionIndicator.setVisibility(View.GONE);
            rootPermissionIndicator.setVisibility(View.GONE);
        }
        else {
            screenPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_error, 0,0,0);
            rootPermissionIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_error, 0,0,0);
        }

        setPermissionLabelVisibility();
    }
}
