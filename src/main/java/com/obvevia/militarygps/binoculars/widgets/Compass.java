package com.obvevia.militarygps.binoculars.widgets;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.obvevia.militarygps.common.SensorCompass;

/**
 * The sensor compass (magnetic heading, 0..360 degrees clockwise from north) that tells its
 * listeners of each new heading and of sensor accuracy changes.
 */
public class Compass extends SensorCompass {

    public interface OnCompassAzimuthChanged {
        void onCompassAzimuthChanged(float azimuth);
    }

    public interface OnCompassAccuracyChanged {
        void onCompassAccuracyChanged(Sensor sensor, int accuracy);
    }

    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private boolean hasGravity, hasGeomagnetic;
    private OnCompassAzimuthChanged onCompassAzimuthChanged;
    private OnCompassAccuracyChanged onCompassAccuracyChanged;

    public Compass(Context context) {
        super(context);
    }

    public void setOnCompassAzimuthChanged(OnCompassAzimuthChanged listener) {
        this.onCompassAzimuthChanged = listener;
    }

    public void setOnCompassAccuracyChanged(OnCompassAccuracyChanged listener) {
        this.onCompassAccuracyChanged = listener;
    }

    /**
     * The nearest of the eight compass points, e.g. 100 degrees gives "E" and 340 gives "N".
     */
    public String getDirection() {
        return DIRECTIONS[(int) (((azimuth + 22.5f) % 360) / 45)];
    }

    /** The first reading of each sensor is taken as it is; no heading before both have read. */
    @Override
    protected boolean smooth(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            smooth(mGravity, event.values, hasGravity);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            smooth(mGeomagnetic, event.values, hasGeomagnetic);
            hasGeomagnetic = true;
        } else {
            return false;
        }
        return hasGravity && hasGeomagnetic;
    }

    private static void smooth(float[] target, float[] values, boolean hasValue) {
        for (int i = 0; i < 3; i++) target[i] = hasValue ? 0.97f * target[i] + 0.03f * values[i] : values[i];
    }

    @Override
    protected void onNewAzimuth(float azimuth) {
        if (onCompassAzimuthChanged != null) onCompassAzimuthChanged.onCompassAzimuthChanged(azimuth);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (onCompassAccuracyChanged != null) onCompassAccuracyChanged.onCompassAccuracyChanged(sensor, accuracy);
    }
}
