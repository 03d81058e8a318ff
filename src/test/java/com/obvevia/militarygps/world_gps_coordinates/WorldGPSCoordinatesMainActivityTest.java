/*
 * Checks the world coordinates screen under Robolectric: a GPS fix fed through the shadow location
 * manager is shown in seven formats, copied and shared as seven lines, and shown again after a
 * restart. Each test opens a fresh screen with fine location granted and the shared
 * WorldGPSAppManager's position flag cleared. It then works on the decor view, so every id is
 * looked up across the whole window.
 */
package com.obvevia.militarygps.world_gps_coordinates;

import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.obvevia.militarygps.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorldGPSCoordinatesMainActivityTest {

    private Application app;
    private ActivityController<WorldGPSCoordinatesMainActivity> controller;
    private View screen;

    @Before
    public void openScreen() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The manager comes from getInstance() and outlives a single screen, so a position left by
        // an earlier test would otherwise still count as present.
        WorldGPSAppManager.getInstance().hasPosition = false;
        controller = Robolectric.buildActivity(WorldGPSCoordinatesMainActivity.class).setup();
        screen = controller.get().getWindow().getDecorView();
    }

    /**
     * Feeds one GPS fix, stamped with the current time, to the shadow location manager, which
     * hands it to the listeners the screen registered.
     */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(100);
    }

    @Test
    public void aFixShowsTheSevenFormats() {
        fix(38.959390, -95.265483);
        // These are the same conversions as on the settings page, but latitude and longitude are
        // joined by a comma and a space.
        assertEquals("38.959390°, -95.265483°", text(screen, R.id.txtDecDegs));
        assertEquals("38.959390N, 95.265483W", text(screen, R.id.txtDecDegsMicro));
        assertEquals("3857.5634 N, 09515.9290 W", text(screen, R.id.txtDecMins));
        assertEquals("38°57'33.804''N, 95°15'55.739''W", text(screen, R.id.txtDegMinSecs));
        assertEquals("385733.804N, 0951555.739W", text(screen, R.id.txtDecMinSecs));
        assertEquals("15S 303704E  4314710N", text(screen, R.id.txtUtm));
        assertEquals("15S UD 03704 14710", text(screen, R.id.txtMgrs));
        // A live fix sets the status to the current-position text; after a restart it reads last
        // position instead.
        assertEquals(app.getString(R.string.world_gps_coordinates_current_position), text(screen, R.id.txtStatus));
    }

    @Test
    public void runTogetherFormatsKeepTheLeadingZerosOfMinutesAndSeconds() {
        fix(64.1265, -77.0365);
        // Minutes below ten keep a leading zero: 0.1265 × 60 = 7.59 gives 6407.5900, and 0.0365 ×
        // 60 = 2.19 gives 07702.1900, with degrees padded to three digits.
        assertEquals("6407.5900 N, 07702.1900 W", text(screen, R.id.txtDecMins));
        // Seconds keep theirs too: 0.59 × 60 = 35.4 gives 640735.400, and 0.19 × 60 = 11.4 gives
        // 0770211.400.
        assertEquals("640735.400N, 0770211.400W", text(screen, R.id.txtDecMinSecs));
    }

    @Test
    public void copyAndShareCarryEveryFormatAndNeedAPosition() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Before any fix, Copy leaves the clipboard empty and shows the no-position toast, and
        // Share starts no activity.
        screen.findViewById(R.id.btnCopy).performClick();
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals(app.getString(R.string.world_gps_coordinates_no_position), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btnShare).performClick();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        fix(38.959390, -95.265483);
        screen.findViewById(R.id.btnCopy).performClick();
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // One labelled line per format, from decimal degrees first to MGRS last, seven lines in
        // all.
        assertTrue(copied, copied.startsWith("Decimal degrees: 38.959390°, -95.265483°\n"));
        assertTrue(copied, copied.endsWith("\nMGRS: 15S UD 03704 14710"));
        assertEquals(7, copied.split("\n").length);

        screen.findViewById(R.id.btnShare).performClick();
        // Share starts a chooser whose wrapped ACTION_SEND intent carries exactly the copied text.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(copied, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theLastPositionIsShownAfterARestart() {
        fix(-33.856784, 151.215297);
        controller.pause().stop().destroy();
        // With hasPosition cleared before load(), the reopened screen depends on what load()
        // brings back, not on the position held in memory.
        WorldGPSAppManager.getInstance().hasPosition = false;
        WorldGPSAppManager.getInstance().load();

        View reopened = Robolectric.buildActivity(WorldGPSCoordinatesMainActivity.class).setup().get().getWindow().getDecorView();
        assertEquals("-33.856784°, 151.215297°", text(reopened, R.id.txtDecDegs));
        assertEquals(app.getString(R.string.world_gps_coordinates_last_position), text(reopened, R.id.txtStatus));
    }
}
