/*
 * Checks that starting the application left its shared state ready: the context, Crashlytics, the
 * request queue, and the defaults that the managers loaded. It then follows the chain of
 * activities started from the launcher intent, driving each one through setup and three seconds of
 * main-looper time. The test fails if any exception was recorded with Crashlytics along the way,
 * because the screens record exceptions rather than throw them.
 */
package com.obvevia.militarygps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvevia.militarygps.altimeter_geotracker.utils.AltimeterAppManager;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;
import com.obvevia.militarygps.gps_stamp_camera.weather.GPSStampCameraVolleyRequestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a phone would: the manifest's application, then its launcher activity and
 * every activity that one goes on to start; prints the texts of the screen reached and writes a
 * PNG of it to target/screenshots/start.png. The README's start command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void appStartsFromTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof NVApplication);
        assertSame(app, NVApplication.getContext());
        assertNotNull(NVApplication.firebaseCrashlytics);
        assertNotNull(GPSStampCameraVolleyRequestHelper.requestQueue);
        assertTrue(GPSStampCameraAppManager.getInstance().showGrid);      // loaded: defaults from load()
        assertTrue(AltimeterAppManager.getInstance().includeWatermark);

        // Every media source is treated as a 400 ms clip that prepares at once, so screens that
        // play sounds get a playable source from the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        Activity screen = null;
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cap of five hops stops a loop of screens that start each other. The chain also ends
        // when a screen starts nothing or the intent has no explicit component.
        for (int hops = 0; next != null && next.getComponent() != null && hops < 5; hops++) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // Three seconds of looper time lets delayed posts, such as splash timers, run and
            // start the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The shadow hands out each started intent once, so this returns only what this screen
            // started.
            next = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull(screen);

        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen " + screen.getClass().getSimpleName() + ":" + texts);

        // The decor view is not laid out on a real display, so it is measured and laid out by hand
        // at exactly 480×800 before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        // If the directory cannot be made, the FileOutputStream below throws and the test fails.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        assertEquals("nothing went wrong on the way", 0, FirebaseCrashlytics.getInstance().getRecordedExceptions().size());
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
