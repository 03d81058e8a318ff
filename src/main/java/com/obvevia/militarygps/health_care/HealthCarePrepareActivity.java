/*
 * Hosts the health-care screen: it shows MainFrg in the fragment container and runs a fused
 * location client through GoogleApiClient. onCreate builds the client and starts connecting, then
 * builds the location request and the settings request that onConnected and checkLocationSettings
 * use. Once connected, updates start and the device's location settings are checked once. Every
 * fix replaces savedLocation and geomagneticField and sends the local broadcast
 * NVApplication.locationUpdated. A provider-change receiver re-runs the settings check when GPS is
 * switched off. The showDialog flag gates that check until the settings dialog returns. Updates
 * stop in onPause and restart in onResume, and a lifecycle-bound TaskScheduler carries TaskInfo
 * messages through LiveData.
 */
package com.obvevia.militarygps.health_care;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.health_care.common.CommonUtility;
import com.obvevia.militarygps.health_care.common.CustomProgressBar;
import com.obvevia.militarygps.health_care.main.MainFrg;
import com.obvevia.militarygps.health_care.model.Enums;
import com.obvevia.militarygps.health_care.model.TaskInfo;
import com.obvevia.militarygps.health_care.observer.TaskScheduler;
import com.obvevia.militarygps.health_care.request.RequestHealthCareInfo;
import com.obvevia.militarygps.health_care.request.RequestHealthCareList;

public class HealthCarePrepareActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>, LocationListener {
    public RequestHealthCareList requestHealthCareList;
    public RequestHealthCareInfo requestHealthCareInfo;
    public CustomProgressBar customProgressBar;
    public CommonUtility commonUtility;

    /**
     * Latest known fix. It is first seeded from the last known location on connect, then replaced
     * on each update; it can stay null if neither source has produced one.
     */
    public Location savedLocation;
    /**
     * Rebuilt from each new fix, so it always matches savedLocation's position and the time that
     * fix arrived.
     */
    public GeomagneticField geomagneticField;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Guards startLocationUpdates against a second request. It turns true only when the request's
     * result callback runs, and false when the removal's callback runs.
     */
    private boolean mRequestingLocationUpdates = false;
    /**
     * Ensures one settings check per GPS switch-off. The receiver clears it before checking, and
     * only onActivityResult sets it back, so provider broadcasts arriving while the dialog is
     * pending are ignored.
     */
    private boolean showDialog = true;

    private TaskScheduler taskScheduler;

