/*
 * Created on the first getInstance call and never replaced, so all callers share one set of
 * fields. A fresh instance holds false and 0 everywhere until load runs. After load, missing keys
 * mean metric, format 0 and both overlays shown.
 */
package com.obvevia.militarygps.gps_location_info.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;

/**
 * Process-wide holder for the GPS location info settings. Field changes live only in memory
 * until save(), and load() overwrites them from preferences.
 */
public class GPSLocationInfoAppManager {

    private static GPSLocationInfoAppManager instance = null;

    /**
     * Preferences file name shared by load and save.
     */
    static String sharedPrefName = "GPSLocationInfo";

    public boolean isMetric;
    public int dateFormatType;
    public int timeFormatType;
    public boolean showCompass;
    public boolean showGrid;
    /**
     * Neither loaded nor saved; Compass treats null as no declination.
     */
    public GeomagneticField geomagneticField;

    public static GPSLocationInfoAppManager getInstance() {
        if (instance == null) {
            instance = new GPSLocationInfoAppManager();
        }
        return instance;
    }

    private GPSLocationInfoAppManager() {

    }

    //region load/save settings

    public void load() {
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(GPSLocationInfoAppManager.sharedPrefName, Context.MODE_PRIVATE);
        isMetric = sharedPreferences.getBoolean("isMetric", true);
        dateFormatType = sharedPreferences.getInt("dateFormatType", 0);
        timeFormatType = sharedPreferences.getInt("timeFormatType", 0);
        showCompass = sharedPreferences.getBoolean("showCompass", true);
        showGrid = sharedPreferences.getBoolean("showGrid", true);
    }

    public void save() {
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(GPSLocationInfoAppManager.sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isMetric", isMetric);
        editor.putInt("dateFormatType", dateFormatType);
        editor.putInt("timeFormatType", timeFormatType);
        editor.putBoolean("showCompass", showCompass);
        editor.putBoolean("showGrid", showGrid);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // save returns before the write completes.
        editor.apply();
    }

    /**
     * Delegates to the stamp camera's manager so both features convert dp to px the same way.
     */
    public float pxFromDp(final float dp) {
        return GPSStampCameraAppManager.getInstance().pxFromDp(dp);
    }

    //endregion
}
