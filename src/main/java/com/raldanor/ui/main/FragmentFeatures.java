/*
 * Shows whether the LAN server purchase is owned and whether the dashboard subscription lifts the
 * device limit. onCreateView shows the progress bar, starts a billing sync whose callback
 * refreshes the local server indicator from the activity's feature store, and requests the
 * subscription. subscriptionListener then fills in the plan and the device limit indicator and
 * hides the progress bar. The purchase button opens DialogLanServerPurchase, and its positive
 * click starts the billing purchase through purchaseDialogListener.
 */
package com.raldanor.ui.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.raldanor.R;
import com.raldanor.billing.GoogleBilling;
import com.raldanor.dashboard.ApiService;
import com.raldanor.dashboard.merchant.OnGetSubscriptionListener;
import com.raldanor.dashboard.merchant.Subscription;

/**
 * Shows the state of the premium features: the local server
 * purchase and the device limit of the dashboard subscription.
 */
public class FragmentFeatures extends Fragment
{
    private static final String LOGTAG = "FragmentFeatures";
    private AppCompatImageView   indicatorLocalServer;
    private AppCompatImageView indicatorDeviceLimit;

    private TextView subscriptionPlan;

    private MainActivity mainActivity;

    private GoogleBilling googleBilling;
    private View btnOpenPurchase;

    private ProgressBar pgBar;
    
    private ApiService apiService;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        apiService = new ApiService(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View    view = inflater.inflate(R.layout.fragment_premium,
                container, false);

        btnOpenPurchase = view.findViewById(R.id.feature_btn_open_purchase);

        indicatorLocalServer = view.findViewById(R.id.feature_indicator_local_server);
        indicatorDeviceLimit = view.findViewById(R.id.feature_indicator_device_limit);
        subscriptionPlan = view.findViewById(R.id.txt_feature_plan);

        pgBar = view.findViewById(R.id.features_progress_bar);
        pgBar.setVisibility(View.VISIBLE);

        // getActivity() is cast to MainActivity; if there is no activity, billing is not set up
        // and the local server indicator is left unchanged.
        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            googleBilling = new GoogleBilling(getContext(), mainActivity.getFeatureStore());
            // The sync callback ignores its arguments; updateLocalServer re-reads the feature
            // store and moves to the UI thread itself, so the callback may run on any thread.
            googleBilling.sync((observable, arg) -> updateLocalServer());
        }

        apiService.getSubscription(subscriptionListener);

        btnOpenPurchase.setOnClickListener(v -> showPurchaseDialog());

        view.findViewById(R.id.open_dashboard).setOnClickListener( v -> openDashboard());

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Runs on every pause; the subscription request is sent only from onCreateView, so it is
        // sent again only when the view is rebuilt.
        apiService.cancelDeviceListRequests();
    }

    private void openDashboard()
    {
        String address = getResources().getString(R.string.wk_dashboard_address);
        // For example, a configured address of base gives base/plans.
        String url = String.format("%s/%s", address, "plans");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(Intent.createChooser(i, "Browse with"));
    }

    private void showPurchaseDialog()
    {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Billing availability is read at click time, so the dialog shows the purchase button only
        // if the service is available at that moment.
        DialogLanServerPurchase purchase =
                new DialogLanServerPurchase(googleBilling.isBillingServiceAvailable(), purchaseDialogListener);
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any dialog already showing under the same tag is removed in the same transaction, so
        // repeated clicks leave one dialog, and the back stack entry lets Back undo it.
        Fragment prev = fm.findFragmentByTag("lanpurchasedialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack("lanpurchasedialog");

        purchase.show(ft, "lanpurchasedialog");
    }

    /**
     * Posts to the UI thread because it is called from the billing sync callback; the purchase
     * button is hidden once the LAN server is owned and shown again otherwise.
     */
    private void updateLocalServer()
    {
        mainActivity.runOnUiThread(() ->
        {
            if (mainActivity.getFeatureStore().getLanServer())
            {
                indicatorLocalServer.setImageResource(R.drawable.indicator_online);
                btnOpenPurchase.setVisibility(View.GONE);
            } else
            {
                btnOpenPurchase.setVisibility(View.VISIBLE);
                indicatorLocalServer.setImageResource(R.drawable.indicator_offline);
            }
        });
    }

    /**
     * A plan named free is never active; any other plan counts only while its status is exactly
     * active, so a paid plan with status canceled gives false.
     */
    private boolean subscriptionIsActive(Subscription subscription)
    {
        if(subscription.plan.planName.equals("free"))
        {
            return false;
        }

        if (!subscription.status.equals("active"))
        {
            return false;
        }

        return true;
    }

    DialogLanServerPurchase.NoticeDialogListener purchaseDialogListener =
            new DialogLanServerPurchase.NoticeDialogListener()
            {
                @Override
                public void onDialogPositiveClick(DialogFragment dialog)
                {
                    FragmentActivity activity = getActivity();
                    if (activity == null)
                    {
                        return;
                    }

                    googleBilling.purchaseLanServer(activity);
                }
            };

    OnGetSubscriptionListener subscriptionListener = new OnGetSubscriptionListener() {
        @Override
        public void onSuccess(Subscription subscription) {
            // Shows the device limit in parentheses, so maxDevices 5 becomes (5), whether or not
            // the subscription is active.
            String plan = String.format("(%d)", subscription.plan.maxDevices);
            subscriptionPlan.setText(plan);

            if (subscriptionIsActive(subscription))
            {
                indicatorDeviceLimit.setImageResource(R.drawable.indicator_online);
            } else
            {
                indicatorDeviceLimit.setImageResource(R.drawable.indicator_offline);
            }
           pgBar.setVisibility(View.GONE);
        }

        @Override
        public void onError(String err) {
            pgBar.setVisibility(View.GONE);
            // The screen may have been left while the request was pending.
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), "internal error", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onInternalError(String err) {
            // Handled the same way as onError: the spinner is hidden first, and the toast is
            // skipped when the fragment is detached.
            pgBar.setVisibility(View.GONE);

            if (getActivity() == null) return;
            Toast.makeText(getActivity(), "internal error", Toast.LENGTH_SHORT).show();
        }
    };
}
