/*
 * Drives the night-mode start-up flow in one Robolectric test. The splash screen forwards to the
 * permissions screen and finishes. The permissions screen asks for camera, storage and audio when
 * its allow button is clicked, stays open when all three are refused, and opens the main screen
 * once the camera is granted. next() turns each started intent into its target class.
 */
package com.obvevia.militarygps.night_mode_zoom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obvevia.militarygps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NightModeSplashActivityTest {

    /**
     * Returns null both when nothing was started and when the intent names no explicit component,
     * so a null result means no screen was opened by class.
     */
    private static Class<?> next(Activity screen) {
        Intent started = shadowOf(screen).getNextStartedActivity();
        return started == null ? null : started.getComponent() == null ? null : classOf(started);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // A missing class becomes an AssertionError, which fails the test without a checked
            // exception on the test method.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void splashAsksForTheCameraThenOpensTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = Robolectric.buildActivity(NightModeSplashActivity.class).setup().get();
        assertEquals(NightModePermissionsActivity.class, next(splash));
        assertTrue(splash.isFinishing());

        NightModePermissionsActivity permissions = Robolectric.buildActivity(NightModePermissionsActivity.class).setup().get();
        // Just after creation, before any answer, the permissions screen opens nothing by itself.
        assertEquals(null, next(permissions));
        permissions.findViewById(R.id.btnAllow).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(permissions).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);

        // refused: the screen stays
        permissions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(null, next(permissions));
        assertFalse(permissions.isFinishing());

        // the camera alone is enough to go on
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera is granted in the application as well as in this result array, so the screen
        // sees it as held whichever source it reads.
        permissions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(NightModeMainActivity.class, next(permissions));
        assertTrue(permissions.isFinishing());

        // The grant above still holds, so a new splash skips the permissions screen and opens the
        // main screen directly.
        Activity again = Robolectric.buildActivity(NightModeSplashActivity.class).setup().get();
        assertEquals(NightModeMainActivity.class, next(again));
    }
}
