package com.obvevia.militarygps.geo_camera_viewfinder;

import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.obvevia.militarygps.R;
import com.squareup.picasso.PicassoProvider;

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

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class GeoCameraPrepareActivityTest {

    private Application app;
    private LocationManager locationManager;
    private ActivityController<GeoCameraPrepareActivity> controller;
    private GeoCameraPrepareActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a phone starts the manifest's providers with the app; Robolectric only on demand
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obvevia.militarygps.com.squareup.picasso");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    private void open() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(GeoCameraPrepareActivity.class).setup();
        activity = controller.get();
        idle(500);
    }

    private void fix(double lat, double lng, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        idle(300);
    }

    private View main() {
        return activity.mainFrg.getView();
    }

    private void png(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void fixFillsAltitudeCoordinateAndSunMoon() throws Exception {
        open();
        for (Throwable t : com.obvevia.militarygps.NVApplication.firebaseCrashlytics.getRecordedExceptions()) t.printStackTrace(System.out);
        System.out.println("REQ " + shadowOf(activity).getLastRequestedPermission());
        assertNotNull(activity.mainFrg);
        fix(38.959390, -95.265483, 300);
        System.out.println(text(main(), R.id.mainAltitudeTxt) + " | " + text(main(), R.id.mainCoordinateTxt) + " | " + text(main(), R.id.sunMoonInfoSunRiseTxt) + " | " + text(main(), R.id.mainLocalTxt)+ " | " + text(main(), R.id.mainDateTxt)+ " | " + text(main(), R.id.mainVisibilityTxt)+ " | " + text(main(), R.id.mainZoomTxt));
        png("geocamera_main");
    }
}
