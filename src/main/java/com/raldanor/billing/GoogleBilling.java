package com.raldanor.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.raldanor.wlog.WLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Observers are told when a sync finishes. A notification carries no argument, so observers must
 * read the state they need themselves.
 */
public class GoogleBilling extends Observable {
    private static final String LOGTAG = "GooglePayer";

    private final String featureLanServer  = "lanserver";

    private final FeatureStore featureStore;
    private final BillingClient billingClient;
    private final Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    public GoogleBilling(Context context, FeatureStore featureStore){
        this.featureStore = featureStore;
        // This path only ever grants the feature. Revocation happens only in updatePurchasedItems.
        // Every purchase in the batch is then passed to ack, which skips pending and already
        // acknowledged ones.
        final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                WLog.d(LOGTAG, "failed to update purchases (" + billingResult.getResponseCode() +
                        "): " + billingResult.getDebugMessage());
                return;
            }
            // An OK result can still come with no purchase list; there is nothing to store or
            // acknowledge then.
            if (purchases == null) {
                return;
            }

            if (isLanServerInSku(purchases)) {
                saveLanServer(true);
            }
            for (Purchase purchase : purchases) {
                ack(purchase);
            }
        };
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();

    }

    public void sync(Observer observer){
        // Only the most recent caller stays registered.
        deleteObservers();
        addObserver(observer);

        // With a connection already up, observers are notified without querying SKUs or purchases
        // again.
        if (billingClient.isReady()) {
            setChanged();
            notifyObservers();
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // On setup failure the observer is notified too, so it shows the stored state.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        WLog.d(LOGTAG, "failed to connect to billing service (" + billingResult.getResponseCode() +
                                "): " + billingResult.getDebugMessage());
                        setChanged();
                        notifyObservers();
                        return;
                    }

                    // SKU details arrive asynchronously, so the notification below can come before
                    // mSkuDetailsMap is filled. queryPurchases is synchronous, so the feature
                    // store is already updated by then.
                    loadAvailableItems();
                    updatePurchasedItems();
                    setChanged();
                    notifyObservers();
                }

                // Nothing reconnects here; a later sync starts a new connection once the client is
                // no longer ready.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    public boolean isBillingServiceAvailable() {
        return billingClient.isReady();
    }

    public void purchaseLanServer(Activity activity) {
        WLog.d(LOGTAG, "start purchase");
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        // Relies on SKU details stored by a successful sync.
        builder.setSkuDetails(mSkuDetailsMap.get(featureLanServer));

        BillingResult result = billingClient.launchBillingFlow(activity, builder.build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            WLog.d(LOGTAG, "Billing result (" + result.getResponseCode() + "): " + result.getDebugMessage());
        }
    }

    private void loadAvailableItems() {
        List<String> items = new ArrayList<>();
        items.add(featureLanServer);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(items);
        params.setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        WLog.d(LOGTAG, "failed to load SKU details (" + billingResult.getResponseCode() +
                                "): " + billingResult.getDebugMessage());
                        return;
                    }
                    for (SkuDetails details: skuDetailsList) {
                        mSkuDetailsMap.put(details.getSku(), details);
                    }
        });

    }

    private void updatePurchasedItems() {
        String type = BillingClient.SkuType.INAPP;
        Purchase.PurchasesResult result = billingClient.queryPurchases(type);

        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            WLog.d(LOGTAG, "update list: " + result.getResponseCode());
            return;
        }
        // Writes false as well when no purchased lanserver item is found, so this query can revoke
        // the feature.
        saveLanServer(isLanServerInSku(result.getPurchasesList()));
    }

    private void saveLanServer(boolean purchased) {
        featureStore.setLanServer(purchased);
    }

    private boolean isLanServerInSku(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Pending or other non-purchased states do not grant the feature.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            List<String> skuList = purchase.getSkus();
            for (String sku : skuList) {
                if (sku.equals(featureLanServer))
                    return true;
            }
        }
        return false;
    }

    private void ack(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.isAcknowledged()) {
                return;
            }
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    billingResult -> {
                        // Logged whatever the response code; a failed acknowledgement is not
                        // retried here.
                        WLog.d(LOGTAG, "purchase has benn acknowledged " +
                                "(" + billingResult.getResponseCode() + "): " +
                                billingResult.getDebugMessage());
                    }
            );
        }
    }
}
