/*
 * Shows a splash layout, then either forwards to PrepareActivity or shows the billing fragment,
 * depending on two stored boolean flags. onCreate sets up preferences, a TaskScheduler and a
 * billing adapter. If app_purchase_shown is true it moves straight on; otherwise it queues
 * CheckPurchases and waits. When CheckPurchasesDone arrives, taskInfoObserver checks
 * app_subscription_shown: true forwards to PrepareActivity, and false puts BillingFrg into the
 * fragment container after 1.5 seconds. The AppTaskInfo, Enums and TaskScheduler used here come
 * from the billing package, not the ones PrepareActivity uses.
 */
package com.obvevia.militarygps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.obvevia.militarygps.billing.BillingFrg;
import com.obvevia.militarygps.billing.model.AppTaskInfo;
import com.obvevia.militarygps.billing.model.Enums;
import com.obvevia.militarygps.billing.observer.TaskScheduler;

public class SplashActivity extends AppCompatActivity {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public SharedPreferences SharedPrefs;
    public SharedPreferences.Editor SharedPrefsEditor;
    private TaskScheduler taskScheduler;
    private LiveData<AppTaskInfo> taskInfoChanged;
    /**
     * Registered as a lifecycle observer in initUtilities; nothing in this class calls it
     * directly.
     */
    private BillingAdapterSplash billingAdapterSplash = null;
    /**
     * Created on first use by commitFragment and reused afterwards.
     */
    private BillingFrg billingFrg;



    ///////////////////////////////////////////////////////////////////////////////////////////////
    //-----------------------------SCHEDULER TASK OR EVENT---------------------------------------//
    public void scheduleTask(Enums.AppTaskName taskName, Object data) {
        try {
            if (taskScheduler != null)
                taskScheduler.scheduleTask(new AppTaskInfo(taskName, data));

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }




    ///////////////////////////////////////////////////////////////////////////////////////////////
    //-------------------------------GET TASK/EVENT FOR OBSERVE----------------------------------//
    public LiveData<AppTaskInfo> getTaskInfoForObserve() {
        // Null until initUtilities has created the scheduler.
        LiveData<AppTaskInfo> taskInfoData = null;

        if (taskScheduler != null)
            taskInfoData = taskScheduler.getAppTask();

        return taskInfoData;
    }




    ///////////////////////////////////////////////////////////////////////////////////////////////
    //--------------------------------------ON CREATE--------------------------------------------//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initUtilities has to run before getAppPurchase, which reads SharedPrefs directly.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 21)
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black));

        //-------------------------------------------------------------------------//
        initUtilities();

        //-------------------------------------------------------------------------//
        if (getAppPurchase())
            openPrepareActivity();

        else
            scheduleTask(Enums.AppTaskName.CheckPurchases, null);
    }


    /**
     * Acts only on CheckPurchasesDone. The payload is ignored, and the decision rests on the
     * stored subscription flag alone.
     */
    Observer<AppTaskInfo> taskInfoObserver = (AppTaskInfo info) -> {
        try {
            switch (info.appTaskName) {
                case CheckPurchasesDone: {
                    if (getAppSubscription()) {
                        openPrepareActivity();
                    } else {
                        // The 1.5 second delay matches openPrepareActivity's, so both outcomes
                        // keep the splash visible for the same time before changing.
                        new Handler().postDelayed(() -> commitFragment("billingFrg"), 1500);
                    }
                    break;
                }

                default:
                    break;
            }

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    };





    /**
     * Reads a flag that defaults to false, so without a stored value the CheckPurchases path is
     * taken.
     */
    public boolean getAppPurchase() {
        return SharedPrefs.getBoolean("app_purchase_shown", false);
    }


    public boolean getAppSubscription() {
        return SharedPrefs.getBoolean("app_subscription_shown", false);
    }


    /**
     * Writes with apply(), so the in-memory value changes at once and disk is written in the
     * background; getAppSubscription sees the new value immediately.
     */
    public void setAppSubscription(boolean token) {
        SharedPrefsEditor.putBoolean("app_subscription_shown", token).apply();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //---------------------------------INITIALIZE UTILITIES--------------------------------------//
    private void initUtilities() {
        // Each object is created only while its field is null, so repeated calls add no duplicate
        // observers.
        try {
            if (SharedPrefs == null) {
                SharedPrefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPrefsEditor = SharedPrefs.edit();
            }

            //-------------------------------------------------------------------------//
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                getLifecycle().addObserver(taskScheduler);
            }

            //-------------------------------------------------------------------------//
            if (taskInfoChanged == null) {
                taskInfoChanged = taskScheduler.getAppTask();
                // With this activity as owner, the observer runs only while the activity is at
                // least started and is removed when it is destroyed.
                taskInfoChanged.observe(this, taskInfoObserver);
            }


            //-------------------------------------------------------------------------//
            if (billingAdapterSplash == null) {
                billingAdapterSplash = new BillingAdapterSplash(this);
                getLifecycle().addObserver(billingAdapterSplash);
            }

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////
    //-------------------------------AFTER BILLING FINISH--------------------------------------//
    private void openPrepareActivity() {
        try {
            // After the delay it starts PrepareActivity and finishes itself, so pressing back from
            // PrepareActivity does not return to the splash.
            new Handler().postDelayed(() -> {
                Intent intent = new Intent(SplashActivity.this, PrepareActivity.class);
                startActivity(intent);
                finish();
            }, 1500);

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //--------------------------------COMMIT FRAGMENTS-------------------------------------------//
    public void commitFragment(String tag) {
        // Only the "billingFrg" tag is recognised; any other tag does nothing.
        try {
            switch (tag) {
                case "billingFrg": {
                    if (billingFrg == null)
                        billingFrg = new BillingFrg();

                    commitFragment(billingFrg, tag);
                    break;
                }

                default:
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    private void commitFragment(Fragment fragment, String tag) {
        try {
            @SuppressLint("CommitTransaction")
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The four animations cover entering, exiting, and the reverse pair used when the
            // entry is popped.
            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);

            ft.replace(R.id.splashFragmentContainer, fragment, tag);
            // Adding to the back stack makes the count 1, which onBackPressed treats as nothing to
            // go back to. commitAllowingStateLoss lets the commit go ahead even when the delayed
            // handler runs after the activity's state was saved. The transaction can then be lost
            // if the activity is recreated.
            ft.addToBackStack(fragment.toString()).commitAllowingStateLoss();

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //-----------------------------------ON BACK PRESS-------------------------------------------//
    @Override
    public void onBackPressed() {
        // With only BillingFrg on the stack the count is 1, so back neither pops it nor closes the
        // activity; the default handling runs only from a count of 2.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // Back is ignored unless more than one fragment is on the back stack.
            if (fragmentManager.getBackStackEntryCount() <= 1)
                return;

            super.onBackPressed();

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


}
