/*
 * Runs Google Play Billing subscription work for SplashActivity, driven by task messages that the
 * activity publishes through LiveData. On resume it subscribes to that stream once and builds a
 * single BillingClient. A CheckPurchases or SubscrToPro task stores the pending task in
 * currentBillingTask and opens a connection. The setup callback then either queries existing
 * subscriptions or starts the purchase screen for iapId. Results go back to the activity as its
 * subscription flag plus a scheduled CheckPurchasesDone task.
 */
package com.obvevia.militarygps;

import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.obvevia.militarygps.billing.model.AppTaskInfo;
import com.obvevia.militarygps.billing.model.Enums;

import java.util.ArrayList;
import java.util.List;

public class BillingAdapterSplash implements LifecycleObserver {
    private SplashActivity context;

    public BillingAdapterSplash(SplashActivity context) {
        this.context = context;
    }

    //region Billing

    private BillingClient billingClient;
    private BillingClient.Builder billingClientBuilder;
    private String iapId = "";
    /**
     * Task the next successful connection acts on. The observer sets it before connecting, and a
     * purchase check clears it, so null at setup means nothing is pending.
     */
    private Enums.AppTaskName currentBillingTask = null;
    /**
     * Counts reconnect attempts made after the service disconnects; it is reset once the limit is
     * passed.
     */
    private int checkCount = 0;

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {

        // The null check subscribes only once, however often the activity resumes. With the
        // activity as lifecycle owner, tasks are delivered only while it is started.
        if (taskInfoChanged == null) {
            taskInfoChanged = context.getTaskInfoForObserve();
            taskInfoChanged.observe(context, taskInfoObserver);
        }

        // The builder and client are created lazily and kept across resumes, so
        // startBillingConnection must not run before the first resume. The listener set here
        // receives the results of launchBillingFlow.
        if(billingClientBuilder == null)
            billingClientBuilder = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases();
        if(billingClient == null)
            billingClient = billingClientBuilder.build();
    }

    BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                // Connected with no pending task: report done with no purchase list.
                if(currentBillingTask == null){
                    context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, null);
                    return;
                }
                switch (currentBillingTask) {
                    case CheckPurchases:
                        // Synchronous query of the subscriptions the Play client already knows
                        // about; no network round trip is awaited here.
                        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        List<Purchase> purchases = result.getPurchasesList();
                        Purchase purchase = null;
                        if (purchases != null) {
                            // Takes the first purchase in the PURCHASED state, so pending
                            // purchases do not grant the subscription.
                            for (Purchase p : purchases) {
                                if (isPurchased(p)) {
                                    purchase = p;
                                    break;
                                }
                            }
                        }
                        if(purchase != null){
                            context.setAppSubscription(true);
                            // Only auto-renewing purchases that are still unacknowledged are
                            // acknowledged here.
                            if (purchase.isAutoRenewing() && !purchase.isAcknowledged()) {
                                acknowledgePurchase(purchase);
                            }
                        }
                        else
                            context.setAppSubscription(false);
                        // Cleared before scheduling, so a later reconnect does not repeat the
                        // check but reports done with a null list.
                        currentBillingTask = null;
                        context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, purchases);
                        break;
                    case DoProAccountPurchase:
                        // The purchase outcome arrives in purchasesUpdatedListener, not in this
                        // callback.
                        launchBillingFlow();
                        break;
                }
            }
            else
                context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, null);
        }

        @Override
        public void onBillingServiceDisconnected() {
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                    // Post-increment compares the old value. Counts 0 to 3 each trigger a
                    // reconnect, which gives four attempts 10 seconds apart. The fifth disconnect
                    // sees 4, resets to 0 and stops.
                    if(checkCount++ <= 3)
                        startBillingConnection();
                    else
                        checkCount = 0;
            }, 10000L);
        }
    };

    /**
     * Receives the outcome of the purchase screen. Only the DoProAccountPurchase task looks at the
     * purchases: it grants and acknowledges the first one if it is PURCHASED. Every other response
     * code or task still schedules CheckPurchasesDone with no list.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        try {
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                switch (currentBillingTask) {
                    case DoProAccountPurchase:
                        Purchase purchase = (purchases != null && purchases.size() > 0) ? purchases.get(0) : null;
                        if (isPurchased(purchase)) {
                            context.setAppSubscription(true);
                            acknowledgePurchase(purchase);
                        }
                        context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, null);
                        return;
                }
            }
            context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, null);
        }
        catch (Exception e){
            // Failures are recorded to Crashlytics instead of propagating into the billing
            // library's callback.
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    };

    private void startBillingConnection() {
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * A null purchase, or one in a pending or unspecified state, counts as not purchased.
     */
    private static boolean isPurchased(Purchase purchase) {
        return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }

    /**
     * Requests SUBS details for iapId and opens the purchase screen only if the first returned SKU
     * equals the one requested. A failed query, an empty list or a mismatch ends without
     * scheduling any task.
     */
    private void launchBillingFlow() {
        try {
            List<String> skuList = new ArrayList<>(1);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            // Only DoProAccountPurchase fills in the SKU and type; for any other task the params
            // are built empty.
            switch (currentBillingTask) {

                case DoProAccountPurchase:
                    skuList.add(iapId);
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    break;
            }

            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        SkuDetails skuDetails = skuDetailsList.get(0);
                        if (skuDetails.getSku().equals(skuList.get(0))) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            billingClient.launchBillingFlow(context, flowParams);
                        }
                    }
                }
            });
        }
        catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Acknowledges by purchase token, and only when the purchase is not already acknowledged. This
     * guard is what makes the call in purchasesUpdatedListener idempotent.
     */
    private void acknowledgePurchase(Purchase purchase) {
        try {
            if (purchase != null && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        billingResult -> {
                            billingResult.getResponseCode();
                        });
            }
        }
        catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    //endregion

    //region Tasks

    private LiveData<AppTaskInfo> taskInfoChanged;

    /**
     * Maps activity tasks onto billing tasks. AccountPurchased and GetAppDetails are accepted but
     * do nothing here.
     */
    Observer<AppTaskInfo> taskInfoObserver = info -> {

        switch (info.appTaskName) {

            case AccountPurchased:
                break;

            case CheckPurchases:
                currentBillingTask = Enums.AppTaskName.CheckPurchases;
                startBillingConnection();
                break;

            case SubscrToPro:
                // SubscrToPro carries the subscription SKU id as a String. Any other payload
                // leaves iapId and the pending task unchanged and opens no connection.
                if (info.data instanceof String) {
                    iapId = (String) info.data;
                    currentBillingTask = Enums.AppTaskName.DoProAccountPurchase;
                    startBillingConnection();
                }
                break;

            case GetAppDetails:
                break;

        }
    };

    //endregion
}
