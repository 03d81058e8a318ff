/*
 * Stand-in for Google Maps' CameraUpdate (Play services, not on these machines): a change of the
 * camera made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final float zoomBy;

    /** A whole new position, or else a new target (null: keep) and zoom (NaN: current zoom + zoomBy). */
    CameraUpdate(CameraPosition position, LatLng target, float zoom, float zoomBy) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition current) {
        if (position != null) return position;
        return new CameraPosition.Builder()
                .target(target != null ? target : current.target)
                .zoom(Float.isNaN(zoom) ? current.zoom + zoomBy : zoom)
                .tilt(current.tilt)
                .bearing(current.bearing)
                .build();
    }
}
