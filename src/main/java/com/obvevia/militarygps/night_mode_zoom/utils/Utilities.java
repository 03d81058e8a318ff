/*
 * Standalone copies of the latitude and longitude degree-minute-second formatters. They differ
 * from UnitConverter's only in marking seconds with a double quote.
 */
package com.obvevia.militarygps.night_mode_zoom.utils;

public class Utilities {
	
	public static String convertLatitudeToDMS(double coord) {
		String output, coordString;
		
		if (coord == 0) {
			// Zero still returns two apostrophes for seconds and no hemisphere letter.
			coordString = "00°00'00''";
		} else {
			double original = coord;
			if (coord < 0) {
				coord *= -1;
			}
			
			int d = (int) coord;
			// Despite its name this holds minutes; 10.75 splits by truncation into 10, 45 and 0
			// and prints "10°45'0\" N".
			double secondsInMins = Math.abs(coord - d) * 60;
			int m = (int) secondsInMins;
			int s = (int) (Math.abs(secondsInMins - m) * 60);
			
			// original < 0 means it South coordinate
			if (original < 0) {
				output = "%d°%d'%d\" S";
			} else {
				output = "%d°%d'%d\" N";
			}
			coordString = String.format(output, d, m, s);
		}
		
		return coordString;
	}
	
	public static String convertLongitudeToDMS(double coord) {
		String output, coordString;
		
		if (coord == 0) {
			coordString = "00°00'00''";
		} else {
			double original = coord;
			if (coord < 0) {
				coord *= -1;
			}
			
			int d = (int) coord;
			double secondsInMins = Math.abs(coord - d) * 60;
			int m = (int) secondsInMins;
			int s = (int) (Math.abs(secondsInMins - m) * 60);
			
			// original < 0 means it West coordinate
			if (original < 0) {
				output = "%d°%d'%d\" W";
			} else {
				output = "%d°%d'%d\" E";
			}
			coordString = String.format(output, d, m, s);
		}
		
		return coordString;
	}
}
