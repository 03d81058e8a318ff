package com.obvevia.militarygps.street_view.weather;

/**
 * Weather at a place: temperatures in Fahrenheit, wind in mph, visibility in miles, pressure in
 * inches of mercury, sunrise and sunset as "h:mm am".
 */
public class WeatherInfo {
    public int currTemp, lowTemp, highTemp;
    public double windSpeed, visibility, pressure;
    public String sunRise, sunSet;
}
