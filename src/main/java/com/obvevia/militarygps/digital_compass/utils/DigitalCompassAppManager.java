/*
 * Holds the digital compass settings in one process-wide instance that is created on first use.
 * Screens read and set its public fields directly. load() fills them from the "DigitalCompass"
 * preferences, falling back to defaults, and save() writes them back. updateScreenTimeOut applies
 * keepScreenOn to a given window. geomagneticField is never saved or loaded, and
 * CompassMagneticLocation treats null as no declination.
 */
package com.obvevia.militarygps.digital_compass.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.view.WindowManager;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;

/**
 * Process-wide holder for the digital compass settings. Field changes live only in memory until
 * save(), and load() overwrites them from preferences.
 */
public class DigitalCompassAppManager {

    private static DigitalCompassAppManager instance = null;

    static String sharedPrefName = "DigitalCompass";

    public boolean isTrueNorth;
    public boolean keepScreenOn;
    public boolean isMetric;
    public int cordType;
    public int dateFormatType;
    public int timeFormatType;
    public boolean showCompass;
    public boolean showGrid;
    public GeomagneticField geomagneticField;

    /**
     * A newly created instance has every field at its Java default (false, 0, null) until load()
     * runs, so call load() before reading settings.
     */
    public static DigitalCompassAppManager getInstance() {
        if (instance == null) {
            instance = new DigitalCompassAppManager();
        }
        return instance;
    }

    private DigitalCompassAppManager() {

    }

    /**
     * Keeps the activity's screen on while keepScreenOn is set.
     */
    public void updateScreenTimeOut(Activity activity) {
        try {
            if (keepScreenOn)
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            // A window failure is recorded rather than thrown, and the keep-screen-on flag stays
            // as it was.
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    //region load/save settings

    public void load() {
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(DigitalCompassAppManager.sharedPrefName, Context.MODE_PRIVATE);
        // Defaults for a missing key: true north, metric units, coordinate, date and time format
        // 0, compass and grid shown, and the screen allowed to sleep.
        isTrueNorth = sharedPreferences.getBoolean("isTrueNorth", true);
        keepScreenOn = sharedPreferences.getBoolean("keepScreenOn", false);
        isMetric = sharedPreferences.getBoolean("isMetric", true);
        cordType = sharedPreferences.getInt("cordType", 0);
        dateFormatType = sharedPreferences.getInt("dateFormatType", 0);
        timeFormatType = sharedPreferences.getInt("timeFormatType", 0);
        showCompass = sharedPreferences.getBoolean("showCompass", true);
        showGrid = sharedPreferences.getBoolean("showGrid", true);
    }

    public void save() {
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(DigitalCompassAppManager.sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isTrueNorth", isTrueNorth);
        editor.putBoolean("keepScreenOn", keepScreenOn);
        editor.putBoolean("isMetric", isMetric);
        editor.putInt("cordType", cordType);
        editor.putInt("dateFormatType", dateFormatType);
        editor.putInt("timeFormatType", timeFormatType);
        editor.putBoolean("showCompass", showCompass);
        editor.putBoolean("showGrid", showGrid);
        // apply() writes to disk in the background; the fields already hold the new values, so
        // readers see them at once.
        editor.apply();
    }

    /**
     * Delegates to the stamp camera manager so every screen converts dp with the same formula.
     */
    public float pxFromDp(final float dp) {
        return GPSStampCameraAppManager.getInstance().pxFromDp(dp);
    }

    //endregion
}
