package com.obvevia.militarygps.gps_status_data.satellites;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obvevia.militarygps.NVApplication;

/**
 * Turns accelerometer and magnetometer readings into a magnetic azimuth from 0 to 360 degrees and
 * hands each new one to its listener.
 */
public class Compass implements SensorEventListener {

    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    private CompassListener listener;
    private final SensorManager sensorManager;
    private final Sensor gSensor, mSensor;
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void setListener(CompassListener listener) {
        this.listener = listener;
    }

    public void start() {
        sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // low-pass filter on the raw values
            final float alpha = 0.97f;
            float[] target = event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ? mGravity
                    : event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ? mGeomagnetic : null;
            if (target == null)
                return;
            for (int i = 0; i < 3; i++)
                target[i] = alpha * target[i] + (1 - alpha) * event.values[i];

            float[] R = new float[9];
            float[] I = new float[9];
            if (!SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic))
                return;
            float[] orientation = new float[3];
            SensorManager.getOrientation(R, orientation);
            float azimuth = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
            if (listener != null)
                listener.onNewAzimuth(azimuth);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
