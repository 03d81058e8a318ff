package com.obvevia.militarygps.gps_stamp_camera.weather;

/**
 * Answers of YahooWeatherHelper, on the main thread.
 */
public interface WeatherCallBack {
    void updateFailed(WeatherInfo weatherInfo, boolean noInternetConnection);

    void weatherUpdated(WeatherInfo weatherInfo);
}
