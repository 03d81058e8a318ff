/*
 * Tests the night-mode camera screen with Robolectric shadows for the camera, the sensors and
 * runtime permissions. Setup registers one back-facing camera, grants the camera permission, and
 * adds an accelerometer and a magnetometer. start builds the activity and lays its window out at
 * 480×800, so sliders and the preview have real sizes for touches. Tests reach the camera through
 * the activity's private cameraLoader and read filter values from private fields by reflection.
 * They feed preview frames through the shadow camera's callback. Settings are checked in
 * UserDefaults after a pause, or by building a fresh activity after destroy.
 */
package com.obvevia.militarygps.night_mode_zoom;

import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.night_mode_zoom.utils.CameraLoader;
import com.obvevia.militarygps.night_mode_zoom.utils.CompassView;
import com.obvevia.militarygps.night_mode_zoom.utils.NightModeFileManager;
import com.obvevia.militarygps.night_mode_zoom.utils.UserDefaults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NightModeMainActivityTest {

    private Application app;
    private ShadowSensorManager sensors;
    private Sensor accelerometer, magnetometer;
    private ActivityController<NightModeMainActivity> controller;
    private NightModeMainActivity activity;
    private View root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Camera info is held statically by ShadowCamera, so it is cleared here to keep cameras
        // added by an earlier test out of this one.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The shadow sensor manager lets tests push sensor events straight to the screen's
        // listeners.
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private void start() {
        controller = Robolectric.buildActivity(NightModeMainActivity.class).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
        // Without this layout the seek bars would have no height, and the touch positions used
        // below would mean nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle(100);
    }

    private Camera camera() {
        // The loader's camera changes when the screen switches cameras, so callers fetch it each
        // time instead of keeping it.
        CameraLoader loader = ReflectionHelpers.getField(activity, "cameraLoader");
        return loader.getCamera();
    }

    private <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** A grey-blue preview frame from the camera (NV21, the preview size). */
    private void frame() {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // An NV21 frame is width × height luma bytes followed by half as many interleaved chroma
        // bytes. For a 640×480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 90);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 150);
        // The frame goes to the preview callback the screen registered, as if the camera had
        // produced it.
        shadowOf(camera()).invokePreviewCallback(nv21);
    }

    /** The resource the image view shows, 0 for a picture loaded from a file. */
    private static int shownResource(ImageView view) {
        // getCreatedFromResId is 0 when the drawable was not loaded from a resource, for example a
        // bitmap decoded from a file.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, int action, float x, float y) {
        // Both timestamps are now; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(View view, float fromX, float toX) {
        // One move between the down and the up is enough for the roller to see the full horizontal
        // distance.
        touch(view, MotionEvent.ACTION_DOWN, fromX, 10);
        touch(view, MotionEvent.ACTION_MOVE, toX, 10);
        touch(view, MotionEvent.ACTION_UP, toX, 10);
    }

    private File folder() {
        // The folder is the public pictures directory plus the folder name resource, which is
        // where captures are expected.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.night_mode_folder_name));
    }

    @Test
    public void zoomRollerSplitsZoomBetweenCameraAndPictureAndStaysInRange() {
        start();
        Camera.Parameters p = camera().getParameters();
        // Sets zoom support directly: max-zoom 2 with ratios 100, 150 and 200 gives camera steps
        // of 1×, 1.5× and 2×.
        p.set("zoom-supported", "true");
        p.set("max-zoom", "2");
        p.set("zoom-ratios", "100,150,200");
        camera().setParameters(p);
        View roller = activity.findViewById(R.id.roll);

        drag(roller, 100, 150);     // 50 px = +0.5
        assertEquals("1.500", text(root, R.id.txtZoom));
        assertEquals(0, camera().getParameters().getZoom());
        // 250 px more raise 1.5 to 4.0. The camera takes its top step, index 2 (2×), and the
        // remaining 4 / 2 = 2 goes into the scale filter's x and y entries, indexes 0 and 5 of its
        // matrix.
        drag(roller, 100, 350);     // 4x: the camera's top ratio (2x) and the picture scaled 2x
        assertEquals("4.000", text(root, R.id.txtZoom));
        assertEquals(2, camera().getParameters().getZoom());
        float[] transform = field(field(activity, "scaleFilter"), "transform3D");
        assertEquals(2.0f, transform[0], 1e-4);
        assertEquals(2.0f, transform[5], 1e-4);

        // A 9000 px drag would add far more than the top, so the zoom stops at 45; dragging back
        // stops at 1.
        drag(roller, 0, 9000);
        assertEquals("45.000", text(root, R.id.txtZoom));
        drag(roller, 9000, 0);
        assertEquals("1.000", text(root, R.id.txtZoom));

        // kept for the next visit
        drag(roller, 100, 300);
        controller.pause();
        assertEquals(3.0f, UserDefaults.getFloat(activity, "currentZoom", 0f), 1e-4);
    }

    @Test
    public void exposureAndSaturationSlidersSetTheFilters() {
        start();
        View exposure = activity.findViewById(R.id.exposureSeekBar);
        View saturation = activity.findViewById(R.id.saturationSeekBar);
        // At start, exposure is 0 and saturation 1.
        assertEquals(0f, (float) field(field(activity, "exposureFilter"), "exposure"), 1e-4);
        assertEquals(1f, (float) field(field(activity, "saturationFilter"), "saturation"), 1e-4);

        // upright: the top is the maximum
        touch(exposure, MotionEvent.ACTION_DOWN, 20, exposure.getHeight() / 2f);
        touch(exposure, MotionEvent.ACTION_UP, 20, exposure.getHeight() / 2f);
        assertEquals(2.5f, (float) field(field(activity, "exposureFilter"), "exposure"), 1e-4);
        // A touch at the top gives saturation its highest value, 2, and moving past the bottom
        // stops at 0.
        touch(saturation, MotionEvent.ACTION_DOWN, 20, 0);
        assertEquals(2f, (float) field(field(activity, "saturationFilter"), "saturation"), 1e-4);
        touch(saturation, MotionEvent.ACTION_MOVE, 20, saturation.getHeight() + 50);
        assertEquals(0f, (float) field(field(activity, "saturationFilter"), "saturation"), 1e-4);
    }

    @Test
    public void colourAndWhiteBalanceButtonsSwitchFiltersAndAreKept() {
        start();
        // No colour is selected at start, and the tint's intensity is 0.
        assertTrue(activity.findViewById(R.id.btnNoColor).isSelected());
        assertEquals(0f, (float) field(field(activity, "monochromeFilter"), "intensity"), 1e-4);

        activity.findViewById(R.id.btnGreen).performClick();
        Object tint = field(activity, "monochromeFilter");
        assertEquals(1f, (float) field(tint, "intensity"), 1e-4);
        // Green sets the tint's RGBA colour to pure green with intensity 1, and the colour buttons
        // select one at a time.
        assertTrue(Arrays.equals(new float[]{0f, 1f, 0f, 1f}, field(tint, "color")));
        assertTrue(activity.findViewById(R.id.btnGreen).isSelected());
        assertFalse(activity.findViewById(R.id.btnNoColor).isSelected());
        activity.findViewById(R.id.btnYellow).performClick();
        // The yellow button changes the colour on the same filter object that green set.
        assertTrue(Arrays.equals(new float[]{1f, 0.8235294f, 0f, 1f}, field(tint, "color")));

        // White-balance buttons set the camera parameter and select one at a time, like the colour
        // buttons.
        activity.findViewById(R.id.btnCloudy).performClick();
        assertEquals(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, camera().getParameters().getWhiteBalance());
        assertTrue(activity.findViewById(R.id.btnCloudy).isSelected());
        assertFalse(activity.findViewById(R.id.btnAuto).isSelected());
        activity.findViewById(R.id.btnIncandescent).performClick();
        assertEquals(Camera.Parameters.WHITE_BALANCE_INCANDESCENT, camera().getParameters().getWhiteBalance());

        // the next visit starts where this one ended
        controller.pause().stop().destroy();
        start();
        assertTrue(activity.findViewById(R.id.btnYellow).isSelected());
        assertEquals(1f, (float) field(field(activity, "monochromeFilter"), "intensity"), 1e-4);
        assertTrue(activity.findViewById(R.id.btnIncandescent).isSelected());
        assertEquals(Camera.Parameters.WHITE_BALANCE_INCANDESCENT, camera().getParameters().getWhiteBalance());
    }

    @Test
    public void switchCameraOpensTheOtherOneOnlyWhenThereAreTwo() {
        start();
        // With one camera the switch button is hidden but still takes its space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnSwitchCamera).getVisibility());
        controller.pause().stop().destroy();

        // The second camera is front-facing, so the switch button shows.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSwitchCamera).getVisibility());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera first = camera();
        activity.findViewById(R.id.btnSwitchCamera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The first camera is released before the other opens, and the new one starts previewing;
        // a second click goes back to camera 0.
        assertTrue(shadowOf(first).isReleased());
        assertTrue(shadowOf(camera()).isPreviewing());
        activity.findViewById(R.id.btnSwitchCamera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void photoIsWrittenToPicturesAndBecomesTheThumbnail() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        frame();
        // Capture first asks for autofocus, and the picture is written only after the focus
        // callback reports success.
        activity.findViewById(R.id.btnCapture).performClick();
        // the shot waits for the focus
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        idle(300);

        File[] files = folder().listFiles();
        assertEquals(1, files.length);
        // The file name is eight digits, an underscore, six digits and .jpg.
        assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        byte[] head = new byte[2];
        try (java.io.FileInputStream in = new java.io.FileInputStream(files[0])) {
            assertEquals(2, in.read(head));
        }
        // The first two bytes are read big-endian; 0xFFD8 is the JPEG start-of-image marker.
        assertEquals("a JPEG", 0xFFD8, (head[0] & 0xff) << 8 | head[1] & 0xff);
        assertEquals(1, NightModeFileManager.getInstance().getFilesCount());
        // The new file is entry 0 in the file manager.
        assertEquals(files[0].getAbsolutePath(), NightModeFileManager.getInstance().getPath(0));

        ImageView thumbnail = activity.findViewById(R.id.imgGallery);
        // Polls for up to 5 s until the thumbnail's drawable no longer comes from a resource,
        // meaning the new photo has loaded.
        for (int i = 0; i < 100 && shownResource(thumbnail) != 0; i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertEquals("the new photo shows as the thumbnail", 0, shownResource(thumbnail));

        // the thumbnail opens the gallery with the newest file on top
        thumbnail.performClick();
        // The thumbnail starts the gallery and then the viewer at "pos" 0; getNextStartedActivity
        // returns the most recent first, so the viewer comes before the gallery.
        Intent viewer = shadowOf(activity).getNextStartedActivity();   // the last started comes first
        assertEquals(NightModePhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(0, viewer.getIntExtra("pos", -1));
        assertEquals(NightModeGalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoWithoutStorageShowsThePermissionPanel() {
        start();
        // Capture without storage permission requests WRITE_EXTERNAL_STORAGE, and a denial shows
        // the info panel with the capture message and writes no file.
        activity.findViewById(R.id.btnCapture).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layInfo).getVisibility());
        assertEquals(app.getString(R.string.capture_permission), text(root, R.id.txtInfo));
        assertFalse(folder().exists() && folder().listFiles().length > 0);

        // The turn-on button opens this app's details page in settings and hides the panel.
        activity.findViewById(R.id.btnTurnOn).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layInfo).getVisibility());

        // recording needs the microphone too
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Recording asks for the microphone as well. With storage granted and audio denied, the
        // record message shows and recording does not start.
        activity.findViewById(R.id.btnRecord).performClick();
        asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.record_permission), text(root, R.id.txtInfo));
        assertFalse(activity.findViewById(R.id.btnRecord).isSelected());
    }

    @Test
    public void videoIsRecordedBetweenStartAndStop() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        start();
        frame();
        // While recording, the record button is selected and the gallery thumbnail is disabled;
        // frames are fed between start and stop.
        activity.findViewById(R.id.btnRecord).performClick();
        assertTrue(activity.findViewById(R.id.btnRecord).isSelected());
        assertFalse(activity.findViewById(R.id.imgGallery).isEnabled());
        frame();
        frame();
        activity.findViewById(R.id.btnRecord).performClick();
        assertFalse(activity.findViewById(R.id.btnRecord).isSelected());
        assertTrue(activity.findViewById(R.id.imgGallery).isEnabled());

        File[] files = folder().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.mp4"));
        assertTrue(files[0].length() > 0);
        assertEquals(files[0].getAbsolutePath(), NightModeFileManager.getInstance().getPath(0));
        // The file is written at stop and becomes entry 0, and a recording this short reads
        // 00:00:00.
        assertEquals("00:00:00", text(root, R.id.txtDuration));
    }

    @Test
    public void withAutofocusOffATapFocusesThereAndBackTwiceLeaves() {
        start();
        // The preview is the first child of layRoot.
        View preview = ((android.view.ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0);
        touch(preview, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals("autofocus on: taps do not focus", View.GONE, activity.findViewById(R.id.imgFocus).getVisibility());

        // Unchecking the toggle turns autofocus off, after which a tap focuses on that point.
        activity.findViewById(R.id.focusButton).performClick();
        assertFalse(((android.widget.ToggleButton) activity.findViewById(R.id.focusButton)).isChecked());
        touch(preview, MotionEvent.ACTION_DOWN, preview.getWidth() / 2f, preview.getHeight() / 2f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgFocus).getVisibility());
        Camera.Parameters p = camera().getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.getFocusMode());
        // A tap at the centre of the preview gives a focus area of (0,0,0,0) with weight 1000,
        // since camera areas run from -1000 to 1000 with 0 at the centre.
        assertEquals("(0,0,0,0,1000)", p.get("focus-areas"));
        controller.pause();
        // The pause stores the autofocus setting as false under "autoFocusEnabled".
        assertFalse(UserDefaults.getBoolean(activity, "autoFocusEnabled", true));
        controller.resume();

        // The first back press does not close the screen; the second does.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void compassStripAndHeadingFollowTheSensors() throws Exception {
        start();
        CompassView strip = activity.findViewById(R.id.compass);
        // lying flat, the top of the phone to the east: the field points to the phone's left
        for (int i = 0; i < 60; i++) {
            // Gravity along z means the phone lies flat. Each pair of events is sent 60 times, and
            // the heading and strip are checked only after that, with a tolerance of 0.5°.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{-22f, 0f, -40f}).build());
        }
        assertEquals("90° E", text(root, R.id.txtHeading));
        assertEquals(90f, (float) field(strip, "degrees"), 0.5f);

        for (int i = 0; i < 400; i++) {
            // The field now points along -y, and 400 magnetometer events later the heading reads
            // south and the strip sits within 1° of 180.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{0f, -22f, -40f}).build());
        }
        assertTrue(text(root, R.id.txtHeading).endsWith("° S"));
        assertEquals(180f, (float) field(strip, "degrees"), 1f);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // A frame is fed before drawing, so the screenshot includes the preview.
        frame();
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/night_mode_main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
