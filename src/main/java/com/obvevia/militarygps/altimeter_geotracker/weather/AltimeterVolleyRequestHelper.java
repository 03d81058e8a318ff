package com.obvevia.militarygps.altimeter_geotracker.weather;

import com.obvevia.militarygps.gps_stamp_camera.weather.GPSStampCameraVolleyRequestHelper;

/**
 * The altimeter's requests go through the app's one Volley request queue.
 */
public class AltimeterVolleyRequestHelper extends GPSStampCameraVolleyRequestHelper {
}
