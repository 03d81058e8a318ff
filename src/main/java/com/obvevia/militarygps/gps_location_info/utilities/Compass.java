package com.obvevia.militarygps.gps_location_info.utilities;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import java.util.Locale;

/**
 * Turns accelerometer and magnetometer readings into an azimuth from 0 to 360 (true north once a
 * geomagnetic field is known) and shows it on the views it was given: the arrow turns, the azimuth
 * text shows degrees and the heading text the compass point.
 */
public class Compass implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor gSensor, mSensor;
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    private float currentAzimuth = 0f;

    private View arrowImageView;
    private TextView azimuthTextView, headingTextView;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void start() {
        sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void setArrowImageView(View arrowImageView) {
        this.arrowImageView = arrowImageView;
    }

    public void setAzimuthTextView(TextView azimuthTextView) {
        this.azimuthTextView = azimuthTextView;
    }

    public void setHeadingTextView(TextView headingTextView) {
        this.headingTextView = headingTextView;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // low-pass filter on raw sensor values
        float[] target = event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ? mGravity
                : event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ? mGeomagnetic : null;
        if (target == null) return;
        for (int i = 0; i < 3; i++) target[i] = 0.97f * target[i] + (1 - 0.97f) * event.values[i];

        float[] R = new float[9];
        float[] I = new float[9];
        if (!SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) return;
        float[] orientation = new float[3];
        SensorManager.getOrientation(R, orientation);
        azimuth = (float) Math.toDegrees(orientation[0]);
        azimuth += declination();
        azimuth = (azimuth + 360) % 360;

        if (arrowImageView != null) {
            Animation an = new RotateAnimation(-currentAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentAzimuth = azimuth;
            an.setDuration(500);
            an.setFillAfter(true);
            arrowImageView.startAnimation(an);
        }
        if (azimuthTextView != null) azimuthTextView.setText(String.format(Locale.US, "%d°", (int) azimuth));
        if (headingTextView != null) headingTextView.setText(UnitConverter.headingSymbol((int) azimuth));
    }

    /** Degrees added to the magnetic azimuth: the declination of the last fix, once known. */
    protected float declination() {
        GeomagneticField field = GPSLocationInfoAppManager.getInstance().geomagneticField;
        return field == null ? 0f : field.getDeclination();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
