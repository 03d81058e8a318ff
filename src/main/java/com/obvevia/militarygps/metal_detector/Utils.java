/*
 * Holds the detector's settings in static fields shared with the activity. They are read from and
 * written to SharedPreferences named after the package.
 */
package com.obvevia.militarygps.metal_detector;

import android.content.Context;
import android.content.SharedPreferences;

public class Utils {
    private static final String IS_SM_SELECTED = "is_sm_selected";
    private static final String IS_VIBRATE_ON = "is_vibrate_on";
    private static final String IS_SOUND_ON = "is_sound_on";
    private static final String PROGRESS = "progress";
    private static SharedPreferences prefs;
    public static boolean isSoundOn = true;
    public static boolean isVibrateOn = true;
    public static boolean isSmSelected = true;
    public static int progress;

    public static void save(Context context) {
        // Preferences are fetched lazily on first use and reused by both save and load.
        if (prefs == null) prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROGRESS, progress);
        editor.putBoolean(IS_SOUND_ON, isSoundOn);
        editor.putBoolean(IS_VIBRATE_ON, isVibrateOn);
        editor.putBoolean(IS_SM_SELECTED, isSmSelected);
        // apply writes asynchronously, so onPause is not blocked on disk.
        editor.apply();
    }

    public static void load(Context context) {
        if (prefs == null) prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Defaults apply on first run: sensitivity 70, and all toggles on.
        progress = prefs.getInt(PROGRESS, 70);
        isSoundOn = prefs.getBoolean(IS_SOUND_ON, true);
        isVibrateOn = prefs.getBoolean(IS_VIBRATE_ON, true);
        isSmSelected = prefs.getBoolean(IS_SM_SELECTED, true);
    }
}
