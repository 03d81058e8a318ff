/*
 * Lazily created singleton holding two speedometer settings, isMetric and cordType, kept in the
 * "SpeedometerGPSTools" preferences file. Nothing loads on creation: until load() runs, fields
 * hold Java defaults (false, 0), not the stored defaults (true, 0).
 */
package com.obvevia.militarygps.speedometer_gps_tools.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;

/**
 * Process-wide holder for the speedometer settings. Field changes live only in memory until
 * save(), and load() overwrites them from preferences.
 */
public class SpeedometerAppManager {

    private static SpeedometerAppManager instance = null;

    /**
     * The same file name is used by load and save; changing it orphans saved settings.
     */
    static String sharedPrefName = "SpeedometerGPSTools";

    public boolean isMetric;
    public int cordType;

    public static SpeedometerAppManager getInstance() {
        if (instance == null) {
            instance = new SpeedometerAppManager();
        }
        return instance;
    }

    private SpeedometerAppManager() {

    }

    //region load/save settings

    public void load() {
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(SpeedometerAppManager.sharedPrefName, Context.MODE_PRIVATE);
        // With nothing stored, metric is the default and cordType is 0.
        isMetric = sharedPreferences.getBoolean("isMetric", true);
        cordType = sharedPreferences.getInt("cordType", 0);
    }

    public void save() {
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(SpeedometerAppManager.sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isMetric", isMetric);
        editor.putInt("cordType", cordType);
        // apply() writes in the background; the in-memory preferences are updated at once.
        editor.apply();
    }

    public float pxFromDp(final float dp) {
        return GPSStampCameraAppManager.getInstance().pxFromDp(dp);
    }

    //endregion
}
