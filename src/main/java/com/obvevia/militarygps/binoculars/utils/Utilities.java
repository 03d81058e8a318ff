package com.obvevia.militarygps.binoculars.utils;

import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;

public class Utilities {

    /**
     * Density-independent pixels to screen pixels, e.g. 10 dp at density 3.0 gives 30.
     */
    public static float dpToPx(float dp) {
        return GPSStampCameraAppManager.getInstance().pxFromDp(dp);
    }
}
