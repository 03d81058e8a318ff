package com.obvevia.militarygps.street_view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.obvevia.militarygps.NVApplication;

/**
 * Low-pass filters the accelerometer and magnetometer readings and turns the compass arrow
 * against the heading.
 */
public class CompassMagnetic implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor gsensor;
    private Sensor msensor;
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    private float currentAzimuth = 0f;
    private ImageView arrowImageView;

    public CompassMagnetic(Context context) {
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void start() {
        try {
            sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void stop() {
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void setArrowImageView(ImageView arrowImageView) {
        this.arrowImageView = arrowImageView;
    }

    private void adjustArrow(float azimuth_) {
        try {
            if (arrowImageView == null) return;
            Animation animation = new RotateAnimation(-currentAzimuth, -azimuth_,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentAzimuth = azimuth_;
            animation.setDuration(500);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);
            arrowImageView.startAnimation(animation);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        try {
            synchronized (this) {
                final float alpha = 0.97f;
                if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    for (int i = 0; i < 3; i++)
                        mGravity[i] = alpha * mGravity[i] + (1 - alpha) * sensorEvent.values[i];
                }
                if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    for (int i = 0; i < 3; i++)
                        mGeomagnetic[i] = alpha * mGeomagnetic[i] + (1 - alpha) * sensorEvent.values[i];
                }
                float R[] = new float[9];
                float I[] = new float[9];
                if (SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);
                    azimuth = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
                    adjustArrow(azimuth);
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
