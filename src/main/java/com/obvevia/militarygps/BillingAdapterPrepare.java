/*
 * Listens, through the activity's task LiveData, for CheckPurchases and SubscrToPro messages and
 * connects a Play Billing client only when one arrives. The observer records the wanted job in
 * currentBillingTask and starts a connection; the setup callback then either queries owned
 * subscriptions or launches the purchase flow. Checks and purchase results are answered with a
 * CheckPurchasesDone task whose data is a subscription id or "none", and each purchased matching
 * item is acknowledged on the way. The observer and client are created on resume, so no message is
 * handled before the first resume.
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
import com.obvevia.militarygps.model.AppTaskInfo;
import com.obvevia.militarygps.model.Enums;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's billing: checks the subscriptions and buys one, as BillingAdapterSplash does
 * for the splash, and answers CheckPurchasesDone with the id of the active subscription ("annually")
 * or with "none".
 */
public class BillingAdapterPrepare implements LifecycleObserver {
    /**
     * Reported in place of a subscription id when none is active or billing setup fails.
     */
    private static final String NONE = "none";

    private PrepareActivity context;

    public BillingAdapterPrepare(PrepareActivity context) {
        this.context = context;
    }

    //region Billing

    private BillingClient billingClient;
    /**
     * Subscription id from the last SubscrToPro message; the purchase flow and the purchase
     * listener both match against it.
     */
    private String iapId = "";
    /**
     * The job the next successful billing setup should run; null makes the setup callback answer
     * "none".
     */
    private Enums.AppTaskName currentBillingTask = null;
    /**
     * Counts reconnect attempts after disconnects; see onBillingServiceDisconnected.
     */
    private int checkCount = 0;

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        // Registered once: the field stays set, so later resumes neither observe again nor build a
        // second client.
        if (taskInfoChanged == null) {
            taskInfoChanged = context.getTaskInfoForObserve();
            taskInfoChanged.observe(context, taskInfoObserver);
        }
        if (billingClient == null)
            billingClient = BillingClient.newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
    }

    /**
     * Runs the pending job once startConnection has finished setting up.
     */
    BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // A failed setup, or a connection made with no job pending, still answers with "none".
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || currentBillingTask == null) {
                context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, NONE);
                return;
            }
            switch (currentBillingTask) {
                case CheckPurchases:
                    // Synchronous query of owned subscriptions; only the "annually" product counts
                    // here, whatever iapId holds.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    String active = NONE;
                    if (result.getPurchasesList() != null) {
                        for (Purchase purchase : result.getPurchasesList()) {
                            // isPurchased skips pending purchases, so a subscription still
                            // awaiting payment reports "none".
                            if (isPurchased(purchase) && purchase.getSkus().contains("annually")) {
                                active = "annually";
                                acknowledgePurchase(purchase);
                            }
                        }
                    }
                    // Cleared before answering, so a later setup without a new message answers
                    // "none" instead of querying again.
                    currentBillingTask = null;
                    context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, active);
                    break;
                case DoProAccountPurchase:
                    // No answer is sent here; the outcome arrives through
                    // purchasesUpdatedListener.
                    launchBillingFlow();
                    break;
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Retries after 10 s while checkCount++ <= 3: counts 0 to 3 give four retries, and the
            // fifth disconnect finds 4, skips the retry and resets the count to 0. new Handler()
            // runs the retry on the calling thread's looper.
            new Handler().postDelayed(() -> {
                if (checkCount++ <= 3)
                    startBillingConnection();
                else
                    checkCount = 0;
            }, 10000L);
        }
    };

    /**
     * Every purchase update, including a cancelled flow or an error code, answers with iapId only
     * if a purchased item carries it, otherwise "none". Exceptions are logged to Crashlytics
     * rather than thrown back into the billing library.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        try {
            String active = NONE;
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (isPurchased(purchase) && purchase.getSkus().contains(iapId)) {
                        active = iapId;
                        acknowledgePurchase(purchase);
                    }
                }
            }
            context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, active);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    };

    private void startBillingConnection() {
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Null-safe; pending and unspecified states count as not purchased.
     */
    private static boolean isPurchased(Purchase purchase) {
        return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }

    private void launchBillingFlow() {
        try {
            List<String> skuList = new ArrayList<>(1);
            skuList.add(iapId);
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();
            // The flow starts only when the query succeeds and its first result is iapId;
            // otherwise nothing is launched and no CheckPurchasesDone is sent.
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && skuDetailsList != null && skuDetailsList.size() > 0) {
                    SkuDetails skuDetails = skuDetailsList.get(0);
                    if (skuDetails.getSku().equals(iapId)) {
                        billingClient.launchBillingFlow(context, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
                    }
                }
            });
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        try {
            // Purchases already acknowledged are left alone; the empty callback ignores the
            // acknowledgement's result.
            if (!purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), billingResult -> {
                });
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    //endregion

    //region Tasks

    private LiveData<AppTaskInfo> taskInfoChanged;

    /**
     * Any other task name, and a SubscrToPro whose data is not a String, is ignored.
     */
    Observer<AppTaskInfo> taskInfoObserver = info -> {
        switch (info.appTaskName) {
            case CheckPurchases:
                currentBillingTask = Enums.AppTaskName.CheckPurchases;
                startBillingConnection();
                break;

            case SubscrToPro:
                if (info.data instanceof String) {
                    iapId = (String) info.data;
                    currentBillingTask = Enums.AppTaskName.DoProAccountPurchase;
                    startBillingConnection();
                }
                break;

            default:
                break;
        }
    };

    //endregion
}
