/*
 * Stand-in for Google Maps' StreetViewPanoramaLocation (Play services, not on these machines): the
 * place a panorama shows and its links to neighbouring panoramas.
 */
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {

    public final StreetViewPanoramaLink[] links;
    public final LatLng position;

    public StreetViewPanoramaLocation(StreetViewPanoramaLink[] links, LatLng position) {
        this.links = links;
        this.position = position;
    }
}
