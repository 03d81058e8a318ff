package com.obvevia.militarygps.digital_compass.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter {
    static public double MILLIBARS_PER_IN = 33.86387;

    static public double METERPERSECOND_TO_MPH = 2.23;

    static public double METERPERSECOND_TO_KMH = 3.6;

    static public double METER_TO_MILE = 0.0006214;

    static public double METER_TO_FEET = 3.2808399;

    static public double METER_TO_KM = 0.001;

    static public double FEET_TO_METER = 0.3048;

    static public double KMH_TO_MPH = 0.62;


    /**
     * Convert latitude into DMS (degree minute second) format with an N or S suffix.
     *
     * @param coordinate latitude in degree as decimal
     * @return latitude formatted in DMS (degree minute second)
     */
    public static String convertLatitudeToDMS(double coordinate) {
        // An exact zero returns a fixed string with no hemisphere suffix and zero-padded fields,
        // unlike the unpadded %d output used for every other value.
        if (coordinate == 0) return "00°00'00''";
        double coordinatel = coordinate;
        if (coordinate < 0) {
            coordinate = coordinate * (-1);
        }
        // Degrees, minutes and seconds are truncated, not rounded. For example, -33.25 gives
        // 33°15'0'' S.
        int degrees = (int) coordinate;
        double subSubDegrees = (coordinate - (double) degrees) * 60.0;
        int minutes = (int) subSubDegrees;
        double subSubSubDegrees = (subSubDegrees - (double) minutes) * 60.0;
        int seconds = (int) subSubSubDegrees;
        String formatter = "%d°%d'%d''";
        // The suffix comes from the original sign, because coordinate has already been made
        // positive.
        if (coordinatel < 0) {
            formatter += " S";
        } else formatter += " N";
        return String.format(formatter, degrees, minutes, seconds);
    }

    /**
     * Convert longitude into DMS (degree minute second) format with an E or W suffix.
     *
     * @param coordinate longitude in degree as decimal
     * @return longitude formatted in DMS (degree minute second)
     */
    public static String convertLongitudeToDMS(double coordinate) {
        if (coordinate == 0) return "00°00'00''";

        double coordinatel = coordinate;

        if (coordinate < 0) {
            coordinate = coordinate * (-1);
        }

        int degrees = (int) coordinate;
        double subSubDegrees = (coordinate - (double) degrees) * 60.0;
        int minutes = (int) subSubDegrees;
        double subSubSubDegrees = (subSubDegrees - (double) minutes) * 60.0;
        int seconds = (int) subSubSubDegrees;
        String formatter = "%d°%d'%d''";
        if (coordinatel < 0) {
            formatter += " W";
        } else formatter += " E";
        return String.format(formatter, degrees, minutes, seconds);
    }

    /**
     * Convert latitude OR longitude into DMM (degree decimal minute) format,
     * with minutes rounded up to at most three fraction digits.
     *
     * @param coordinate latitude/longitude in degree as decimal
     * @return latitude/longitude formatted in DMM (degree decimal minute)
     */
    public static String convertCoordinateToDMM(double coordinate) {
        if (coordinate == 0) return "00°00.00";

        // The int cast truncates toward zero, so degrees keep the sign and the minutes come from
        // the absolute fraction. For example, -12.5 gives -12°30'.
        int degrees = (int) coordinate;
        String sign = (coordinate < 0 && degrees == 0) ? "-" : "";
        coordinate = coordinate - (double) degrees;
        coordinate = Math.abs(coordinate);
        double subSubDegrees = (coordinate - 0.0d) * 60.0;
        // This formatter uses the default locale, so the decimal separator can be a comma.
        NumberFormat decimalFormat = NumberFormat.getNumberInstance();
        decimalFormat.setMaximumFractionDigits(3);
        // Minutes are rounded up to three fraction digits, so 30.0001 becomes 30.001.
        decimalFormat.setRoundingMode(RoundingMode.UP);
        decimalFormat.setGroupingUsed(false);
        String minuteNeed = decimalFormat.format(subSubDegrees);

        return String.format("%s%d°%s'", sign, degrees, minuteNeed);
    }

    public static double mpsToMph(double value) {
        return value * METERPERSECOND_TO_MPH;
    }

    public static double mpsToKmh(double value) {
        return value * METERPERSECOND_TO_KMH;
    }

    public static double meterToMiles(double value) {
        return value * METER_TO_MILE;
    }

    public static double meterToKm(double value) {
        return value * METER_TO_KM;
    }

    public static double feetToMeter(double value) {
        return value * FEET_TO_METER;
    }

    public static double meterToFeet(double value) {
        return value * METER_TO_FEET;
    }

    public static double mphToKmh(double value) {
        return value * 1.609344;
    }

    /**
     * Eight sectors of roughly 45° each, returned with a leading space. Every int falls in some
     * sector: anything at or above 339, or at or below 22 (including negatives), gives N.
     */
    public static String headingSymbol(int degree) {
        String headingSymbol = "";

        if (degree >= 339 || degree <= 22)
            headingSymbol = " N";
        else if (degree > 22 && degree <= 68)
            headingSymbol = " NE";
        else if (degree > 68 && degree <= 113)
            headingSymbol = " E";
        else if (degree > 113 && degree <= 158)
            headingSymbol = " SE";
        else if (degree > 158 && degree <= 203)
            headingSymbol = " S";
        else if (degree > 203 && degree <= 248)
            headingSymbol = " SW";
        else if (degree > 248 && degree <= 293)
            headingSymbol = " W";
        else if (degree > 293 && degree <= 338)
            headingSymbol = " NW";

        return headingSymbol;
    }
}
