/*
 * Drives the altimeter screens under Robolectric. It covers the splash's location permission flow,
 * how a simulated GPS fix is shown in each unit and coordinate format, how settings are written to
 * the "AltimeterGeoTracker" preferences and loaded back, and how the photo viewer pages, shares,
 * deletes and reports its position. The AltimeterAppManager singleton outlives each test, so
 * defaults() resets its fields before every test. Tests that open the main screen grant fine
 * location first. The photo test writes its files into a relocated Pictures folder before any
 * activity starts, so the files are counted.
 */
package com.obvevia.militarygps.altimeter_geotracker;

import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.phonePictures;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.altimeter_geotracker.utils.AltimeterAppManager;
import com.obvevia.militarygps.altimeter_geotracker.utils.AltimeterFileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AltimeterTest {

    private Application app;

    /**
     * Resets the shared singleton to metric, coordinate type 0, true north and watermark on, the
     * state the main-screen assertions start from.
     */
    @Before
    public void defaults() {
        app = RuntimeEnvironment.getApplication();
        AltimeterAppManager manager = AltimeterAppManager.getInstance();
        manager.isMetric = true;
        manager.cordType = 0;
        manager.isTrueNorth = true;
        manager.includeWatermark = true;
    }

    @Test
    public void splashAsksForLocationThenOpensTheMainScreen() {
        AltimeterSplashActivity splash = Robolectric.buildActivity(AltimeterSplashActivity.class).setup().get();
        // Setup must ask for fine location. Answering -1 (denied) under request code 1 still moves
        // on to the main screen and finishes the splash.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals(AltimeterMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // With the permission already held, setup skips the request and starts the main screen
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash = Robolectric.buildActivity(AltimeterSplashActivity.class).setup().get();
        assertEquals(AltimeterMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFixShowsAltitudeAndPositionInTheChosenUnitsAndFormat() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<AltimeterMainActivity> controller = Robolectric.buildActivity(AltimeterMainActivity.class).setup();
        View screen = controller.get().getWindow().getDecorView();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Type 0 shows degrees, minutes and seconds: 0.959390 × 60 = 57.5634 minutes and 0.5634 ×
        // 60 = 33.804 seconds, giving 38°57'33.804''N. The longitude gives 15.92898 minutes and
        // 55.739 seconds, and its minus sign becomes W.
        fix.setLatitude(38.959390);
        fix.setLongitude(-95.265483);
        fix.setAltitude(1000);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Lets the posted location update reach the views before they are read.
        idle(100);
        assertEquals("1000 m", text(screen, R.id.txtAltitude));
        assertEquals("38°57'33.804''N", text(screen, R.id.txtLat));
        assertEquals("95°15'55.739''W", text(screen, R.id.txtLng));

        // Type 1 keeps signed decimal degrees. Type 2 writes degrees followed by decimal minutes
        // with no separator, with the longitude's degrees padded to three digits (095).
        String[][] formats = {{"38.959390°", "-95.265483°"}, {"3857.5634 N", "09515.9290 W"}};
        for (int type = 1; type <= 2; type++) {
            AltimeterAppManager.getInstance().cordType = type;
            AltimeterAppManager.getInstance().isMetric = false;
            // Pausing and resuming makes the activity reread the changed singleton. 1000 m at
            // about 3.28084 ft per metre rounds to 3281 ft.
            controller.pause().resume();
            assertEquals("3281 ft", text(screen, R.id.txtAltitude));
            assertEquals(formats[type - 1][0], text(screen, R.id.txtLat));
            assertEquals(formats[type - 1][1], text(screen, R.id.txtLng));
        }
        // No photo files exist in this test, so the photos button stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btnPhotos).getVisibility());
    }

    @Test
    public void settingsChangeNorthUnitsFormatAndWatermarkAndKeepThem() {
        ActivityController<AltimeterSettingsActivity> controller = Robolectric.buildActivity(AltimeterSettingsActivity.class).setup();
        Activity settings = controller.get();
        // Selects magnetic north, imperial units, the third coordinate format and watermark off.
        // The third format is stored as cordType 2.
        for (int id : new int[]{R.id.btnMagnetic, R.id.btnImperial, R.id.btnDegree3, R.id.btnOff}) {
            settings.findViewById(id).performClick();
        }
        // Pausing is what writes the preferences.
        controller.pause();
        SharedPreferences stored = app.getSharedPreferences("AltimeterGeoTracker", Context.MODE_PRIVATE);
        assertFalse(stored.getBoolean("isTrueNorth", true));
        assertFalse(stored.getBoolean("isMetric", true));
        assertEquals(2, stored.getInt("cordType", 0));
        assertFalse(stored.getBoolean("includeWatermark", true));

        // The fields are reset first, so the asserts below can only pass if load() really read the
        // stored values.
        defaults();
        AltimeterAppManager.getInstance().load();
        assertFalse(AltimeterAppManager.getInstance().isMetric);
        assertEquals(2, AltimeterAppManager.getInstance().cordType);
    }

    @Test
    public void photoViewPagesSharesDeletesAndReturnsThePosition() throws Exception {
        // Pictures is moved under the external storage root, so the FileProvider maps the folder
        // to its "external" root, as the shared URI below shows.
        File folder = new File(phonePictures(), "Altimeter GeoTracker");
        folder.mkdirs();
        // Three files are listed newest first in the viewer, and the video counts as a page too.
        for (String name : new String[]{"IMG_1.jpg", "IMG_2.jpg", "VID_3.mp4"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                out.write(new byte[]{1, 2, 3});
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AltimeterMainActivity main = Robolectric.buildActivity(AltimeterMainActivity.class).setup().get();
        main.findViewById(R.id.btnPhotos).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The main screen opens the viewer at position 0.
        assertEquals(0, open.getIntExtra("pos", -1));

        AltimeterPhotoViewActivity viewer = Robolectric.buildActivity(AltimeterPhotoViewActivity.class, open).setup().get();
        View screen = viewer.getWindow().getDecorView();
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals("1/3", text(screen, R.id.txtTitle));   // newest first: VID_3.mp4
        pager.setCurrentItem(1, false);
        assertEquals("2/3", text(screen, R.id.txtTitle));

        viewer.findViewById(R.id.btnShare).performClick();
        // Sharing starts a chooser that wraps the real share intent in EXTRA_INTENT. Its stream is
        // the page-2 file IMG_2.jpg, with the space in the folder name escaped as %20.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals("content://com.obvevia.militarygps.provider/external/Pictures/Altimeter%20GeoTracker/IMG_2.jpg",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        viewer.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(3, AltimeterFileManager.getInstance().getFilesCount());
        viewer.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmed delete, drawing frames while idling lets the pager finish its
        // scroll, so the title settles.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {   // the pager scrolls as it is drawn
            idle(50);
            screen.draw(canvas);
        }
        // With IMG_2.jpg gone the pager shows the last of two pages, so Back returns 1 in
        // newPosition.
        assertFalse(new File(folder, "IMG_2.jpg").exists());
        assertEquals(2, AltimeterFileManager.getInstance().getFilesCount());
        assertEquals("2/2", text(screen, R.id.txtTitle));

        viewer.findViewById(R.id.btnBack).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals(1, shadowOf(viewer).getResultIntent().getIntExtra("newPosition", -1));
    }
}
