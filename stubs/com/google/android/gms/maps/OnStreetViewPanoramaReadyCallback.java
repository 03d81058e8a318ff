/*
 * Stand-in for Google Maps' OnStreetViewPanoramaReadyCallback (Play services, not on these
 * machines): told on the main thread when a panorama asked for with getStreetViewPanoramaAsync is ready.
 */
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
