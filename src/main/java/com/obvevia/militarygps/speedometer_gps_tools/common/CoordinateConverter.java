package com.obvevia.militarygps.speedometer_gps_tools.common;

/**
 * The coordinate formats (decimal degrees to UTM and MGRS): the app's shared converter.
 */
public class CoordinateConverter extends com.obvevia.militarygps.gps_stamp_camera.utils.CoordinateConverter {
}
