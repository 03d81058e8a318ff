package com.obvevia.militarygps.street_view;

import android.content.Context;

import com.obvevia.militarygps.direction_camera.DirectionCameraLocationProvider;

/**
 * The map's own location: the newest last-known fix, then GPS updates.
 */
public class LocationProvider extends DirectionCameraLocationProvider {

    public LocationProvider(Context context) {
        super(context);
    }
}
