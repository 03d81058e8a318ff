/*
 * Lazily created singleton of GPSStampCameraFileManager that differs only in the folder name it
 * returns from getFolderName.
 */
package com.obvevia.militarygps.speedometer_gps_tools.utils;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraFileManager;

/**
 * Singleton list of absolute paths in the speedometer's picture folder, newest first.
 */
public class SpeedometerFileManager extends GPSStampCameraFileManager {

    private static SpeedometerFileManager instance = null;

    public static SpeedometerFileManager getInstance() {
        if (instance == null) {
            instance = new SpeedometerFileManager();
        }
        return instance;
    }

    @Override
    protected String getFolderName() {
        // Read from resources on every call, so the name follows the app's current resource
        // configuration.
        return NVApplication.getContext().getString(R.string.speedometer_folder_name);
    }
}
