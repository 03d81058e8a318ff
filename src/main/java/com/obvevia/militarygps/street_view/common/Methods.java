package com.obvevia.militarygps.street_view.common;

import com.obvevia.militarygps.NVApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts of the street view screens, in place of the speedometer's. Each String[]
 * holds the month-day form first and the day-month form second, or the 24-hour form first and the
 * 12-hour form second.
 */
public class Methods extends com.obvevia.militarygps.speedometer_gps_tools.common.Methods {

    public String getMonth() {
        return format("MMMM", new Date(), TimeZone.getDefault());
    }

    public String getYear() {
        return format("yyyy", new Date(), TimeZone.getDefault());
    }

    public String[] getDayInfo() {
        return convertLongToDate(System.currentTimeMillis());
    }

    public String[] getDayInfoWithName() {
        Date now = new Date();
        String day = format("EEE", now, TimeZone.getDefault());
        String[] date = convertLongToDate(now.getTime());
        return new String[]{day + " " + date[0], day + " " + date[1]};
    }

    /**
     * {GMT 24 h, GMT 12 h, local 24 h, local 12 h}
     */
    public String[] getTimeInfo() {
        Date now = new Date();
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        return new String[]{format("HH:mm:ss", now, gmt), format("hh:mm:ss a", now, gmt),
                format("HH:mm:ss", now, TimeZone.getDefault()), format("hh:mm:ss a", now, TimeZone.getDefault())};
    }

    public String[] convertLongToDate(long date) {
        Date d = new Date(date);
        return new String[]{format("MM/dd/yyyy", d, TimeZone.getDefault()), format("dd/MM/yyyy", d, TimeZone.getDefault())};
    }

    public String[] convertLongToHour(long date) {
        Date d = new Date(date);
        return new String[]{format("HH:mm", d, TimeZone.getDefault()), format("hh:mm a", d, TimeZone.getDefault())};
    }

    private String format(String pattern, Date date, TimeZone timeZone) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
            dateFormat.setTimeZone(timeZone);
            return dateFormat.format(date);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return "";
    }
}
