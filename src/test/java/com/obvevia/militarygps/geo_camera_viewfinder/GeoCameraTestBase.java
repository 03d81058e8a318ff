/*
 * Shared base for the geo camera tests. Before each test, setUp registers a back camera, two named
 * sensors, and content providers for Picasso and the media store. It also makes UTC the default
 * zone for Java and Joda and stores the weather address. tearDown hands Joda back the system
 * clock. A test calls grantAll() before open(), then sends fixes with fix() and readings with
 * sensors(), and reads the viewfinder through main(), text(), click() and map(). Helpers that set
 * work going idle the main looper afterwards, so posted work has run before the test asserts.
 */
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
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Screens;
import com.obvevia.militarygps.Services;
import com.obvevia.militarygps.geo_camera_viewfinder.observer.TaskScheduler;
import com.squareup.picasso.PicassoProvider;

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


/**
 * What the geo camera's tests share: a phone with a back camera, accelerometer and magnetometer,
 * the stand-in weather service, and ways to open the viewfinder, give it fixes and tilt it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public abstract class GeoCameraTestBase {

    /**
     * Every expected coordinate, altitude and sun time string in the tests is derived from this
     * position.
     */
    static final double LAT = 38.959390, LNG = -95.265483;

    Application app;
    LocationManager locationManager;
    SensorManager sensorManager;
    /**
     * Set by open(), so it is null until a test calls it.
     */
    ActivityController<GeoCameraPrepareActivity> controller;
    GeoCameraPrepareActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Each AsyncTask runs at once on the calling thread instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a phone starts the manifest's providers with the app; Robolectric only on demand
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obvevia.militarygps.com.squareup.picasso");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as a back-facing camera, so the viewfinder has a back camera
        // to open.
        ShadowCamera.addCameraInfo(0, back);
        // Media store inserts go to LegacyMediaProvider, whose static rows list keeps them.
        Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
        Screens.phonePictures();
        shadowOf(sensorManager).addSensor(sensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer"));
        shadowOf(sensorManager).addSensor(sensor(Sensor.TYPE_MAGNETIC_FIELD, "Magnetometer"));
        // Both the Java and Joda default zones are UTC, so local times in the tests equal UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
        // Each test starts with the weather client pointed at the Services address, unless the
        // test calls weatherAt again.
        weatherAt(Services.address() + "/data/2.5/weather");
    }

    static Sensor sensor(int type, String name) {
        // A shadow sensor has no name or vendor, so the private fields are set by reflection. This
        // lets the sensors screen be searched by name.
        Sensor sensor = ShadowSensor.newInstance(type);
        ReflectionHelpers.setField(sensor, "mName", name);
        ReflectionHelpers.setField(sensor, "mVendor", "Test Devices");
        return sensor;
    }

    /** Points the geo camera's weather client at this address. */
    void weatherAt(String url) {
        // clear() removes every key in the file, not only the URL, so stored settings start empty.
        // commit() writes synchronously, before the activity can read the file.
        app.getSharedPreferences(app.getString(R.string.preference_file_key_geocamera), Context.MODE_PRIVATE).edit().clear()
                .putString(TaskScheduler.WEATHER_URL_KEY, url).commit();
    }

    @After
    public void tearDown() {
        // This undoes any setCurrentMillisFixed a test made.
        DateTimeUtils.setCurrentMillisSystem();
    }

    void grantAll() {
        // Location, camera and storage permissions are granted; open() must come after this for
        // the viewfinder fragment to be created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void open() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(GeoCameraPrepareActivity.class).setup();
        activity = controller.get();
        idle(500);
    }

    void fix(double lat, double lng, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(altitude);
        // The fix time comes from the system clock, not from Joda's pinned clock.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        idle(300);
    }

    /** Waits (real time) for the weather answer to come back through the scheduler. */
    void waitForVisibility() throws InterruptedException {
        // This runs at most 50 rounds, about 5 s of real sleep. It stops as soon as the text is no
        // longer N/A and returns silently on timeout.
        for (int i = 0; i < 50 && text(R.id.mainVisibilityTxt).contains("N/A"); i++) {
            Thread.sleep(100);
            // The real sleep lets the network thread answer, and idle() then runs the posted
            // result on the main looper.
            idle(200);
        }
    }

    /** Holds the phone still: the same gravity and field, many times over, as the filter needs. */
    void sensors(float[] gravity, float[] field) {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // 300 interleaved accelerometer and magnetometer events give the filter enough identical
        // input to settle.
        for (int i = 0; i < 300; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(field).build());
        }
        idle(100);
    }

    View main() {
        // The result is null, and text() and click() fail, until the viewfinder fragment exists.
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
        // The bitmap takes the decor view's size, which must be non-zero for createBitmap to
        // succeed.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        idle(300);          // drawn again once the transitions the first drawing started are over
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    GoogleMap map() {
        // The fragment's googleMap field is null until the map is ready.
        return activity.mainFrg.googleMap;
    }

}
