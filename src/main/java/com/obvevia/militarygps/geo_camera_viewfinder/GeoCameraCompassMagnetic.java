/*
 * Turns accelerometer and magnetometer readings into a heading, pitch and roll, and pushes them to
 * the viewfinder widgets, the map camera and the sun and moon markers. The owner injects widgets
 * through the setters, then calls start to register for both sensors and stop to unregister. Each
 * sensor event smooths the raw vector. When a rotation matrix can be built, it recomputes the
 * angles and runs the adjust methods in a fixed order on the new heading. setLocation supplies the
 * sun and moon azimuths, and the zeroing methods shift the leveler readouts by a captured offset.
 */
package com.obvevia.militarygps.geo_camera_viewfinder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.common.SensorCompass;
import com.obvevia.militarygps.geo_camera_viewfinder.common.SunMoonCalculator;
import com.obvevia.militarygps.geo_camera_viewfinder.utils.UnitConverter;
import com.obvevia.militarygps.geo_camera_viewfinder.widgets.CompassView;
import com.obvevia.militarygps.geo_camera_viewfinder.widgets.RollerViewLeft;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class GeoCameraCompassMagnetic implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor gsensor;
    private Sensor msensor;
    /**
     * Low-pass filtered sensor vectors; they start at zero and are changed only in
     * onSensorChanged.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    /**
     * Heading in degrees, folded into [0, 360) before any adjust method reads it.
     */
    private float azimuth = 0f;
    private float currentAzimuth = 0f;
    /**
     * Last target angle of each rotation animation, used as the start of the next one so the views
     * turn from where they stopped.
     */
    private float currentAzimuthCompass = 0f;
    private float currentAzimuthArrow = 0f;
    private float currentAzimuthRollerViewRight = 0f;
    private TextView azimuthTextView;
    private CompassView horizontalCompass;
    private ImageView arrowImageView;
    private RollerViewLeft rollerViewLeft;
    private ImageView rollerViewRight;
    private GeoCameraPrepareActivity context;
    private boolean showHeadingSymbols = true;
    /**
     * skipLocation throttles setLocation. hasLocation turns on sun and moon placement in
     * adjustArrow once an astronomy calculation has succeeded.
     */
    private boolean skipLocation = false;
    private boolean hasLocation = false;
    /**
     * Sun and moon azimuths in degrees, computed in setLocation.
     */
    private float sunAngle;
    private float moonAngle;
    private float currentSunAzimuth = 0;
    private float currentMoonAzimuth = 0;
    private float roll;
    private float pitch;
    /**
     * Offsets captured by setZeroForAccelerometer and subtracted from pitch and roll before
     * display.
     */
    private float zeroPitch = 0;
    private float zeroRoll = 0;
    private TextView rollerViewYValue;
    private TextView rollerViewXValue;
    private View sunView;
    private View moonView;
    private ConstraintLayout.LayoutParams sunViewLP;
    private ConstraintLayout.LayoutParams moonViewLP;
    private View captureSunView;
    private View captureMoonView;
    private ConstraintLayout.LayoutParams captureSunViewLP;
    private ConstraintLayout.LayoutParams captureMoonViewLP;
    private ImageView captureMapCompassImg;
    private TextView captureAzimuthTextView;
    private TextView captureRollerViewYValue;
    private TextView captureRollerViewXValue;
    /**
     * When false, the levelers are not moved; setZeroForAccelerometer clears it for the 100 ms
     * before the new zero is captured.
     */
    boolean allowTranslation = true;

    public GeoCameraCompassMagnetic(GeoCameraPrepareActivity contexss) {
        try {
            sensorManager = (SensorManager) contexss.getSystemService(Context.SENSOR_SERVICE);
            gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            context = contexss;
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    public void start() {
        try {
            // Both sensors use the game rate. Each event updates only its own vector and combines
            // it with the stored value of the other.
            sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    public void stop() {
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    private void adjustArrow() {
        try {
            if (horizontalCompass != null) {
                horizontalCompass.setDegrees(azimuth);
            }

            // Sun and moon markers stay where they are until setLocation has computed their
            // azimuths.
            if (!hasLocation) {
                return;
            }
            // circleAngle places each marker on its circular constraint relative to the current
            // heading. Example: a sun at 180 with heading 90 gives 90; when the heading reaches
            // 180, the sun moves to 0.
            sunViewLP.circleAngle = sunAngle - azimuth;
            moonViewLP.circleAngle = moonAngle - azimuth;
            sunView.requestLayout();
            moonView.requestLayout();

            captureSunViewLP.circleAngle = sunAngle - azimuth;
            captureMoonViewLP.circleAngle = moonAngle - azimuth;
            captureSunView.requestLayout();
            captureMoonView.requestLayout();

            Animation animation = new RotateAnimation(-currentSunAzimuth, ((azimuth - sunAngle)), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentSunAzimuth = azimuth - sunAngle;
            animation.setDuration(500);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);

            animation = new RotateAnimation(-currentMoonAzimuth, ((azimuth - moonAngle)), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentMoonAzimuth = azimuth - moonAngle;
            animation.setDuration(500);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);

        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    private void adjustText() {
        try {
            String direction;
            // The suffix word follows the configured north setting, the same test that decides the
            // declination correction in onSensorChanged.
            if (context.configSettings.getNorth().equals(context.getResources().getString(R.string.trueNorth))) {
                direction = "TRUE";
            } else {
                direction = "MAGNETIC";
            }

            if (azimuthTextView != null) {
                if (showHeadingSymbols) {
                    azimuthTextView.setText(String.format(Locale.US, "%d°%s", (int) azimuth, UnitConverter.headingSymbol((int) azimuth), direction));
                } else {
                    azimuthTextView.setText(String.format(Locale.US, "%d°", (int) azimuth, direction));
                }
                // The direction word is appended after the formatted heading, and the capture
                // label copies the final text. captureAzimuthTextView must be set through the
                // three-argument setter before this runs.
                azimuthTextView.setText(azimuthTextView.getText() + " " + direction);
                captureAzimuthTextView.setText(azimuthTextView.getText());
            }
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        try {
            // Each new reading contributes 3% and the stored value keeps 97%. Starting from zero,
            // a steady 9.81 reading gives 0.29 after one event and reaches half its value after
            // about 23 events. This smooths jitter at the cost of lag.
            final float alpha = 0.97f;
            synchronized (this) {
                if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    mGravity[0] = alpha * mGravity[0] + (1 - alpha) * sensorEvent.values[0];
                    mGravity[1] = alpha * mGravity[1] + (1 - alpha) * sensorEvent.values[1];
                    mGravity[2] = alpha * mGravity[2] + (1 - alpha) * sensorEvent.values[2];
                }
                if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * sensorEvent.values[0];
                    mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * sensorEvent.values[1];
                    mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * sensorEvent.values[2];
                }

                float[] rotationMatrix = new float[9];
                float[] inclinationMatrix = new float[9];
                // Returns false while the filtered vectors cannot define an orientation, for
                // example while the magnetic vector is still zero after start. The event is then
                // dropped without updating any view.
                boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, mGravity, mGeomagnetic);
                if (success) {
                    float[] orientation = new float[3];
                    SensorManager.getOrientation(rotationMatrix, orientation);
                    // orientation contains: azimuth, pitch and roll
                    azimuth = (float) Math.toDegrees(orientation[0]);
                    // orientation[0] is in [-180, 180] degrees, so after this shift the heading
                    // can be negative or, with declination, past 360. It is folded only after the
                    // leveler labels are written. Example: -120 becomes -30, then (-30 + 360) %
                    // 360 gives 330.
                    azimuth += 90;
                    if (context.configSettings.getNorth().equals(context.getResources().getString(R.string.trueNorth))) {
                        if (context.mainFrg.geomagneticField != null) {
                            // Example: 10 degrees magnetic with a declination of 5 gives 15.
                            // Without a geomagnetic field on the map fragment, the magnetic
                            // heading is kept.
                            azimuth = azimuth + context.mainFrg.geomagneticField.getDeclination();
                        }
                    }
                    pitch = -(float) Math.toDegrees(orientation[1]) + 0;

                    // An orientation[2] of 0 gives -90, and one of -90 gives 0.
                    roll = -((float) Math.toDegrees(orientation[2]) + 90);

                    if (roll < -90) {
                        // fold back past -90, ex: -100 => -80
                        roll = roll + 2 * (-roll - 90);
                    }
                    // These labels are written on every valid event, even while allowTranslation
                    // is false. rollerViewYValue and rollerViewXValue are used without a null
                    // check, so setLeveler must run before start.
                    rollerViewYValue.setText(String.format(Locale.US, "%.1f°", roll - zeroRoll));
                    rollerViewXValue.setText(String.format(Locale.US, "%.1f°", pitch - zeroPitch));

                    // Positive offsets get an explicit plus sign: roll 12.34 with zero 2 shows
                    // "+10.3°". The capture labels show the same numbers without the sign, and
                    // zero shows no sign.
                    if (roll - zeroRoll > 0) {
                        rollerViewYValue.setText("+" + rollerViewYValue.getText());
                    }

                    if (pitch - zeroPitch > 0) {
                        rollerViewXValue.setText("+" + rollerViewXValue.getText());
                    }

                    captureRollerViewYValue.setText(String.format(Locale.US, "%.1f°", roll - zeroRoll));
                    captureRollerViewXValue.setText(String.format(Locale.US, "%.1f°", pitch - zeroPitch));


                    azimuth = (azimuth + 360) % 360;
                    // adjustArrow and adjustText read the azimuth field, while the others take it
                    // as an argument; all of them see the folded value.
                    adjustArrow();
                    adjustText();
                    adjustCompass(azimuth);
                    adjustGoogleMap(azimuth);
                    adjustBlueEye(azimuth);
                    // The levelers get the angles relative to the captured zero. The right one is
                    // passed the negated pitch, which adjustRightRollerView negates again.
                    if (allowTranslation) {
                        rollerViewLeft.setDegrees(roll - zeroRoll);
                        adjustRightRollerView(-(pitch - zeroPitch));
                    }
                }
            }
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    public void setAzimuthTextView(TextView azimuthTextView) {
        try {
            this.azimuthTextView = azimuthTextView;
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    public void setAzimuthTextView(TextView azimuthTextView, TextView captureAzimuthTextView, boolean showHeadingSymbols) {
        try {
            this.showHeadingSymbols = showHeadingSymbols;
            this.azimuthTextView = azimuthTextView;
            this.captureAzimuthTextView = captureAzimuthTextView;
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    public void setArrowImageView(ImageView arrowImageView, ImageView captureMapCompassImg) {
        try {
            this.arrowImageView = arrowImageView;
            this.captureMapCompassImg = captureMapCompassImg;
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    public void setHorizontalCompass(CompassView horizontalCompass) {
        try {
            this.horizontalCompass = horizontalCompass;
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    public void setLeveler(RollerViewLeft rollerViewLeft, TextView rollerViewYValue, ImageView rollerViewRight,
                           TextView rollerViewXValue,
                           TextView captureRollerViewYValue, TextView captureRollerViewXValue) {
        try {
            this.rollerViewLeft = rollerViewLeft;
            this.rollerViewRight = rollerViewRight;

            this.rollerViewYValue = rollerViewYValue;
            this.rollerViewXValue = rollerViewXValue;

            this.captureRollerViewYValue = captureRollerViewYValue;
            this.captureRollerViewXValue = captureRollerViewXValue;
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    public void setSunView(View sunView, View captureSunView) {
        try {
            this.sunView = sunView;
            this.captureSunView = captureSunView;
            sunViewLP = (ConstraintLayout.LayoutParams) sunView.getLayoutParams();
            captureSunViewLP = (ConstraintLayout.LayoutParams) captureSunView.getLayoutParams();
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    public void setMoonView(View moonView, View captureMoonView) {
        try {
            this.moonView = moonView;
            this.captureMoonView = captureMoonView;

            moonViewLP = (ConstraintLayout.LayoutParams) moonView.getLayoutParams();
            captureMoonViewLP = (ConstraintLayout.LayoutParams) captureMoonView.getLayoutParams();
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    public void setLocation(Location currentLocation) {
        // After a location is accepted, further ones are ignored for 600000 ms. skipLocation is
        // set before the calculation, so a failed calculation also waits out the delay. The
        // Handler binds to the calling thread's Looper, so this must be called on a thread that
        // has one.
        if (skipLocation) {
            return;
        }
        if (currentLocation == null) {
            return;
        }

        skipLocation = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                skipLocation = false;
            }
        }, 600000);

        try {
            Calendar c = Calendar.getInstance();
            // The calculator gets the current UTC date and time. Calendar.MONTH is zero-based,
            // hence the +1, and longitude and latitude are passed in radians.
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            SunMoonCalculator sunMoon = new SunMoonCalculator(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND),
                    (currentLocation.getLongitude() * Math.PI / 180),
                    (currentLocation.getLatitude() * Math.PI / 180));
            sunMoon.calcSunAndMoon();
            // Azimuths come back in radians and are stored in degrees, the unit adjustArrow
            // compares with the heading.
            sunAngle = (float) (sunMoon.sun.azimuth * (180 / Math.PI));
            moonAngle = (float) (sunMoon.moon.azimuth * (180 / Math.PI));
            hasLocation = true;
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    private void adjustGoogleMap(float azi) {
        try {
            // The map follows the heading only when the map exists, a saved location is known and
            // rotation is allowed. moveCamera jumps without animation, keeping the saved target
            // and the current zoom.
            if (context.mainFrg.googleMap == null || context.mainFrg.savedLocation == null || !context.mainFrg.canRotateMap) {
                return;
            }
            CameraPosition oldPos = new CameraPosition.Builder()
                    .target(new LatLng(context.mainFrg.savedLocation.getLatitude(), context.mainFrg.savedLocation.getLongitude()))
                    .bearing(azi)
                    .zoom(context.mainFrg.mapViewCurrentZoom)
                    .build();
            context.mainFrg.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(oldPos));
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    private void adjustBlueEye(float azi) {
        try {
            if (context.mainFrg.blueLookingEyeLyt == null) {
                return;
            }
            // When the map rotates with the heading, the eye stays at 0; otherwise the eye turns
            // to the heading.
            if (context.mainFrg.canRotateMap) {
                azi = 0;
            }
            // Skipping when both the old and new angles are 0 avoids restarting an animation on
            // every event while nothing changes.
            if (currentAzimuthArrow == 0 && azi == 0) {
                return;
            }
            // The start angle comes from SensorCompass.shortWayFrom with the previous and new
            // targets. The same animation drives the eye and its capture copy, so both layouts
            // must exist.
            float fromArrow = SensorCompass.shortWayFrom(currentAzimuthArrow, azi);
            Animation animation = new RotateAnimation(fromArrow, azi, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentAzimuthArrow = azi;
            animation.setDuration(500);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);
            context.mainFrg.blueLookingEyeLyt.startAnimation(animation);
            context.mainFrg.captureBlueLookingEyeLyt.startAnimation(animation);
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    private void adjustCompass(float azi) {
        try {
            if (arrowImageView == null && captureMapCompassImg != null) {
                return;
            }
            // The arrow is the opposite case to the eye: it stays at 0 unless the map rotates, and
            // then it turns by the negated heading. Example: heading 30 rotates it to -30.
            if (!context.mainFrg.canRotateMap) {
                azi = 0;
            }
            if (currentAzimuthCompass == 0 && azi == 0) {
                return;
            }
            float fromAzimuth = SensorCompass.shortWayFrom(currentAzimuthCompass, azi);
            Animation animation = new RotateAnimation(-fromAzimuth, -azi, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentAzimuthCompass = azi;
            animation.setDuration(500);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);
            arrowImageView.startAnimation(animation);
            captureMapCompassImg.startAnimation(animation);
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }


    private void adjustRightRollerView(float azi) {
        try {
            if (rollerViewRight == null) {
                return;
            }
            // Rotates to minus the argument. Since onSensorChanged passes -(pitch - zeroPitch),
            // the image ends at pitch - zeroPitch. Example: pitch 5 with zero 0 rotates to 5
            // degrees, starting from the previous target.
            Animation animation = new RotateAnimation(-currentAzimuthRollerViewRight, -azi, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentAzimuthRollerViewRight = azi;
            animation.setDuration(500);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);
            rollerViewRight.startAnimation(animation);
        } catch (Exception o) {
            NVApplication.firebaseCrashlytics.recordException(o);
        }
    }

    public void setZeroForAccelerometer() {
        // Zeroing runs in two steps. The reset freezes the levelers and clears the offsets. After
        // 100 ms, the latest pitch and roll, still computed meanwhile, become the new zero and the
        // levelers resume. Like setLocation, this needs a thread with a Looper.
        resetZeroForAccelerometer();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                allowTranslation = true;
                zeroPitch = pitch;
                zeroRoll = roll;
            }
        }, 100);
    }

    public void resetZeroForAccelerometer() {
        // Called alone, this leaves the levelers frozen while the labels show raw angles, until
        // setZeroForAccelerometer's delayed step runs.
        allowTranslation = false;
        zeroPitch = 0;
        zeroRoll = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
