package com.obvevia.militarygps.world_gps_coordinates;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvevia.militarygps.NVApplication;

/**
 * Process-wide holder for the world GPS coordinates settings, kept in memory until save().
 */
public class WorldGPSAppManager {

    private static WorldGPSAppManager instance = null;

    static String sharedPrefName = "WorldGPSCoordinates";

    public int cordType;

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
        cordType = sharedPreferences.getInt("cordType", 0);
    }

    public void save() {
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(WorldGPSAppManager.sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("cordType", cordType);
        editor.apply();
    }

    //endregion
}
