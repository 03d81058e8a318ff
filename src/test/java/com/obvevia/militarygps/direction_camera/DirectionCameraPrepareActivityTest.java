package com.obvevia.militarygps.direction_camera;

import static com.obvevia.militarygps.Screens.find;
import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.direction_camera.main.MainFrg;
import com.obvevia.militarygps.direction_camera.utils.CameraLoader;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectionCameraPrepareActivityTest {

    private static final double LAT = 38.959390, LNG = -95.265483;

    private Application app;
    private ActivityController<DirectionCameraPrepareActivity> controller;
    private DirectionCameraPrepareActivity activity;
    private int recorded;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Robolectric starts no content provider of the manifest by itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
        recorded = FirebaseCrashlytics.getInstance().getRecordedExceptions().size();
    }

    private void open(String... granted) {
        shadowOf(app).grantPermissions(granted);
        controller = Robolectric.buildActivity(DirectionCameraPrepareActivity.class).setup();
        activity = controller.get();
        idle(300);
    }

    private void openGranted() {
        open(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private View main() {
        return activity.mainFrg.getView();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
    }

    private Camera camera() {
        return ((CameraLoader) ReflectionHelpers.getField(activity.mainFrg, "cameraLoader")).getCamera();
    }

    /** One preview frame: the upper half bright, the lower half dark. */
    private void frame() {
        Camera.Size size = camera().getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i < size.width * size.height / 2 ? 200 : i < size.width * size.height ? 40 : 128);
        }
        shadowOf(camera()).invokePreviewCallback(nv21);
        idle(100);
    }

    private void screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void noExceptions() {
        assertEquals(recorded, FirebaseCrashlytics.getInstance().getRecordedExceptions().size());
    }

    @Test
    public void grantedPermissionsOpenTheMainScreenWithTheCameraPreview() throws Exception {
        openGranted();
        assertTrue(shown() instanceof MainFrg);
        assertNotNull(camera());
        frame();
        screenshot("direction_camera_main");
        noExceptions();
    }
}
