package com.obvevia.militarygps.gps_stamp_camera.weather;

/**
 * Weather at a place: temperatures in Fahrenheit, wind in mph, pressure in millibars, visibility
 * in meters.
 */
public class WeatherInfo {
    public int conditionTemp;
    public int forecastLow;
    public int forecastHigh;
    public double windSpeed;
    public float atmospherePressure;
    public String atmosphereVisibility;
}
