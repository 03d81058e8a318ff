/*
 * Static helpers that turn decimal degrees into degree-minute-second or degree-decimal-minute
 * text. Speeds and distances are converted by multiplying by fixed factors, and an integer bearing
 * is mapped to one of eight compass labels. The factor fields are public and non-final, so any
 * reassignment changes every later conversion that uses them.
 */
package com.obvevia.militarygps.night_mode_zoom.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter {
	public static double FEET_TO_METER = 0.3048;
	public static double METERPERSECOND_TO_MPH = 2.23;
	public static double METERPERSECOND_TO_KMH = 3.6;
	public static double KMH_TO_MPH = 0.62;
	public static double METER_TO_MILE = 0.0006214;
	public static double METER_TO_KM = 0.001;
	public static double METER_TO_FEET = 3.2808399;
	public static double MILLIBARS_PER_IN = 33.86387;
	
	public static String convertLatitudeToDMS(double coord) {
		String output, coordString;
		int d, m, s;
		double minutes;
		
		// Exactly zero returns a fixed string with no hemisphere letter.
		if (coord == 0) {
			coordString = "00°00'00''";
		} else {
			double original = coord;
			if (coord < 0) {
				coord *= -1;
			}
			// Works on the absolute value and truncates at each stage, so seconds are never
			// rounded up; for example 12.5 gives 12, 30 and 0 and prints "12°30'0'' N".
			d = (int) coord;
			minutes = Math.abs(coord - d) * 60;
			m = (int) minutes;
			s = (int) (Math.abs(minutes - m) * 60);
			
			// original < 0 means it South coordinate
			if (original < 0) {
				output = "%d°%d'%d'' S";
			} else {
				output = "%d°%d'%d'' N";
			}
			coordString = String.format(output, d, m, s);
		}
		
		return coordString;
	}
	
	public static String convertLongitudeToDMS(double coord) {
		String output, coordString;
		int d, m, s;
		double minutes;
		
		if (coord == 0) {
			coordString = "00°00'00''";
		} else {
			double original = coord;
			if (coord < 0) {
				coord *= -1;
			}
			// Same truncating split as latitude, so -73.25 prints "73°15'0'' W".
			d = (int) coord;
			minutes = Math.abs(coord - d) * 60;
			m = (int) minutes;
			s = (int) (Math.abs(minutes - m) * 60);
			
			// original < 0 means it West coordinate
			if (original < 0) {
				output = "%d°%d'%d'' W";
			} else {
				output = "%d°%d'%d'' E";
			}
			coordString = String.format(output, d, m, s);
		}
		return coordString;
	}
	
	public static String convertCoordinateToDMM(double coord) {
		String output, coordString;
		int d;
		double minutes;
		
		if (coord == 0) {
			coordString = "00°00.00";
		} else {
			// Degrees keep their sign from the cast, but for values between -1 and 0 the cast
			// gives 0, so the prefix below restores the minus; for example -0.5 prints "-0°30'".
			d = (int) coord;
			minutes = Math.abs(coord - d) * 60;
			NumberFormat numberFormat = NumberFormat.getNumberInstance();
			// Minutes use the default locale's decimal separator and round away from zero at three
			// places, so 30.00041 becomes 30.001.
			numberFormat.setMaximumFractionDigits(3);
			numberFormat.setRoundingMode(RoundingMode.UP);
			numberFormat.setGroupingUsed(false);
			output = numberFormat.format(minutes);
			coordString = String.format("%s%d°%s'", (coord < 0 && d == 0) ? "-" : "", d, output);
		}
		return coordString;
	}
	
	public static double mpsToMph(double mps) {
		return mps * METERPERSECOND_TO_MPH;
	}
	
	public static double mpsToKmh(double mps) {
		return mps * METERPERSECOND_TO_KMH;
	}
	
	public static double mphToKmh(double mph) {
		// Uses a literal factor rather than one of the fields above.
		return mph * 1.609344;
	}
	
	public static double meterToMiles(double mt) {
		return mt * METER_TO_MILE;
	}
	
	public static double meterToKm(double mt) {
		return mt * METER_TO_KM;
	}
	
	public static double feetToMeter(double feet) {
		return feet * FEET_TO_METER;
	}
	
	public static double meterToFeet(double mt) {
		return mt * METER_TO_FEET;
	}
	
	public static String headingSymbol(int bearing) {
		String symbol = "";
		// Any bearing at or below 22 or at or above 339 falls to N, including negative or
		// above-360 values; 45 gives NE and 200 gives S.
		if (bearing < 339 && bearing > 22) {
			if (bearing > 22 && bearing <= 68) {
				symbol = "NE";
			} else if (bearing > 68 && bearing <= 113) {
				symbol = "E";
			} else if (bearing > 113 && bearing <= 158) {
				symbol = "SE";
			} else if (bearing > 158 && bearing <= 203) {
				symbol = "S";
			} else if (bearing > 203 && bearing <= 248) {
				symbol = "SW";
			} else if (bearing > 248 && bearing <= 293) {
				symbol = "W";
			} else if (bearing > 293 && bearing <= 338) {
				symbol = "NW";
			}
		} else {
			symbol = "N";
		}
		return symbol;
	}
}
