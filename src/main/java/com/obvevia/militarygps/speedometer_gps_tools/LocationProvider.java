/*
 * Wraps the platform LocationManager for one listener. start() first reports the newer of the GPS
 * and network last-known fixes, then subscribes this object to GPS updates every second with no
 * minimum distance, and stop() unsubscribes it. Every fix, including that first one, goes through
 * onLocationChanged, which drops nulls and forwards the rest to the listener given to setListener.
 * start() does nothing unless fine location is granted, and every exception in start, stop or
 * forwarding is recorded to Crashlytics instead of thrown.
 */
package com.obvevia.militarygps.speedometer_gps_tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.obvevia.militarygps.NVApplication;

/**
 * Delivers the newest last-known fix straight away, then GPS updates every second.
 */
public class LocationProvider implements LocationListener {
    private LocationProviderListener locationProviderListener;
    private final Context context;
    /**
     * Set only inside start(), so stop() before a permitted start() finds it null and removes
     * nothing.
     */
    private LocationManager locationManager;

    public interface LocationProviderListener {
        void onUpdateLocation(Location location);
    }

    public LocationProvider(Context context) {
        this.context = context;
    }

    public void setListener(LocationProviderListener givenListener) {
        locationProviderListener = givenListener;
    }

    public void start() {
        try {
            // Without fine location nothing is read or requested, and the listener gets no fix at
            // all.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location network_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // A missing fix counts as time 0, so any real fix from the other provider wins the
                // comparison below.
                long GPSLocationTime = gps_loc != null ? gps_loc.getTime() : 0;
                long NetLocationTime = network_loc != null ? network_loc.getTime() : 0;
                // Example: GPS time 2000 and network time 1500 give 500 > 0, so the GPS fix is
                // sent; equal times, or both missing, send the network fix, which may be null and
                // is then dropped in onLocationChanged.
                if (GPSLocationTime - NetLocationTime > 0) {
                    onLocationChanged(gps_loc);
                } else {
                    onLocationChanged(network_loc);
                }
                // Minimum time of 1000 ms and minimum distance of 0 m between updates, with this
                // object as the receiver that stop() later removes.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void stop() {
        try {
            if (locationManager != null) locationManager.removeUpdates(this);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        try {
            // The listener may not be set yet, and fixes are then dropped rather than queued.
            if (locationProviderListener != null) {
                locationProviderListener.onUpdateLocation(location);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }
}
