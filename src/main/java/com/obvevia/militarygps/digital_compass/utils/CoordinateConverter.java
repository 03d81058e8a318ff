package com.obvevia.militarygps.digital_compass.utils;

/**
 * The seven coordinate formats (decimal degrees to MGRS): the app's shared converter.
 */
public class CoordinateConverter extends com.obvevia.militarygps.gps_stamp_camera.utils.CoordinateConverter {
}
