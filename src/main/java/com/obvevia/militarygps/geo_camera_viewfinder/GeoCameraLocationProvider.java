/*
 * Feeds device locations to one registered listener for the geo camera screen. When fine location
 * permission is granted, start first reports the newer of the last known GPS and network fixes,
 * then subscribes to GPS updates. Every location, initial or live, goes through onLocationChanged,
 * which drops nulls before forwarding. stop removes the subscription.
 */
package com.obvevia.militarygps.geo_camera_viewfinder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.obvevia.militarygps.NVApplication;

public class GeoCameraLocationProvider implements LocationListener {
    private GeoCameraPrepareActivity context;
    private LocationManager locationManager;
    private LocationProviderListener locationProviderListener;

    public GeoCameraLocationProvider(Context contxt) {
        // The cast requires the context to be a GeoCameraPrepareActivity; any other context throws
        // here.
        context = (GeoCameraPrepareActivity) contxt;
    }

    public void setListener(LocationProviderListener locationProviderListener) {
        try {
            this.locationProviderListener = locationProviderListener;
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }


    @SuppressLint("MissingPermission")
    public void start() {
        try {
            // Without the permission, nothing is reported and no updates are requested, so
            // locationManager stays null and stop only records the resulting exception.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                long GPSLocationTime = 0;
                if (null != gpsLocation) {
                    GPSLocationTime = gpsLocation.getTime();
                }

                long NetLocationTime = 0;
                if (null != networkLocation) {
                    NetLocationTime = networkLocation.getTime();
                }


                // GPS wins only when it is strictly newer, and a missing fix counts as time 0.
                // Example: GPS at 1000 and network at 900 gives 100, so GPS is used. On a tie or
                // without a GPS fix, the network fix is passed, and if both are missing the null
                // is dropped.
                if (0 < GPSLocationTime - NetLocationTime) {
                    onLocationChanged(gpsLocation);
                } else {
                    onLocationChanged(networkLocation);
                }

                // Updates come at most every 3000 ms with no minimum distance, delivered on the
                // calling thread's Looper.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
            }
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    public void stop() {
        try {
            locationManager.removeUpdates(this);
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            if (location == null) {
                return;
            }
            if (locationProviderListener != null) {
                locationProviderListener.onUpdateLocation(location);
            }
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    @Override
    public void onProviderEnabled(@NonNull String s) {

    }

    @Override
    public void onProviderDisabled(@NonNull String s) {

    }


    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /**
     * Receives each non-null location from this provider.
     */
    public interface LocationProviderListener {
        void onUpdateLocation(Location location);
    }
}
