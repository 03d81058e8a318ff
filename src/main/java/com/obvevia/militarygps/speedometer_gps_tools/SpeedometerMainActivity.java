/*
 * Shows a speedometer gauge fed by fixes from a LocationProvider that runs only between onResume
 * and onPause, and a trip readout (elapsed time, distance, average and top speed) refreshed on
 * each fix and by a one-second timer. Speed limits are stored in configSettings, drawn as gauge
 * needles and checked on each fix to show or hide a warning. The map and dual map fragments
 * replace the fragment container on demand and get the same fix and trip values while their views
 * exist. Address, weather, elevation, SMS and share jobs arrive on the task bus; each lookup
 * answers by scheduling the reply message it was handed in its data array.
 */
package com.obvevia.militarygps.speedometer_gps_tools;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_stamp_camera.weather.YahooWeatherHelper;
import com.obvevia.militarygps.speedometer_gps_tools.common.CommonUtility;
import com.obvevia.militarygps.speedometer_gps_tools.common.Enums;
import com.obvevia.militarygps.speedometer_gps_tools.common.Methods;
import com.obvevia.militarygps.speedometer_gps_tools.dualMap.DualMapFrg;
import com.obvevia.militarygps.speedometer_gps_tools.model.TaskInfo;
import com.obvevia.militarygps.speedometer_gps_tools.utils.SpeedometerAppManager;
import com.obvevia.militarygps.speedometer_gps_tools.utils.UnitConverter;
import com.obvevia.militarygps.speedometer_gps_tools.weather.SpeedometerVolleyRequestHelper;
import com.obvevia.militarygps.speedometer_gps_tools.weather.WeatherInfo;
import com.obvevia.militarygps.speedometer_gps_tools.widgets.GaugeView;
import com.obvevia.militarygps.speedometer_gps_tools.widgets.LimitTopLineView;
import com.obvevia.militarygps.speedometer_gps_tools.widgets.SpeedLimitView;


import java.util.List;
import java.util.Locale;

/**
 * The speedometer: a gauge fed by GPS fixes, the trip (elapsed time, distance, average and top
 * speed) while tracking, speed limits that warn when crossed, and the map and dual map screens
 * on top. Its task bus hands each message to the observers on the main thread, one per turn.
 */
public class SpeedometerMainActivity extends DualMapHostActivity {

    /**
     * Name of the preferences file that openSettings opens in onCreate; the settings and the
     * library's pins are read from it.
     */
    public static final String PREFS_NAME = "SpeedometerGPSTools";
    /**
     * A string stored under this key replaces the weather helper's default server in getWeather.
     */
    public static final String WEATHER_SERVER_KEY = "weatherServer";
    /**
     * A string stored under this key replaces ELEVATION_SERVER in getAltitude.
     */
    public static final String ELEVATION_SERVER_KEY = "elevationServer";
    /**
     * Default elevation endpoint; getAltitude appends ?locations=lat,lng and reads the first
     * result's elevation field.
     */
    public static final String ELEVATION_SERVER = "https://api.opentopodata.org/v1/srtm90m";

    /** The gauge's top speed in km/h or mph, the limit wheels' last choice. */
    private static final int MAX_KMH = 240, MAX_MPH = 160;

    /**
     * Dialog helper bound to this activity, built in onCreate.
     */
    public CommonUtility commonUtility;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // trip
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public double distanceInMeters = 0;
    /**
     * Flipped only by the start/stop button; distance, top speed and elapsed time accumulate only
     * while it is true.
     */
    public boolean isTracking = false;
    /**
     * Read from elapsedRealtime, which counts from boot and is not moved by clock changes, so
     * elapsed time stays correct if the user changes the time.
     */
    private long trackingStart = 0;
    /**
     * Kept in metres per second, as Location.getSpeed reports it, and converted only for display.
     */
    private float maxSpeed = 0;
    /**
     * Previous fix counted into the trip distance; starting a trip sets it to the newest fix, so
     * the first leg is measured from where the user pressed start, or from the first tracked fix
     * if there was none.
     */
    private Location lastTrackLocation;
    /**
     * Newest fix whether tracking or not; null until the first fix, and until then the speed shows
     * nothing and no limit warning can appear.
     */
    private Location lastLocation;

    /**
     * Master switch for the warning, set by setEnableSpeedLimit; at start it is on when either
     * stored limit is on.
     */
    private boolean speedLimitEnabled = false;
    private boolean lowLimitOn, highLimitOn;
    /**
     * Whole numbers in the display unit, since checkSpeedLimit compares them with the speed after
     * toUnit.
     */
    private int lowLimit, highLimit;

