/*
 * Hosts the dual map and answers its task bus. onCreate opens the "StreetViewDualMap" preferences,
 * builds the geocoder, Methods and CommonUtility, subscribes taskInfoObserver, then checks fine
 * and coarse location; the DualMapFrg is placed when both are held or when the request grants fine
 * location, and the activity finishes otherwise. Each request carries the reply kind in its
 * payload: address lookups run on the AsyncTask thread pool, weather and elevation go through the
 * shared Volley queue, and results or failure markers are posted back with scheduleTask under that
 * kind. Library cell buttons forward their view tags.
 */
package com.obvevia.militarygps.street_view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_stamp_camera.weather.GPSStampCameraVolleyRequestHelper;
import com.obvevia.militarygps.gps_stamp_camera.weather.YahooWeatherHelper;
import com.obvevia.militarygps.street_view.common.CommonUtility;
import com.obvevia.militarygps.street_view.common.Enums;
import com.obvevia.militarygps.street_view.common.Methods;
import com.obvevia.militarygps.street_view.dualMap.DualMapFrg;
import com.obvevia.militarygps.speedometer_gps_tools.DualMapHostActivity;
import com.obvevia.militarygps.speedometer_gps_tools.model.TaskInfo;
import com.obvevia.militarygps.speedometer_gps_tools.weather.WeatherInfo;


import java.util.List;
import java.util.Locale;

/**
 * Hosts the dual map (map above, street view below). Its task bus carries the messages of the
 * map and its dialogs; it answers the address, weather and altitude requests and turns SMS, share
 * and toast messages into their system actions.
 */
public class StreetViewPrepareActivity extends DualMapHostActivity {
    /**
     * Name of the preferences opened in initUtilities; the optional server overrides below are
     * read from them.
     */
    public static final String PREFS_NAME = "StreetViewDualMap";
    /**
     * Both keys let a stored URL replace the default weather and elevation servers; absent keys
     * fall back to the defaults.
     */
    public static final String WEATHER_SERVER_KEY = "weatherServer";
    public static final String ELEVATION_SERVER_KEY = "elevationServer";
    /**
     * getAltitude appends a locations query of latitude,longitude to this or the stored override.
     */
    public static final String ELEVATION_SERVER = "https://api.open-elevation.com/api/v1/lookup";

