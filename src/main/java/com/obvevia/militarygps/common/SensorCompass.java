package com.obvevia.militarygps.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/**
 * Turns accelerometer and magnetometer readings into an azimuth from 0 to 360 degrees clockwise
 * from north (plus the declination a subclass adds) and turns the arrow it was given against it,
 * so the arrow keeps pointing north. Subclasses show each new azimuth or hand it on.
 */
public class SensorCompass implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor gSensor, mSensor;
    protected final float[] mGravity = new float[3];
    protected final float[] mGeomagnetic = new float[3];
    protected float azimuth = 0f;
    private float currentAzimuth = 0f;

    private View arrowImageView;

    public SensorCompass(Context context) {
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

    public float getAzimuth() {
        return azimuth;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!smooth(event)) return;

        float[] R = new float[9];
        float[] I = new float[9];
        if (!SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) return;
        float[] orientation = new float[3];
        SensorManager.getOrientation(R, orientation);
        azimuth = ((float) Math.toDegrees(orientation[0]) + declination() + 360) % 360;

        if (arrowImageView != null) {
            Animation an = new RotateAnimation(-shortWayFrom(currentAzimuth, azimuth), -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentAzimuth = azimuth;
            an.setDuration(500);
            an.setFillAfter(true);
            arrowImageView.startAnimation(an);
        }
        onNewAzimuth(azimuth);
    }

    /**
     * The angle equal to from, give or take a whole turn, that lies within 180 degrees of to: an
     * animation from it to to turns the short way, also across north.
     */
    public static float shortWayFrom(float from, float to) {
        if (to - from > 180f) return from + 360f;
        if (to - from < -180f) return from - 360f;
        return from;
    }

    /** Low-pass filter on the raw values; false (nothing to compute) for any other sensor. */
    protected boolean smooth(SensorEvent event) {
        float[] target = event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ? mGravity
                : event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ? mGeomagnetic : null;
        if (target == null) return false;
        for (int i = 0; i < 3; i++) target[i] = 0.97f * target[i] + (1 - 0.97f) * event.values[i];
        return true;
    }

    /** Degrees added to the magnetic azimuth: none unless a subclass knows the declination. */
    protected float declination() {
        return 0f;
    }

    /** Called with each new azimuth, after the arrow has turned. */
    protected void onNewAzimuth(float azimuth) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
