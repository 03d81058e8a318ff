/*
 * Keeps the altimeter's four settings in one lazily created instance shared by every screen.
 * Callers read and write the public fields directly; load() fills them from the preferences file
 * and save() writes them back.
 */
package com.obvevia.militarygps.altimeter_geotracker.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvevia.militarygps.NVApplication;

/**
 * Process-wide holder for the altimeter settings. Field changes live only in memory until save(),
 * and load() overwrites them from preferences.
 */
public class AltimeterAppManager {

    private static AltimeterAppManager instance = null;

    /**
     * The preferences file both load and save use; the key names in the two methods must match.
     */
    static String sharedPrefName = "AltimeterGeoTracker";

    public boolean isTrueNorth;
    public boolean isMetric;
    public int cordType;
    public boolean includeWatermark;

    public static AltimeterAppManager getInstance() {
        if (instance == null) {
            instance = new AltimeterAppManager();
        }
        return instance;
    }

    private AltimeterAppManager() {

    }

    //region load/save settings

    public void load() {
        // Missing keys fall back to true north, metric units, cordType 0 and the watermark on.
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(AltimeterAppManager.sharedPrefName, Context.MODE_PRIVATE);
        isTrueNorth = sharedPreferences.getBoolean("isTrueNorth", true);
        isMetric = sharedPreferences.getBoolean("isMetric", true);
        cordType = sharedPreferences.getInt("cordType", 0);
        includeWatermark = sharedPreferences.getBoolean("includeWatermark", true);
    }

    public void save() {
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(AltimeterAppManager.sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isTrueNorth", isTrueNorth);
        editor.putBoolean("isMetric", isMetric);
        editor.putInt("cordType", cordType);
        editor.putBoolean("includeWatermark", includeWatermark);
        // apply writes asynchronously, but the in-memory fields already hold the new values, so
        // readers in this process see them at once.
        editor.apply();
    }

    //endregion
}
