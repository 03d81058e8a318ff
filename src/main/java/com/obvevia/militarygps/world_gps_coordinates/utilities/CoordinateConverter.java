package com.obvevia.militarygps.world_gps_coordinates.utilities;

/**
 * The seven coordinate formats (decimal degrees to MGRS): the app's shared converter.
 */
public class CoordinateConverter extends com.obvevia.militarygps.gps_stamp_camera.utils.CoordinateConverter {
}
