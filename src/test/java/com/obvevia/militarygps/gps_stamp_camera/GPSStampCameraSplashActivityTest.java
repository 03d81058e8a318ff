/*
 * Robolectric tests for the start-up path of the GPS stamp camera. The splash screen goes to the
 * permissions screen unless the camera and both location permissions are granted. The permissions
 * screen asks for all three at once, moves on to the main camera screen when they are granted, and
 * shows a button to the app's system settings page when they are refused. Routing is checked
 * through the component or action of the next started intent.
 */
package com.obvevia.militarygps.gps_stamp_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.obvevia.militarygps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPSStampCameraSplashActivityTest {

    /**
     * The three permissions the stamp camera needs. Granting this whole set is what sends the
     * splash straight to the main screen.
     */
    private static final String[] ALL = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the class name of the next activity this one started, or null if it started none.
     * Each call takes that intent off the shadow's queue.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void splashRoutesByPermission() {
        // camera alone is not enough: location is part of the stamp
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity splash = Robolectric.buildActivity(GPSStampCameraSplashActivity.class).setup().get();
        assertEquals(GPSStampCameraPermissionsActivity.class.getName(), next(splash));
        // The splash finishes itself once it has routed away.
        assertTrue(splash.isFinishing());

        // Grants on the shadow application add to the earlier one, so a fresh splash now sees
        // every permission granted.
        shadowOf(app).grantPermissions(ALL);
        splash = Robolectric.buildActivity(GPSStampCameraSplashActivity.class).setup().get();
        assertEquals(GPSStampCameraMainActivity.class.getName(), next(splash));
    }

    @Test
    public void permissionScreenAsksAndGoesOnToTheCameraWhenGranted() {
        GPSStampCameraPermissionsActivity screen = Robolectric.buildActivity(GPSStampCameraPermissionsActivity.class).setup().get();
        // A single request carries all three permissions.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestedPermissions.length);

        shadowOf(app).grantPermissions(ALL);
        // The system-side grant is applied before the result callback is called directly, so any
        // check the screen makes against the real permission state also passes.
        screen.onRequestPermissionsResult(101, ALL, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(GPSStampCameraMainActivity.class.getName(), next(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusalOffersTheAppSettings() throws Exception {
        GPSStampCameraPermissionsActivity screen = Robolectric.buildActivity(GPSStampCameraPermissionsActivity.class).setup().get();
        // All three are refused, and the screen is expected to show its settings button.
        screen.onRequestPermissionsResult(101, ALL, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        View settings = screen.findViewById(R.id.btnSettings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        GPSStampCameraMainActivityTest.screenshot(screen, "gps_stamp_camera_permissions");
        settings.performClick();
        // The button opens the system's application details settings page.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
