/*
 * Static wrappers around one private SharedPreferences file named by PREFS_NAME, so every key
 * written here is read back from the same store. Each put opens an editor, writes one value and
 * calls apply. apply updates the in-memory map at once and writes to disk in the background, so a
 * read right after a put already sees the value. The getters return the given default when the key
 * is absent.
 */
package com.obvevia.militarygps.night_mode_zoom.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {
    
    private static final String PREFS_NAME = "Telescope";
    
    /**
     * Private so the class is used only through its static methods.
     */
    private UserDefaults() {
    }
    
    public static void putString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A null value writes nothing, so any existing value under the key survives; removeKey is
        // the way to clear it.
        if (value != null) {
            editor.putString(key, value);
        }
        editor.apply();
    }
    
    public static void removeKey(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removing an absent key changes nothing but still applies the edit.
        editor.remove(key);
        editor.apply();
    }
    
    /**
     * SharedPreferences throws ClassCastException if the key holds a non-string value, and the
     * same holds for each typed getter below.
     */
    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
    
    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
        
    }
    
    /**
     * Ints, longs and floats are stored as distinct types, so a value put with putInt must be read
     * back with getInt.
     */
    public static void putInt(final Context context, final String key, final int value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    
    public static int getInt(final Context context, final String key, final int defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
    
    public static void putLong(final Context context, final String key, final long value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.apply();
    }
    
    public static long getLong(final Context context, final String key, final long defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(key, defaultValue);
    }
    
    public static void putFloat(final Context context, final String key, final float value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        editor.apply();
    }
    
    public static float getFloat(final Context context, final String key, final float defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getFloat(key, defaultValue);
    }
}