    public CommonUtility commonUtility;
    public DualMapFrg dualMapFrg;
    /**
     * Built with the device's default locale, so address lines come back in that language.
     */
    public Geocoder geocoder;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Task bus
    ////////////////////////////////////////////////////////////////////////////////////////////////

    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                // Runs on the main thread for each posted TaskInfo; kinds not listed here,
                // including every ...Done reply this activity posts, pass through unhandled.
                switch (taskInfo.liveDataMsg) {
                    case SMS:
                        // Each payload is type-checked before the cast; a null or wrongly typed
                        // payload is ignored.
                        if (taskInfo.data instanceof String) {
                            // An smsto: URI with no number opens a messaging app with only the
                            // body filled.
                            Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                            it.putExtra("sms_body", (String) taskInfo.data);
                            startActivity(it);
                        }
                        break;
                    case Share:
                        if (taskInfo.data instanceof String) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, (String) taskInfo.data);
                            startActivity(Intent.createChooser(intent, "Share via"));
                        }
                        break;
                    case ShowToastMsg:
                        if (taskInfo.data instanceof String)
                            Toast.makeText(StreetViewPrepareActivity.this, (String) taskInfo.data, Toast.LENGTH_SHORT).show();
                        break;
                    case GetAddress:
                        // Payload is {LatLng, reply kind}; a wrong element type throws
                        // ClassCastException, which the outer catch records.
                        if (taskInfo.data instanceof Object[]) {
                            Object[] params = (Object[]) taskInfo.data;
                            // The thread pool, not the default serial executor, keeps a slow
                            // geocoder lookup from holding up other AsyncTasks.
                            new GetAddressTask((LatLng) params[0], (Enums.LiveDataMsg) params[1])
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        break;
                    case GetWeather:
                        if (taskInfo.data instanceof Object[]) {
                            Object[] params = (Object[]) taskInfo.data;
                            // Payload is {Double lat, Double lng, reply kind}; a null element
                            // fails on unboxing and is recorded.
                            getWeather((Double) params[0], (Double) params[1], (Enums.LiveDataMsg) params[2]);
                        }
                        break;
                    case GetAltitude:
                        if (taskInfo.data instanceof Object[]) {
                            Object[] params = (Object[]) taskInfo.data;
                            // Payload is {LatLng, reply kind}, in the same order as GetAddress.
                            getAltitude((LatLng) params[0], (Enums.LiveDataMsg) params[1]);
                        }
                        break;
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Address, weather, altitude
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Replies with the first address line of the point, "No connection" when offline, or "" when
     * nothing is found there.
     */
    private class GetAddressTask extends AsyncTask<Void, Void, String> {
        private final LatLng latLng;
        /**
         * The kind the answer is posted under, chosen by the asker.
         */
        private final Enums.LiveDataMsg reply;

        GetAddressTask(LatLng latLng, Enums.LiveDataMsg reply) {
            this.latLng = latLng;
            this.reply = reply;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Checked before the geocoder so an offline asker gets a readable marker rather than
            // the same "" as an empty result.
            if (!isOnline())
                return "No connection";
            try {
                // getFromLocation is a blocking call, which is why it sits in doInBackground; at
                // most one result is asked for.
                List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null)
                    return addresses.get(0).getAddressLine(0);
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
            // Also reached when the lookup throws, so a failure and an empty result look the same
            // to the asker.
            return "";
        }

        @Override
        protected void onPostExecute(String address) {
            // onPostExecute runs on the main thread, so the reply is posted from there.
            scheduleTask(reply, address);
        }
    }

    /**
     * Replies with a WeatherInfo in imperial units, or with "No connection" when the service
     * cannot be had.
     */
    private void getWeather(double lat, double lng, final Enums.LiveDataMsg reply) {
        try {
            if (!isOnline()) {
                // The asker receives either a WeatherInfo or this String, so it must test the
                // payload type.
                scheduleTask(reply, "No connection");
                return;
            }
            String server = SharedPrefs.getString(WEATHER_SERVER_KEY, YahooWeatherHelper.WEATHER_SERVER);
            // Locale.US keeps a decimal point whatever the device language, and %f gives six
            // decimals: 10.5 becomes 10.500000. u=f goes with WeatherInfo's Fahrenheit fields.
            String url = String.format(Locale.US, "%s?lat=%f&lon=%f&format=json&u=f", server, lat, lng);
            // A JsonObjectRequest with a null body is a GET, and Volley delivers both callbacks on
            // the main thread.
            GPSStampCameraVolleyRequestHelper.requestQueue.add(new JsonObjectRequest(url, null, response -> {
                try {
                    // A response missing any field read expects throws JSONException and is
                    // answered like a network failure.
                    scheduleTask(reply, new WeatherInfo().read(response));
                } catch (Exception e) {
                    NVApplication.firebaseCrashlytics.recordException(e);
                    scheduleTask(reply, "No connection");
                }
            }, error -> scheduleTask(reply, "No connection")));
        } catch (Exception e) {
            // Failures before the request is queued are only recorded; the asker gets no reply.
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Replies with the height of the point in metres, NaN when it cannot be had.
     */
    private void getAltitude(LatLng latLng, final Enums.LiveDataMsg reply) {
        try {
            // No online check here: an offline device takes the Volley error path and gets NaN.
            String server = SharedPrefs.getString(ELEVATION_SERVER_KEY, ELEVATION_SERVER);
            // For 10.5, 20.25 the query is locations=10.500000,20.250000.
            String url = String.format(Locale.US, "%s?locations=%f,%f", server, latLng.latitude, latLng.longitude);
            GPSStampCameraVolleyRequestHelper.requestQueue.add(new JsonObjectRequest(url, null, response -> {
                // NaN stays when results[0].elevation is absent; it is posted as a boxed Double,
                // so receivers must test it with isNaN, since NaN never equals itself.
                double altitude = Double.NaN;
                try {
                    altitude = response.getJSONArray("results").getJSONObject(0).getDouble("elevation");
                } catch (Exception e) {
                    NVApplication.firebaseCrashlytics.recordException(e);
                }
                scheduleTask(reply, altitude);
            }, error -> scheduleTask(reply, Double.NaN)));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online, so a request may yet fail and take
        // the error paths.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Library cells
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void onLibraryCellNavigate(View view) {
        // Forwards the clicked view's tag unchanged as the payload; the receiver must know its
        // type. The two handlers below do the same for Delete and Rename.
        scheduleTask(Enums.LiveDataMsg.PrepareNavigate, view.getTag());
    }

    public void onLibraryCellDelete(View view) {
        scheduleTask(Enums.LiveDataMsg.Delete, view.getTag());
    }

    public void onLibraryCellRename(View view) {
        scheduleTask(Enums.LiveDataMsg.Rename, view.getTag());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Life cycle
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The layout goes in before initUtilities, and the observer is subscribed before
            // checkLocationPermissions can place the fragment that posts to it.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.street_view_activity_prepare);
            initUtilities();
            checkLocationPermissions();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void initUtilities() {
        try {
            // Runs first so the PREFS_NAME settings are open before the utilities and the observer
            // are created.
            openSettings(PREFS_NAME);
            geocoder = new Geocoder(this, Locale.getDefault());
            methods = new Methods();
            commonUtility = new CommonUtility(this);
            // Bound to this activity's lifecycle: messages are delivered only while it is at least
            // started, and the observer is removed on destroy.
            getTaskInfoForObserve().observe(this, taskInfoObserver);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void checkLocationPermissions() {
        try {
            // If either permission is missing, both are requested together.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 101 is matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
            } else {
                commitDualMap();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 101) {
                // Only grantResults[0], the fine-location answer, decides; an empty array, as on a
                // cancelled request, finishes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    commitDualMap();
                else
                    finish();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void commitDualMap() {
        try {
            // Reuses the existing fragment when this runs again, so replace keeps a single
            // instance under the same tag.
            if (dualMapFrg == null)
                dualMapFrg = new DualMapFrg();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.streetViewFragmentContainer, dualMapFrg, "dual_map_frg")
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
