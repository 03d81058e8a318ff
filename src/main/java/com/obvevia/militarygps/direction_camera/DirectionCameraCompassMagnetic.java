/*
 * Reads the accelerometer and magnetometer, smooths both with a low-pass filter, works out
 * azimuth, pitch and roll, and passes the azimuth on to four outputs: a compass arrow, a text
 * showing degrees and heading, the map camera's bearing and a "blue eye" marker on the activity's
 * mainFrg. mainFrg.canRotateMap decides which of them turn: when it is true the map bearing and
 * the arrow follow the heading and the eye stays at 0; when it is false the arrow stays at 0 and
 * the eye turns. Accelerometer readings also move a leveler image and an info view, but only after
 * setZeroForAccelerometer has stored a zero position. The view setters are meant to be called
 * before start; stop unregisters both sensors.
 */
package com.obvevia.militarygps.direction_camera;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.common.SensorCompass;
import com.obvevia.militarygps.direction_camera.utils.CustomTypefaceSpan;
import com.obvevia.militarygps.direction_camera.utils.UnitConverter;

import java.util.Locale;

public class DirectionCameraCompassMagnetic implements SensorEventListener {
    private DirectionCameraPrepareActivity context;
    private SensorManager sensorManager;
    private Sensor gsensor;
    private Sensor msensor;
    /**
     * Both filtered vectors start at zero, so after start they build up toward the real readings
     * over many events.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    /**
     * Last target angle of the arrow animation, used as the starting point of the next one.
     */
    private float currentAzimuthCompass = 0f;
    private float currentAzimuthArrow = 0f;
    private TextView azimuthTextView;
    private ImageView arrowImageView;
    private int cordLength;
    private ImageView imgLeveler;
    private View viewInfo;
    private TextView txtXY;
    private float cordScale;
    private float relativeX;
    private float relativeY;
    private float zeroX = 0f;
    private float zeroY = 0f;
    /**
     * The leveler and the X/Y text update only once this is true, which happens 100 ms after
     * setZeroForAccelerometer.
     */
    boolean allow_translation = false;
    private float translatedX = 0f;
    private float translatedY = 0f;
    private float pitch;
    private float roll;
    private float zeroPitch = 0f;
    private float zeroRoll = 0f;

