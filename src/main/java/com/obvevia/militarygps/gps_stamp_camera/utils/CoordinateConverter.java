/*
 * Formats decimal-degree latitude and longitude values as display strings in several notations,
 * and converts between latitude/longitude and the UTM and MGRS grid systems through the WorldWind
 * coordinate classes. Each method is static and stateless. The degree-minute formatters share one
 * pattern: a zero input returns a fixed string, the sign is stripped and remembered, the whole
 * degrees and the fraction are split, and the remembered sign picks the hemisphere letter.
 */
package com.obvevia.militarygps.gps_stamp_camera.utils;

import java.util.Locale;

import worldwind.geom.Angle;
import worldwind.geom.coords.MGRSCoord;
import worldwind.geom.coords.UTMCoord;

/**
 * Coordinate conversion class utility
 */

public class CoordinateConverter {

    public static String decDegs(double coordinate) {
        // Locale.US keeps the decimal point as '.', whatever the device locale.
        return String.format(Locale.US, "%.6f°", coordinate);
    }

    /**
     * Unlike decDegs, this uses the default locale, so the decimal separator can differ by device.
     */
    public static String decDegsMicro(double coordinate, boolean isLatitude) {
        if (isLatitude) {
            if (coordinate < 0)
                return String.format("%.6fS", Math.abs(coordinate));
            else
                return String.format("%.6fN", Math.abs(coordinate));
        } else {
            if (coordinate < 0)
                return String.format("%.6fW", Math.abs(coordinate));
            else
                return String.format("%.6fE", Math.abs(coordinate));
        }
    }

    public static String decMins(double coordinate, boolean isLatitude) {
        // Exactly zero, and -0.0, returns this fixed text with no hemisphere letter.
        if (coordinate == 0)
            return "00°00'00''";

        double signedValue = coordinate;
        if (signedValue < 0) {
            // Only the magnitude is split below; signedValue keeps the sign for choosing the
            // hemisphere letter.
            coordinate *= -1;
        }

        int deg = (int) coordinate;
        double dec = Math.abs(coordinate - deg);
        double mins = dec * 60;


        // Minutes are zero-padded to seven characters with four decimals, so 12.5 latitude gives
        // "1230.0000 N". Longitude pads degrees to three digits, so -12.5 gives "01230.0000 W".
        if (isLatitude) {
            if (signedValue < 0)
                return String.format("%d%07.4f S", deg, mins);
            else
                return String.format("%d%07.4f N", deg, mins);
        } else {
            if (signedValue < 0)
                return String.format("%03d%07.4f W", deg, mins);
            else
                return String.format("%03d%07.4f E", deg, mins);
        }
    }


    public static String degMinSecs(double coordinate, boolean isLatitude) {
        if (coordinate == 0)
            return "00°00'00''";

        double signedValue = coordinate;
        if (signedValue < 0) {
            coordinate *= -1;
        }

        int deg = (int) coordinate;
        double dec = Math.abs(coordinate - deg);
        // For example, 48.8584 gives deg 48, minsF about 51.504, mins 51 and last about 30.24
        // seconds, printed as "48°51'30.240''N".
        double minsF = (dec * 60);
        int mins = (int) minsF;
        double last = Math.abs(minsF - mins) * 60;

        if (isLatitude) {
            if (signedValue < 0)
                return String.format("%d°%d'%.3f''S", deg, mins, last);
            else
                return String.format("%d°%d'%.3f''N", deg, mins, last);
        } else {
            if (signedValue < 0)
                return String.format("%d°%d'%.3f''W", deg, mins, last);
            else
                return String.format("%d°%d'%.3f''E", deg, mins, last);
        }
    }

    public static String decMinSecs(double coordinate, boolean isLatitude) {
        if (coordinate == 0)
            return "00°00'00''";

        double signedValue = coordinate;
        if (signedValue < 0) {
            coordinate *= -1;
        }

        int deg = (int) coordinate;
        double dec = Math.abs(coordinate - deg);
        // Same split as degMinSecs, but printed with no separators: 48.8584 latitude gives
        // "485130.240N", and 2.2945 longitude gives "0021740.200E".
        double minsF = (dec * 60);
        int mins = (int) minsF;
        double last = Math.abs(minsF - mins) * 60;

        if (isLatitude) {
            if (signedValue < 0)
                return String.format("%d%02d%06.3fS", deg, mins, last);
            else
                return String.format("%d%02d%06.3fN", deg, mins, last);
        } else {
            if (signedValue < 0)
                return String.format("%03d%02d%06.3fW", deg, mins, last);
            else
                return String.format("%03d%02d%06.3fE", deg, mins, last);
        }
    }

    public static String utmFromLatLon(double lat, double lng) {
        // The returned text is the WorldWind UTMCoord string form.
        return UTMCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lng)).toString();
    }

    public static String mgrsFromLatLon(double lat, double lng) {
        return MGRSCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lng)).toString();
    }

    /**
     * Returns {latitude, longitude} in decimal degrees, parsed by MGRSCoord.fromString.
     */
    public static double[] latLonFromMgrs(String coordinate) {
        MGRSCoord coord = MGRSCoord.fromString(coordinate);
        return new double[]{coord.getLatitude().degrees, coord.getLongitude().degrees};
    }
}
