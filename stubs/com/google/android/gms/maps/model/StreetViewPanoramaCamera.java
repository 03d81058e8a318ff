/*
 * Stand-in for Google Maps' StreetViewPanoramaCamera (Play services, not on these machines): the
 * direction a Street View panorama looks in, in degrees clockwise from north.
 */
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaCamera {

    public final float bearing;

    public StreetViewPanoramaCamera(float bearing) {
        this.bearing = ((bearing % 360f) + 360f) % 360f;
    }
}
