/*
 * Turns accelerometer and magnetometer readings into a compass heading and pushes it to whichever
 * views were attached through the setters. Each sensor event smooths its vector and builds a
 * rotation matrix from both vectors. It then converts the matrix to a 0–360 azimuth, shifted by
 * declination when true north is chosen, and calls adjustArrow and adjustText. startHeading fixes
 * the current azimuth in an ArcView, which then shows the drift from it. setLocation, throttled,
 * computes sun and moon azimuths that adjustArrow places on circular constraints. Accuracy changes
 * of the magnetic sensor go out as local broadcasts.
 */
package com.obvevia.militarygps.gps_stamp_camera.newUtils;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.common.SensorCompass;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;
import com.obvevia.militarygps.gps_stamp_camera.utils.UnitConverter;
import com.obvevia.militarygps.gps_stamp_camera.widgets.InfoView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CompassMagnetic implements SensorEventListener {
    private Sensor gSensor, mSensor;
    private SensorManager sensorManager;
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    private float currentAzimuth = 0f;

    private TextView azimuthTextView;
    private InfoView infoView;
    private ImageView arrowImageView;
    private ArcView arcView;
    private View sunView, moonView, layStartHeading;
    private TextView txtStartHeading;
    private ConstraintLayout.LayoutParams sunViewLP, moonViewLP;
    private boolean arcViewVisible = false;

    private boolean skipLocation = false;
    private boolean hasLocation = false;
    private float sunAngle, moonAngle;

    public CompassMagnetic(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void start() {
        // At SENSOR_DELAY_GAME, events arrive faster than the 500 ms arrow animation, so each
        // event restarts it. stop removes this listener from both sensors at once.
        sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    private void adjustArrow() {
        if (arcView != null && arcViewVisible) arcView.setEndAngle(azimuth);

        if (arrowImageView == null) return;

        // sunViewLP and moonViewLP come from setSunView and setMoonView, which must run before a
        // location is accepted. The angles are relative to the device heading, so the icons shift
        // as the phone turns.
        if (hasLocation) {
            sunViewLP.circleAngle = sunAngle - azimuth;
            moonViewLP.circleAngle = moonAngle - azimuth;

            sunView.requestLayout();
            moonView.requestLayout();
        }

        // Turns the short way, so a heading that crosses north does not spin the arrow a full turn.
        Animation an = new RotateAnimation(-SensorCompass.shortWayFrom(currentAzimuth, azimuth), -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Storing the heading gives the next animation its starting point. The rotations are
        // negated so the image turns opposite to the heading, and setFillAfter keeps the final
        // rotation instead of snapping back.
        currentAzimuth = azimuth;
        an.setDuration(500);
        an.setRepeatCount(0);
        an.setFillAfter(true);

        arrowImageView.startAnimation(an);

        if (arcViewVisible) {
            // The text gets the exact opposite of the layout's rotation, and the layout is turned
            // by start minus current heading.
            txtStartHeading.setRotation(azimuth - arcView.getStartAngle());
            layStartHeading.setRotation(arcView.getStartAngle() - azimuth);
        }
    }

    private void adjustText() {
        if (azimuthTextView == null) return;

        // The cast truncates, so 359.7 shows as 359°. Locale.US keeps the digits ASCII, and the
        // heading symbol is appended at 90% size.
        String angle = String.format(Locale.US, "%d°", (int) azimuth);
        String heading = UnitConverter.headingSymbol((int) azimuth);

        SpannableString string = new SpannableString(angle + heading);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.9f);
        string.setSpan(sizeSpan, angle.length(), angle.length() + heading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        azimuthTextView.setText(string);
        if (infoView != null)
            infoView.setHeading(azimuth);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            // low-pass filter on raw sensor values
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each value keeps 97% of its old value and takes 3% of the new reading. The
                // arrays start at zero, so early readings are small, and getRotationMatrix can
                // return false; such an event updates nothing.
                mGravity[0] = 0.97f * mGravity[0] + (1 - 0.97f) * event.values[0];
                mGravity[1] = 0.97f * mGravity[1] + (1 - 0.97f) * event.values[1];
                mGravity[2] = 0.97f * mGravity[2] + (1 - 0.97f) * event.values[2];
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic[0] = 0.97f * mGeomagnetic[0] + (1 - 0.97f) * event.values[0];
                mGeomagnetic[1] = 0.97f * mGeomagnetic[1] + (1 - 0.97f) * event.values[1];
                mGeomagnetic[2] = 0.97f * mGeomagnetic[2] + (1 - 0.97f) * event.values[2];
            }

            // Every event, from either sensor, recomputes the matrix with the latest smoothed
            // value of the other sensor.
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimuth = (float) Math.toDegrees(orientation[0]);
                if (GPSStampCameraAppManager.getInstance().isTrueNorth && GPSStampCameraAppManager.getInstance().geomagneticField != null) {
                    azimuth += GPSStampCameraAppManager.getInstance().geomagneticField.getDeclination();
                }
                // getOrientation gives -180 to 180 degrees here. Adding 360 before the remainder
                // maps that range into 0 to 360: -30 becomes 330, and -178 with a declination of
                // -5 becomes 177.
                azimuth = (azimuth + 360) % 360;

                adjustArrow();
                adjustText();
            }
        }
    }

    public void setStartAngleViews(View layView, TextView txtView) {

        layStartHeading = layView;
        txtStartHeading = txtView;
    }

    public void setAzimuthTextView(TextView azimuthTextView) {
        this.azimuthTextView = azimuthTextView;
    }

    public void setInfoView(InfoView infoView) {
        this.infoView = infoView;
    }

    public void setArrowImageView(ImageView arrowImageView) {
        this.arrowImageView = arrowImageView;
    }

    public void setArcView(ArcView arcView) {
        this.arcView = arcView;
    }

    public void setSunView(View sunView) {
        this.sunView = sunView;
        sunViewLP = (ConstraintLayout.LayoutParams) sunView.getLayoutParams();
    }

    public void setMoonView(View moonView) {
        this.moonView = moonView;
        moonViewLP = (ConstraintLayout.LayoutParams) moonView.getLayoutParams();
    }

    /**
     * Requires setArcView and setStartAngleViews first. The current azimuth becomes the arc's
     * start, and the arc's rectangle is sized from its current dimensions.
     */
    public void startHeading() {
        txtStartHeading.setText(String.format(Locale.US, "%d", (int) azimuth));
        layStartHeading.setVisibility(View.VISIBLE);
        arcView.setStartAngle(azimuth);
        arcView.setVisibility(View.VISIBLE);
        arcViewVisible = true;
    }

    /**
     * Hides the views but leaves the arc's sweep as it was; once arcViewVisible is false,
     * adjustArrow stops updating the arc and the start-heading rotations.
     */
    public void stopHeading() {
        arcViewVisible = false;
        layStartHeading.setVisibility(View.INVISIBLE);
        arcView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Only the magnetic sensor is reported, and accuracy values other than these four send
            // no broadcast.
            switch (i) {
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.GPS_STAMP_CAMERA_COMPASS_UNCALIBRATED));
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                    LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.GPS_STAMP_CAMERA_COMPASS_CALIBRATED));
                    break;
            }
        }
    }

    public void setLocation(Location location) {
        // After one accepted location, further ones are dropped for 10 * 60 * 1000 ms, which is
        // ten minutes.
        if (skipLocation || location == null) return;
        skipLocation = true;

        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(() -> skipLocation = false, 10 * 60 * 1000);

        try {
            Calendar calendar = Calendar.getInstance();
            // The calculator gets the UTC date and time, a 1-based month (Calendar months start at
            // 0), and longitude and latitude in radians. Its azimuths come back in radians and are
            // converted to degrees below.
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

            SunMoonCalculator sunMoonCalculator = new SunMoonCalculator(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND),
                    location.getLongitude() * Math.PI / 180,
                    location.getLatitude() * Math.PI / 180);
            sunMoonCalculator.calcSunAndMoon();

            sunAngle = (float) (sunMoonCalculator.sun.azimuth * (180 / Math.PI));
            moonAngle = (float) (sunMoonCalculator.moon.azimuth * (180 / Math.PI));

            // Set only when the calculation completes. On an exception the old angles stay, and
            // skipLocation still blocks retries for ten minutes.
            hasLocation = true;
        } catch (Exception ignored) {
        }
    }
}
