/*
 * Shows a location panel with latitude and longitude in three formats, altitude, an air-density
 * label, sun and moon rise, transit and set times, and weather and barometric pressure. Each
 * setLocation call redraws the coordinates and sun/moon times right away and asks
 * YahooWeatherHelper for weather. The weather result comes back through the listener field.
 * Pressure comes from the device barometer when one exists, and from weather data otherwise. The
 * isMetric flag in the singleton is read at each redraw. init registers the sensor and weather
 * listeners, and prepareToDestroy removes them.
 */
package com.obvevia.militarygps.gps_stamp_camera.widgets;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_stamp_camera.GPSStampCameraMainActivity;
import com.obvevia.militarygps.gps_stamp_camera.newUtils.SunMoonCalculator;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;
import com.obvevia.militarygps.gps_stamp_camera.utils.UnitConverter;
import com.obvevia.militarygps.gps_stamp_camera.weather.WeatherCallBack;
import com.obvevia.militarygps.gps_stamp_camera.weather.WeatherInfo;
import com.obvevia.militarygps.gps_stamp_camera.weather.YahooWeatherHelper;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class InfoView extends LinearLayout implements SensorEventListener {
    /**
     * Formats hours and minutes in 24-hour form for the sun and moon times, for example 07:05.
     */
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");

    private GPSStampCameraMainActivity activity;
    private Location location;
    private SensorManager mSensorManager;
    /**
     * Set once in init when a pressure sensor is found. From then on, weather updates leave the
     * pressure text to the sensor.
     */
    private boolean hadPressureSensor = false;
    private View layWeather;
    private TextView txtNoInet, txtTemp, txtHigh, txtLow, txtDensity, txtVisibility, txtSpeedDir;
    private TextView txtBarometricPressure, txtAltitude;
    private TextView txtTempType;
    private TextView latDmsTextView;
    private TextView lonDmsTextView;
    private TextView latDTextView;
    private TextView lonDTextView;
    private TextView latDmTextView;
    private TextView lonDmTextView;
    private TextView azimuthTextView;

    public InfoView(Context context) {
        super(context);
        init(context);
    }

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.END);
        // Right padding of 16dp, converted to pixels for the current screen density.
        setPadding(0, 0, (int) GPSStampCameraAppManager.getInstance().pxFromDp(16), 0);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gps_stamp_camera_dialog_info, this, true);

        latDmsTextView = findViewById(R.id.latDmsTextView);
        lonDmsTextView = findViewById(R.id.lonDmsTextView);
        latDTextView = findViewById(R.id.latDTextView);
        lonDTextView = findViewById(R.id.lonDTextView);
        latDmTextView = findViewById(R.id.latDmTextView);
        lonDmTextView = findViewById(R.id.lonDmTextView);
        azimuthTextView = findViewById(R.id.azimuthTextView);

        layWeather = findViewById(R.id.layWeather);
        txtNoInet = findViewById(R.id.txtNoInet);
        txtTemp = findViewById(R.id.txtTemp);
        txtTempType = findViewById(R.id.txtTempType);
        txtHigh = findViewById(R.id.txtHigh);
        txtLow = findViewById(R.id.txtLow);
        txtSpeedDir = findViewById(R.id.txtSpeedDir);
        txtVisibility = findViewById(R.id.txtVisibility);
        txtDensity = findViewById(R.id.txtDensity);
        txtBarometricPressure = findViewById(R.id.txtBarometricPressure);
        txtAltitude = findViewById(R.id.txtAlt);

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            Sensor mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

            if (mPressure != null) {
                hadPressureSensor = true;
                // SENSOR_DELAY_UI limits how often onSensorChanged rewrites the pressure text. The
                // registration stays active until prepareToDestroy unregisters it.
                mSensorManager.registerListener(this, mPressure, SensorManager.SENSOR_DELAY_UI);
            }
        }

        YahooWeatherHelper.getInstance().addWeatherListener(listener);
        // The button is selected when units are imperial, because it shows the inverse of
        // isMetric.
        findViewById(R.id.btnMetric).setSelected(!GPSStampCameraAppManager.getInstance().isMetric);
        findViewById(R.id.btnMetric).setOnClickListener(view1 -> {
            GPSStampCameraAppManager.getInstance().isMetric = !GPSStampCameraAppManager.getInstance().isMetric;
            view1.setSelected(!GPSStampCameraAppManager.getInstance().isMetric);
            // Redraws with the stored location so the altitude switches units right away. Weather
            // fields change only when the next weather update arrives.
            setLocation(location);
        });

        // Both buttons dereference activity, so setActivity must be called before they can be
        // clicked.
        findViewById(R.id.btnSms).setOnClickListener(view -> activity.btnSMS_Click());
        findViewById(R.id.btnShare).setOnClickListener(view -> activity.btnShare_Click());
    }

    public void setActivity(GPSStampCameraMainActivity activity) {
        this.activity = activity;
    }

    public void setHeading(float angle) {
        // The cast truncates rather than rounds: 359.9 shows as "359°".
        azimuthTextView.setText(String.format(Locale.US, "%d\u00b0", (int) angle));
    }

    /**
     * Reverses the registrations made in init: it drops the activity reference, removes the
     * weather listener from the shared helper and unregisters the sensor listener.
     */
    public void prepareToDestroy() {
        activity = null;

        YahooWeatherHelper.getInstance().removeWeatherListener(listener);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * Stores the location for later unit-toggle redraws. A null location shows dashes for the
     * coordinates and leaves the sun/moon times unchanged.
     */
    public void setLocation(Location location) {
        this.location = location;

        updateCoordinates(location);
        updateInfoLayout(location);
        YahooWeatherHelper.getInstance().updateWeather(location);
    }

    private void updateCoordinates(final Location location) {
        if (location == null) {
            latDmsTextView.setText("--:--");
            lonDmsTextView.setText("--:--");
            latDTextView.setText("--:--");
            lonDTextView.setText("--:--");
            latDmTextView.setText("--:--");
            lonDmTextView.setText("--:--");
        } else {
            latDmsTextView.setText(UnitConverter.convertLatitudeToDMS(location.getLatitude()));
            lonDmsTextView.setText(UnitConverter.convertLongitudeToDMS(location.getLongitude()));

            // %f always prints six decimals, so 48.8566 appears as "48.856600°".
            latDTextView.setText(String.format(Locale.US, "%f\u00b0", location.getLatitude()));
            lonDTextView.setText(String.format(Locale.US, "%f\u00b0", location.getLongitude()));

            latDmTextView.setText(UnitConverter.convertCoordinateToDMM(location.getLatitude()));
            lonDmTextView.setText(UnitConverter.convertCoordinateToDMM(location.getLongitude()));

            CharSequence txtAlt;
            double altVal = location.getAltitude();
            if (GPSStampCameraAppManager.getInstance().isMetric) {
                SpannableString spann = new SpannableString(String.format(Locale.US, "%.1f M", altVal));
                // Only the final character, the "M" unit, is drawn at 61% size. The imperial
                // branch shrinks the final two characters, "FT".
                spann.setSpan(new RelativeSizeSpan(.61f), spann.length() - 1, spann.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtAlt = spann;
            } else {
                SpannableString spann = new SpannableString(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(altVal)));
                spann.setSpan(new RelativeSizeSpan(.61f), spann.length() - 2, spann.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtAlt = spann;
            }
            txtAltitude.setText(txtAlt);

            // density is judged on the altitude in meters
            String txtDensity;
            // Example: an altitude of 4000 falls between the two thresholds and shows "LOW".
            // Anything below 3300, including negative values, shows "IN NORM".
            if (altVal >= 5500) {
                txtDensity = "VERY LOW";
            } else if (altVal >= 3300) {
                txtDensity = "LOW";
            } else {
                txtDensity = "IN NORM";
            }
            this.txtDensity.setText(txtDensity);
        }
    }

    /** updates info layout */
    private void updateInfoLayout(Location location) {
        if (location == null)
            return;

        // The current moment is taken in UTC, and its date and time fields are handed to the
        // calculator.
        DateTime dateTime = DateTime.now(DateTimeZone.UTC);
        int year = dateTime.getYear();
        int month = dateTime.getMonthOfYear();
        int day = dateTime.getDayOfMonth();
        int hour = dateTime.getHourOfDay();
        int minute = dateTime.getMinuteOfHour();
        int second = dateTime.getSecondOfMinute();

        // SunMoonCalculator receives coordinates in radians, so degrees are multiplied by pi/180.
        // For example, 90° becomes about 1.5708.
        double longitude = location.getLongitude() * (Math.PI / 180);
        double latitude = location.getLatitude() * (Math.PI / 180);
        try {
            SunMoonCalculator sunMoon = new SunMoonCalculator(year, month, day, hour, minute, second, longitude, latitude);
            sunMoon.calcSunAndMoon();

            // getDate yields an array whose first six entries getDateTimeGmt reads as year, month,
            // day, hour, minute and second in UTC.
            int sunRise[] = SunMoonCalculator.getDate(sunMoon.sun.rise);
            int sunTransit[] = SunMoonCalculator.getDate(sunMoon.sun.transit);
            int sunset[] = SunMoonCalculator.getDate(sunMoon.sun.set);

            int moonRise[] = SunMoonCalculator.getDate(sunMoon.moon.rise);
            int moonTransit[] = SunMoonCalculator.getDate(sunMoon.moon.transit);
            int moonset[] = SunMoonCalculator.getDate(sunMoon.moon.set);

            TextView txtSunRise = findViewById(R.id.txtSunRise);
            TextView txtSunTop = findViewById(R.id.txtSunTop);
            TextView txtSunSet = findViewById(R.id.txtSunSet);

            TextView txtMoonRise = findViewById(R.id.txtMoonRise);
            TextView txtMoonTop = findViewById(R.id.txtMoonTop);
            TextView txtMoonSet = findViewById(R.id.txtMoonSet);

            DateTime dt = getDateTimeGmt(sunRise);
            // Example: a sunrise at 05:30 UTC, on a device whose default zone is two hours ahead,
            // shows "07:30 LOC" over "05:30 GMT".
            txtSunRise.setText(String.format("%s LOC\n%s GMT", getDateTimeLocal(dt).toString(TIME_FORMATTER), dt.toString(TIME_FORMATTER)));

            dt = getDateTimeGmt(sunset);
            txtSunSet.setText(String.format("%s LOC\n%s GMT", getDateTimeLocal(dt).toString(TIME_FORMATTER), dt.toString(TIME_FORMATTER)));

            dt = getDateTimeGmt(sunTransit);
            txtSunTop.setText(String.format("%s LOC\n%s GMT", getDateTimeLocal(dt).toString(TIME_FORMATTER), dt.toString(TIME_FORMATTER)));

            dt = getDateTimeGmt(moonRise);
            txtMoonRise.setText(String.format("%s LOC\n%s GMT", getDateTimeLocal(dt).toString(TIME_FORMATTER), dt.toString(TIME_FORMATTER)));

            dt = getDateTimeGmt(moonset);
            txtMoonSet.setText(String.format("%s LOC\n%s GMT", getDateTimeLocal(dt).toString(TIME_FORMATTER), dt.toString(TIME_FORMATTER)));

            dt = getDateTimeGmt(moonTransit);
            txtMoonTop.setText(String.format("%s LOC\n%s GMT", getDateTimeLocal(dt).toString(TIME_FORMATTER), dt.toString(TIME_FORMATTER)));

        } catch (Exception e) {
            // Any failure, such as an out-of-range date field in the DateTime constructor, is sent
            // to Crashlytics. The six labels then keep whatever text they had.
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private DateTime getDateTimeGmt(int[] dd) {
        // Milliseconds are fixed at zero, so equal arrays always give equal instants.
        return new DateTime(dd[0], dd[1], dd[2], dd[3], dd[4], dd[5], 0, DateTimeZone.UTC);
    }

    private DateTime getDateTimeLocal(DateTime dt) {
        // The one-argument constructor places the same instant in Joda's default time zone, which
        // turns the UTC time into local time.
        return new DateTime(dt.getMillis());
    }

    /**
     * Package-visible so the same instance is both added and removed from YahooWeatherHelper.
     * Removal needs the identical object.
     */
    WeatherCallBack listener = new WeatherCallBack() {
        @Override
        public void updateFailed(WeatherInfo weatherInfo, boolean noInternetConnection) {
            // The red "No Internet Connection" message appears only when there is no weather data
            // yet and the weather block is still INVISIBLE. Once a weather update has been shown,
            // later failures leave the old values on screen.
            if (weatherInfo == null && noInternetConnection && layWeather.getVisibility() == View.INVISIBLE) {
                txtNoInet.setText("No Internet Connection");
                txtNoInet.setTextColor(Color.RED);
                txtNoInet.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void weatherUpdated(WeatherInfo weatherInfo) {
            // Weather-based pressure is used only on devices without a barometer. Otherwise
            // onSensorChanged owns this label.
            if (!hadPressureSensor) {
                try {
                    String txtPressure;
                    String txtMeasurement;
                    if (GPSStampCameraAppManager.getInstance().isMetric) {
                        txtPressure = String.format(Locale.US, "%s", weatherInfo.atmospherePressure);
                        txtMeasurement = " mbar";
                    } else {
                        txtPressure = String.format(Locale.US, "%.3f", UnitConverter.millibarsToPoundsPerInch(weatherInfo.atmospherePressure));
                        txtMeasurement = " in";
                    }

                    SpannableString spann = new SpannableString(txtPressure + txtMeasurement);
                    // The span covers only the unit suffix, including its leading space, and draws
                    // it at 76.4% size, so the number stays dominant.
                    spann.setSpan(new RelativeSizeSpan(.764f), txtPressure.length(), txtPressure.length() + txtMeasurement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txtBarometricPressure.setText(spann);
                } catch (Exception e) {
                    // If formatting or unit conversion fails, the label shows "N/A" instead of a
                    // stale value.
                    txtBarometricPressure.setText("N/A");
                    e.printStackTrace();
                }
            }

            // A successful update shows the weather block and removes the no-internet message, so
            // updateFailed will not show it again.
            layWeather.setVisibility(View.VISIBLE);
            txtNoInet.setVisibility(View.GONE);

            if (GPSStampCameraAppManager.getInstance().isMetric) {
                String txt = "C";
                txtTempType.setText(txt.toString());

                try {
                    // Weather temperatures pass through fahrenheitToCelcius in metric mode and are
                    // shown as received in imperial mode.
                    txt = String.format(Locale.US, "%d", UnitConverter.fahrenheitToCelcius(weatherInfo.conditionTemp));
                    txtTemp.setText(txt.toString());

                    txt = String.format(Locale.US, "L %d\u00b0", UnitConverter.fahrenheitToCelcius(weatherInfo.forecastLow));
                    txtLow.setText(txt.toString());

                    txt = String.format(Locale.US, "H %d\u00b0", UnitConverter.fahrenheitToCelcius(weatherInfo.forecastHigh));
                    txtHigh.setText(txt.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                txtTempType.setText("F");

                String txt = String.format(Locale.US, "%s", weatherInfo.conditionTemp);
                txtTemp.setText(txt.toString());

                txt = String.format(Locale.US, "L %s\u00b0", weatherInfo.forecastLow);
                txtLow.setText(txt.toString());

                txt = String.format(Locale.US, "H %s\u00b0", weatherInfo.forecastHigh);
                txtHigh.setText(txt.toString());
            }

            try {
                SpannableString spanSpeed;
                if (GPSStampCameraAppManager.getInstance().isMetric) {
                    try {
                        spanSpeed = new SpannableString(String.format(Locale.US, "%.0f km/h", UnitConverter.mphToKmh(weatherInfo.windSpeed)));
                        // Each span starts counting from the end of its string, so the length
                        // subtracted must equal the unit's length: 4 for "km/h", 2 for "km" and 3
                        // for "mph" and "mil".
                        spanSpeed.setSpan(new RelativeSizeSpan(.61f), spanSpeed.length() - 4, spanSpeed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtSpeedDir.setText(spanSpeed);

                        // The visibility text is parsed with Float.parseFloat. If it is not
                        // numeric, this throws, and the wind label set just before stays updated
                        // while visibility keeps its old value.
                        spanSpeed = new SpannableString(String.format(Locale.US, "%.0f km", UnitConverter.meterToKm(Float.parseFloat(weatherInfo.atmosphereVisibility))));
                        spanSpeed.setSpan(new RelativeSizeSpan(.61f), spanSpeed.length() - 2, spanSpeed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtVisibility.setText(spanSpeed);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    spanSpeed = new SpannableString(String.format(Locale.US, "%.0f mph", weatherInfo.windSpeed));
                    spanSpeed.setSpan(new RelativeSizeSpan(.61f), spanSpeed.length() - 3, spanSpeed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txtSpeedDir.setText(spanSpeed);

                    spanSpeed = new SpannableString(String.format(Locale.US, "%.0f mil", UnitConverter.meterToMiles(Float.parseFloat(weatherInfo.atmosphereVisibility))));
                    spanSpeed.setSpan(new RelativeSizeSpan(.61f), spanSpeed.length() - 3, spanSpeed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txtVisibility.setText(spanSpeed);
                }
            } catch (Exception ignored) {
            }
        }

    };

    /** handles pressure sensor */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The check on sensor type guards against events from any other sensor, since only the
        // pressure sensor is registered in init.
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            // The first value of a pressure event is in hectopascals, which equal millibars, so it
            // can be shown or converted without scaling.
            float mbars = event.values[0];

            SpannableString spann;
            String txtPressure;
            String txtMeasurement;
            if (GPSStampCameraAppManager.getInstance().isMetric) {
                // The sensor reading always shows three decimals, for example "1013.250 mbar".
                txtPressure = String.format(Locale.US, "%.3f", mbars);
                txtMeasurement = " mbar";
            } else {
                txtPressure = String.format(Locale.US, "%.3f", UnitConverter.millibarsToPoundsPerInch(mbars));
                txtMeasurement = " in";
            }

            spann = new SpannableString(txtPressure + txtMeasurement);
            spann.setSpan(new RelativeSizeSpan(.764f), txtPressure.length(), txtPressure.length() + txtMeasurement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtBarometricPressure.setText(spann);
        }
    }

    /**
     * Accuracy changes are ignored, and readings are shown whatever their reported accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
