package com.obvevia.militarygps.geo_camera_viewfinder.utils;

/**
 * Unit and heading conversions, as the GPS stamp camera does them.
 */
public class UnitConverter extends com.obvevia.militarygps.gps_stamp_camera.utils.UnitConverter {
}
