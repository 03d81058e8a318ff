/*
 * Drives the stamp camera's main screen under Robolectric with a shadow back camera, simulated GPS
 * fixes, fake sensors and local broadcasts. It checks the live overlay, the stamp views drawn onto
 * saved photos, the info panel and the permission flow. setUp puts fixed values into the
 * GPSStampCameraAppManager singleton and clears the weather helper's state, so every test starts
 * from the same settings. open() then grants camera and location permissions and builds the
 * screen, and fix() feeds a location and idles so the screen can redraw. Several checks reach
 * private fields by reflection, so renaming exposureFilter, mCamera, mCameraInstance or infoView
 * breaks them.
 */
package com.obvevia.militarygps.gps_stamp_camera;

import static com.obvevia.militarygps.Screens.find;
import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Screens;
import com.obvevia.militarygps.Services;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraFileManager;
import com.obvevia.militarygps.gps_stamp_camera.weather.YahooWeatherHelper;
import com.obvevia.militarygps.gps_stamp_camera.widgets.InfoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPSStampCameraMainActivityTest {

    private Application app;
    private LocationManager locationManager;
    private ActivityController<GPSStampCameraMainActivity> controller;
    private GPSStampCameraMainActivity activity;
    private View root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // A back-facing camera with sensor orientation 90 is registered as camera 0, so the screen
        // has a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        // AsyncTasks run on the calling thread, so lookups started by a fix finish inside that
        // call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        GPSStampCameraAppManager settings = GPSStampCameraAppManager.getInstance();
        // Fixed starting values: the first coordinate type, the first time and date formats,
        // metric units, no grid and no description prompt.
        settings.cordType = 0;
        settings.timeFormatType = 0;
        settings.dateFormatType = 0;
        settings.isMetric = true;
        settings.showGrid = false;
        settings.showDescriptionDialog = false;
        GPSStampCameraFileManager.getInstance().initPhotosPaths();
        // Clearing the helper's loading flag and cached info keeps an earlier test's weather fetch
        // from carrying into this one.
        ReflectionHelpers.setField(YahooWeatherHelper.getInstance(), "loading", false);
        ReflectionHelpers.setField(YahooWeatherHelper.getInstance(), "weatherInfo", null);
    }

    private void open() {
        // Tests that need storage grant it before calling open(). The permission test skips open()
        // to see the screen start without any permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(GPSStampCameraMainActivity.class).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
        idle(500);
    }

    private void fix(double lat, double lng, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(altitude);
        // A bearing of 90 degrees is what the course label shows as "COURSE E 90° GPS".
        location.setBearing(90);
        // Both time stamps come from the current clocks, so the fix is dated now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle(500);
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        idle(300);
    }

    /**
     * Shared with the gallery test. It lays the decor view out at 480×800, draws it into a bitmap
     * and writes a PNG under target/screenshots, relative to the working directory, asserting that
     * the encoding succeeded.
     */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    @Test
    public void aFixShowsCoordinatesAddressAndCourseInTheChosenFormat() throws Exception {
        open();
        Screens.addressIs(activity, "1 Jayhawk Blvd, Lawrence, KS");
        fix(38.959390, -95.265483, 250);
        // This is the same DMS latitude as on the location info screen: 0.959390° × 60 = 57.5634',
        // then 0.5634' × 60 = 33.804''.
        assertEquals("38°57'33.804''N", text(root, R.id.txtLat));
        assertEquals("1 Jayhawk Blvd, Lawrence, KS", text(root, R.id.txtAddress));
        assertEquals("COURSE E 90° GPS", text(root, R.id.txtGPSCourse));
        screenshot(activity, "gps_stamp_camera_main");

        // UTM replaces latitude and longitude
        GPSStampCameraAppManager.getInstance().cordType = 3;
        // The coordinate type is changed on the live screen. The second fix, sent after ten idle
        // seconds, is what the checks rely on to redraw in UTM.
        idle(10000);
        fix(38.959390, -95.265483, 250);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.txtLat).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.txtUTM).getVisibility());
        assertEquals("15S 303704E  4314710N", text(root, R.id.txtUTM));
    }

    @Test
    public void theClockFollowsTheTimeAndDateSettings() {
        // The formats are set before open(), so the clock starts with them.
        GPSStampCameraAppManager.getInstance().timeFormatType = 1;
        GPSStampCameraAppManager.getInstance().dateFormatType = 1;
        open();
        idle(1000);
        assertTrue(text(root, R.id.txtTime), text(root, R.id.txtTime).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new java.util.Date()), text(root, R.id.txtDate));
    }

    @Test
    public void theExposureSliderSetsTheExposureFromZero() {
        open();
        SeekBar seekBar = root.findViewById(R.id.seekBarExposure);
        assertEquals(0f, exposure(), 0);
        // The asserted pairs fit exposure = progress / 20: progress 100 gives 5, and the 40 set
        // below gives 2.
        seekBar.setProgress(100);
        assertEquals(5f, exposure(), 0.001);
        seekBar.setProgress(40);
        // the camera comes back from map mode with a new preview and the slider's value
        activity.btnMap_Click(null);
        activity.btnMapBack_Click(null);
        assertEquals(2f, exposure(), 0.001);
    }

    private float exposure() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "exposureFilter"), "exposure");
    }

    @Test
    public void theGridButtonShowsTheGridAndKeepsTheChoice() {
        open();
        // The grid is hidden at start because setUp turns the grid setting off.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.imgGrid).getVisibility());
        click(R.id.btnGrid);
        assertEquals(View.VISIBLE, root.findViewById(R.id.imgGrid).getVisibility());
        assertTrue(root.findViewById(R.id.btnGrid).isSelected());
        // After the pause, the choice must be readable from the GPSCameraHealtX preferences under
        // the showGrid key.
        controller.pause();
        assertTrue(app.getSharedPreferences("GPSCameraHealtX", 0).getBoolean("showGrid", false));
    }

    @Test
    public void dragOnTheRollerZooms() {
        open();
        View roller = root.findViewById(R.id.roll);
        long t = SystemClock.uptimeMillis();
        // A 50-pixel horizontal drag, from x 100 to 150 at the same y, is expected to read as zoom
        // 1.5X.
        roller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        roller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 10, 0));
        assertEquals("1.5X", text(root, R.id.txtZoom));
    }

    @Test
    public void captureWritesThePhotoWithTheStampIntoTheAppsFolder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        fix(38.959390, -95.265483, 250);
        int before = GPSStampCameraFileManager.getInstance().getFilesCount();
        click(R.id.btnCapture);
        // The capture may be waiting for auto focus, so focusDone answers it and lets the save
        // finish before the file is read.
        focusDone();
        // Index 0 is taken to be the new photo, and its folder must be Pictures/GPSStampCamera.
        String path = GPSStampCameraFileManager.getInstance().getPath(0);
        assertEquals(before + 1, GPSStampCameraFileManager.getInstance().getFilesCount());
        File photo = new File(path);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GPSStampCamera"), photo.getParentFile());
        Bitmap saved = BitmapFactory.decodeByteArray(java.nio.file.Files.readAllBytes(photo.toPath()), 0, (int) photo.length());
        assertNotNull(saved);
        // The saved image is as wide as the portrait stamp layout. The stamp's views, whose ids
        // end in 1, must copy the live overlay's latitude and date.
        assertEquals(root.findViewById(R.id.layPort).getWidth(), saved.getWidth());
        assertEquals(text(root, R.id.txtLat), text(root, R.id.txtLat1));
        // The 250 m altitude from the fix is printed with one decimal and the metric unit.
        assertEquals("250.0 M", text(root, R.id.txtAlt1));
        assertEquals(text(root, R.id.txtDate), text(root, R.id.txtDate1));
    }

    @Test
    public void theDescriptionAskedAtCaptureGoesOnTheStamp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the prompt on, capture opens a dialog. Its text must land in the stamp's
        // description view, and the photo must still be counted.
        GPSStampCameraAppManager.getInstance().showDescriptionDialog = true;
        open();
        int before = GPSStampCameraFileManager.getInstance().getFilesCount();
        click(R.id.btnCapture);
        focusDone();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("North gate");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals("North gate", text(root, R.id.txtDesc1));
        assertEquals(before + 1, GPSStampCameraFileManager.getInstance().getFilesCount());
    }

    @Test
    public void captureWithoutStorageAsksAndARefusalShowsThePanel() {
        open();
        // Storage is not granted here, so the capture must save nothing.
        click(R.id.btnCapture);
        assertEquals(0, GPSStampCameraFileManager.getInstance().getFilesCount());
        // The denial is fed straight to the result callback: request code 100 with grant result
        // -1, the platform's PERMISSION_DENIED value.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(View.VISIBLE, root.findViewById(R.id.layPermissionInfo).getVisibility());
        click(R.id.btnTurnOn);
        // The turn-on button opens this app's details page in the system settings.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Answers a focus pass the capture may have started, then lets the save run. */
    private void focusDone() {
        // The platform camera sits behind the activity's mCamera wrapper, in its mCameraInstance
        // field. A focus request is answered, with success, only if one is pending.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCameraInstance");
        if (shadowOf(camera).hasRequestedAutoFocus()) shadowOf(camera).invokeAutoFocusCallback(true, camera);
        idle(1000);
    }

    @Test
    public void theInfoPanelShowsSunMoonAndWeatherFromTheService() throws Exception {
        // The weather helper takes its server address from its own preferences, so the URL built
        // from Services.address() is stored there before the screen opens.
        app.getSharedPreferences(YahooWeatherHelper.PREFS_NAME, 0).edit().putString(YahooWeatherHelper.WEATHER_SERVER_KEY, Services.address() + "/weather").commit();
        open();
        // The 4000 m altitude becomes 13123.4 FT after the unit switch below: 4000 × 3.28084 ≈
        // 13123.36.
        fix(38.959390, -95.265483, 4000);
        click(R.id.btnInfo);
        InfoView info = ReflectionHelpers.getField(activity, "infoView");
        assertNotNull(info);
        // Polls up to 50 times, each time sleeping 100 ms of real time for the network thread and
        // then idling the looper, until the weather block shows.
        for (int i = 0; i < 50 && info.findViewById(R.id.layWeather).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle(100);
        }
        // 68 °F in Celsius is (68 − 32) × 5/9 = 20.
        assertEquals("20", text(info, R.id.txtTemp));               // 68 F
        assertEquals("L 13°", text(info, R.id.txtLow));
        assertEquals("1016.3 mbar", text(info, R.id.txtBarometricPressure));
        assertEquals("LOW", text(info, R.id.txtDensity));
        assertTrue(text(info, R.id.txtSunRise), text(info, R.id.txtSunRise).matches("\\d\\d:\\d\\d LOC\n\\d\\d:\\d\\d GMT"));
        assertEquals("38.959390°", text(info, R.id.latDTextView));

        // the units button turns the panel imperial
        info.findViewById(R.id.btnMetric).performClick();
        assertEquals("13123.4 FT", text(info, R.id.txtAlt));
    }

    @Test
    public void anUnreachableWeatherServiceReportsNoConnection() throws Exception {
        // No service answers at this local address, so the fetch fails. The panel must show the
        // no-connection text and keep the weather block invisible.
        app.getSharedPreferences(YahooWeatherHelper.PREFS_NAME, 0).edit().putString(YahooWeatherHelper.WEATHER_SERVER_KEY, "http://127.0.0.1:9/weather").commit();
        open();
        fix(38.959390, -95.265483, 250);
        click(R.id.btnInfo);
        InfoView info = ReflectionHelpers.getField(activity, "infoView");
        // Same polling as in the previous test, but waiting for the no-connection text.
        for (int i = 0; i < 50 && info.findViewById(R.id.txtNoInet).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertEquals("No Internet Connection", text(info, R.id.txtNoInet));
        assertEquals(View.INVISIBLE, info.findViewById(R.id.layWeather).getVisibility());
    }

    @Test
    public void anUncalibratedCompassOpensThePanelUntilClosed() {
        open();
        // The broadcast goes through LocalBroadcastManager, so only receivers registered there see
        // it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NVApplication.GPS_STAMP_CAMERA_COMPASS_UNCALIBRATED));
        idle(100);
        assertEquals(View.VISIBLE, root.findViewById(R.id.layCalibration).getVisibility());
        click(R.id.btnCloseCalibration);
        assertEquals(View.GONE, root.findViewById(R.id.layCalibration).getVisibility());
        // within 30 s of closing it stays closed
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NVApplication.GPS_STAMP_CAMERA_COMPASS_UNCALIBRATED));
        idle(100);
        assertEquals(View.GONE, root.findViewById(R.id.layCalibration).getVisibility());
    }

    @Test
    public void backFirstLeavesMapModeAndClosesTheCalibrationPanel() {
        open();
        click(R.id.btnMap);
        // The first back press only leaves map mode. The second, with the calibration panel open,
        // only closes the panel, so neither press shows a toast or finishes the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, root.findViewById(R.id.btnMapBack).getVisibility());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NVApplication.GPS_STAMP_CAMERA_COMPASS_UNCALIBRATED));
        idle(100);
        activity.onBackPressed();
        assertEquals(View.GONE, root.findViewById(R.id.layCalibration).getVisibility());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theGalleryThumbnailOpensGalleryAndNewestPhoto() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GPSStampCamera");
        dir.mkdirs();
        // An empty file is enough, since the thumbnail click only needs one photo path in the
        // list.
        new File(dir, "1000.jpg").createNewFile();
        GPSStampCameraFileManager.getInstance().initPhotosPaths();
        open();
        click(R.id.imgGallery);
        // the photo on top of the gallery
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(GPSStampCameraPhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        // Position 0 is the photo on top, and the gallery is started as well.
        assertEquals(0, photo.getIntExtra("pos", -1));
        assertEquals(GPSStampCameraGalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPermissionsTheMainScreenHandsOverToThePermissionScreen() {
        // No permissions are granted here, so the screen finishes at once and starts the
        // permission screen.
        controller = Robolectric.buildActivity(GPSStampCameraMainActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        assertEquals(GPSStampCameraPermissionsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCompassShowsTheHeadingAndMarksWhereATurnStarted() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added before open(), so the screen can find them when it starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        // With true north off and no heading mark in progress, the course comes straight from the
        // magnetic readings.
        GPSStampCameraAppManager.getInstance().isTrueNorth = false;
        GPSStampCameraAppManager.getInstance().headingStarted = false;
        open();
        // lying flat, the top of the phone facing east: north is to its left
        for (int i = 0; i < 60; i++) {
            // Sixty matching pairs are sent, gravity first, so the heading is computed from many
            // agreeing readings rather than one.
            SensorEvent gravity = SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build();
            SensorEvent field = SensorEventBuilder.newBuilder(magnetometer, new float[]{-22, 0, -42}).build();
            shadowOf(sensors).sendSensorEventToListeners(gravity);
            shadowOf(sensors).sendSensorEventToListeners(field);
        }
        assertEquals("90°E", text(root, R.id.txtCourse));
        // The heading button records the current 90° as the start of a turn and shows the panel
        // holding that value.
        click(R.id.btnHeading);
        assertEquals(View.VISIBLE, root.findViewById(R.id.layStartHeading).getVisibility());
        assertEquals("90", text(root, R.id.txtStartHeading));
    }
}
