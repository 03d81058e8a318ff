package com.obvevia.militarygps.binoculars;

import com.obvevia.militarygps.geo_camera_viewfinder.common.SunMoonCalculator;

/**
 * The viewfinder's sun and moon calculator; a rise or set that does not happen is -1 (NO_EVENT), and
 * getDate throws for it.
 */
public class BinocularsSunMoonCalculator extends SunMoonCalculator {

    public BinocularsSunMoonCalculator(int year, int month, int day, int hour, int minute, int second,
                                       double lon, double lat) {
        super(year, month, day, hour, minute, second, lon, lat);
    }
}
