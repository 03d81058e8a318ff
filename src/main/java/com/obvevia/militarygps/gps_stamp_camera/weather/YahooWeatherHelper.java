/*
 * A single shared instance turns a location into one GET to the weather service, parses the JSON
 * answer into a WeatherInfo and calls every registered listener. The loading flag allows only one
 * request at a time, and every path that ends a request clears it. Failures go through
 * notifyFailed together with the last good WeatherInfo, which is null until one answer has parsed.
 * GPSStampCameraVolleyRequestHelper.initVolley must have created the queue first; otherwise the
 * add throws, the outer catch logs it, and no listener is told anything.
 */
package com.obvevia.militarygps.gps_stamp_camera.weather;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obvevia.militarygps.NVApplication;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches the weather for a location from the weather service and hands it to every listener.
 * The service's address is the preference WEATHER_SERVER_KEY; its default is the service itself.
 * The answer is Yahoo's forecast JSON in imperial units:
 * current_observation.condition.temperature, .wind.speed, .atmosphere.pressure (mbar) and
 * .visibility (miles), forecasts[0].low and .high.
 */
public class YahooWeatherHelper {
    public static final String PREFS_NAME = "GPSCameraHealtX";
    public static final String WEATHER_SERVER_KEY = "weatherServer";
    public static final String WEATHER_SERVER = "https://weather-ydn-yql.media.yahoo.com/forecastrss";

    private static YahooWeatherHelper instance;
    private final List<WeatherCallBack> listeners = new ArrayList<>();
    /**
     * Last answer, handed on with a later failure.
     */
    private WeatherInfo weatherInfo;
    private boolean loading = false;

    public static YahooWeatherHelper getInstance() {
        if (instance == null) {
            instance = new YahooWeatherHelper();
        }
        return instance;
    }

    public void addWeatherListener(WeatherCallBack listener) {
        // The contains check keeps a listener from being called twice for one answer.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeWeatherListener(WeatherCallBack listener) {
        listeners.remove(listener);
    }

    /**
     * One request at a time; without a location nothing is asked, and offline the listeners hear
     * of it at once.
     */
    public void updateWeather(Location location) {
        // A call made while a request is running is dropped, not queued.
        if (location == null || loading) return;
        Context context = NVApplication.getContext();
        if (!isOnline(context)) {
            notifyFailed(true);
            return;
        }
        // The stored address replaces the default when the key is set.
        String server = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(WEATHER_SERVER_KEY, WEATHER_SERVER);
        // Locale.US keeps the decimal point a dot in every locale, and %f prints six decimals:
        // latitude 48.8566 becomes 48.856600.
        String url = String.format(Locale.US, "%s?lat=%f&lon=%f&format=json&u=f", server, location.getLatitude(), location.getLongitude());
        loading = true;
        try {
            GPSStampCameraVolleyRequestHelper.requestQueue.add(new JsonObjectRequest(url, null, response -> {
                // Cleared before parsing, so a bad answer does not block later requests.
                loading = false;
                try {
                    // weatherInfo changes only when parsing succeeds; on failure the previous
                    // value goes to the listeners.
                    weatherInfo = parse(response);
                } catch (Exception e) {
                    NVApplication.firebaseCrashlytics.recordException(e);
                    notifyFailed(false);
                    return;
                }
                // Iterating over a copy lets a listener remove itself inside its callback without
                // breaking the loop.
                for (WeatherCallBack listener : new ArrayList<>(listeners)) {
                    listener.weatherUpdated(weatherInfo);
                }
            }, error -> {
                loading = false;
                // Only no-connection and timeout errors count as being offline; any other error,
                // such as an HTTP error status, reports false.
                notifyFailed(error instanceof NoConnectionError || error instanceof TimeoutError);
            }));
        } catch (Exception e) {
            loading = false;
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void notifyFailed(boolean noInternetConnection) {
        for (WeatherCallBack listener : new ArrayList<>(listeners)) {
            listener.updateFailed(weatherInfo, noInternetConnection);
        }
    }

    /**
     * A missing key or an empty forecasts array throws, and the caller turns that into
     * notifyFailed(false); getInt truncates a decimal temperature, so 72.6 becomes 72.
     */
    static WeatherInfo parse(JSONObject response) throws Exception {
        JSONObject current = response.getJSONObject("current_observation");
        JSONObject forecast = response.getJSONArray("forecasts").getJSONObject(0);
        JSONObject atmosphere = current.getJSONObject("atmosphere");
        WeatherInfo info = new WeatherInfo();
        info.conditionTemp = current.getJSONObject("condition").getInt("temperature");
        info.forecastLow = forecast.getInt("low");
        info.forecastHigh = forecast.getInt("high");
        info.windSpeed = current.getJSONObject("wind").getDouble("speed");
        info.atmospherePressure = (float) atmosphere.getDouble("pressure");
        // miles to meters, the unit the screens convert from
        info.atmosphereVisibility = String.format(Locale.US, "%.0f", atmosphere.getDouble("visibility") * 1609.344);
        return info;
    }

    private static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives false; a network that is still connecting already counts as
        // online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
