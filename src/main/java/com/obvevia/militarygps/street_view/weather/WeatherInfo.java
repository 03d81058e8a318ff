package com.obvevia.militarygps.street_view.weather;

/**
 * Weather at a place, as the speedometer's dual map reads it from the weather service.
 */
public class WeatherInfo extends com.obvevia.militarygps.speedometer_gps_tools.weather.WeatherInfo {
}
