/*
 * Stand-in for Play services' location LocationListener (not on these machines): told each fix
 * of updates requested through LocationServices.FusedLocationApi.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
