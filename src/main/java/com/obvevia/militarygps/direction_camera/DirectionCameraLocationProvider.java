/*
 * Wraps LocationManager to send location fixes to one listener. If fine-location permission is
 * granted, start at once reports the newer of the last known GPS and network fixes, then asks for
 * GPS updates every 3 seconds with no minimum distance. Each fix goes through onLocationChanged,
 * which drops nulls and passes the rest to the listener if one is set. Without permission, start
 * does nothing and no updates arrive.
 */
package com.obvevia.militarygps.direction_camera;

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

public class DirectionCameraLocationProvider implements LocationListener {
    private LocationProviderListener locationProviderListener;
    private Context context;
    private LocationManager locationManager;

    /**
     * Gets each location that is not null, both the first last-known fix and the later GPS
     * updates.
     */
    public interface LocationProviderListener {
        void onUpdateLocation(Location location);
    }

    public DirectionCameraLocationProvider(Context context) {
        this.context = context;
    }

    public void setListener(LocationProviderListener givenListener) {
        try {
            locationProviderListener = givenListener;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void start() {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location network_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // A missing fix counts as time 0, so any fix that exists is newer than a missing
                // one.
                long GPSLocationTime = gps_loc != null ? gps_loc.getTime() : 0;
                long NetLocationTime = network_loc != null ? network_loc.getTime() : 0;

                // The GPS fix wins only if it is strictly newer; a tie, including both missing,
                // goes to the network fix, which can be null.
                if (GPSLocationTime - NetLocationTime > 0) {
                    onLocationChanged(gps_loc);
                } else {
                    onLocationChanged(network_loc);
                }
                // Updates come from GPS only, at least 3000 ms apart and with a 0 m minimum
                // distance, so even a device that is not moving gets updates.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void stop() {
        try {
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Needed despite @NonNull, because start passes the last known location straight through
        // and it may be null.
        if (location == null) return;
        try {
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
