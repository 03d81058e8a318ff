/*
 * Helpers the geo camera screen calls for its screen size, view snapshots, connectivity, date and
 * time text and coordinate text. Most of them catch their own exceptions, record them to
 * Crashlytics and return a fallback (zeros, null, false, an empty string or an empty array) in
 * place of a result. The coordinate helpers follow the format index stored in the activity's
 * config settings, and prepareShareText builds on getCorrectCoordinateType. The date and time text
 * is read from the clock on each call.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Methods {

    private GeoCameraPrepareActivity context;

    /**
     * Names of the coordinate formats, in the order of the stored coordinate format (the order of
     * the coordinates screen).
     */
    private final String[] coordinateNames = new String[]{"Dec Degs", "Dec Degs Micro", "Dec Mins", "Deg Min Secs", "Dec Mins Secs", "UTM", "MGRS, USNG"};

    public Methods(GeoCameraPrepareActivity context) {
        this.context = context;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  SCREEN
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public int[] getScreenSize() {
        // Stays {0, 0} when reading the display metrics fails.
        int[] screenSize = new int[2];
        try {
            DisplayMetrics dm = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenSize[0] = dm.widthPixels;
            screenSize[1] = dm.heightPixels;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return screenSize;
    }

    /**
     * Draws the view at its current size into a new bitmap; null while it has no size.
     */
    public Bitmap loadBitmapFromView(View v) {
        Bitmap b = null;
        try {
            // createBitmap throws for a zero width or height, and the catch leaves b null, which
            // is how an unmeasured view gives null.
            b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return b;
    }

    public boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo gives null with no network; a connection still being set up
            // already counts as online.
            return netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  DATE AND TIME
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * ymdhms as SunMoonCalculator.getDate gives it, read as a GMT time.
     */
    public DateTime getDateTimeGmt(int[] ymdhms) {
        // Joda months are 1 to 12, and a field out of range (e.g. month 0) throws here with
        // nothing to catch it.
        return new DateTime(ymdhms[0], ymdhms[1], ymdhms[2], ymdhms[3], ymdhms[4], ymdhms[5], DateTimeZone.UTC);
    }

    public DateTime getDateTimeLocal(DateTime dateTimeGmt) {
        // The same instant shown in the device's zone, e.g. 12:00 UTC becomes 14:00 at UTC+2.
        return dateTimeGmt.withZone(DateTimeZone.getDefault());
    }

    /**
     * Three letters of today's week day and a space, e.g. "THU ".
     */
    public String getWeekDay() {
        // Locale.US in format keeps the day name in English whatever the device language.
        return format("EEE", null).toUpperCase(Locale.US) + " ";
    }

    /**
     * {month.day.year, day.month.year} of today.
     */
    public String[] getDayInfo() {
        return new String[]{format("MM.dd.yyyy", null), format("dd.MM.yyyy", null)};
    }

    /**
     * {GMT, local} on the 24-hour clock, each with a leading space.
     */
    public String[] get24TimeInfoWithGmt() {
        // At 14:05:09 local time in UTC+2 this gives {" 12:05:09", " 14:05:09"}.
        return new String[]{" " + format("HH:mm:ss", "GMT"), " " + format("HH:mm:ss", null)};
    }

    /**
     * {GMT, local} on the 12-hour clock, each with a leading space.
     */
    public String[] get12TimeInfoWithGmt() {
        // The same moment on the 12-hour clock gives {" 12:05:09 PM", " 02:05:09 PM"}.
        return new String[]{" " + format("hh:mm:ss a", "GMT"), " " + format("hh:mm:ss a", null)};
    }

    /**
     * {12-hour, 24-hour} local time.
     */
    public String[] getLocalHourInfo() {
        return new String[]{format("hh:mm a", null), format("HH:mm", null)};
    }

    private String format(String pattern, String timeZone) {
        // Returned as it is when the pattern or the zone cannot be applied.
        String text = "";
        try {
            // Locale.US keeps the digits and AM/PM in English; with a null zone the formatter
            // keeps the device's default zone.
            SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
            if (timeZone != null) {
                df.setTimeZone(TimeZone.getTimeZone(timeZone));
            }
            text = df.format(new Date());
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return text;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  COORDINATES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * {name, value} of the location in the stored coordinate format; an empty array when it
     * cannot be written.
     */
    public String[] getCorrectCoordinateType(Location location) {
        try {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            // The same index picks both the formatting below and the name in coordinateNames, so
            // the two must keep the same order.
            int format = context.configSettings.getCoordinateFormat();
            String value;
            switch (format) {
                case 0:
                    // Latitude comes first, two spaces before longitude; the formats below pass
                    // true with the latitude and false with the longitude.
                    value = CoordinateConverter.decDegs(lat) + "  " + CoordinateConverter.decDegs(lon);
                    break;
                case 1:
                    value = CoordinateConverter.decDegsMicro(lat, true) + "  " + CoordinateConverter.decDegsMicro(lon, false);
                    break;
                case 2:
                    value = CoordinateConverter.decMins(lat, true) + "  " + CoordinateConverter.decMins(lon, false);
                    break;
                case 3:
                    value = CoordinateConverter.degMinSecs(lat, true) + "  " + CoordinateConverter.degMinSecs(lon, false);
                    break;
                case 4:
                    value = CoordinateConverter.decMinSecs(lat, true) + "  " + CoordinateConverter.decMinSecs(lon, false);
                    break;
                case 5:
                    // UTM and MGRS need both values at once and give one string for the pair.
                    value = CoordinateConverter.utmFromLatLon(lat, lon);
                    break;
                case 6:
                    value = CoordinateConverter.mgrsFromLatLon(lat, lon);
                    break;
                default:
                    // An unknown index gives the same empty array as a failure, so callers only
                    // need to check the length.
                    return new String[]{};
            }
            // E.g. format 3 gives {"Deg Min Secs", latitude and longitude in degrees, minutes and
            // seconds}.
            return new String[]{coordinateNames[format], value};
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return new String[]{};
    }

    /**
     * The location in the stored coordinate format and as a map link; without a fix, only a
     * note that none is known yet.
     */
    public String prepareShareText(Location location) {
        if (location == null) {
            // Checked first because every step below reads the location.
            return "My location is not known yet";
        }
        String text = "My location:";
        String[] coordinate = getCorrectCoordinateType(location);
        // With an empty array the text skips the coordinate line and keeps only the map link.
        if (coordinate.length == 2) {
            text += "\n" + coordinate[0] + " " + coordinate[1];
        }
        // Six decimals with Locale.US, so the separator is always a dot, e.g. 48.8584, 2.2945
        // gives q=48.858400,2.294500.
        text += String.format(Locale.US, "\nhttps://maps.google.com/?q=%.6f,%.6f", location.getLatitude(), location.getLongitude());
        return text;
    }
}
