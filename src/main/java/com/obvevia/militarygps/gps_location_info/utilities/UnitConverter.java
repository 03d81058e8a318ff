package com.obvevia.militarygps.gps_location_info.utilities;

/**
 * Unit conversions of the GPS location info screens: the app's shared converter.
 */
public class UnitConverter extends com.obvevia.militarygps.gps_stamp_camera.utils.UnitConverter {
}
