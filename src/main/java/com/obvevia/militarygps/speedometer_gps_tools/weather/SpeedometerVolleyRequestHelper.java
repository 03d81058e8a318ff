package com.obvevia.militarygps.speedometer_gps_tools.weather;

import com.obvevia.militarygps.gps_stamp_camera.weather.GPSStampCameraVolleyRequestHelper;

/**
 * The speedometer's requests go through the app's one Volley request queue.
 */
public class SpeedometerVolleyRequestHelper extends GPSStampCameraVolleyRequestHelper {
}
