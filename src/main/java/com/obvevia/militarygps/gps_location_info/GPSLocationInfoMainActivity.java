/*
 * Full-screen host activity that puts the map fragment into content_frame when it is created. It
 * also offers a location settings check that asks for high-accuracy updates and, when the check
 * fails with a resolvable error, opens the system resolution dialog. At the root of the back
 * stack, back must be pressed twice within two seconds to close the screen, and the isBackClicked
 * flag with its delayed reset tracks the first press.
 */
package com.obvevia.militarygps.gps_location_info;

import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.obvevia.militarygps.R;

public class GPSLocationInfoMainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.gps_location_info_activity_main);

        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        Fragment mapFragment = newMapFragment();
        mFragmentTransaction.replace(R.id.content_frame, mapFragment).commit();
    }

    /** The map this screen hosts. */
    protected Fragment newMapFragment() {
        // Subclasses can override this to host a different fragment, and onCreate places whatever
        // it returns into content_frame.
        return new GPSLocationInfoMapFragment();
    }

    public void checkSettingsForLocationServices() {
        LocationRequest locationRequest = LocationRequest.create();
        // Asks for an update every 10 seconds and accepts updates as often as every 5 seconds,
        // with high accuracy.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        // A passing check needs no action, so the success listener is empty.
        task.addOnSuccessListener(this, locationSettingsResponse -> { });

        task.addOnFailureListener(this, e -> {
            if (e instanceof ResolvableApiException){
                ResolvableApiException resolvable = (ResolvableApiException) e;
                try {
                    // Opens the system dialog for changing the settings, and its result comes back
                    // to this activity under request code 105.
                    resolvable.startResolutionForResult(GPSLocationInfoMainActivity.this, 105);
                } catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error.
                }
            }
        });
    }

    /**
     * Set by the first back press at the root and cleared 2000 ms later by runnableBackClick.
     */
    private boolean isBackClicked = false;
    private Handler handlerBackClick = new Handler();
    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };

    @Override
    public void onBackPressed() {
        int stackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        // With more than one back stack entry, back pops a fragment as usual.
        if (stackEntryCount > 1) {
            super.onBackPressed();
        }
        else {
            // On a first press the flag is set and a toast is shown. A second press within 2
            // seconds finishes the activity. After that the flag resets and the next press shows
            // the toast again.
            if (!isBackClicked) {
                isBackClicked = true;
                Toast toast = Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT);
                toast.show();
                handlerBackClick.postDelayed(runnableBackClick, 2000);
            } else {
                finish();
            }
        }
    }
}
