package com.obvevia.militarygps.speedometer_gps_tools.utils;

/**
 * Speed, distance and coordinate texts: the app's shared converter.
 */
public class UnitConverter extends com.obvevia.militarygps.night_mode_zoom.utils.UnitConverter {
}