    private LiveData<TaskInfo> taskInfoChanged;

    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter also admits ACTION_PROVIDER_CHANGED, but only PROVIDERS_CHANGED_ACTION
            // reaches this check.
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                LocationManager locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&showDialog) {
                    showDialog = false;
                    checkLocationSettings();
                }
            }
        }
    };

    private MainFrg mainFrg;

    /****************************************************************
     /*************** COMMON OVERRIDDEN METHOD - START **************
     /****************************************************************/
    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Only restarts updates on an already connected client. On a first resume the client
            // is still connecting, and onConnected starts updates instead.
            if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /** Stop location updates to save battery, but don't disconnect the GoogleApiClient object. */
    @Override
    protected void onPause() {
        try {
            super.onPause();
            if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
                stopLocationUpdates();
            }

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /** The provider receiver and the GoogleApiClient, both made in onCreate, end with the activity. */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            unregisterReceiver(gpsSwitchStateReceiver);
            if (null != mGoogleApiClient) {
                mGoogleApiClient.disconnect();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /****************************************************************
     /*************** COMMON OVERRIDDEN METHOD - END **************
     /****************************************************************/

    /****************************************************************
     /*************** Task Scheduler- START **************
     /****************************************************************/
    public void scheduleTask(Enums.LiveDataMsg type, Object data) {
        // A call made before initUtilities has created the scheduler is dropped silently.
        try {
            if (taskScheduler != null)
                taskScheduler.scheduleTask(new TaskInfo(type, data));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public LiveData<TaskInfo> getTaskInfoForObserve() {
        // Returns null until initUtilities has run, so observers must check the result.
        return (taskScheduler != null) ? taskScheduler.getAppTask() : null;
    }
    /****************************************************************
     /*************** Task Scheduler- END **************
     /****************************************************************/

    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo liveDataTaskData) {
            try {
                // No message type is handled in this activity.
                switch (liveDataTaskData.liveDataMsg) {
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    private boolean isBackClicked = false;
    private Handler handlerBackClick = new Handler();
    /**
     * Ends the two-second window in which a second back press exits.
     */
    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.health_care_activity_prepare);

            // LIGHT_STATUS_BAR needs API 23, so older devices fall back to a plain fullscreen
            // window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = getWindow().getDecorView();
                // LAYOUT_STABLE with LAYOUT_FULLSCREEN draws content under the status bar, and
                // LIGHT_STATUS_BAR gives it dark icons for a light background.
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decorView.setSystemUiVisibility(uiOptions);
                // Changing color of Top : Status bar.
                setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
                // A status bar colour is only applied while FLAG_TRANSLUCENT_STATUS is cleared,
                // which is why the flag is removed just before this call.
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.health_care_bottom_navigation_color));

            // connect() inside buildGoogleApiClient is asynchronous and its callback arrives later
            // on the main thread, so the two requests built next are ready when onConnected uses
            // them.
            buildGoogleApiClient();
            createLocationRequest();
            buildLocationSettingsRequest();

            initUtilities();

            // Get all notifications about changes to the provider status.
            IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            intentFilter.addAction(Intent.ACTION_PROVIDER_CHANGED);
            // Registered here and unregistered in onDestroy, so the receiver lives exactly as long
            // as the activity.
            registerReceiver(gpsSwitchStateReceiver, intentFilter);

            // Puts MainFrg on the back stack as its first entry, which onBackPressed relies on
            // when it counts entries.
            commitFragment("mainFrg");

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Sets the given bits in the window flags when on is true and clears them otherwise, then
     * writes the attributes back so the change applies.
     */
    private void setWindowFlag(Activity activity, int bits, Boolean on) {
        try {
            Window win = activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            if (on) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
            }
            win.setAttributes(winParams);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Each member is created only if it is still null, so calling this again does not add a second
     * lifecycle observer or LiveData observer.
     */
    private void initUtilities() {
        try {
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                // Adding the scheduler as a lifecycle observer lets it follow this activity's
                // lifecycle events.
                getLifecycle().addObserver(taskScheduler);
            }
            if (taskInfoChanged == null) {
                taskInfoChanged = taskScheduler.getAppTask();
                // Observing with the activity as owner delivers changes only while it is at least
                // started and removes the observer on destroy.
                taskInfoChanged.observe(this, taskInfoObserver);
            }
            if (requestHealthCareList == null) {
                requestHealthCareList = new RequestHealthCareList(this);
            }
            if (requestHealthCareInfo == null) {
                requestHealthCareInfo = new RequestHealthCareInfo(this);
            }


            if (customProgressBar == null) {
                customProgressBar = new CustomProgressBar(this);
            }

            if (commonUtility == null) {
                commonUtility = new CommonUtility(this);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Only the "mainFrg" tag is recognised, and its fragment instance is reused. Each call adds
     * another back stack entry.
     */
    public void commitFragment(String requestcommit) {
        try {
            if ("mainFrg".equals(requestcommit)) {
                if (mainFrg == null) {
                    mainFrg = new MainFrg();
                }
                commitFragment(mainFrg, requestcommit);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * To open fragment using replace() method of FragmentManager
     */
    private void commitFragment(Fragment fragment, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainFragmentContainer, fragment, tag);
            // commitAllowingStateLoss avoids an exception when committing after state is saved,
            // but such a transaction can be lost if the activity is recreated.
            transaction.addToBackStack(fragment.toString()).commitAllowingStateLoss();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /*
     * *******************GPS's coding Part- START****************
     * */
    protected synchronized void buildGoogleApiClient() {
        try {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Sets up a high-accuracy location request with very short update intervals
     * and no minimum displacement.
     */
    protected void createLocationRequest() {
        try {
            mLocationRequest = new LocationRequest();
            // Intervals are in milliseconds, so the client is asked for a fix about every 10 ms
            // and will accept them as often as every 5 ms.
            mLocationRequest.setInterval(10);
            // A displacement of 0 reports fixes even when the device has not moved.
            mLocationRequest.setSmallestDisplacement(0);
            mLocationRequest.setFastestInterval(5);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        try {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            // Must run after createLocationRequest, because the settings check is built from that
            // request and it would be null otherwise.
            builder.addLocationRequest(mLocationRequest);
            mLocationSettingsRequest = builder.build();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Starts updates before the settings check. If settings turn out to be off, onResult
            // or onActivityResult start them again, and the flag stops a duplicate request once
            // the first is confirmed.
            startLocationUpdates();

            // The last-location seed and the settings check run only while no fix is held. On a
            // reconnect with a saved location, only updates restart.
            if (null == savedLocation) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without either location permission, nothing is seeded and the settings
                    // dialog is never offered.
                    return;
                }
                // The fused API can return null here, which leaves the null check above true for
                // the next connection.
                savedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                checkLocationSettings();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Check if the device's location settings are adequate for the app's needs using the
     * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
     * LocationSettingsRequest)} method, with the results provided through a {@code PendingResult}.
     */
    protected void checkLocationSettings() {
        try {
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
            // The result arrives asynchronously in onResult below, with this activity as the
            // callback.
            result.setResultCallback(this);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        try {
            final Status status = locationSettingsResult.getStatus();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    startLocationUpdates();
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    // Shows the system dialog for turning on location. Its answer returns to
                    // onActivityResult with request code 1.
                    status.startResolutionForResult(this, 1);
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // Set before the request-code check, so any returning activity result lets the
            // provider receiver trigger the next settings check.
            showDialog = true;
            // Check for the integer request code originally supplied to startResolutionForResult().
            if (requestCode == 1) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The user accepted the settings change, so updates are requested again.
                        // If they are already confirmed as running, the flag makes this call do
                        // nothing.
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        // Either fine or coarse permission is enough to proceed; the method returns only when both
        // are missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mRequestingLocationUpdates) {
            return;
        }

        try {
            PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            pendingResult.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    // The flag is set for any returned status, success or not.
                    mRequestingLocationUpdates = true;
                }
            });
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        try {
            // Called from onPause only while the client is connected. The flag clears once removal
            // reports back, so onResume can request again.
            PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            pendingResult.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    mRequestingLocationUpdates = false;
                }
            });
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            savedLocation = location;
            // Computed for the fix's latitude, longitude and altitude in metres at the current
            // time, so its declination matches where the device is now.
            geomagneticField = new GeomagneticField(
                    (float) location.getLatitude(),
                    (float) location.getLongitude(),
                    (float) location.getAltitude(),
                    System.currentTimeMillis());
            // A local broadcast stays inside this app. Any receiver registered for this action can
            // read the new values from savedLocation and geomagneticField.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.locationUpdated));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
    /*
     * *******************GPS's coding Part- END****************
     * */

    @Override
    public void onBackPressed() {
        try {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            // One or no back stack entries means only MainFrg is showing, so back asks for
            // confirmation instead of popping to an empty container.
            if (count <= 1) {
                if (!isBackClicked) {
                    isBackClicked = true;
                    Toast.makeText(HealthCarePrepareActivity.this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                    // A second press within 2000 ms finishes the activity. After that, the
                    // runnable clears the flag and the next press shows the toast again.
                    handlerBackClick.postDelayed(runnableBackClick, 2000);
                } else {
                    finish();
                }
            } else {
                // With more than one entry, the default handling pops the top fragment
                // transaction.
                super.onBackPressed();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
