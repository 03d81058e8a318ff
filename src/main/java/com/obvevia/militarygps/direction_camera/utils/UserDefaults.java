/*
 * Static helpers that read and write typed values in a single private SharedPreferences file named
 * by PREFS_NAME. Every put or remove opens its own editor and calls apply(), which updates memory
 * immediately and writes to disk in the background. Every getter returns the caller's default when
 * the key is missing. CameraLoader stores its camera state through putString, putInt, getString
 * and getInt.
 */
package com.obvevia.militarygps.direction_camera.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {
    /**
     * A private constructor, so the class is only ever used through its static methods.
     */
    private UserDefaults()
    {
    }

    /**
     * All keys share this one file; changing the name would leave values stored under the old file
     * unread.
     */
    private static final String PREFS_NAME = "DirecionCamera";

    public static void putString(Context context, String key, String value) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // A null value leaves any stored string untouched rather than removing it, and apply then
        // commits an empty edit; removeKey is the way to delete.
        if (value != null) {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public static void removeKey(Context context, String key) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();
    }

    public static String getString(Context context, String key, final String defaultValue) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // SharedPreferences throws ClassCastException if the key holds a value of another type,
        // and the same holds for each typed getter below.
        return settings.getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, final boolean defaultValue) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }


    /**
     * Replaces any int already stored under the key; getInt returns defaultValue until the first
     * write.
     */
    public static void putInt(Context context, String key, int value) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key, final int defaultValue) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong(Context context, String key, final long defaultValue) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getLong(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static float getFloat(Context context, String key, final float defaultValue) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getFloat(key, defaultValue);
    }


}
