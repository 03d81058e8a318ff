package com.obvevia.militarygps.speedometer_gps_tools.utils;

import android.content.Context;

/**
 * Turns the arrow it is given to magnetic north: the GPS stamp camera's compass.
 */
public class CompassMagnetic extends com.obvevia.militarygps.gps_stamp_camera.newUtils.CompassMagnetic {
    public CompassMagnetic(Context context) {
        super(context);
    }
}
