package com.obvevia.militarygps.direction_camera.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * Static conversion and coordinate-formatting helpers.
 */
public class UnitConverter {
    public static double METERPERSECOND_TO_KMH = 3.6;
    /**
     * 2.23 and 0.62 are rounded factors, while mphToKmh uses 1.609344. Converting mph to km/h and
     * back therefore drifts slightly.
     */
    public static double METERPERSECOND_TO_MPH = 2.23;
    public static double KMH_TO_MPH = 0.62;
    public static double METER_TO_MILE = 0.0006214;
    public static double METER_TO_KM = 0.001;
    public static double FEET_TO_METER = 0.3048;
    public static double METER_TO_FEET = 3.2808399;
    public static double MILLIBARS_PER_IN = 33.86387;
    /**
     * Convert latitude to the degree-minute-second format
     * @param value latitude in decimal degrees
     * @return the formatted latitude with its hemisphere
     */
    public static String convertLatitudeToDMS(double value){
        // Exactly zero returns a fixed string that has no hemisphere letter.
        if (value == 0)
        {
            return "00°00'00''";
        }
        double inputValue = value;

        // The sign is removed so that degrees, minutes and seconds come from the magnitude. The
        // sign is shown only by the S or N letter.
        if (inputValue < 0)
        {
            value *= -1;
        }

        // Each part is truncated, not rounded, and not zero-padded. Example: 10.5625 gives 10°,
        // 33.75' and then 45'', so "10°33'45'' N". The value -10.5625 gives "10°33'45'' S".
        int degree = (int)value;
        double minute = Math.abs((value - degree) * 60.0);
        int minuteValue = (int)minute;
        double second = Math.abs((minute - minuteValue) * 60);
        int secondValue = (int)second;

        if (inputValue < 0)
        {
            return String.format("%d°%d'%d'' S", degree, minuteValue, secondValue);
        }

        return String.format("%d°%d'%d'' N", degree, minuteValue, secondValue);
    }

    /**
     * Convert longitude to the degree-minute-second format
     * @param value longitude in decimal degrees
     * @return the formatted longitude with its hemisphere
     */
    public static String convertLongitudeToDMS(double value){
        // Same method as latitude, using W and E. Example: -10.5625 gives "10°33'45'' W".
        if (value == 0)
        {
            return "00°00'00''";
        }
        double inputValue = value;
        if (inputValue < 0)
        {
            value *= -1;
        }

        int degree = (int)value;
        double minute = Math.abs((value - degree) * 60.0);
        int minuteValue = (int)minute;
        double second = Math.abs((minute - minuteValue) * 60);
        int secondValue = (int)second;

        if (inputValue < 0)
        {
            return String.format("%d°%d'%d'' W", degree, minuteValue, secondValue);
        }
        return String.format("%d°%d'%d'' E", degree, minuteValue, secondValue);
    }


    /**
     * Convert latitude or longitude to the degree and minute format
     * @param value coordinate in decimal degrees
     * @return the formatted coordinate
     */
    public static String convertCoordinateToDMM(double value){
        if (value == 0)
        {
            return "00°00.00";
        }
        // The int cast truncates toward zero, so degrees keep the sign while minutes are absolute.
        // Example: -10.5625 gives "-10°33.75'". Exactly zero returns a string with no trailing
        // apostrophe.
        int degree = (int)value;
        double minute = Math.abs((value - degree) * 60.0);

        // The default locale decides the decimal separator, so it can be a comma.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(3);
        // UP rounds away from zero at 3 digits, so 33.12341 becomes 33.124.
        format.setRoundingMode( RoundingMode.UP);
        format.setGroupingUsed(false);

        return String.format("%s%d°%s'", (value < 0 && degree == 0) ? "-" : "", degree, format.format(minute));
    }

    /**
     * Convert meters per second to miles per hour
     * @param mps speed in meters per second
     */

    public static double mpsToMph(double mps) {
        return mps * METERPERSECOND_TO_MPH;
    }

    /**
     * Convert meters per second to kilometers per hour
     * @param mps speed in meters per second
     */

    public static double mpsToKmh(double mps) {
        return mps * METERPERSECOND_TO_KMH;
    }

    /**
     * Convert meters to miles
     * @param meter distance in meters
     */

    public static double meterToMiles(double meter) {
        return meter * METER_TO_MILE;
    }

    /**
     * Convert meters to kilometers
     * @param meter distance in meters
     */

    public static double meterToKm(double meter) {
        return meter * METER_TO_KM;
    }

    /**
     * Convert feet to m
     * @param feet distance in feet
     * @return distance in meters
     */
    public static double feetToMeter(double feet){ return FEET_TO_METER * feet; }

    /**
     * Convert m to Feet
     * @param meter distance in meters
     * @return distance in feet
     */
    public static double meterToFeet(double meter){ return METER_TO_FEET * meter; }



    /**
     * Convert heading to symbol
     * @param value heading in degrees
     * @return the compass direction symbol
     */
    public static String headingSymbol(int value){
        // Sectors run up to and including their upper bound, so 22 gives N, 23 gives NE, 338 gives
        // NW and 339 gives N. Negative values also give N.
        if (value >= 339 || value <=22){
            return "N";
        }
        else if(value > 22 && value <= 68){
            return "NE";
        }
        else if(value >68 && value <= 113){
            return "E";
        }
        else if(value > 113 && value <= 158){
            return "SE";
        }
        else if(value > 158 && value <= 203){
            return "S";
        }
        else if(value >203 && value <= 248){
            return "SW";
        }
        else if(value > 248 && value <= 293){
            return "W";
        }
        else if(value > 293 && value <= 338){
            return "NW";
        }

        return "";
    }

    public static double mphToKmh(double mph){
        return mph * 1.609344;
    }
}
