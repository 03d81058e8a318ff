package com.obvevia.militarygps.street_view.preferences;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.street_view.StreetViewPrepareActivity;

/**
 * Typed access to the street view settings stored in the host activity's shared preferences.
 */
public class ConfigSettings {
    private final StreetViewPrepareActivity context;
    private final String UNIT_SHOWN_KEY = "unit_shown", DATE_FORMAT_SHOWN_KEY = "date_format_shown",
            TIME_FORMAT_SHOWN_KEY = "time_format_shown", PINS_KEY = "pins";

    public ConfigSettings(StreetViewPrepareActivity context) {
        this.context = context;
    }

    //region set
    public void setUnit(String unit) {
        context.SharedPrefsEditor.putString(UNIT_SHOWN_KEY, unit).apply();
    }

    public void setDateFormat(String dateFormat) {
        context.SharedPrefsEditor.putString(DATE_FORMAT_SHOWN_KEY, dateFormat).apply();
    }

    public void setTimeFormat(String timeFormat) {
        context.SharedPrefsEditor.putString(TIME_FORMAT_SHOWN_KEY, timeFormat).apply();
    }

    /**
     * The library's pin sets as JSON.
     */
    public void setPins(String pins) {
        context.SharedPrefsEditor.putString(PINS_KEY, pins).apply();
    }
    //endregion

    //region get
    public String getUnit() {
        return context.SharedPrefs.getString(UNIT_SHOWN_KEY, context.getResources().getString(R.string.metric));
    }

    public String getDateFormat() {
        return context.SharedPrefs.getString(DATE_FORMAT_SHOWN_KEY, context.getResources().getString(R.string.monthDayDate));
    }

    public String getTimeFormat() {
        return context.SharedPrefs.getString(TIME_FORMAT_SHOWN_KEY, context.getResources().getString(R.string.hour24Time));
    }

    public String getPins() {
        return context.SharedPrefs.getString(PINS_KEY, "[]");
    }
    //endregion
}
