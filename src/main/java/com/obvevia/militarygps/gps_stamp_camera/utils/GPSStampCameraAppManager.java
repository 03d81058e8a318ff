/*
 * Holds the app's user settings in one shared object: the camera screens read and write its public
 * fields, load() fills them from SharedPreferences and save() writes them back under the same
 * keys. load() has to run before the fields hold stored values; until then they keep Java defaults
 * such as false and 0. geomagneticField and headingStarted are not part of load or save, so they
 * exist only in memory. The object also checks whether the rewarded-ad window is open and converts
 * dp to pixels.
 */
package com.obvevia.militarygps.gps_stamp_camera.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;

import com.obvevia.militarygps.NVApplication;

import java.util.Calendar;

public class GPSStampCameraAppManager {

    private static GPSStampCameraAppManager instance = null;

    /**
     * Preferences file name read by both load and save; changing it leaves earlier saved settings
     * behind.
     */
    static String sharedPrefName = "GPSCameraHealtX";

    public boolean isMetric;
    public boolean isTrueNorth;
    public int cordType;
    public int dateFormatType;
    public int timeFormatType;
    /**
     * Epoch milliseconds of the last rewarded video; 0, the load default, means none recorded.
     */
    public long rewardedAdWatchedTime;
    public GeomagneticField geomagneticField;
    public boolean headingStarted;
    public boolean showCompass;
    public boolean showSunMoon;
    public boolean showGrid;
    public boolean showDescriptionDialog;


    /**
     * Creates the single instance on its first call and returns that same object afterwards.
     */
    public static GPSStampCameraAppManager getInstance() {
        if (instance == null) {
            instance = new GPSStampCameraAppManager();
        }
        return instance;
    }

    private GPSStampCameraAppManager() {

    }

    /**
     * Returns true if a rewarded video was watched less than 24 hours ago.
     */
    public boolean isAdsRemovedWithRewardedVideo() {
        Calendar cal = Calendar.getInstance();
        long timeInMillis = cal.getTimeInMillis();
        // 86400000 ms is 24 hours. With the default of 0 the difference is the current epoch time,
        // so the result is false.
        if ((timeInMillis - rewardedAdWatchedTime) < 86400000)
            return true;
        return false;
    }


    //region load/save settings

    public void load() {
        // Each key and default here must match the key used in save(). Missing keys fall back to
        // the defaults, so a first run shows the compass and grid, hides sun/moon and uses metric
        // and true north.
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(GPSStampCameraAppManager.sharedPrefName, Context.MODE_PRIVATE);
        showDescriptionDialog = sharedPreferences.getBoolean("showDescriptionDialog", true);
        isMetric = sharedPreferences.getBoolean("isMetric", true);
        isTrueNorth = sharedPreferences.getBoolean("isTrueNorth", true);
        cordType = sharedPreferences.getInt("cordType", 0);
        dateFormatType = sharedPreferences.getInt("dateFormatType", 0);
        timeFormatType = sharedPreferences.getInt("timeFormatType", 0);
        rewardedAdWatchedTime = sharedPreferences.getLong("rewardedAdWatchedTime", 0);
        showCompass = sharedPreferences.getBoolean("showCompass", true);
        showSunMoon = sharedPreferences.getBoolean("showSunMoon", false);
        showGrid = sharedPreferences.getBoolean("showGrid", true);
    }

    public void save() {
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(GPSStampCameraAppManager.sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("showDescriptionDialog", showDescriptionDialog);
        editor.putBoolean("isMetric", isMetric);
        editor.putBoolean("isTrueNorth", isTrueNorth);
        editor.putInt("cordType", cordType);
        editor.putInt("dateFormatType", dateFormatType);
        editor.putInt("timeFormatType", timeFormatType);
        editor.putLong("rewardedAdWatchedTime", rewardedAdWatchedTime);
        editor.putBoolean("showCompass", showCompass);
        editor.putBoolean("showSunMoon", showSunMoon);
        editor.putBoolean("showGrid", showGrid);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so no result is returned.
        editor.apply();
    }

    public float pxFromDp(final float dp) {
        // Multiplies by the display density; at density 2.0, 16 dp becomes 32 px.
        return dp * NVApplication.getContext().getResources().getDisplayMetrics().density;
    }

    //endregion
}
