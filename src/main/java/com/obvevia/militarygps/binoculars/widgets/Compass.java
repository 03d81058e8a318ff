package com.obvevia.militarygps.binoculars.widgets;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Magnetic heading from the accelerometer and the magnetometer, 0..360 degrees clockwise from
 * north. Turns the arrow image against the heading and tells its listeners of each new heading
 * and of sensor accuracy changes.
 */
public class Compass implements SensorEventListener {

    public interface OnCompassAzimuthChanged {
        void onCompassAzimuthChanged(float azimuth);
    }

    public interface OnCompassAccuracyChanged {
        void onCompassAccuracyChanged(Sensor sensor, int accuracy);
    }

    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final SensorManager sensorManager;
    private final Sensor gSensor, mSensor;
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private boolean hasGravity, hasGeomagnetic;
    private float azimuth = 0f, currentAzimuth = 0f;

    private ImageView arrowImageView;
    private OnCompassAzimuthChanged onCompassAzimuthChanged;
    private OnCompassAccuracyChanged onCompassAccuracyChanged;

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

    public void setOnCompassAzimuthChanged(OnCompassAzimuthChanged listener) {
        this.onCompassAzimuthChanged = listener;
    }

    public void setOnCompassAccuracyChanged(OnCompassAccuracyChanged listener) {
        this.onCompassAccuracyChanged = listener;
    }

    public float getAzimuth() {
        return azimuth;
    }

    /**
     * The nearest of the eight compass points, e.g. 100 degrees gives "E" and 340 gives "N".
     */
    public String getDirection() {
        return DIRECTIONS[(int) (((azimuth + 22.5f) % 360) / 45)];
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // low-pass filter on the raw values; the first reading of each sensor is taken as it is
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            smooth(mGravity, event.values, hasGravity);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            smooth(mGeomagnetic, event.values, hasGeomagnetic);
            hasGeomagnetic = true;
        } else {
            return;
        }
        if (!hasGravity || !hasGeomagnetic) return;

        float[] R = new float[9];
        float[] I = new float[9];
        if (!SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) return;
        float[] orientation = new float[3];
        SensorManager.getOrientation(R, orientation);
        azimuth = ((float) Math.toDegrees(orientation[0]) + 360) % 360;

        if (arrowImageView != null) {
            Animation an = new RotateAnimation(-currentAzimuth, -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentAzimuth = azimuth;
            an.setDuration(500);
            an.setRepeatCount(0);
            an.setFillAfter(true);
            arrowImageView.startAnimation(an);
        }
        if (onCompassAzimuthChanged != null) onCompassAzimuthChanged.onCompassAzimuthChanged(azimuth);
    }

    private static void smooth(float[] target, float[] values, boolean hasValue) {
        for (int i = 0; i < 3; i++) target[i] = hasValue ? 0.97f * target[i] + 0.03f * values[i] : values[i];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (onCompassAccuracyChanged != null) onCompassAccuracyChanged.onCompassAccuracyChanged(sensor, accuracy);
    }
}
