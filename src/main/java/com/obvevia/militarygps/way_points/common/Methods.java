/*
 * Formats the current moment in the device's default time zone with the US locale. Each result is
 * a two-element array whose index selects the form. If formatting fails, the exception is recorded
 * and the affected slots stay as empty strings rather than null.
 */
package com.obvevia.militarygps.way_points.common;

import com.obvevia.militarygps.NVApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts for the settings' samples.
 */
public class Methods {

    /**
     * Today as {month/day/year, day/month/year}.
     */
    public String[] getDayInfo() {
        String[] dInfo = {"", ""};
        try {
            Date today = new Date();
            dInfo[0] = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(today);
            dInfo[1] = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(today);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return dInfo;
    }

    /**
     * The time now as {24-hour, 12-hour}.
     */
    public String[] getHourInfo() {
        String[] hInfo = {"", ""};
        try {
            Date now = new Date();
            // For example, 14:05 gives {"14:05", "02:05 PM"}.
            hInfo[0] = new SimpleDateFormat("HH:mm", Locale.US).format(now);
            hInfo[1] = new SimpleDateFormat("hh:mm a", Locale.US).format(now);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return hInfo;
    }
}
