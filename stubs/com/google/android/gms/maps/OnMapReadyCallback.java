/*
 * Stand-in for Google Maps' OnMapReadyCallback (Play services, not on these machines): told on the
 * main thread when a map asked for with getMapAsync is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
