package com.obvevia.militarygps.speedometer_gps_tools.common;

import com.obvevia.militarygps.NVApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts of the dual map and its dialogs. Each pair is {month-day form, day-month
 * form} or {24-hour, 12-hour}.
 */
public class Methods {

    /**
     * The Street View imagery date; the panorama gives none, so both stay empty and the
     * Street View line is hidden.
     */
    public String getMonth() {
        return "";
    }

    public String getYear() {
        return "";
    }

    public String[] getDayInfo() {
        return format(new Date(), "MM/dd/yyyy", "dd/MM/yyyy", null);
    }

    public String[] getDayInfoWithName() {
        return format(new Date(), "EEE, MMM dd yyyy", "EEE, dd MMM yyyy", null);
    }

    /**
     * {GMT 24-hour, GMT 12-hour, local 24-hour, local 12-hour}.
     */
    public String[] getTimeInfo() {
        Date now = new Date();
        String[] gmt = format(now, "HH:mm:ss", "hh:mm:ss a", TimeZone.getTimeZone("GMT"));
        String[] local = format(now, "HH:mm:ss", "hh:mm:ss a", null);
        return new String[]{gmt[0], gmt[1], local[0], local[1]};
    }

    public String[] convertLongToDate(long date) {
        return format(new Date(date), "MM/dd/yyyy", "dd/MM/yyyy", null);
    }

    public String[] convertLongToHour(long date) {
        return format(new Date(date), "HH:mm", "hh:mm a", null);
    }

    private String[] format(Date date, String first, String second, TimeZone timeZone) {
        String[] info = {"", ""};
        try {
            SimpleDateFormat one = new SimpleDateFormat(first, Locale.US);
            SimpleDateFormat two = new SimpleDateFormat(second, Locale.US);
            if (timeZone != null) {
                one.setTimeZone(timeZone);
                two.setTimeZone(timeZone);
            }
            info[0] = one.format(date);
            info[1] = two.format(date);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return info;
    }
}
