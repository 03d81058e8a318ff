package com.obvevia.militarygps.binoculars.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static wrappers over the binoculars' own private SharedPreferences file, so its zoom, effect
 * and overlay settings do not mix with the other zoom cameras' keys of the same names.
 */
public class UserDefaults {

    private static final String PREFS_NAME = "Binoculars";

    private UserDefaults() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return prefs(context).getFloat(key, defaultValue);
    }
}
