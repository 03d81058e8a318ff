package com.obvevia.militarygps.speedometer_gps_tools.weather;

/**
 * Weather at a place, in imperial units: temperatures in Fahrenheit, wind in mph, visibility in
 * miles, pressure in inches of mercury; sunrise and sunset as "6:45 am".
 */
public class WeatherInfo {
    public int currTemp;
    public int lowTemp;
    public int highTemp;
    public double windSpeed;
    public double visibility;
    public double pressure;
    public String sunRise;
    public String sunSet;
}
