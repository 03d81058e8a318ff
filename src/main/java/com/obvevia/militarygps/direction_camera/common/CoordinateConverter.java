/*
 * Turns latitude and longitude in signed decimal degrees into display strings, and parses MGRS
 * text back into degrees. The degree and minute formats work on the absolute value and turn the
 * sign into an N/S or E/W suffix. UTM and MGRS come from the worldwind coordinate classes. Three
 * formats return a fixed string for an input of exactly zero.
 */
package com.obvevia.militarygps.direction_camera.common;

import java.util.Locale;

import worldwind.geom.Angle;
import worldwind.geom.coords.MGRSCoord;
import worldwind.geom.coords.UTMCoord;

public class CoordinateConverter {
  public static String decDegs(double decDegs) {
    // Locale.US fixes the decimal separator as a dot; the sign stays in the number, so -33.5 gives
    // "-33.500000°".
    return String.format(Locale.US, "%.6f°", decDegs);
  }

  /**
   * Decimal Degrees (Micro): 00.123456 N / S / E / W
   */
  public static String decDegsMicro(double decDeg, boolean isLat) {
    String out;
    if (isLat) {
      out = decDeg < 0 ? "%.6fS" : "%.6fN";
    } else {
      out = decDeg < 0 ? "%.6fW" : "%.6fE";
    }
    // No locale is given, so the device default decides the decimal separator. For example, -33.5
    // as a latitude gives "33.500000S".
    return String.format(out, Math.abs(decDeg));
  }

  public static String decMins(double decDeg, boolean isLat) {
    // Zero takes the fixed string rather than the packed format used below.
    if (decDeg == 0) return "00°00'00''";

    double origDeg = decDeg;
    if (decDeg < 0) decDeg *= -1;
    int degs = (int) decDeg;
    double mins = Math.abs(decDeg - degs) * 60;

    String out;
    if (isLat) {
      out = origDeg < 0 ? "%d%07.4fS" : "%d%07.4fN";
    } else {
      // Longitude degrees are padded to three digits and minutes to width 7 with four decimals.
      // For example, -73.9855 gives degs 73 and mins 59.13, printed as "07359.1300W". The latitude
      // form leaves degrees unpadded.
      out = origDeg < 0 ? "%03d%07.4fW" : "%03d%07.4fE";
    }
    return String.format(out, degs, mins);
  }

  /**
   * Degrees, Minutes, Seconds: 00°00'00.123'' N / S / E / W
   */
  public static String degMinSecs(double decDeg, boolean isLat) {
    if (decDeg == 0) return "00°00'00''";

    double origDeg = decDeg;
    if (decDeg < 0) decDeg *= -1;
    int degs = (int) decDeg;
    // For example, 40.7625 gives degs 40, mins 45.75, wholeMins 45 and secs 45.0, so as a latitude it
    // prints "40°45'45.000''N".
    double mins = Math.abs(decDeg - degs) * 60;
    int wholeMins = (int) mins;
    double secs = Math.abs(mins - wholeMins) * 60;

    String out;
    if (isLat) {
      out = origDeg < 0 ? "%d°%d'%.3f''S" : "%d°%d'%.3f''N";
    } else {
      out = origDeg < 0 ? "%d°%d'%.3f''W" : "%d°%d'%.3f''E";
    }
    return String.format(out, degs, wholeMins, secs);
  }

  /**
   * Decimal Minutes and Seconds: degrees, minutes and seconds written without separators, followed by N / S / E / W
   */
  public static String decMinSecs(double decDeg, boolean isLat) {
    if (decDeg == 0) return "00°00'00''";

    double origDeg = decDeg;
    if (decDeg < 0) decDeg *= -1;
    int degs = (int) decDeg;
    double mins = Math.abs(decDeg - degs) * 60;
    int wholeMins = (int) mins;
    double secs = Math.abs(mins - wholeMins) * 60;

    String out;
    if (isLat) {
      out = origDeg < 0 ? "%d%02d%06.3fS" : "%d%02d%06.3fN";
    } else {
      // Degrees, minutes and seconds are packed without separators. For example, longitude
      // -73.9855 gives 73, 59 and 7.8 seconds, printed as "0735907.800W".
      out = origDeg < 0 ? "%03d%02d%06.3fW" : "%03d%02d%06.3fE";
    }

    return String.format(out, degs, wholeMins, secs);
  }

  /**
   * Universal Transverse Mercator (UTM)
   */
  public static String utmFromLatLon(double lat, double lon) {
    return UTMCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lon)).toString();
  }

  /**
   * Military Grid Ref. System / United States National Grid
   */
  public static String mgrsFromLatLon(double lat, double lon) {
    return MGRSCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lon)).toString();
  }

  public static double[] latLonFromMgrs(String mgrs) {
    MGRSCoord pos = MGRSCoord.fromString(mgrs);
    // Returns a two-element array in degrees, latitude first.
    return new double[]{pos.getLatitude().degrees, pos.getLongitude().degrees};
  }
}
