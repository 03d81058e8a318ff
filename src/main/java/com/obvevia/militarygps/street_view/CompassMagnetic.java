package com.obvevia.militarygps.street_view;

import android.content.Context;

import com.obvevia.militarygps.common.SensorCompass;

/**
 * The sensor compass that turns the compass arrow against the heading.
 */
public class CompassMagnetic extends SensorCompass {
    public CompassMagnetic(Context context) {
        super(context);
    }
}
