package com.obvevia.militarygps.geo_camera_viewfinder.common;

/**
 * The seven coordinate formats, as the GPS stamp camera writes them.
 */
public class CoordinateConverter extends com.obvevia.militarygps.gps_stamp_camera.utils.CoordinateConverter {
}
