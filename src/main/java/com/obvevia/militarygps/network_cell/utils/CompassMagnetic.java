package com.obvevia.militarygps.network_cell.utils;

import android.content.Context;

import com.obvevia.militarygps.common.SensorCompass;

/**
 * The sensor compass that turns the arrow image it is given, so the arrow keeps pointing north.
 */
public class CompassMagnetic extends SensorCompass {
    public CompassMagnetic(Context context) {
        super(context);
    }
}
