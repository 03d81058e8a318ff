/*
 * Robolectric tests for the metal detector screen. They send magnetometer events through a shadow
 * sensor manager and check the reading, the level image, sound, vibration, the switches, the
 * sensitivity slider, the calibration dialog and back handling. startScreen grants the camera
 * permission, adds a magnetic field sensor, gives every media source a 400 ms length and captures
 * the player the activity creates, all before the activity is built. By the tests' own comments,
 * the shown value is the field magnitude times the sensitivity times 0.02, held at 20 from below.
 */
package com.obvevia.militarygps.metal_detector;

import static com.obvevia.militarygps.Screens.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvevia.militarygps.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MetalDetectorMainActivityTest {

    private Sensor magnetometer;
    private ShadowSensorManager sensors;
    /**
     * The player the activity creates, caught by the create listener so tests can read its state.
     */
    private MediaPlayer sound;
    private ActivityController<MetalDetectorMainActivity> controller;
    private MetalDetectorMainActivity activity;

    @Before
    public void startScreen() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(magnetometer);
        // Every media source reports 400 ms with no preparation delay, so the shadow player can
        // prepare and play at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = player);
        controller = Robolectric.buildActivity(MetalDetectorMainActivity.class).setup();
        activity = controller.get();
    }

    private void field(float x, float y, float z) {
        // Sends one reading with the given x, y and z components to every registered listener.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{x, y, z}).build());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int levelImage() {
        // The resource id the level image's drawable was created from, compared with R.drawable
        // ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.l1)).getDrawable()).getCreatedFromResId();
    }

    private void setSwitch(int button, int label, boolean on) {
        // Clicks only when the label's selected state differs from the wanted one, so a call gives
        // the same result whatever state was restored.
        if (activity.findViewById(label).isSelected() != on) activity.findViewById(button).performClick();
    }

    @Test
    public void readingMovesTheLevelAndTheDigits() {
        assertEquals("00.00", text(R.id.mag_mes_value));
        field(18, 24, 0);   // 30 µT x sensitivity 70 x 0.02 = 42
        assertEquals("42.00", text(R.id.mag_mes_value));
        // The background digits show every segment, behind the value.
        assertEquals("88.88", text(R.id.mag_mes_bg));
        assertEquals(R.drawable.metal_detector_l7, levelImage());
        field(0, 0, 5);     // below the scale: shown as its floor, 20
        assertEquals("20.00", text(R.id.mag_mes_value));
        assertEquals(R.drawable.metal_detector_l0, levelImage());
        // 60 x 70 x 0.02 = 84. The level goes past the last image, so the top image l15 is shown.
        field(0, 0, 60);    // 84: level 21, shown as the top image
        assertEquals(R.drawable.metal_detector_l15, levelImage());
    }

    @Test
    public void saturationVibratesAndSoundsOnlyWhenSwitchedOn() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertNotNull(sound);
        setSwitch(R.id.soundBtn, R.id.soundOnTxt, true);
        setSwitch(R.id.vibrateBtn, R.id.vibrateOnTxt, true);
        // 200 x 70 x 0.02 = 280, far above the top, shown as 90.00, which is saturation.
        field(0, 0, 200);
        assertEquals("90.00", text(R.id.mag_mes_value));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(sound.isPlaying());
        assertTrue(sound.isLooping());
        // 40 x 70 x 0.02 = 56, below saturation, so the looping sound stops.
        field(0, 0, 40);
        assertFalse(sound.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));   // the 500 ms pulse ends
        setSwitch(R.id.soundBtn, R.id.soundOnTxt, false);
        setSwitch(R.id.vibrateBtn, R.id.vibrateOnTxt, false);
        // With both switches off, saturation must neither vibrate nor sound.
        field(0, 0, 200);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(sound.isPlaying());
    }

    @Test
    public void theAlarmSoundsAfterTheScreenWasLeftBeforeItEverSounded() {
        // EMULATE makes the shadow player keep the player state rules. The alarm must still play
        // after the pause, stop, start, resume cycle.
        shadowOf(sound).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        controller.pause().stop().start().resume();
        setSwitch(R.id.soundBtn, R.id.soundOnTxt, true);
        field(0, 0, 200);
        assertTrue(sound.isPlaying());
    }

    @Test
    public void switchesChangeAndAreKeptAcrossRecreation() {
        // Starting states are read, not assumed, so the test holds for either saved state.
        boolean soundOn = activity.findViewById(R.id.soundOnTxt).isSelected();
        boolean vibrateOn = activity.findViewById(R.id.vibrateOnTxt).isSelected();
        activity.findViewById(R.id.soundBtn).performClick();
        activity.findViewById(R.id.vibrateBtn).performClick();
        assertEquals(soundOn ? "OFF" : "ON", text(R.id.soundOnTxt));
        assertEquals(vibrateOn ? "OFF" : "ON", text(R.id.vibrateOnTxt));

        // The recreated activity must keep both flipped switches.
        activity = controller.recreate().get();
        assertEquals(!soundOn, activity.findViewById(R.id.soundOnTxt).isSelected());
        assertEquals(soundOn ? "OFF" : "ON", text(R.id.soundOnTxt));
        assertEquals(!vibrateOn, activity.findViewById(R.id.vibrateOnTxt).isSelected());
    }

    @Test
    public void sensitivitySliderChangesItsLabelAndTheReading() {
        SeekBar slider = activity.findViewById(R.id.sensitivitySeekBar);
        slider.setProgress(30);             // sensitivity = position + 20
        // The depth label shows the sensitivity: 30 + 20 = 50.
        assertEquals("50", text(R.id.depth_value));
        field(0, 30, 40);                   // 50 µT x 50 x 0.02 = 50
        assertEquals("50.00", text(R.id.mag_mes_value));

        activity = controller.recreate().get();   // the sensitivity is kept
        assertEquals("50", text(R.id.depth_value));
    }

    @Test
    public void lowAccuracyShowsCalibrationTipsDialog() {
        // High accuracy shows no calibration prompt. idle runs anything the callback posts.
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(findText(activity.getWindow().getDecorView(), "Calibrate your phone"));

        // Low accuracy shows the prompt, whose TIPS button opens a dialog with the tips message.
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(activity.getWindow().getDecorView(), "Calibrate your phone"));
        findText(activity.getWindow().getDecorView(), "TIPS").performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        assertNotNull(findText(tips.getWindow().getDecorView(), activity.getString(R.string.tips_message)));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        activity.onBackPressed();
        // A first press does not finish.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();          // the first press has expired
        assertFalse(activity.isFinishing());
        // 1.5 s is inside the two-second window, so this second press finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
