/*
 * Stand-in for Play services' LocationCallback (not on these machines): told each fix of updates
 * requested through a FusedLocationProviderClient.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