    public DirectionCameraCompassMagnetic(DirectionCameraPrepareActivity givenContext) {
        // If anything here fails the exception is recorded and the sensor fields stay null, so the
        // later calls in start and stop fail inside their own catch blocks.
        try {
            context = givenContext;
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void start() {
        try {
            // Both sensors send to this one listener at game rate; onSensorChanged tells them
            // apart by sensor type.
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

    private void adjustCompass(float azimuth_) {
        try {
            if (arrowImageView == null) return;

            // When the map does not rotate, the arrow is held at north (0).
            if (context.mainFrg.canRotateMap == false) azimuth_ = 0;

            // Skips creating an animation when the arrow is already at 0 and should stay there.
            if (currentAzimuthCompass == 0f && azimuth_ == 0f) return;

            float fromAzimuth = SensorCompass.shortWayFrom(currentAzimuthCompass, azimuth_);

            // Start and end angles are negated, so the image turns opposite to the device heading;
            // the start angle comes from SensorCompass.shortWayFrom applied to the previous and
            // new values.
            Animation animation = new RotateAnimation(
                    -fromAzimuth,
                    -azimuth_,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            currentAzimuthCompass = azimuth_;
            animation.setDuration(500);
            animation.setRepeatCount(0);
            // fillAfter keeps the final rotation after the 500 ms animation ends; each new sensor
            // event starts a new animation that replaces the current one.
            animation.setFillAfter(true);

            arrowImageView.startAnimation(animation);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void adjustText() {
        try {
            if (azimuthTextView != null) {
                // Locale.US keeps the digits Western; the cast cuts off the fraction, so 359.7
                // shows as 359°.
                String degreeString = String.format(Locale.US, "%d°", (int) azimuth);
                String headingString = UnitConverter.headingSymbol((int) azimuth);
                SpannableString spannableString = new SpannableString(degreeString + "\n" + headingString);
                Typeface typeface = ResourcesCompat.getFont(NVApplication.getContext(), R.font.arialbd);
                // The span begins one character after the degree text to skip the newline. For
                // "45°" (3 chars) it covers from index 4 to the end of the heading, which is drawn
                // in the bold font.
                spannableString.setSpan(new CustomTypefaceSpan("", typeface), degreeString.length() + 1, degreeString.length() + 1 + headingString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                azimuthTextView.setText(spannableString);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void adjustGoogleMap(float value) {
        try {
            // Does nothing unless the map and a saved location exist and map rotation is on.
            if (context.mainFrg.googleMap == null || context.mainFrg.savedLocation == null || context.mainFrg.canRotateMap == false)
                return;

            // Keeps the saved location as target and the current zoom, and changes only the
            // bearing; moveCamera jumps without animation on every sensor event.
            CameraPosition pos = new CameraPosition.Builder()
                    .target(new LatLng(context.mainFrg.savedLocation.getLatitude(), context.mainFrg.savedLocation.getLongitude()))
                    .bearing(value)
                    .zoom(context.mainFrg.mapViewCurrentZoom)
                    .build();

            context.mainFrg.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void adjustBlueEye(float azimuth_) {
        try {
            // rotate the blue eye that shows the looking direction
            if (context.mainFrg.blueLookingEye == null) return;

            float value = azimuth_;

            // When the map rotates, the map bearing already shows the heading, so the eye is held
            // at 0.
            if (context.mainFrg.canRotateMap == true) value = 0;

            if (currentAzimuthArrow == 0f && value == 0f) return;

            float fromArrow = SensorCompass.shortWayFrom(currentAzimuthArrow, value);

            // The angles are not negated, unlike the arrow, so the eye turns the same way as the
            // heading.
            Animation animation = new RotateAnimation(
                    fromArrow,
                    value,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            currentAzimuthArrow = value;
            animation.setDuration(500);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);

            context.mainFrg.blueLookingEye.startAnimation(animation);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        try {
            // Locks on this listener, so the filter arrays and the angles are updated by one event
            // at a time.
            synchronized (this) {
                if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // Each new sample adds 3% to the filtered value. Starting from 0 under a
                    // steady 9.8, the value is about 4.9 after 23 samples (0.97^23 ≈ 0.5).
                    final float alpha = 0.97f;
                    mGravity[0] = alpha * mGravity[0] + (1 - alpha) * sensorEvent.values[0];
                    mGravity[1] = alpha * mGravity[1] + (1 - alpha) * sensorEvent.values[1];
                    mGravity[2] = alpha * mGravity[2] + (1 - alpha) * sensorEvent.values[2];

                    if (imgLeveler != null) {
                        float x;
                        float y;

                        // Dead zone: tilts under 0.3 on an axis leave the leveler at its rest
                        // position on that axis.
                        if (Math.abs(mGravity[0]) < 0.3f) {
                            x = relativeX;
                        } else {
                            // cordScale is cordLength / 20. Example: cordLength 400 gives 20 px
                            // per unit, so a gravity x of 2.0 moves the leveler 40 px from
                            // relativeX, clamped so it stays between 0 and cordLength.
                            x = relativeX + mGravity[0] * cordScale;
                            if (x < 0)
                                x = 0;
                            if (x + imgLeveler.getWidth() > cordLength)
                                x = cordLength - imgLeveler.getWidth();
                        }

                        if (Math.abs(mGravity[1]) < 0.3f) {
                            y = relativeY;
                        } else {
                            // The y reading is negated, so the leveler's screen movement runs
                            // opposite to the sensor's y-axis.
                            y = relativeY + -mGravity[1] * cordScale;
                            if (y < 0)
                                y = 0;
                            if (y + imgLeveler.getHeight() > cordLength)
                                y = cordLength - imgLeveler.getHeight();
                        }

                        // Offset from the rest position minus the stored zero. Once zeroed,
                        // holding the device at the same tilt as when the zero was taken gives 0.
                        translatedX = (x - zeroX) - relativeX;
                        translatedY = (y - zeroY) - relativeY;

                        // allow move target point
                        if (allow_translation) {
                            imgLeveler.setTranslationX(translatedX);
                            imgLeveler.setTranslationY(translatedY);
                            viewInfo.setTranslationX(translatedX);
                            viewInfo.setTranslationY(translatedY);
                        }
                    }
                }

                if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    final float alpha = 0.97f;
                    mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * sensorEvent.values[0];
                    mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * sensorEvent.values[1];
                    mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * sensorEvent.values[2];
                }

                // Runs after either sensor type, using the latest filtered values of both.
                float R[] = new float[9];
                float I[] = new float[9];
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                // getRotationMatrix returns false when it cannot build a matrix, for example when
                // the gravity vector is too small, so the first events after start may change
                // nothing.
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);
                    // getOrientation returns radians; after conversion the azimuth is in -180..180
                    // degrees.
                    azimuth = (float) Math.toDegrees(orientation[0]);
                    pitch = (float) Math.toDegrees(orientation[1]);
                    roll = (float) Math.toDegrees(orientation[2]);

                    if (allow_translation) {
                        // Roll is shown as X and pitch as Y, each relative to the angle stored
                        // when the zero was taken.
                        txtXY.setText(String.format(Locale.US, "X %.1f°\nY %.1f°", roll - zeroRoll, pitch - zeroPitch));
                    }

                    // Changes the range to 0..360, e.g. -90 becomes 270, before any output uses
                    // the value.
                    azimuth = (azimuth + 360) % 360;

                    adjustCompass(azimuth);
                    adjustText();
                    adjustGoogleMap(azimuth);
                    adjustBlueEye(azimuth);
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public float getAzimuth() {
        return azimuth;
    }

    public void setAzimuthTextView(TextView azimuthTextView) {
        try {
            this.azimuthTextView = azimuthTextView;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void setArrowImageView(ImageView arrowImageView) {
        try {
            this.arrowImageView = arrowImageView;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * cordLength is the size of the square area the leveler moves in; relativeX and relativeY are
     * its rest position. All of these must be set before accelerometer events can move it.
     */
    public void setLeveler(ImageView levelerImageView, View view, TextView txtXY, int cordLength, float relativeX, float relativeY) {
        try {
            this.cordLength = cordLength;
            this.viewInfo = view;
            this.txtXY = txtXY;
            this.imgLeveler = levelerImageView;
            cordScale = (float) cordLength / 20f;
            this.relativeX = relativeX;
            this.relativeY = relativeY;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Clears the zero values, stops translation, then after 100 ms stores the current offsets and
     * angles as the new zero. Because zeroX and zeroY are 0 during that wait, translatedX and
     * translatedY hold the raw offset from rest that gets stored.
     */
    public void setZeroForAccelerometer() {
        try {
            resetZeroForAccelerometer();

            allow_translation = false;

            // Handler() uses the looper of the calling thread, so this must be called on a thread
            // that has one, such as the main thread.
            new Handler().postDelayed(() -> {
                allow_translation = true;
                zeroX = translatedX;
                zeroY = translatedY;
                zeroPitch = pitch;
                zeroRoll = roll;
            }, 100);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Sets all zero references back to 0 but leaves allow_translation as it is, so a visible
     * leveler goes on moving, now measured from its raw rest position.
     */
    public void resetZeroForAccelerometer() {
        try {
            zeroX = 0f;
            zeroY = 0f;
            zeroPitch = 0f;
            zeroRoll = 0f;

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