    private GaugeView gaugeView;
    private SpeedLimitView speedLimitView;
    private LimitTopLineView limitTopLineView;
    private TextView txtTime, txtDistance, txtAvgSpeed, txtMaxSpeed, txtSpeedLimitWarning, btnStartStop, btnLimits;

    private LocationProvider locationProvider;
    private Geocoder geocoder;
    /**
     * Null until the map is first opened, then kept after the fragment leaves the screen, so
     * updates check getView() before touching it.
     */
    private SpeedometerMapFragment mapFragment;
    private DualMapFrg dualMapFrg;

    /**
     * Main-looper handler that runs the one-second trip timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // task bus
    ////////////////////////////////////////////////////////////////////////////////////////////////

    Observer<TaskInfo> taskInfoObserver = info -> {
        try {
            // Runs on the main thread for each message LiveData delivers. Data is cast by message
            // type, so a sender passing the wrong type throws here and the exception is recorded
            // instead of crashing. Messages not listed, such as the library ones this activity
            // schedules itself, are ignored by this observer.
            switch (info.liveDataMsg) {
                case GetAddress:
                    getAddress((Object[]) info.data);
                    break;
                case GetWeather:
                    getWeather((Object[]) info.data);
                    break;
                case GetAltitude:
                    getAltitude((Object[]) info.data);
                    break;
                case SMS:
                    sendSMS((String) info.data);
                    break;
                case Share:
                    share((String) info.data);
                    break;
                case ShowToastMsg:
                    Toast.makeText(this, (String) info.data, Toast.LENGTH_SHORT).show();
                    break;
                case UpdateUnits:
                    // The unit flag is recomputed by comparing the stored unit text with the
                    // metric string, saved, and then the gauge range, the speed and the trip text
                    // are redrawn in the new unit. The limit numbers are not converted, so a limit
                    // of 100 reads as 100 mph after switching from metric.
                    SpeedometerAppManager.getInstance().isMetric = configSettings.getUnit().equals(getString(R.string.metric));
                    SpeedometerAppManager.getInstance().save();
                    updateGauge();
                    updateSpeed();
                    updateTrip();
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // life cycle
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.speedometer_activity_main);

            // Must run before the limits are read below, because it creates configSettings.
            openSettings(PREFS_NAME);
            // Loads the unit flag before updateGauge and updateTrip read it.
            SpeedometerAppManager.getInstance().load();
            methods = new Methods();
            commonUtility = new CommonUtility(this);

            gaugeView = findViewById(R.id.speedometerGauge);
            speedLimitView = findViewById(R.id.speedometerSpeedLimitView);
            limitTopLineView = findViewById(R.id.speedometerLimitTopLine);
            txtTime = findViewById(R.id.speedometerTxtTime);
            txtDistance = findViewById(R.id.speedometerTxtDistance);
            txtAvgSpeed = findViewById(R.id.speedometerTxtAvgSpeed);
            txtMaxSpeed = findViewById(R.id.speedometerTxtMaxSpeed);
            txtSpeedLimitWarning = findViewById(R.id.speedometerTxtSpeedLimitWarning);
            btnStartStop = findViewById(R.id.speedometerBtnStartStop);
            btnLimits = findViewById(R.id.speedometerBtnLimits);

            lowLimitOn = configSettings.getLowLimitOn();
            highLimitOn = configSettings.getHighLimitOn();
            lowLimit = configSettings.getLowLimit();
            highLimit = configSettings.getHighLimit();
            speedLimitEnabled = lowLimitOn || highLimitOn;
            speedLimitView.setMainActivity(this);

            // Tied to this activity's lifecycle, so messages reach the observer only while the
            // activity is started, and the observer is removed when the activity is destroyed.
            getTaskInfoForObserve().observe(this, taskInfoObserver);

            geocoder = new Geocoder(this, Locale.getDefault());
            locationProvider = new LocationProvider(this);
            // Set before onResume calls start(), so the first last-known fix already reaches
            // onUpdateLocation.
            locationProvider.setListener(this::onUpdateLocation);

            // First draw happens before layout; the posted block repeats it once the needle pivots
            // can be placed.
            updateGauge();
            updateTrip();
            // the needles turn about their centres, known once the gauge is laid out
            gaugeView.post(() -> {
                gaugeView.setPivotsToCenter();
                updateGauge();
            });
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the last-known fix straight away and subscribes to GPS; onPause stops it, so
        // there are no fixes in the background.
        locationProvider.start();
        // Posting instead of calling run() starts the self-repeating timer loop on the next
        // main-loop turn.
        handler.post(timerRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationProvider.stop();
        // Stops the loop; without this the timer would keep running while paused, and the next
        // onResume would start a second loop.
        handler.removeCallbacks(timerRunnable);
    }

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTrip();
            // Reposts itself, so the elapsed time updates about once a second until onPause
            // removes it.
            handler.postDelayed(this, 1000);
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // buttons (android:onClick)
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void onStartStopClicked(View v) {
        try {
            isTracking = !isTracking;
            if (isTracking) {
                // A new trip clears distance and top speed, but lastLocation is kept so the
                // distance starts from the current position.
                distanceInMeters = 0;
                maxSpeed = 0;
                lastTrackLocation = lastLocation;
                // Starting time in milliseconds; updateTrip turns the difference into whole
                // seconds.
                trackingStart = SystemClock.elapsedRealtime();
                if (mapFragment != null) mapFragment.startTracking();
            } else {
                if (mapFragment != null) mapFragment.stopTracking();
            }
            btnStartStop.setText(isTracking ? R.string.speedometer_stop : R.string.speedometer_start);
            // Redraws at once, so 00:00:00 shows on start and the readout clears on stop without
            // waiting for the timer.
            updateTrip();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void onLimitsClicked(View v) {
        try {
            if (speedLimitView.getVisibility() == View.VISIBLE) {
                speedLimitView.setVisibility(View.GONE);
                limitTopLineView.setVisibility(View.INVISIBLE);
            } else {
                speedLimitView.setVisibility(View.VISIBLE);
                limitTopLineView.setVisibility(View.VISIBLE);
                // Aligns the top line with the limits button using its current left edge and width
                // in pixels, read after layout.
                limitTopLineView.setXAndWidth(btnLimits.getLeft(), btnLimits.getWidth());
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void onMapClicked(View v) {
        try {
            // A new fragment each time, which replaces the previous reference and the fragment
            // shown.
            mapFragment = new SpeedometerMapFragment();
            // Called before the fragment is shown, so an open map continues a trip that is already
            // running.
            if (isTracking) mapFragment.startTracking();
            showFragment(mapFragment, "speedometerMap");
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void onDualMapClicked(View v) {
        try {
            dualMapFrg = new DualMapFrg();
            showFragment(dualMapFrg, "speedometerDualMap");
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void onLibraryNavigateClicked(View v) {
        // The clicked view's tag carries the library entry; the message reaches observers in a
        // later main-loop turn.
        scheduleTask(Enums.LiveDataMsg.PrepareNavigate, v.getTag());
    }

    public void onLibraryDeleteClicked(View v) {
        scheduleTask(Enums.LiveDataMsg.Delete, v.getTag());
    }

    public void onLibraryRenameClicked(View v) {
        scheduleTask(Enums.LiveDataMsg.Rename, v.getTag());
    }

    private void showFragment(Fragment fragment, String tag) {
        // replace plus addToBackStack lets back return to the gauge; commitAllowingStateLoss
        // commits even after the state has been saved, and the transaction is then lost if the
        // activity is rebuilt.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.speedometerFragmentContainer, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // speed limits (SpeedLimitView)
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setEnableSpeedLimit(boolean enable) {
        speedLimitEnabled = enable;
        // Disabling hides the warning at once; enabling shows it only at the next checkSpeedLimit,
        // on the next fix or limit change.
        if (!enable) txtSpeedLimitWarning.setVisibility(View.GONE);
    }

    /**
     * The wheels' choice, reported when the picker closes: kept, shown by the gauge's limit
     * needles and checked against each fix.
     */
    public void updateSpeedLimitInfo(boolean lowOn, boolean highOn, int low, int high) {
        try {
            lowLimitOn = lowOn;
            highLimitOn = highOn;
            lowLimit = low;
            highLimit = high;
            // Stored so onCreate restores the same limits next time.
            configSettings.setSpeedLimits(lowOn, highOn, low, high);
            updateGauge();
            checkSpeedLimit();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public int getCurrentMaxLimitedSpeed() {
        // Top of the gauge scale: 240 when metric, 160 otherwise.
        return SpeedometerAppManager.getInstance().isMetric ? MAX_KMH : MAX_MPH;
    }

    private void updateGauge() {
        gaugeView.setValueRange(0, getCurrentMaxLimitedSpeed());
        gaugeView.setAngleRange(0, 270);
        gaugeView.setLowNeedleVisibility(lowLimitOn);
        gaugeView.setHighNeedleVisibility(highLimitOn);
        // The float literal avoids integer division; for example, a high limit of 120 on the 240
        // km/h scale gives 270 × 120 / 240 = 135 degrees.
        gaugeView.setLowCurrentAngle(270f * lowLimit / getCurrentMaxLimitedSpeed());
        gaugeView.setHighCurrentAngle(270f * highLimit / getCurrentMaxLimitedSpeed());
    }

    private void checkSpeedLimit() {
        double speed = lastLocation == null ? 0 : toUnit(lastLocation.getSpeed());
        // Example: low 30 and high 100 with both on and a speed of 25 gives 25 < 30, so the
        // warning shows; at 60 neither test passes and it hides.
        boolean crossed = speedLimitEnabled && lastLocation != null
                && ((lowLimitOn && speed < lowLimit) || (highLimitOn && speed > highLimit));
        txtSpeedLimitWarning.setVisibility(crossed ? View.VISIBLE : View.GONE);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // fixes
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void onUpdateLocation(Location location) {
        try {
            if (isTracking) {
                // Straight-line metres between two fixes, added leg by leg; the first tracked fix
                // adds nothing when there was no starting fix.
                if (lastTrackLocation != null) distanceInMeters += lastTrackLocation.distanceTo(location);
                lastTrackLocation = location;
                // Tracked in raw metres per second; toUnit converts it only when it is shown.
                maxSpeed = Math.max(maxSpeed, location.getSpeed());
            }
            lastLocation = location;

            updateSpeed();
            gaugeView.setAccuracy(String.format(Locale.US, "±%.0f m", location.getAccuracy()));
            // Accuracy radius to a 1–5 level: up to 5 m gives 5, 10 m gives 4, 20 m gives 3, 50 m
            // gives 2, and more gives 1; for example, 12 m gives 3.
            gaugeView.setAccuracyLevel(location.getAccuracy() <= 5 ? 5 : location.getAccuracy() <= 10 ? 4
                    : location.getAccuracy() <= 20 ? 3 : location.getAccuracy() <= 50 ? 2 : 1);
            checkSpeedLimit();
            updateTrip();

            // The fragment may have left the screen, and then it has no view to update.
            if (mapFragment != null && mapFragment.getView() != null) mapFragment.updateLocation(location);
            if (dualMapFrg != null && dualMapFrg.getView() != null) {
                dualMapFrg.setTxtSpeed(location.getSpeed());
                // Altitude in metres when metric, otherwise converted to feet, rounded to a whole
                // number and labelled M or FT.
                dualMapFrg.setTxtAltitude(String.format(Locale.US, "ALT  %.0f %s",
                        SpeedometerAppManager.getInstance().isMetric ? location.getAltitude() : UnitConverter.meterToFeet(location.getAltitude()),
                        SpeedometerAppManager.getInstance().isMetric ? "M" : "FT"));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The gauge's needle and number from the last fix, in the chosen unit.
     */
    private void updateSpeed() {
        // Before the first fix the gauge keeps its last drawn value.
        if (lastLocation == null) return;
        double speed = toUnit(lastLocation.getSpeed());
        gaugeView.setCurrentValue((float) speed);
        // Rounded to a whole number, so 49.6 shows as 50.
        gaugeView.setSpeed(String.format(Locale.US, "%.0f", speed));
    }

    private double toUnit(double mps) {
        return SpeedometerAppManager.getInstance().isMetric ? UnitConverter.mpsToKmh(mps) : UnitConverter.mpsToMph(mps);
    }

    /**
     * Elapsed time, distance, average and top speed of the trip, here and on the map screens.
     */
    private void updateTrip() {
        try {
            // Whole seconds, and 0 when not tracking, so time shows 00:00:00 and the average is 0;
            // for example, 3725 s formats as 01:02:05.
            long seconds = isTracking ? (SystemClock.elapsedRealtime() - trackingStart) / 1000 : 0;
            String time = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
            String unit = SpeedometerAppManager.getInstance().isMetric ? "KM/H" : "MPH";
            // Metres over seconds gives metres per second before conversion, for example 1500 m in
            // 300 s gives 5 m/s; the guard skips dividing by zero in the first second.
            double avg = seconds > 0 ? toUnit(distanceInMeters / seconds) : 0;
            String avgSpeed = String.format(Locale.US, "%.1f %s", avg, unit);
            String topSpeed = String.format(Locale.US, "%.1f %s", toUnit(maxSpeed), unit);
            // Distance with two decimals, in KM or MIL by the unit flag.
            String distance = SpeedometerAppManager.getInstance().isMetric
                    ? String.format(Locale.US, "%.2f KM", UnitConverter.meterToKm(distanceInMeters))
                    : String.format(Locale.US, "%.2f MIL", UnitConverter.meterToMiles(distanceInMeters));

            txtTime.setText(time);
            txtDistance.setText(distance);
            txtAvgSpeed.setText(avgSpeed);
            txtMaxSpeed.setText(topSpeed);
            if (mapFragment != null && mapFragment.getView() != null) {
                mapFragment.setTimeElapsed(time);
                mapFragment.setTxtAvgSpeed(avgSpeed);
                mapFragment.setTxtMaxSpeed(topSpeed);
            }
            if (dualMapFrg != null && dualMapFrg.getView() != null) {
                // The dual map gets the same text with AVG and MAX prefixes.
                dualMapFrg.setTxtAvgSpeed("AVG  " + avgSpeed);
                dualMapFrg.setTxtMaxSpeed("MAX  " + topSpeed);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // jobs of the task bus
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * [LatLng, reply]: answers the address of the place, or "No connection" when offline.
     */
    private void getAddress(Object[] data) {
        final LatLng latLng = (LatLng) data[0];
        final Enums.LiveDataMsg reply = (Enums.LiveDataMsg) data[1];
        // Offline, the reply carries this text right away and no lookup runs.
        if (!isOnline()) {
            scheduleTask(reply, "No connection");
            return;
        }
        // Geocoder lookups block, so this one runs on its own thread; scheduleTask posts to the
        // main looper, so the reply still reaches observers on the main thread.
        new Thread(() -> {
            // Stays empty when the lookup fails or finds no address line, and the reply is still
            // sent.
            String address = "";
            try {
                List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                    address = addresses.get(0).getAddressLine(0);
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
            scheduleTask(reply, address);
        }).start();
    }

    /**
     * [lat, lng, reply]: answers a WeatherInfo from the weather service, or the error's text.
     */
    private void getWeather(Object[] data) {
        final Enums.LiveDataMsg reply = (Enums.LiveDataMsg) data[2];
        String server = SharedPrefs.getString(WEATHER_SERVER_KEY, YahooWeatherHelper.WEATHER_SERVER);
        // Locale.US keeps a dot as the decimal separator whatever the device locale; %f writes six
        // decimals.
        String url = String.format(Locale.US, "%s?lat=%f&lon=%f&format=json&u=f", server, (Double) data[0], (Double) data[1]);
        // Volley runs these callbacks on the main thread by default. The reply is a WeatherInfo on
        // success and a String on a parse or network error, so its receiver must check the type.
        SpeedometerVolleyRequestHelper.requestQueue.add(new JsonObjectRequest(url, null, response -> {
            try {
                scheduleTask(reply, new WeatherInfo().read(response));
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
                scheduleTask(reply, e.toString());
            }
        }, error -> scheduleTask(reply, String.valueOf(error))));
    }

    /**
     * [LatLng, reply]: answers the elevation of the place in metres, NaN when it is not known.
     */
    private void getAltitude(Object[] data) {
        final LatLng latLng = (LatLng) data[0];
        final Enums.LiveDataMsg reply = (Enums.LiveDataMsg) data[1];
        String server = SharedPrefs.getString(ELEVATION_SERVER_KEY, ELEVATION_SERVER);
        String url = String.format(Locale.US, "%s?locations=%f,%f", server, latLng.latitude, latLng.longitude);
        SpeedometerVolleyRequestHelper.requestQueue.add(new JsonObjectRequest(url, null, response -> {
            double altitude = Double.NaN;
            try {
                // Only the first result is read; a missing field or an empty array leaves NaN.
                altitude = response.getJSONArray("results").getJSONObject(0).getDouble("elevation");
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
            scheduleTask(reply, altitude);
        }, error -> scheduleTask(reply, Double.NaN)));
    }

    private void sendSMS(String text) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // If no app handles this type, startActivity throws and the user sees the toast
            // instead.
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("sms_body", text);
            startActivity(sendIntent);
        } catch (Exception e) {
            Toast.makeText(this, "SMS application not found", Toast.LENGTH_LONG).show();
        }
    }

    private void share(String text) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            // The chooser lets the user pick the app each time.
            startActivity(Intent.createChooser(sendIntent, "Share Location"));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private boolean isOnline() {
        try {
            NetworkInfo netInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A network that is still connecting counts as online; any exception gives false, so
            // getAddress answers with its "No connection" text.
            return netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return false;
    }
}
