package com.obvevia.militarygps.speedometer_gps_tools.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Turns accelerometer and magnetometer readings into a heading from 0 to 360 and shows it on the
 * views it was given: the arrow turns against it and the text shows the degrees, followed by the
 * compass point when asked.
 */
public class Compass implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor gSensor, mSensor;
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    private float currentAzimuth = 0f;

    private ImageView arrowImageView;
    private TextView azimuthTextView;
    private boolean showHeadingSymbol;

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

    public void setArrowImageView(ImageView arrowImageView) {
        this.arrowImageView = arrowImageView;
    }

    public void setAzimuthTextView(TextView azimuthTextView, boolean showHeadingSymbol) {
        this.azimuthTextView = azimuthTextView;
        this.showHeadingSymbol = showHeadingSymbol;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // sensors
    ////////////////////////////////////////////////////////////////////////////////////////////////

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
        azimuth = ((float) Math.toDegrees(orientation[0]) + 360) % 360;

        if (arrowImageView != null) {
            Animation an = new RotateAnimation(-currentAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentAzimuth = azimuth;
            an.setDuration(500);
            an.setFillAfter(true);
            arrowImageView.startAnimation(an);
        }
        if (azimuthTextView != null) {
            String text = String.format(Locale.US, "%d°", (int) azimuth);
            if (showHeadingSymbol) text += " " + UnitConverter.headingSymbol((int) azimuth);
            azimuthTextView.setText(text);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
