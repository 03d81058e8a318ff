/*
 * Static helpers that convert measurement units with the multiplier constants, format coordinates
 * in degree-minute-second or degree-decimal-minute text, and turn a compass heading into a
 * direction label. The constants are public and not final, so any caller that changes one changes
 * the result of every method that uses it.
 */
package com.obvevia.militarygps.gps_stamp_camera.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter {


    public static double METER_TO_KM = 0.001;
    public static double METER_TO_MILE = 0.0006214;
    public static double FEET_TO_METER = 0.3048;
    public static double METER_TO_FEET = 3.2808399;
    public static double MILLIBARS_PER_IN = 0.0295301;
    public static double METERPERSECOND_TO_KMH = 3.6;
    public static double METERPERSECOND_TO_MPH = 2.23;
    public static double KMH_TO_MPH = 0.62;

    /**
     * Seconds are truncated to whole numbers, so 48.8584 gives "48°51'30'' N". Zero returns the
     * fixed text with no hemisphere.
     */
    public static String convertLatitudeToDMS(double latitude) {
        if (latitude == 0)
            return "00°00'00''";

        double signedValue = latitude;
        if (signedValue < 0) {
            latitude *= -1;
        }

        int deg = (int) latitude;
        double dec = Math.abs(latitude - deg);
        double minsF = (dec * 60);
        int mins = (int) minsF;
        double last = Math.abs(minsF - mins);
        int secs = (int) (last * 60);

        if (signedValue < 0)
            return String.format("%d°%d'%d'' S", deg, mins, secs);
        else
            return String.format("%d°%d'%d'' N", deg, mins, secs);
    }

    /**
     * Same split as convertLatitudeToDMS, with E or W chosen from the sign.
     */
    public static String convertLongitudeToDMS(double longitude) {
        if (longitude == 0)
            return "00°00'00''";

        double signedValue = longitude;
        if (signedValue < 0) {
            longitude *= -1;
        }

        int deg = (int) longitude;
        double dec = Math.abs(longitude - deg);
        double minsF = (dec * 60);
        int mins = (int) minsF;
        double last = Math.abs(minsF - mins);
        int secs = (int) (last * 60);

        if (signedValue < 0)
            return String.format("%d°%d'%d'' W", deg, mins, secs);
        else
            return String.format("%d°%d'%d'' E", deg, mins, secs);
    }

    public static String convertCoordinateToDMM(double coordinate) {

        if (coordinate == 0)
            return "00°00.00";

        // The cast truncates toward zero and keeps the sign, so -12.5 gives -12 and minutes of 30.
        int dec_notation = (int) coordinate;
        double minuteConversion_notation = Math.abs(coordinate - dec_notation) * 60;

        NumberFormat format = NumberFormat.getNumberInstance();
        // Minutes keep at most three decimals and round away from zero, so 30.0001 prints as
        // "30.001". The separator follows the default locale.
        format.setMaximumFractionDigits(3);
        format.setRoundingMode(RoundingMode.UP);
        format.setGroupingUsed(false);

        String value = format.format(minuteConversion_notation);
        // When the degrees are 0 the int loses the sign, so "-" is added by hand: -0.5 gives
        // "-0°30'".
        String dmm = String.format("%s%d°%s'", (coordinate < 0 && dec_notation == 0) ? "-" : "", dec_notation, value);

        return dmm;
    }


    public static double millibarsToPoundsPerInch(double millibars) {
        // For example, 1013.25 gives about 29.92.
        return millibars * MILLIBARS_PER_IN;
    }

    public static long fahrenheitToCelcius(int fahrenheit) {
        // Computes (F - 32) × 5/9 and rounds, so 100 gives 37.78, then 38.
        return Math.round((fahrenheit - 32) * 0.55555555555556);
   }

    public static double mpsToMph(double mps) {
        return mps * METERPERSECOND_TO_MPH;
    }

    public static double mpsToKmh(double mps) {
        return mps * METERPERSECOND_TO_KMH;
    }

    public static double meterToMiles(double meter) {
        return meter * METER_TO_MILE;
    }

    public static double meterToKm(double meter) {
        return meter * METER_TO_KM;
    }


    public static double feetToMeter(double heightFt) {
        return heightFt * FEET_TO_METER;
    }

    public static double meterToFeet(double meter) {
        return meter * METER_TO_FEET;
    }

    public static String headingSymbol(int heading) {

        // Values of 22 or less and 339 or more, including negatives and values over 360, all fall
        // to "N". The other labels cover sectors of about 45 degrees, so 90 gives "E" and 338
        // gives "NW".
        if (heading < 339 && heading > 22) {
            if (heading > 22 && heading <= 68) {
                return "NE";
            } else if (heading > 68 && heading <= 113) {
                return "E";
            } else if (heading > 113 && heading <= 158) {
                return "SE";
            } else if (heading > 158 && heading <= 203) {
                return "S";
            } else if (heading > 203 && heading <= 248) {
                return "SW";
            } else if (heading > 248 && heading <= 293) {
                return "W";
            } else if (heading > 293 && heading <= 338) {
                return "NW";
            } else {
                return "";
            }
        } else {
            return "N";
        }

    }

    public static double milTokm(double mil) {
        // Multiplies by 1.60934, the miles-to-kilometers factor; mphToKmh uses the longer
        // 1.609344.
        return mil * 1.60934;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }


}
