/*
 * Reuses the GPS stamp camera's file list, points it at the altimeter's folder through
 * getFolderName and keeps one lazily created instance.
 */
package com.obvevia.militarygps.altimeter_geotracker.utils;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraFileManager;

/**
 * Singleton list of absolute paths in the altimeter's picture folder, newest first.
 */
public class AltimeterFileManager extends GPSStampCameraFileManager {

    private static AltimeterFileManager instance = null;

    public static AltimeterFileManager getInstance() {
        if (instance == null) {
            instance = new AltimeterFileManager();
        }
        return instance;
    }

    @Override
    protected String getFolderName() {
        // The folder name comes from a string resource, so changing that resource changes which
        // folder is listed.
        return NVApplication.getContext().getString(R.string.altimeter_folder_name);
    }
}
