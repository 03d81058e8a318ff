package com.obvevia.militarygps.speedometer_gps_tools.weather;

import com.obvevia.militarygps.gps_stamp_camera.utils.UnitConverter;

import org.json.JSONException;
import org.json.JSONObject;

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

    /** Fills this from the weather service's answer (Yahoo's forecast form, pressure in millibars). */
    public WeatherInfo read(JSONObject response) throws JSONException {
        JSONObject current = response.getJSONObject("current_observation");
        JSONObject forecast = response.getJSONArray("forecasts").getJSONObject(0);
        JSONObject atmosphere = current.getJSONObject("atmosphere");
        JSONObject astronomy = current.getJSONObject("astronomy");
        currTemp = current.getJSONObject("condition").getInt("temperature");
        lowTemp = forecast.getInt("low");
        highTemp = forecast.getInt("high");
        windSpeed = current.getJSONObject("wind").getDouble("speed");
        visibility = atmosphere.getDouble("visibility");
        pressure = UnitConverter.millibarsToPoundsPerInch(atmosphere.getDouble("pressure"));
        sunRise = astronomy.getString("sunrise");
        sunSet = astronomy.getString("sunset");
        return this;
    }
}
