/*
 * Reads and writes the dual map's settings through the host activity's SharedPrefs and
 * SharedPrefsEditor under fixed keys. Each setter ends with apply(), so the disk write happens in
 * the background while later getters in the same process already see the new value. Getters fall
 * back to string resources for unit and formats, to "[]" for pins, and to false or 0 for the
 * limits.
 */
package com.obvevia.militarygps.speedometer_gps_tools.preferences;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.speedometer_gps_tools.DualMapHostActivity;

/**
 * Typed access to the settings stored in the host activity's shared preferences (the speed limits
 * are the speedometer's alone).
 */
public class ConfigSettings
{
    private final DualMapHostActivity context;
    /**
     * The key strings are the storage format: renaming one makes values saved under the old name
     * unreadable, and the getters then return their defaults.
     */
    private final String UNIT_SHOWN_KEY = "unit_shown", DATE_FORMAT_SHOWN_KEY = "date_format_shown", TIME_FORMAT_SHOWN_KEY = "time_format_shown", PINS_KEY = "pins",
            LOW_LIMIT_KEY = "low_limit", HIGH_LIMIT_KEY = "high_limit", LOW_LIMIT_ON_KEY = "low_limit_on", HIGH_LIMIT_ON_KEY = "high_limit_on";

    public ConfigSettings(DualMapHostActivity context)
    {
        this.context = context;
    }

    //region set

    public void setUnit(String unit)
    {
        context.SharedPrefsEditor.putString(UNIT_SHOWN_KEY, unit).apply();
    }

    public void setDateFormat(String dateFormat)
    {
        context.SharedPrefsEditor.putString(DATE_FORMAT_SHOWN_KEY, dateFormat).apply();
    }

    public void setTimeFormat(String timeFormat)
    {
        context.SharedPrefsEditor.putString(TIME_FORMAT_SHOWN_KEY, timeFormat).apply();
    }

    /**
     * The library: the list of PinsInfo as JSON.
     */
    public void setPins(String pins)
    {
        context.SharedPrefsEditor.putString(PINS_KEY, pins).apply();
    }

    /**
     * All four values go through one editor chain and one apply(), so the on flags and the limits
     * are stored together.
     */
    public void setSpeedLimits(boolean lowOn, boolean highOn, int low, int high)
    {
        context.SharedPrefsEditor.putBoolean(LOW_LIMIT_ON_KEY, lowOn).putBoolean(HIGH_LIMIT_ON_KEY, highOn)
                .putInt(LOW_LIMIT_KEY, low).putInt(HIGH_LIMIT_KEY, high).apply();
    }

    //endregion

    //region get

    public String getUnit()
    {
        // The stored value is the resource text itself, and SettingsDualMapFrg picks its selected
        // view by comparing against the same resources.
        return context.SharedPrefs.getString(UNIT_SHOWN_KEY, context.getResources().getString(R.string.metric));
    }

    public String getDateFormat()
    {
        return context.SharedPrefs.getString(DATE_FORMAT_SHOWN_KEY, context.getResources().getString(R.string.monthDayDate));
    }

    public String getTimeFormat()
    {
        return context.SharedPrefs.getString(TIME_FORMAT_SHOWN_KEY, context.getResources().getString(R.string.hour24Time));
    }

    public String getPins()
    {
        // A library never saved reads as an empty JSON array rather than null.
        return context.SharedPrefs.getString(PINS_KEY, "[]");
    }

    public boolean getLowLimitOn()
    {
        return context.SharedPrefs.getBoolean(LOW_LIMIT_ON_KEY, false);
    }

    public boolean getHighLimitOn()
    {
        return context.SharedPrefs.getBoolean(HIGH_LIMIT_ON_KEY, false);
    }

    public int getLowLimit()
    {
        // A missing limit reads as 0; whether it counts is decided by its separate on flag.
        return context.SharedPrefs.getInt(LOW_LIMIT_KEY, 0);
    }

    public int getHighLimit()
    {
        return context.SharedPrefs.getInt(HIGH_LIMIT_KEY, 0);
    }

    // endregion
}
