/*
 * Utility methods for the direction camera activity: screen size, current weekday, date and time
 * strings, rendering a view into a bitmap, and a coordinate label in one of seven formats. The
 * coordinate label is built with CoordinateConverter from a Location. Most methods catch their own
 * exceptions, record them, and return an empty string or null, so callers get a value instead of
 * an exception. The activity passed in supplies the window manager for the display metrics.
 */
package com.obvevia.militarygps.direction_camera.common;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.direction_camera.DirectionCameraPrepareActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Methods extends Application {


    private DirectionCameraPrepareActivity context;

    public Methods(DirectionCameraPrepareActivity context) {
        this.context = context;
    }

    /**
     * Returns width then height in pixels of the default display, taken from the activity's window
     * manager.
     */
    public int[] getScreenSize() {
        int[] screenSize = new int[2];
        DisplayMetrics dm = new DisplayMetrics ();
            context.getWindowManager().getDefaultDisplay ().getMetrics ( dm );
        screenSize[0] = dm.widthPixels;
        screenSize[1] = dm.heightPixels;
        return screenSize;
    }


    public String getWeekDay() {
        String dInfo = "";
        try {
            Calendar calendar = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, in the default time zone.
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case 1:
                    dInfo = "Sun";
                    break;
                case 2:
                    dInfo = "Mon";
                    break;
                case 3:
                    dInfo = "Tue";
                    break;
                case 4:
                    dInfo = "Wed";
                    break;
                case 5:
                    dInfo = "Thu";
                    break;
                case 6:
                    dInfo = "Fri";
                    break;
                case 7:
                    dInfo = "Sat";
                    break;
                default:
                    dInfo = "";
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return dInfo;
    }

    public String getDayInfo() {
        String dInfo = "";
        try {
            Date today = new Date ();
            // Day, month and four-digit year separated by dots, using the default locale and time
            // zone.
            SimpleDateFormat df = new SimpleDateFormat ( "dd.MM.yyyy" );
            dInfo = df.format ( today );
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return dInfo;
    }

    public String getTimeInfo() {
        String tDate = "";
        try {

            Date today = Calendar.getInstance().getTime();
            // HH gives the hour on a 24-hour clock, so 3 p.m. prints as 15.
            SimpleDateFormat df = new SimpleDateFormat ( "HH:mm:ss" );
            tDate = df.format ( today );

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return tDate;
    }


    public Bitmap loadBitmapFromView(View v) {
        Bitmap b = null;
        try {
            // Draws the view at its current laid-out size. A view that is not yet measured has
            // width or height 0, so createBitmap throws and the method returns null.
            b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return b;

    }


    /**
     * Computes all seven formats, then returns the one picked by position, prefixed by its label.
     * For example, position 6 gives "MGRS,USNG  " plus the MGRS string. Positions outside 0 to 6,
     * a null location, or an exception in any conversion all return an empty string.
     */
    public String getCurrentCoordinate(int position, Location mLocation) {
        String text = "";
        try {
            double lat = mLocation.getLatitude ();
            double lon = mLocation.getLongitude ();
            String utm = CoordinateConverter.utmFromLatLon ( lat, lon );
            String mgrs = CoordinateConverter.mgrsFromLatLon ( lat, lon );
            // Latitude and longitude are joined with four spaces in each two-part format.
            String degMinSecs = CoordinateConverter.degMinSecs ( lat, true ) + "    " + CoordinateConverter.degMinSecs ( lon, false );
            String decDegs = CoordinateConverter.decDegs ( lat ) + "    " + CoordinateConverter.decDegs ( lon );
            String decDegsMicro = CoordinateConverter.decDegsMicro ( lat, true ) + "    " + CoordinateConverter.decDegsMicro ( lon, false );
            String decMins = CoordinateConverter.decMins ( lat, true ) + "    " + CoordinateConverter.decMins ( lon, false );
            String decMinSecs = CoordinateConverter.decMinSecs ( lat, true ) + "    " + CoordinateConverter.decMinSecs ( lon, false );

            switch (position) {
                case 0:
                    text = "Deg Min Secs  " + degMinSecs;
                    break;
                case 1:
                    text = "Dec Mins Secs  " + decMinSecs;
                    break;
                case 2:
                    text = "UTM  " + utm;
                    break;
                case 3:
                    text = "Dec Degs  " + decDegs;
                    break;
                case 4:
                    text = "Dec Degs Micro  " + decDegsMicro;
                    break;
                case 5:
                    text = "Dec Mins  " + decMins;
                    break;
                case 6:
                    text = "MGRS,USNG  " + mgrs;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return text;
    }

}
