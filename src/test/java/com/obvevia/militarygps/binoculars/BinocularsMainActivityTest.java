/*
 * Exercises the binoculars camera screen under Robolectric: held zoom buttons, the exposure and
 * saturation sliders, the colour effect cycle, reset, the compass with its sun and moon markers,
 * the rise/top/set panel, photo and video capture, the storage permission path and the gallery.
 * Before each test, setUp configures a back camera and two sensors and moves the Pictures folder.
 * start() builds the activity. The helpers then drive it with clicks, timed touches, simulated
 * fixes and sensor events, idling the main looper after each so posted work runs. Camera state is
 * read from the shared parameters object, stored state from the "Binoculars" preferences and saved
 * files from Pictures/Binoculars. Tests that fix the Joda clock rely on tearDown to release it.
 */
package com.obvevia.militarygps.binoculars;

import static com.obvevia.militarygps.Screens.findText;
import static com.obvevia.militarygps.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Screens;
import com.obvevia.militarygps.binoculars.utils.BinocularsFileManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BinocularsMainActivityTest {

    private Application app;
    /**
     * Assertions read zoom index and exposure compensation back from this object after the
     * activity has changed them.
     */
    private Camera.Parameters camera;
    private ShadowSensorManager sensors;
    private Sensor accelerometer, magnetometer;
    private ActivityController<BinocularsMainActivity> controller;
    private BinocularsMainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // a back camera with three optical zoom steps (1x, 2x, 4x) and exposure steps -12..12;
        // the shadow keeps these parameters for every later open of camera 0
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera device = Camera.open(0);
        camera = device.getParameters();
        // max-zoom 2 is the highest index into the three zoom ratios, so getZoom() returns 0, 1 or
        // 2 for 1x, 2x and 4x.
        camera.set("zoom-supported", "true");
        camera.set("zoom-ratios", "100,200,400");
        camera.set("max-zoom", "2");
        camera.set("min-exposure-compensation", "-12");
        camera.set("max-exposure-compensation", "12");
        shadowOf(camera).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        // Stores the parameters for later opens, then releases the test's own handle before the
        // activity runs.
        device.setParameters(camera);
        device.release();

        // Both sensors must be registered with the shadow manager before start(), so the activity
        // finds them and receives the events that heading() sends.
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        // Pictures is moved first and the file manager initialised after, so the manager takes its
        // paths from the moved folder that savedFiles() lists.
        Screens.phonePictures();
        BinocularsFileManager.getInstance().initPhotosPaths();
    }

    @After
    public void tearDown() {
        // Undoes setCurrentMillisFixed from the sun and moon tests, so later tests see the real
        // clock.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private void start() {
        controller = Robolectric.buildActivity(BinocularsMainActivity.class).setup();
        activity = controller.get();
        // Runs work posted during setup before the test reads the screen.
        idle(100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    /** Puts a finger on the view, keeps it there for millis (0: lifts it at once), lifts it. */
    private static void hold(View view, long millis) {
        // Down and up share t as their down time, and the up event carries the clock after idling,
        // so the view sees one gesture lasting millis. The final 200 ms lets the release handling
        // run.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        if (millis > 0) idle(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(200);
    }

    private int lamp(int id) {
        // The resource the drawable was created from tells whether the view shows on art or off
        // art.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private File[] savedFiles() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Binoculars").listFiles();
        // listFiles gives null while the folder doesn't exist, as before the first capture.
        return files == null ? new File[0] : files;
    }

    private void assertLamps(int on) {
        int[] ids = {R.id.standardLight, R.id.redLight, R.id.greenLight, R.id.yellowLight};
        int[] onArt = {R.drawable.binoculars_standard_light_on, R.drawable.binoculars_red_light_on,
                R.drawable.binoculars_green_light_on, R.drawable.binoculars_yellow_light_on};
        int[] offArt = {R.drawable.binoculars_standard_light_off, R.drawable.binoculars_red_light_off,
                R.drawable.binoculars_green_light_off, R.drawable.binoculars_yellow_light_off};
        // Only the lamp at index on (0 standard, 1 red, 2 green, 3 yellow) may show its on art;
        // the other three must show off art.
        for (int i = 0; i < 4; i++) assertEquals(i == on ? onArt[i] : offArt[i], lamp(ids[i]));
    }

    @Test
    public void holdingZoomButtonsZoomsUpToTheLimitAndBack() {
        start();
        // Zoom is printed six characters wide with three decimals, so " 1.000" has a leading space
        // and "45.000" does not.
        assertEquals(" 1.000 X ZOOM", text(R.id.txtZoom));

        // A 0 ms hold adds 0.01, too little to reach the next optical ratio, so the camera index
        // stays 0.
        hold(activity.findViewById(R.id.plusZoomButton), 0);   // a tap: one small step
        assertEquals(" 1.010 X ZOOM", text(R.id.txtZoom));
        assertEquals(0, camera.getZoom());

        // A 400 ms hold lands between 2x and 4x. The camera takes the largest ratio not above it,
        // index 1 (200), and the rest of the zoom is digital.
        hold(activity.findViewById(R.id.plusZoomButton), 400); // steps grow while held
        float zoom = Float.parseFloat(text(R.id.txtZoom).trim().split(" ")[0]);
        assertTrue(zoom > 2 && zoom < 4);
        assertEquals(1, camera.getZoom());                     // the optical step below it (2x)

        // Five seconds is enough to reach the 45x cap. Optical index 2 gives 4x and the remainder
        // is digital.
        hold(activity.findViewById(R.id.plusZoomButton), 5000);
        assertEquals("45.000 X ZOOM", text(R.id.txtZoom));     // the limit
        assertEquals(2, camera.getZoom());                     // 4x optical, the rest digital

        hold(activity.findViewById(R.id.minusZoomButton), 5000);
        assertEquals(" 1.000 X ZOOM", text(R.id.txtZoom));
        assertEquals(0, camera.getZoom());
    }

    @Test
    public void slidersSetExposureAndSaturationAndAreKept() {
        start();
        VerticalSeekBarProbe exposure = new VerticalSeekBarProbe(activity.findViewById(R.id.exposureSeekBar));
        VerticalSeekBarProbe saturation = new VerticalSeekBarProbe(activity.findViewById(R.id.saturationSeekBar));
        // Progress 50 is the midpoint of 0..100, which stands for exposure 0 and saturation 1.
        assertEquals(50, exposure.bar.getProgress());      // exposure 0
        assertEquals(50, saturation.bar.getProgress());    // saturation 1

        // dragTo measures from the top, but progress grows upward, so 0.25 from the top is 75 %
        // and 0.75 from the top is 25 %.
        exposure.dragTo(0.25f);                            // a quarter from the top: 75 %
        saturation.dragTo(0.75f);                          // 25 %
        assertEquals(75, exposure.bar.getProgress());
        assertEquals(25, saturation.bar.getProgress());
        // 75 % of -1.5..1.5 is +0.75. Scaled onto the camera's -12..12 range, that is 0.75 / 1.5 ×
        // 12 = 6.
        assertEquals(6, camera.getExposureCompensation()); // exposure +0.75 of -1.5..1.5 on -12..12

        // Recreating checks that the values were stored and that the new activity restores the
        // sliders from them. Saturation at 25 % is stored as 0.5, half of the midpoint value 1.
        activity = controller.recreate().get();
        idle(100);
        SharedPreferences stored = app.getSharedPreferences("Binoculars", Context.MODE_PRIVATE);
        assertEquals(0.75f, stored.getFloat("currentExp", 0), 0.001);
        assertEquals(0.5f, stored.getFloat("currentSat", 0), 0.001);
        assertEquals(75, ((SeekBar) activity.findViewById(R.id.exposureSeekBar)).getProgress());
        assertEquals(25, ((SeekBar) activity.findViewById(R.id.saturationSeekBar)).getProgress());
    }

    /** A finger on a vertical slider, at a fraction of its height from the top. */
    private static class VerticalSeekBarProbe {
        final SeekBar bar;

        VerticalSeekBarProbe(SeekBar bar) {
            this.bar = bar;
        }

        void dragTo(float fromTop) {
            // The bar needs a laid-out height, otherwise every y would be 0.
            assertTrue(bar.getHeight() > 0);
            float y = bar.getHeight() * fromTop;
            long t = SystemClock.uptimeMillis();
            // The finger goes down at the bottom row, moves to y and lifts at y; the final
            // position is what sets the progress.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() - 1, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, y, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
        }
    }

    @Test
    public void effectButtonCyclesTheColoursAndItsLampsAndIsKept() {
        start();
        // Standard is on at start. Each press turns on the next lamp and wraps from yellow back to
        // standard.
        assertLamps(0);
        click(R.id.btnEffect);
        assertLamps(1);   // red
        click(R.id.btnEffect);
        assertLamps(2);   // green

        // After recreate, the green choice must come back from storage.
        activity = controller.recreate().get();
        idle(100);
        assertLamps(2);
        click(R.id.btnEffect);
        assertLamps(3);   // yellow
        click(R.id.btnEffect);
        assertLamps(0);   // back to standard
    }

    @Test
    public void resetBringsZoomExposureSlidersAndEffectBack() {
        start();
        hold(activity.findViewById(R.id.plusZoomButton), 1000);
        // Dragging to the very top gives 100 %, the highest exposure, which is 12 on the camera.
        new VerticalSeekBarProbe(activity.findViewById(R.id.exposureSeekBar)).dragTo(0f);
        new VerticalSeekBarProbe(activity.findViewById(R.id.saturationSeekBar)).dragTo(0f);
        click(R.id.btnEffect);                                 // red
        assertEquals(12, camera.getExposureCompensation());
        assertTrue(camera.getZoom() > 0);

        // One reset brings zoom to 1x, exposure to 0, both sliders to the midpoint and the effect
        // to standard.
        click(R.id.discardButton);
        assertEquals(" 1.000 X ZOOM", text(R.id.txtZoom));
        assertEquals(0, camera.getZoom());
        assertEquals(0, camera.getExposureCompensation());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.exposureSeekBar)).getProgress());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.saturationSeekBar)).getProgress());
        assertLamps(0);
        // Recreating shows the reset was written to storage as well as to the views.
        activity = controller.recreate().get();
        idle(100);
        assertLamps(0);                                        // the stored effect too
    }

    private void location(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // A full second lets the fix pass through the location listener and update the screen.
        idle(1000);
    }

    /** A steady reading, long enough for the compass's smoothing to settle on it. */
    private void heading(float[] gravity, float[] field) {
        // Two hundred accelerometer and magnetometer pairs give the smoothing enough samples to
        // converge on these readings.
        for (int i = 0; i < 200; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(field).build());
        }
        idle(100);
    }

    private static float markerAngle(View marker) {
        Animation turn = marker.getAnimation();
        assertNotNull(turn);
        // The marker turns with a rotation animation, and its private mToDegrees field is the
        // angle the marker is heading to.
        return ReflectionHelpers.getField(turn, "mToDegrees");
    }

    private static int minutes(String time) {
        // Takes the HH:MM before the first space, so "03:43 GMT" gives 3 × 60 + 43 = 223.
        String[] hm = time.split(" ")[0].split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    @Test
    public void compassAndSunMoonFollowTheFixAndTheHeading() {
        // Greenwich, midsummer noon: the sun stands south (179°), 62° up; the moon is down
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 6, 21, 12, 0, DateTimeZone.UTC).getMillis());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        // The overlay opens before any fix exists, so it first shows the waiting text.
        click(R.id.sunMoonButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sunMoonLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waitingForLocationTextView).getVisibility());

        location(51.4769, -0.0005);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.waitingForLocationTextView).getVisibility());

        // lying flat, face up, top of the phone to the east: north is on its left
        heading(new float[]{0, 0, 9.81f}, new float[]{-20, 0, -40});
        // Gravity straight along the z axis means the phone lies flat. With this field the azimuth
        // works out to 90°, east.
        assertEquals("90°", text(R.id.compassAzimuthTextView));
        assertEquals("E", text(R.id.compassDirectionTextView));
        // the sun marker turns right of straight ahead by 179 - 90 degrees, fully drawn
        assertEquals(89.1f, markerAngle(activity.findViewById(R.id.sunImageView)), 0.5f);
        // The sun is above the horizon and drawn at full alpha; the moon is below it and dimmed to
        // 0.6.
        assertEquals(1.0f, activity.findViewById(R.id.sunImageView).getAlpha(), 0);
        assertEquals(0.6f, activity.findViewById(R.id.moonImageView).getAlpha(), 0.001);

        // top of the phone to the north: the sun is straight behind
        heading(new float[]{0, 0, 9.81f}, new float[]{0, 20, -40});
        assertEquals("N", text(R.id.compassDirectionTextView));
        // Facing north, the marker turns by 179 − 0 degrees.
        assertEquals(179.1f, markerAngle(activity.findViewById(R.id.sunImageView)), 0.5f);
    }

    @Test
    public void infoPanelShowsRiseTopAndSetOfSunAndMoon() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 6, 21, 12, 0, DateTimeZone.UTC).getMillis());
        // The default zone is saved and set to London so local times use summer time, one hour
        // ahead of GMT in June. The finally block restores it.
        DateTimeZone local = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/London"));
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            start();
            // Like the overlay, the panel shows a waiting text until the first fix arrives.
            click(R.id.infoButton);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.infoLayout).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.waitingForInfoLocationTextView).getVisibility());

            location(51.4769, -0.0005);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.timesLayout).getVisibility());
            // almanac, Greenwich 2024-06-21 (UT): sunrise 03:43, noon 12:02, sunset 20:21
            assertEquals(3 * 60 + 43, minutes(text(R.id.sunRiseGmtTextView)), 2);
            assertEquals(12 * 60 + 2, minutes(text(R.id.sunTopGmtTextView)), 2);
            assertEquals(20 * 60 + 21, minutes(text(R.id.sunSetGmtTextView)), 2);
            assertTrue(text(R.id.sunSetGmtTextView).endsWith(" GMT"));
            // Local rise is exactly 60 minutes after the GMT rise, because of the London summer
            // offset.
            assertEquals(minutes(text(R.id.sunRiseGmtTextView)) + 60, minutes(text(R.id.sunRiseLocTextView)));
            assertTrue(text(R.id.sunRiseLocTextView).endsWith(" LOC"));
            // full moon that night: it rises soon after sunset and culminates near midnight
            int moonRise = minutes(text(R.id.moonRiseGmtTextView));
            assertTrue(moonRise > 20 * 60 + 21 && moonRise < 21 * 60 + 30);
            int moonTop = minutes(text(R.id.moonTopGmtTextView));
            // Culmination near midnight can fall on either side of 00:00, so a late-evening time
            // and a time in the first hour both pass.
            assertTrue(moonTop > 23 * 60 || moonTop < 60);

            // A second press closes the panel.
            click(R.id.infoButton);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.infoLayout).getVisibility());
        } finally {
            DateTimeZone.setDefault(local);
        }
    }

    @Test
    public void photoIsSavedAndCounted() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // The count is singular for 0 and 1 and plural from 2 on.
        assertEquals("0 PHOTO", text(R.id.photosTextView));

        click(R.id.photoButton);
        assertEquals("1 PHOTO", text(R.id.photosTextView));
        idle(1000);
        click(R.id.photoButton);
        assertEquals("2 PHOTOS", text(R.id.photosTextView));
        assertEquals("0 VIDEO", text(R.id.videosTextView));
        File[] files = savedFiles();
        assertEquals(2, files.length);
        for (File file : files) {
            assertTrue(file.getName().endsWith(".jpg"));
            assertTrue(file.length() > 0);
        }
    }

    @Test
    public void videoIsRecordedBetweenTwoTapsAndCounted() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        start();
        // Video mode swaps the photo button for the video button.
        click(R.id.videoModeButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.photoButton).getVisibility());

        // The first tap starts recording and creates the file at once. Its name is VID_ followed
        // by an 8-digit date and a 6-digit time.
        click(R.id.videoButton);
        assertEquals(1, savedFiles().length);
        assertTrue(savedFiles()[0].getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        // While recording, the gallery is disabled and the effect button changes nothing.
        assertFalse(activity.findViewById(R.id.imgGallery).isEnabled());
        click(R.id.btnEffect);       // no effect change while recording
        assertLamps(0);

        // The second tap stops recording: the video is counted, the file has data, the gallery
        // works again and the duration shows zero.
        click(R.id.videoButton);
        assertEquals("1 VIDEO", text(R.id.videosTextView));
        assertEquals("0 PHOTO", text(R.id.photosTextView));
        assertTrue(savedFiles()[0].length() > 0);
        assertTrue(activity.findViewById(R.id.imgGallery).isEnabled());
        assertEquals("00:00:00", text(R.id.txtDuration));
    }

    @Test
    public void refusedStorageShowsWhyAndLeadsToSettingsGrantedRetriesTheShot() {
        start();
        // Without storage permission, the shot asks for it with request code 100 instead of
        // capturing.
        click(R.id.photoButton);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows the info panel with the capture permission text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layInfo).getVisibility());
        assertEquals(activity.getString(R.string.capture_permission), text(R.id.txtInfo));

        // The panel's open-settings button starts this package's app details settings and hides
        // the panel.
        findText(activity.findViewById(R.id.layInfo), activity.getString(R.string.binoculars_open_settings)).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.layInfo).getVisibility());

        // The permission is granted in the shadow as well as in the result, so the retried shot
        // can write. 1.2 s gives it time to save and be counted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(1200);
        assertEquals("1 PHOTO", text(R.id.photosTextView));
    }

    @Test
    public void galleryOpensTheSavedFiles() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Binoculars");
        folder.mkdirs();
        // Both files are made before start(), so the counters include them at launch.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "VID_20240101_100000.mp4"))) {
            out.write(new byte[]{1, 2, 3});
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "1718000000000.jpg"))) {
            out.write(new byte[]{1, 2, 3});
        }
        start();
        assertEquals("1 PHOTO", text(R.id.photosTextView));
        assertEquals("1 VIDEO", text(R.id.videosTextView));
        click(R.id.imgGallery);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(BinocularsGalleryActivity.class.getName(), open.getComponent().getClassName());

        BinocularsGalleryActivity gallery = Robolectric.buildActivity(BinocularsGalleryActivity.class, open).setup().get();
        androidx.recyclerview.widget.RecyclerView grid = gallery.findViewById(R.id.recView);
        // The grid must be measured and laid out before it creates view holders.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        assertEquals(2, grid.getAdapter().getItemCount());

        // newest first by name: the video (V...) sorts before the photo (1...)
        View videoCell = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, videoCell.findViewById(R.id.iconVideo).getVisibility());
        videoCell.findViewById(R.id.img).performClick();
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("content", play.getData().getScheme());
        assertTrue(play.getData().getPath().endsWith("VID_20240101_100000.mp4"));
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        View photoCell = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, photoCell.findViewById(R.id.iconVideo).getVisibility());
        photoCell.findViewById(R.id.img).performClick();
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        assertTrue(view.getData().getPath().endsWith("1718000000000.jpg"));

        // Close finishes the gallery.
        gallery.findViewById(R.id.btnClose).performClick();
        assertTrue(gallery.isFinishing());
    }
}
