/*
 * Keeps one lazily created instance whose hasPosition, latitude and longitude fields callers read
 * and write directly. load() and save() copy those fields to and from the private preferences file
 * named by sharedPrefName. Doubles are stored as their long bit patterns so they come back
 * exactly. A missing key reads as bits 0, which is 0.0, together with hasPosition false.
 */
package com.obvevia.militarygps.world_gps_coordinates;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvevia.militarygps.NVApplication;

/**
 * Process-wide holder for what the world GPS coordinates screen keeps (the last position shown),
 * in memory until save().
 */
public class WorldGPSAppManager {

    /**
     * This is created on the first getInstance call and lives as long as the process.
     */
    private static WorldGPSAppManager instance = null;

    static String sharedPrefName = "WorldGPSCoordinates";

    public boolean hasPosition;
    public double latitude, longitude;

    public static WorldGPSAppManager getInstance() {
        if (instance == null) {
            instance = new WorldGPSAppManager();
        }
        return instance;
    }

    private WorldGPSAppManager() {

    }

    //region load/save settings

    public void load() {
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(WorldGPSAppManager.sharedPrefName, Context.MODE_PRIVATE);
        hasPosition = sharedPreferences.getBoolean("hasPosition", false);
        // A value stored by putLong must be read with getLong; reading it as a float or string
        // throws ClassCastException.
        latitude = Double.longBitsToDouble(sharedPreferences.getLong("latitude", 0));
        longitude = Double.longBitsToDouble(sharedPreferences.getLong("longitude", 0));
    }

    public void save() {
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(WorldGPSAppManager.sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("hasPosition", hasPosition);
        editor.putLong("latitude", Double.doubleToLongBits(latitude));
        editor.putLong("longitude", Double.doubleToLongBits(longitude));
        // apply updates memory at once and writes the file in the background, so a load() right
        // after save() already sees the new values.
        editor.apply();
    }

    //endregion
}
