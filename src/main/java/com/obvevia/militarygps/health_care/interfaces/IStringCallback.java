package com.obvevia.militarygps.health_care.interfaces;

/**
 * Callback with one method that hands a single string to the caller (the app's string callback).
 */
public interface IStringCallback extends com.obvevia.militarygps.speedometer_gps_tools.interfaces.IStringCallback {
}
