package com.obvevia.militarygps.digital_compass.utils;

import android.content.Context;
import android.hardware.GeomagneticField;

import com.obvevia.militarygps.gps_location_info.utilities.Compass;

/**
 * The digital compass's sensor compass: magnetic north, or true north (the declination of the
 * last fix's geomagnetic field added) when the settings ask for it.
 */
public class CompassMagneticLocation extends Compass {

    public CompassMagneticLocation(Context context) {
        super(context);
    }

    @Override
    protected float declination() {
        GeomagneticField field = DigitalCompassAppManager.getInstance().geomagneticField;
        return DigitalCompassAppManager.getInstance().isTrueNorth && field != null ? field.getDeclination() : 0f;
    }
}
