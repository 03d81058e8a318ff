package com.obvevia.militarygps.street_view.common;

/**
 * The street view's message kinds are the speedometer dual map's: Enums.LiveDataMsg.
 */
public class Enums extends com.obvevia.militarygps.speedometer_gps_tools.common.Enums {
}
