package com.obvevia.militarygps.geo_camera_viewfinder;

import static com.obvevia.militarygps.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.observer.TaskScheduler;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import services.StandInServices;

/**
 * The viewfinder: opening, readings from the GPS and the sensors, photo zoom and focus, the mini
 * map, share and SMS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class GeoCameraPrepareActivityTest {

    static final double LAT = 38.959390, LNG = -95.265483;

    Application app;
    LocationManager locationManager;
    SensorManager sensorManager;
    ActivityController<GeoCameraPrepareActivity> controller;
    GeoCameraPrepareActivity activity;
    HttpServer services;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a phone starts the manifest's providers with the app; Robolectric only on demand
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obvevia.militarygps.com.squareup.picasso");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
        services = StandInServices.start(0, new File("stubs/services"));
        app.getSharedPreferences(app.getString(R.string.preference_file_key_geocamera), Context.MODE_PRIVATE).edit().clear()
                .putString(TaskScheduler.WEATHER_URL_KEY, "http://127.0.0.1:" + services.getAddress().getPort() + "/weather").commit();
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        services.stop(0);
    }

    void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void open() {
        controller = Robolectric.buildActivity(GeoCameraPrepareActivity.class).setup();
        activity = controller.get();
        idle(500);
    }

    void fix(double lat, double lng, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        idle(300);
    }

    /** Waits (real time) for the weather answer to come back through the scheduler. */
    void waitForVisibility() throws InterruptedException {
        for (int i = 0; i < 50 && text(R.id.mainVisibilityTxt).contains("N/A"); i++) {
            Thread.sleep(100);
            idle(200);
        }
    }

    /** Holds the phone still: the same gravity and field, many times over, as the filter needs. */
    void sensors(float[] gravity, float[] field) {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        for (int i = 0; i < 300; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(field).build());
        }
        idle(100);
    }

    View main() {
        return activity.mainFrg.getView();
    }

    String text(int id) {
        return ((TextView) main().findViewById(id)).getText().toString();
    }

    void click(int id) {
        main().findViewById(id).performClick();
        idle(700);
    }

    void png(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    GoogleMap map() {
        return activity.mainFrg.googleMap;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Test
    public void permissionsAskedThenViewfinderOpensOrAppCloses() {
        open();
        assertNull(activity.mainFrg);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[2]);

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        grantAll();
        activity.onRequestPermissionsResult(101, shadowOf(activity).getLastRequestedPermission().requestedPermissions, granted);
        idle(500);
        assertNotNull(activity.mainFrg);
        assertTrue(activity.mainFrg.isResumed());
        assertNotNull(ReflectionHelpers.getField(activity.mainFrg, "cameraLoader"));
        assertNotNull(((com.obvevia.militarygps.geo_camera_viewfinder.utils.CameraLoader) ReflectionHelpers.getField(activity.mainFrg, "cameraLoader")).getCamera());

        int[] refused = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(101, new String[3], refused);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fixFillsAltitudeCoordinateAddressSunMoonAndVisibility() throws Exception {
        DateTimeUtils.setCurrentMillisFixed(new org.joda.time.DateTime(2024, 6, 21, 12, 0, DateTimeZone.UTC).getMillis());
        grantAll();
        open();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main St, Lawrence, KS");
        shadowOf((Geocoder) ReflectionHelpers.getField(activity.mainFrg, "geocoder")).setFromLocation(Collections.singletonList(address));
        assertEquals("VISIBILITY N/A", text(R.id.mainVisibilityTxt));

        fix(LAT, LNG, 300);
        assertEquals("ALT984.3 FT", text(R.id.mainAltitudeTxt));     // feet until metres are chosen
        assertEquals("Dec Mins 3857.5634 N  09515.9290 W", text(R.id.mainCoordinateTxt));
        assertEquals("1 Main St, Lawrence, KS", text(R.id.mainAddressTxt));
        // Lawrence, 21 June 2024 (UTC, NOAA's figures): sunrise 10:55, noon 18:23, sunset 01:50
        assertEquals("10:55 LOC", text(R.id.sunMoonInfoSunRiseTxt));
        assertEquals("18:23 LOC", text(R.id.sunMoonInfoSunTopTxt));
        assertEquals("01:50 LOC", text(R.id.sunMoonInfoSunSetTxt));
        System.out.println(text(R.id.sunMoonInfoMoonRiseTxt) + " " + text(R.id.sunMoonInfoMoonTopTxt) + " " + text(R.id.sunMoonInfoMoonSetTxt));

        waitForVisibility();
        assertEquals("VISIBILITY 52797.9144 ft", text(R.id.mainVisibilityTxt));   // 16093 m, the nearest place
        assertEquals(text(R.id.mainAltitudeTxt), ((TextView) main().findViewById(R.id.captureAltitudeTxt)).getText().toString());
        png("geocamera_main");
    }

    @Test
    public void sensorsMoveCompassLevelAndHeadingInTheChosenNorth() {
        grantAll();
        open();
        fix(LAT, LNG, 300);
        float[] field = {0f, 22f, -40f};
        sensors(new float[]{0f, 0f, 9.81f}, field);
        String magnetic = text(R.id.mainCompassValue);
        assertTrue(magnetic, magnetic.matches("\\d+°[NESW]+ MAGNETIC"));
        assertEquals(magnetic, ((TextView) main().findViewById(R.id.captureCompassValue)).getText().toString());
        float strip = ReflectionHelpers.getField(main().findViewById(R.id.mainCompassView), "degrees");
        assertEquals(Integer.parseInt(magnetic.substring(0, magnetic.indexOf('°'))), (int) strip);

        activity.configSettings.setNorth(activity.getString(R.string.trueNorth));
        sensors(new float[]{0f, 0f, 9.81f}, field);
        String trueNorth = text(R.id.mainCompassValue);
        assertTrue(trueNorth, trueNorth.endsWith(" TRUE"));
        float declination = activity.mainFrg.geomagneticField.getDeclination();
        assertEquals(Integer.parseInt(magnetic.substring(0, magnetic.indexOf('°'))) + declination,
                Integer.parseInt(trueNorth.substring(0, trueNorth.indexOf('°'))), 1.01);

        // tilt the phone: the level reads it, the zero button makes it the new 0.0
        sensors(new float[]{3f, 2f, 9f}, field);
        String roll = text(R.id.mainRollerViewYValue), pitch = text(R.id.mainRollerViewXValue);
        assertFalse(roll.equals("0.0°") || pitch.equals("0.0°"));
        float levelBefore = ReflectionHelpers.getField(main().findViewById(R.id.mainRollerViewLeft), "degrees");
        assertEquals(Float.parseFloat(roll.replace("°", "")), levelBefore, 0.06);
        click(R.id.mainZeroImg);
        sensors(new float[]{3f, 2f, 9f}, field);
        assertTrue(text(R.id.mainRollerViewYValue).matches("[+-]?0\\.0°"));
        assertTrue(text(R.id.mainRollerViewXValue).matches("[+-]?0\\.0°"));
        assertEquals(0f, (float) ReflectionHelpers.getField(main().findViewById(R.id.mainRollerViewLeft), "degrees"), 0.05);
    }

    @Test
    public void photoZoomStepsAndTapFocuses() {
        grantAll();
        open();
        Camera camera = ((com.obvevia.militarygps.geo_camera_viewfinder.utils.CameraLoader) ReflectionHelpers.getField(activity.mainFrg, "cameraLoader")).getCamera();
        assertEquals("1.0x", text(R.id.mainZoomTxt));
        click(R.id.mainPhotoZoomInLyt);
        click(R.id.mainPhotoZoomInLyt);
        assertEquals("1.4x", text(R.id.mainZoomTxt));
        click(R.id.mainPhotoZoomOutLyt);
        assertEquals("1.2x", text(R.id.mainZoomTxt));
        for (int i = 0; i < 5; i++) click(R.id.mainPhotoZoomOutLyt);
        assertEquals("1.0x", text(R.id.mainZoomTxt));     // never below 1x

        View preview = ((android.view.ViewGroup) main().findViewById(R.id.mainCameraLyt)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 150, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 202, 151, 0));
        View focus = main().findViewById(R.id.mainFocusImg);
        assertEquals(View.VISIBLE, focus.getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        idle(1100);
        assertEquals(View.GONE, focus.getVisibility());
    }

    @Test
    public void miniMapSlidesGoesFullScreenZoomsCyclesTypeAndRecentres() throws Exception {
        grantAll();
        open();
        fix(LAT, LNG, 300);
        idle(1500);
        assertNotNull(map());
        assertEquals(LAT, map().getCameraPosition().target.latitude, 1e-6);

        View mapLyt = main().findViewById(R.id.mainMapViewLyt);
        float x = mapLyt.getX();
        click(R.id.mainDecreaseMapImg);
        assertTrue(mapLyt.getX() < x);
        assertEquals(View.VISIBLE, main().findViewById(R.id.mainIncreaseMapImg).getVisibility());
        click(R.id.mainIncreaseMapImg);
        assertEquals(x, mapLyt.getX(), 1);

        click(R.id.mainFullScreenMapImg);
        assertEquals(main().getWidth(), mapLyt.getWidth());
        assertEquals(View.VISIBLE, main().findViewById(R.id.mainMapRightActionLyt).getVisibility());
        assertEquals("Dec Mins", text(R.id.mainMapCoordinateName));
        png("geocamera_map_full");

        float zoom = map().getCameraPosition().zoom;
        click(R.id.mainZoomInImg);
        assertEquals(zoom + 1, map().getCameraPosition().zoom, 0.01);
        click(R.id.mainZoomOutImg);
        assertEquals(zoom, map().getCameraPosition().zoom, 0.01);

        click(R.id.mainLayerImg);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
        click(R.id.mainLayerImg);
        click(R.id.mainLayerImg);
        click(R.id.mainLayerImg);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());

        map().moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(40, -90), 10f));
        click(R.id.mainMyLocationImg);
        assertEquals(LAT, map().getCameraPosition().target.latitude, 1e-6);

        click(R.id.mainResizeMapLyt);
        assertEquals(main().getWidth() / 3, mapLyt.getWidth());
        assertEquals(View.INVISIBLE, main().findViewById(R.id.mainMapRightActionLyt).getVisibility());
    }

    @Test
    public void shareAndSmsSendTheLocation() {
        grantAll();
        open();
        fix(LAT, LNG, 300);
        click(R.id.mainShareImg);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Dec Mins 3857.5634 N  09515.9290 W"));
        assertTrue(text, text.contains("38.959390,-95.265483"));

        click(R.id.mainSmsImg);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));
    }

    @Test
    public void keepScreenOnFollowsTheSetting() {
        grantAll();
        open();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
