/*
 * Robolectric tests that follow the binoculars entry flow through the camera permission. Without
 * the camera, the splash screen and the binoculars screen each hand off to the permission screen
 * and finish. The permission screen offers the app's settings after a refusal and moves on to the
 * binoculars once the camera is granted. Each test builds its activities fresh and reads where
 * they went from the shadow's queue of started intents.
 */
package com.obvevia.militarygps.binoculars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.obvevia.militarygps.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BinocularsSplashActivityTest {

    /**
     * The application whose shadow grants the camera permission; it is fetched again before each
     * test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the class name of the next queued started activity, or null when nothing was
     * started. Each call takes one intent off the shadow's queue, so a later call sees the next
     * one.
     */
    private static String next(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void withoutCameraSplashAsksThenOpensTheBinoculars() {
        Activity splash = Robolectric.buildActivity(BinocularsSplashActivity.class).setup().get();
        assertEquals(BinocularsPermissionsActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());

        BinocularsPermissionsActivity ask = Robolectric.buildActivity(BinocularsPermissionsActivity.class).setup().get();
        ask.findViewById(R.id.btnAllow).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
        // Kept so that both simulated answers below are delivered for the same request the Allow
        // button made.
        int code = shadowOf(ask).getLastRequestedPermission().requestCode;

        // refused: the way to the app's settings shows
        ask.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, ask.findViewById(R.id.btnSettings).getVisibility());
        ask.findViewById(R.id.btnSettings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(ask).getNextStartedActivity().getAction());
        // Opening the settings screen leaves the permission screen open, so it can still receive
        // the granted answer below.
        assertTrue(!ask.isFinishing());

        // The application holds the permission before the granted result arrives, so the
        // permission state and the result array agree.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ask.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(BinocularsMainActivity.class.getName(), next(ask));
        assertTrue(ask.isFinishing());
    }

    @Test
    public void withCameraSplashOpensTheBinocularsAtOnce() {
        // Granting before the splash is built lets the start-up check pass at once, so the
        // permission screen is skipped.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity splash = Robolectric.buildActivity(BinocularsSplashActivity.class).setup().get();
        assertEquals(BinocularsMainActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void binocularsWithoutCameraGoToThePermissionScreen() {
        Activity main = Robolectric.buildActivity(BinocularsMainActivity.class).setup().get();
        assertEquals(BinocularsPermissionsActivity.class.getName(), next(main));
        assertTrue(main.isFinishing());
    }
}
