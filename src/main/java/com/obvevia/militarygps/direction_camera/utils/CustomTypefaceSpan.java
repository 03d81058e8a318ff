package com.obvevia.militarygps.direction_camera.utils;

import android.graphics.Typeface;

/**
 * Draws its span of text in the given typeface.
 */
public class CustomTypefaceSpan extends com.obvevia.militarygps.gps_location_info.utilities.CustomTypefaceSpan {

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family, type);
    }
}
