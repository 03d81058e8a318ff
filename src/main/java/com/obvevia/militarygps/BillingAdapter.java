/*
 * Connects the splash activity's task LiveData to the Play Billing client, so that subscription
 * checks and purchases run only when a billing connection is ready. A CheckPurchases or
 * SubscrToPro task from the observer records the pending billing task and opens a connection. When
 * setup finishes, that pending task decides whether to query subscription purchases and report the
 * subscription state, or to look up the chosen SKU and launch the purchase flow. Purchase results
 * come back through the purchases-updated listener, which sets the subscription and acknowledges
 * it. Both paths report back by scheduling CheckPurchasesDone. Nothing happens until resume() has
 * run on ON_RESUME, because it builds the client and subscribes the observer.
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

public class BillingAdapter implements LifecycleObserver {
    /**
     * SKU id taken from a SubscrToPro task; launchBillingFlow queries details for this one id.
     */
    private String iapId = "";

    private BillingClient billingClient;
    private BillingClient.Builder billingClientBuilder;

    private SplashActivity context;

    private LiveData<AppTaskInfo> taskInfoChanged;

    /**
     * Pending billing task read by both listeners; null means setup should only report
     * CheckPurchasesDone.
     */
    private Enums.AppTaskName currentBillingTask = null;

    /**
     * Counts reconnect attempts made after disconnects.
     */
    private int checkCount = 0;

    public BillingAdapter(SplashActivity context) {
        this.context = context;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {

        // Each step is null-guarded, so repeated ON_RESUME events neither observe twice nor
        // rebuild the client.
        if (taskInfoChanged == null) {
            taskInfoChanged = context.getTaskInfoForObserve();
            taskInfoChanged.observe(context, taskInfoObserver);
        }

        if (billingClientBuilder == null) {

            billingClientBuilder = BillingClient.newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases();
        }

        if (billingClient == null) {
            billingClient = billingClientBuilder.build();
        }
    }

    BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The BillingClient is ready. You can query purchases here.
                if (currentBillingTask == null) {

                    // No pending task: report completion with no purchase list.
                    context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, null);
                    return;
                }

                switch (currentBillingTask) {
                    case CheckPurchases:

                        Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                        List<Purchase> purchases = queryPurchase.getPurchasesList();

                        // The first PURCHASED entry wins; pending or other states never mark the
                        // app subscribed.
                        Purchase item = null;
                        if (purchases != null) {
                            for (Purchase candidate : purchases) {
                                if (candidate.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    item = candidate;
                                    break;
                                }
                            }
                        }

                        if (item != null) {

                            context.setAppSubscription(true);

                            // acknowledgePurchase rechecks the acknowledged flag, so this guard
                            // only narrows acknowledgement to auto-renewing items.
                            if (item.isAutoRenewing() && !item.isAcknowledged()) {
                                acknowledgePurchase(item);
                            }
                        } else {

                            context.setAppSubscription(false);
                        }

                        // Cleared before reporting, so a later setup with no new task reports
                        // completion without querying again.
                        currentBillingTask = null;
                        context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, purchases);
                        break;
                    case DoProAccountPurchase:

                        // Nothing is scheduled here; completion comes from
                        // purchasesUpdatedListener once the flow returns.
                        launchBillingFlow();
                        break;
                }


            } else {

                // A failed setup still reports completion with a null list, so the caller is not
                // left waiting.
                context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, null);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Retry the connection after a delay, a limited number of times.

            new Handler().postDelayed(
                    () -> {

                        // Post-increment compares the old value: with counts 0, 1, 2 and 3 it
                        // reconnects (four retries), and at 4 it resets to 0 without reconnecting.
                        if (checkCount++ <= 3) {
                            startBillingConnection();
                        } else checkCount = 0;
                    },
                    10000);
        }
    };

    PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {

        try {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                // A null currentBillingTask makes this switch throw; the catch records it and
                // schedules nothing.
                switch (currentBillingTask) {

                    case DoProAccountPurchase: // Buy action notification

                        // Only the first purchase in the update is examined.
                        Purchase purchase = (list != null && !list.isEmpty()) ? list.get(0) : null;

                        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                            context.setAppSubscription(true);

                            acknowledgePurchase(purchase);
                        }

                        // Reached for any OK update during a purchase, whether or not the item was
                        // bought.
                        context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, null);

                        return;

                }
            }
            // Non-OK results, such as a cancelled flow, and OK results for other tasks also report
            // completion.
            context.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, null);

        } catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    };

    private void startBillingConnection() {
        // Each call starts a new connection whose setup callback dispatches on currentBillingTask,
        // so callers set the task first.
        billingClient.startConnection(billingClientStateListener);
    }

    Observer<AppTaskInfo> taskInfoObserver = info -> {
        // Only CheckPurchases and SubscrToPro are acted on; a SubscrToPro task whose data is not a
        // String is ignored.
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
        }
    };

    // Launching the flow
    private void launchBillingFlow() {

        try {

            List<String> itemSkuList = new ArrayList<>(1);
            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
            // Only DoProAccountPurchase fills the SKU list; for any other task the params carry no
            // SKU.
            switch (currentBillingTask) {
                case DoProAccountPurchase:

                    itemSkuList.add(iapId);
                    skuDetailsParams.setSkusList(itemSkuList).setType(BillingClient.SkuType.SUBS);
                    break;
            }

            billingClient.querySkuDetailsAsync(skuDetailsParams.build(), (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                    SkuDetails skuDetails = skuDetailsList.get(0);
                    // The flow starts only if the first returned SKU equals the requested id; on a
                    // mismatch or a failed query it ends silently, with no CheckPurchasesDone.
                    if (skuDetails.getSku().equals(itemSkuList.get(0))) {

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();

                        // The outcome of the flow arrives in purchasesUpdatedListener, not here.
                        billingClient.launchBillingFlow(context, billingFlowParams);
                    }
                }
            });
        } catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }

    private void acknowledgePurchase(Purchase purchase) {

        try {

            // Skips null purchases and purchases that are already acknowledged, so calling it
            // twice for one purchase sends at most one request while the flag stays unset.
            if (purchase != null && !purchase.isAcknowledged()) {

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {

                    int responseCode = billingResult.getResponseCode();
                });
            }

        } catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
}
