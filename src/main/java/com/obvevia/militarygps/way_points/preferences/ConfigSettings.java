/*
 * Reads and writes the way points settings as keyed values in the activity's SharedPrefs. Each
 * setter applies its change at once through the shared editor. When a key is absent, getters
 * return defaults: string resources for unit, north, date format and time format, 0 for pointer
 * type, 2 for coordinate format, false for purchase and true for keep screen on. The activity must
 * have created SharedPrefs and SharedPrefsEditor before any call.
 */
package com.obvevia.militarygps.way_points.preferences;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.way_points.WayPointsPrepareActivity;

/**
 * Typed access to the settings stored in the host activity's shared preferences.
 */
public class ConfigSettings
{
    private final WayPointsPrepareActivity context;
    /**
     * These strings are the stored key names. Changing one loses any value saved under the old
     * name. The purchase key has only a getter in this class.
     */
    private final String UNIT_SHOWN_KEY = "unit_shown", NORTH_SHOWN_KEY = "north_shown", DATE_FORMAT_SHOWN_KEY = "date_format_shown", TIME_FORMAT_SHOWN_KEY = "time_format_shown", POINTER_TYPE_SHOWN_KEY = "pointer_type_shown", COORDINATE_FORMAT_SHOWN_KEY = "coordinate_format_shown", APP_PURCHASE_SHOWN_KEY = "app_purchase_shown", SCREEN_SHOWN_KEY = "screen_shown";

    public ConfigSettings(WayPointsPrepareActivity context)
    {
        this.context = context;
    }

    //region set

    public void setUnit(String unit)
    {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getter that follows already sees the new value.
        context.SharedPrefsEditor.putString(UNIT_SHOWN_KEY, unit).apply();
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

    public void setPointerType(int pointerType)
    {
        context.SharedPrefsEditor.putInt(POINTER_TYPE_SHOWN_KEY, pointerType).apply();
    }

    public void setCoordinateFormat(int coordinateFormat)
    {
        context.SharedPrefsEditor.putInt(COORDINATE_FORMAT_SHOWN_KEY, coordinateFormat).apply();
    }

    public void setScreen(boolean screen)
    {
        context.SharedPrefsEditor.putBoolean(SCREEN_SHOWN_KEY, screen).apply();
    }

    //endregion

    //region get

    public String getUnit()
    {
        // The default is read from resources on every call that finds no stored value.
        return context.SharedPrefs.getString(UNIT_SHOWN_KEY, context.getResources().getString(R.string.metric));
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

    public int getPointerType()
    {
        // Ints and booleans are stored with putInt and putBoolean. Reading a key as a different
        // type than it was written with throws ClassCastException.
        return context.SharedPrefs.getInt(POINTER_TYPE_SHOWN_KEY, 0);
    }

    public int getCoordinateFormat()
    {
        return context.SharedPrefs.getInt(COORDINATE_FORMAT_SHOWN_KEY, 2);
    }

    public boolean getAppPurchase()
    {
        return context.SharedPrefs.getBoolean(APP_PURCHASE_SHOWN_KEY, false);
    }

    public boolean getScreen()
    {
        return context.SharedPrefs.getBoolean(SCREEN_SHOWN_KEY, true);
    }

    // endregion
}
