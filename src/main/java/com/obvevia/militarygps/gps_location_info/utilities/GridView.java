/*
 * Adds nothing to GridViewLocation; its two-argument constructor lets layouts inflate it under
 * this name.
 */
package com.obvevia.militarygps.gps_location_info.utilities;

import android.content.Context;
import android.util.AttributeSet;

import com.obvevia.militarygps.digital_compass.utils.GridViewLocation;

/**
 * The map's grid and target overlay.
 */
public class GridView extends GridViewLocation {

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
