package com.obvevia.militarygps.gps_stamp_camera.newUtils;

/**
 * The viewfinder's sun and moon calculator; a rise or set that does not happen reads as all zeros.
 */
public class SunMoonCalculator extends com.obvevia.militarygps.geo_camera_viewfinder.common.SunMoonCalculator {

    public SunMoonCalculator(int year, int month, int day, int hour, int minute, int second, double obsLon, double obsLat) {
        super(year, month, day, hour, minute, second, obsLon, obsLat);
    }

    /**
     * Year, month (1-12), day, hour, minute and second (UT) of a Julian day; all zeros for NO_EVENT.
     */
    public static int[] getDate(double jd) {
        return jd == NO_EVENT ? new int[6] : com.obvevia.militarygps.geo_camera_viewfinder.common.SunMoonCalculator.getDate(jd);
    }
}
