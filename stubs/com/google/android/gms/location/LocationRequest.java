/*
 * Stand-in for Play services' LocationRequest (not on these machines): how often and how
 * precisely fixes are wanted. Updates ask Android's LocationManager for fixes no closer than the
 * longer of the interval and the fastest interval, and no nearer than the smallest displacement;
 * high accuracy adds the GPS provider.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;
    long fastestInterval = -1;                 // unset: no cap beyond the interval
    float smallestDisplacement;
    int priority = 102;                        // balanced power: network provider only

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) throw new IllegalArgumentException("invalid interval: " + millis);
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) throw new IllegalArgumentException("invalid interval: " + millis);
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        if (meters < 0) throw new IllegalArgumentException("invalid displacement: " + meters);
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long minTime() {
        return fastestInterval < 0 ? interval : Math.max(interval, fastestInterval);
    }
}
