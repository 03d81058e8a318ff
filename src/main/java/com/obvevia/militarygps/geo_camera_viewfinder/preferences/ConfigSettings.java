/*
 * Stores the geo-camera display settings in the host activity's shared preferences. Each setter
 * writes one key through the activity's shared editor and calls apply(), which saves
 * asynchronously. Each getter reads the same key with a default, so a setting that was never
 * written reads as that default. Units, north reference and the date and time formats are strings
 * whose defaults come from string resources; the coordinate format is an int defaulting to 2, and
 * two flags default to false and true.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.preferences;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;

public class ConfigSettings
{
    private final GeoCameraPrepareActivity context;
    /**
     * Changing any key string orphans values already saved under it, and the getters then return
     * their defaults.
     */
    private final String ALTITUDE_UNIT_SHOWN_KEY = "altitude_unit_shown", VISIBILITY_UNIT_SHOWN_KEY = "visibility_unit_shown", NORTH_SHOWN_KEY = "north_shown", DATE_FORMAT_SHOWN_KEY = "date_format_shown", TIME_FORMAT_SHOWN_KEY = "time_format_shown", COORDINATE_FORMAT_SHOWN_KEY = "coordinate_format_shown", APP_PURCHASE_SHOWN_KEY = "app_purchase_shown", SCREEN_SHOWN_KEY = "screen_shown";

    public ConfigSettings(GeoCameraPrepareActivity context)
    {
        this.context = context;
    }

    //region set

    public void setAltitudeUnit(String altitudeUnit)
    {
        context.SharedPrefsEditor.putString(ALTITUDE_UNIT_SHOWN_KEY, altitudeUnit).apply();
    }

    public void setVisibilityUnit(String visibilityUnit)
    {
        context.SharedPrefsEditor.putString(VISIBILITY_UNIT_SHOWN_KEY, visibilityUnit).apply();
    }

    public void setNorth(String north)
    {
        context.SharedPrefsEditor.putString(NORTH_SHOWN_KEY, north).apply();
    }

    public void setDateFormat(String dateFormat)
    {
        context.SharedPrefsEditor.putString(DATE_FORMAT_SHOWN_KEY, dateFormat).apply();
    }

    public void setTimeFormat(String timeFormat)
    {
        context.SharedPrefsEditor.putString(TIME_FORMAT_SHOWN_KEY, timeFormat).apply();
    }

    public void setCoordinateFormat(int coordinateFormat)
    {
        // Stored with putInt to match getInt; writing this key with another type would make getInt
        // throw ClassCastException.
        context.SharedPrefsEditor.putInt(COORDINATE_FORMAT_SHOWN_KEY, coordinateFormat).apply();
    }

    public void setAppPurchase(boolean appPurchase)
    {
        context.SharedPrefsEditor.putBoolean(APP_PURCHASE_SHOWN_KEY, appPurchase).apply();
    }

    public void setScreen(boolean screen)
    {
        context.SharedPrefsEditor.putBoolean(SCREEN_SHOWN_KEY, screen).apply();
    }

    //endregion

    //region get
    public String getAltitudeUnit()
    {
        // The default is read from resources on each call, so it follows the current resource
        // configuration.
        return context.SharedPrefs.getString(ALTITUDE_UNIT_SHOWN_KEY, context.getResources().getString(R.string.feet));
    }

    public String getVisibilityUnit()
    {
        return context.SharedPrefs.getString(VISIBILITY_UNIT_SHOWN_KEY, context.getResources().getString(R.string.feet));
    }

    public String getNorth()
    {
        return context.SharedPrefs.getString(NORTH_SHOWN_KEY, context.getResources().getString(R.string.magneticNorth));
    }

    public String getDateFormat()
    {
        return context.SharedPrefs.getString(DATE_FORMAT_SHOWN_KEY, context.getResources().getString(R.string.monthDayDate));
    }

    public String getTimeFormat()
    {
        return context.SharedPrefs.getString(TIME_FORMAT_SHOWN_KEY, context.getResources().getString(R.string.hour24Time));
    }

    public int getCoordinateFormat()
    {
        // Returns 2 when nothing has been stored yet.
        return context.SharedPrefs.getInt(COORDINATE_FORMAT_SHOWN_KEY, 2);
    }

    public boolean getAppPurchase()
    {
        return context.SharedPrefs.getBoolean(APP_PURCHASE_SHOWN_KEY, false);
    }

    public boolean getScreen()
    {
        // This flag defaults to true, unlike the purchase flag, which defaults to false.
        return context.SharedPrefs.getBoolean(SCREEN_SHOWN_KEY, true);
    }

    // endregion
}
