/*
 * Stand-in for Google Maps' StreetViewPanoramaLink (Play services, not on these machines): a step
 * from one panorama to a neighbouring one. No panorama imagery is held here, so none is ever made;
 * the type gives StreetViewPanoramaLocation.links its element type.
 */
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLink {

    private StreetViewPanoramaLink() {
    }
}
