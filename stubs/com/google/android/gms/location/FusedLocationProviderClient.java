/*
 * Stand-in for Play services' FusedLocationProviderClient (not on these machines): hands on to
 * Android's LocationManager. The last location is the newer of the GPS and network providers'
 * last known fixes; updates come from GPS (high accuracy) and the network provider (when on),
 * on the given Looper. Without location permission LocationManager's SecurityException comes
 * through (as the failure of getLastLocation's task).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderClient {

    /** Live update requests, by the app's callback or listener, whichever client made them. */
    private static final Map<Object, Registration> registrations = new IdentityHashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        return new Task<>(() -> lastLocation(context));
    }

    /**
     * This returns nothing, unlike Play services, whose version returns a Task that tells when the
     * request is in place.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        request(context, request, callback, callback, null, null, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        remove(callback);
    }

    static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only the GPS and network providers' cached fixes are read, and the newer one by getTime()
     * wins. For example, a network fix at 5000 ms beats a GPS fix at 3000 ms even if the GPS fix
     * is more accurate. Play services instead keeps its own fused last location.
     */
    static Location lastLocation(Context context) {
        LocationManager lm = manager(context);
        List<String> all = lm.getAllProviders();
        Location newest = null;
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = all.contains(p) ? lm.getLastKnownLocation(p) : null;
            if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
        }
        return newest;
    }

    static void request(Context context, LocationRequest request, Object key, LocationCallback callback,
                        LocationListener listener, GoogleApiClient client, Looper looper) {
        LocationManager lm = manager(context);
        remove(key);
        Registration r = new Registration(lm, key, callback, listener, client);
        if (looper == null) looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.minTime(), request.smallestDisplacement, r, looper);
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.minTime(), request.smallestDisplacement, r, looper);
        synchronized (registrations) {
            registrations.put(key, r);
        }
    }

    static void remove(Object key) {
        Registration r;
        synchronized (registrations) {
            r = registrations.remove(key);
        }
        if (r != null) r.lm.removeUpdates(r);
    }

    /** Passes LocationManager's fixes on; stops itself once the GoogleApiClient it came through disconnects. */
    private static final class Registration implements android.location.LocationListener {

        final LocationManager lm;
        final Object key;
        final LocationCallback callback;
        final LocationListener listener;
        final GoogleApiClient client;

        Registration(LocationManager lm, Object key, LocationCallback callback, LocationListener listener, GoogleApiClient client) {
            this.lm = lm;
            this.key = key;
            this.callback = callback;
            this.listener = listener;
            this.client = client;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (client != null && !client.isConnected()) {
                synchronized (registrations) {
                    if (registrations.get(key) == this) registrations.remove(key);
                }
                lm.removeUpdates(this);
            } else if (callback != null) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            } else {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
