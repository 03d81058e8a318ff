/*
 * Drives the waypoint preparation screen under Robolectric through its intro pager and settings
 * page, checking what each tap shows, stores and publishes. Each test starts with location
 * permissions granted and calls open(), which builds a fresh activity and records the messages it
 * publishes in the published list; settings() then skips the intro and returns the settings page's
 * view. open() can be called again within one test, reusing the same fields, which is how the
 * tests check that a choice made earlier is still selected on a new screen. Fixes fed in with
 * fix() before open() are what the settings page converts into seven coordinate formats.
 */
package com.obvevia.militarygps.way_points;

import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.way_points.common.Enums;
import com.obvevia.militarygps.way_points.intro.IntroFrg;
import com.obvevia.militarygps.way_points.settings.SettingsFrg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WayPointsPrepareActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WayPointsPrepareActivity> controller;
    private WayPointsPrepareActivity activity;
    /**
     * Messages the activity publishes after open() registers its observer, in order; tests clear
     * it right before the taps whose messages they compare.
     */
    private final List<Enums.LiveDataMsg> published = new ArrayList<>();

    @Before
    public void grant() {
        // Both location permissions are granted before every test; asksForTheLocationItShows takes
        // the fine one back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);   // as after a finger's tap
    }

    private void open() {
        // Cleared first so that the messages of an earlier open() in the same test do not mix with
        // those of the new screen.
        published.clear();
        controller = Robolectric.buildActivity(WayPointsPrepareActivity.class).setup();
        activity = controller.get();
        // The observer is added after setup(), so the list holds what the activity publishes from
        // here on.
        activity.getTaskInfoForObserve().observeForever(info -> published.add(info.liveDataMsg));
        idle(500);
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.introViewPager);
    }

    /** The intro page now shown: the page fragment whose view is at the pager's scroll position. */
    private View page() {
        ViewPager pager = pager();
        // ViewPager keeps neighbouring pages laid out side by side, so there can be more than one
        // child; page n sits n pager widths from the left, e.g. item 2 on a 1080-wide pager is the
        // child whose left edge is 2160. This holds only while each page is exactly as wide as the
        // pager, with no margin between pages.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getCurrentItem() * pager.getWidth()) return child;
        }
        // Null when no laid-out child starts at that offset.
        return null;
    }

    private void tap(View root, int id) {
        // The id must be found inside root, or findViewById gives null and performClick throws.
        root.findViewById(id).performClick();
        idle(500);
    }

    private View settings() {
        // Skip is looked up on the current intro page, so the intro must still be showing.
        tap(page(), R.id.introSkipBtn);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        assertTrue(shown instanceof SettingsFrg);
        return shown.getView();
    }

    private void fix(String provider, double lat, double lng, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        // Tests call this before open(), so the fixes are already known when the settings page
        // reads them, and the time set here decides which provider's fix counts as newer.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    private int colour(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void introTurnsPagesAndItsEndsOpenTheSettings() {
        open();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) instanceof IntroFrg);
        assertEquals(0, pager().getCurrentItem());
        // The first page has no Previous button, so the lookup finds nothing.
        assertNull(page().findViewById(R.id.introPreviousBtn));
        // Each Next moves one page, reaching items 1, 2 and 3, so the intro has four pages
        // numbered 0 to 3.
        for (int item = 1; item <= 3; item++) {
            tap(page(), R.id.introNextBtn);
            assertEquals(item, pager().getCurrentItem());
        }
        tap(page(), R.id.introPreviousBtn);
        assertEquals(2, pager().getCurrentItem());
        tap(page(), R.id.introNextBtn);
        tap(page(), R.id.introNextBtn);   // the last page's Next ends the intro
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) instanceof SettingsFrg);
        // Only the last published message is checked; earlier entries may be anything.
        assertEquals(Enums.LiveDataMsg.IntroFinished, published.get(published.size() - 1));

        // A second open() starts a new activity, back on intro page 0.
        open();
        settings();   // Skip on the first page
    }

    @Test
    public void settingsSurviveTheScreenBeingBuiltAgain() {
        open();
        settings();
        controller.recreate();
        // recreate() replaces the activity with a new instance, so the field is read again; the
        // old reference would point at the destroyed one.
        activity = controller.get();
        idle(500);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        assertTrue(shown instanceof SettingsFrg);
        assertNotNull(shown.getView().findViewById(R.id.settingsMetric));
    }

    @Test
    public void tabsSwitchAreKeptAndShowTheSampleDateAndTime() {
        open();
        View root = settings();
        Date now = new Date();
        // The sample buttons show the current date and time, so the expected texts are formatted
        // from now with the same patterns and US locale; at 14:05 the 24-hour button reads 14:05
        // and the 12-hour one 02:05 PM.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(now), text(root, R.id.settingsDateMonthDayBtn));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now), text(root, R.id.settingsDateDayMonthBtn));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(now), text(root, R.id.settingsTime24HourBtn));
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.US).format(now), text(root, R.id.settingsTime12HourBtn));
        // The screen is kept on by default.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        published.clear();
        // Five taps change units, north, date format, time format and screen timeout, but only
        // units and screen timeout publish a message, in that order.
        int[] tabs = {R.id.settingsImperial, R.id.settingsTrue, R.id.settingsDateDayMonthLyt, R.id.settingsTime12HourLyt, R.id.settingsScreenOffLyt};
        for (int tab : tabs) tap(root, tab);
        assertEquals(List.of(Enums.LiveDataMsg.UpdateUnits, Enums.LiveDataMsg.UpdateScreenTimeOut), published);
        // Every choice is stored in configSettings: the unit as the plain word IMPERIAL, the
        // others as the app's own string resources.
        assertEquals("IMPERIAL", activity.configSettings.getUnit());
        assertEquals(activity.getString(R.string.trueNorth), activity.configSettings.getNorth());
        assertEquals(activity.getString(R.string.dayMonthDate), activity.configSettings.getDateFormat());
        assertEquals(activity.getString(R.string.hour12Time), activity.configSettings.getTimeFormat());
        assertFalse(activity.configSettings.getScreen());
        // Choosing screen-off clears getScreen() and drops the keep-screen-on window flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

        open();   // the stored choices come back selected: tapping them again changes nothing
        // The flag is already off when the new screen opens, before settings is shown, so the
        // stored choice is applied at start.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        root = settings();
        published.clear();
        for (int tab : tabs) tap(root, tab);
        assertTrue(published.isEmpty());
        // Switching back publishes the same two messages and sets the flag again.
        tap(root, R.id.settingsMetric);
        tap(root, R.id.settingsScreenOnLyt);
        assertEquals(List.of(Enums.LiveDataMsg.UpdateUnits, Enums.LiveDataMsg.UpdateScreenTimeOut), published);
        assertEquals("METRIC", activity.configSettings.getUnit());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void pointerColoursAndCoordinateFormatsAreStoredAndThePositionShownInEachFormat() {
        // The GPS fix has the later time (2000 against 1000), so it is the one shown; the network
        // fix at 10, 10 must be passed over.
        fix(LocationManager.GPS_PROVIDER, 38.959390, -95.265483, 2000);
        fix(LocationManager.NETWORK_PROVIDER, 10, 10, 1000);
        open();
        View root = settings();
        // Zone 15 and band S follow from the fix: (-95.265483 + 180) / 6 = 14.12, whole part 14
        // plus one is 15, and 38.96 degrees north lies in band S, from 32 to 40.
        assertEquals("15S 303704E  4314710N", text(root, R.id.settingsUtmValue));
        assertEquals("15S UD 03704 14710", text(root, R.id.settingsMgrsValue));
        assertEquals("38.959390°    -95.265483°", text(root, R.id.settingsDecDegsValue));
        assertEquals("38.959390N    95.265483W", text(root, R.id.settingsDecDegsMicroValue));
        // Minutes are the fraction times 60: 0.959390 × 60 = 57.5634, written after 38 as
        // 3857.5634; the longitude's degrees are padded to three digits, 095.
        assertEquals("3857.5634 N    09515.9290 W", text(root, R.id.settingsDecMinsValue));
        // Seconds are the fraction of the minutes times 60: 0.5634 × 60 = 33.804, and the
        // longitude's 15.92898 minutes give 0.92898 × 60 = 55.739 seconds.
        assertEquals("38°57'33.804''N    95°15'55.739''W", text(root, R.id.settingsDegMinSecsValue));
        assertEquals("385733.804N    0951555.739W", text(root, R.id.settingsDecMinsSecsValue));

        int[] pointers = {R.id.settingsYellowPointerLyt, R.id.settingsGreenPointerLyt, R.id.settingsRedPointerLyt, R.id.settingsBluePointerLyt};
        // The pointer type equals the index in pointers, yellow 0 to blue 3; going down from blue,
        // the loop ends on yellow, type 0.
        for (int type = 3; type >= 0; type--) {
            tap(root, pointers[type]);
            assertEquals(type, activity.configSettings.getPointerType());
        }
        int[] rows = {R.id.settingsDecDegsLyt, R.id.settingsDecDegsMicroLyt, R.id.settingsDecMinsLyt, R.id.settingsDegMinSecsLyt,
                R.id.settingsDecMinsSecsLyt, R.id.settingsUTMLyt, R.id.settingsMGRSLyt};
        int[] names = {R.id.settingsDecDegsTxt, R.id.settingsDecDegsMicroTxt, R.id.settingsDecMinsTxt, R.id.settingsDegMinSecsTxt,
                R.id.settingsDecMinsSecsTxt, R.id.settingsUTMTxt, R.id.settingsMGRSTxt};
        int green = activity.getResources().getColor(R.color.green), blue = activity.getResources().getColor(R.color.blue);
        // Before any tap, the format 2 row (decimal minutes) is the selected one, shown green.
        assertEquals(green, colour(root, names[2]));
        // Going down from 6, each tap unselects the row tapped just before it, format + 1, except
        // the first tap, which unselects the starting format 2: at format 6, (6 + 1) % 7 is 0, so
        // names[2] must turn blue.
        for (int format = 6; format >= 0; format--) {
            tap(root, rows[format]);
            assertEquals(format, activity.configSettings.getCoordinateFormat());
            assertEquals(green, colour(root, names[format]));
            assertEquals(blue, colour(root, names[(format + 1) % 7 == 0 ? 2 : format + 1]));
        }
        // The loop left pointer 0 and format 0 stored, so both taps below change a setting and
        // each publishes one message.
        published.clear();
        tap(root, R.id.settingsBluePointerLyt);
        tap(root, R.id.settingsMGRSLyt);
        assertEquals(List.of(Enums.LiveDataMsg.UpdatePinColor, Enums.LiveDataMsg.UpdateLocationFormat), published);

        open();   // kept: the stored pointer and format are the selected ones
        root = settings();
        assertEquals(green, colour(root, R.id.settingsMGRSTxt));
        // Decimal minutes, the format selected on the first screen, is no longer selected.
        assertEquals(blue, colour(root, R.id.settingsDecMinsTxt));
        published.clear();
        // Blue is already the stored pointer, so the tap publishes nothing.
        tap(root, R.id.settingsBluePointerLyt);
        assertTrue(published.isEmpty());
    }

    @Test
    public void theNewerFixIsShown() {
        // Here the network fix is newer (2000 against 1000), so its position is shown: longitude
        // 20.25 gives (20.25 + 180) / 6 = 33.4, whole part 33 plus one is zone 34, and latitude
        // 10.5 lies in band P, from 8 to 16 north.
        fix(LocationManager.GPS_PROVIDER, 38.959390, -95.265483, 1000);
        fix(LocationManager.NETWORK_PROVIDER, 10.5, 20.25, 2000);
        open();
        View root = settings();
        assertEquals("34P 417929E  1160792N", text(root, R.id.settingsUtmValue));
    }

    @Test
    public void asksForTheLocationItShows() {
        // Only fine location is taken back; coarse stays granted from grant(), yet the activity
        // must still ask for fine.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void removeAdsRowIsHiddenOnceBought() {
        open();
        assertEquals(View.VISIBLE, settings().findViewById(R.id.settingsRemoveAdsLyt).getVisibility());
        // The flag is written with the activity's own editor, and commit() writes it at once, so
        // the next open() shows the row hidden only if the stored flag is read.
        activity.SharedPrefsEditor.putBoolean("app_purchase_shown", true).commit();
        open();
        assertEquals(View.GONE, settings().findViewById(R.id.settingsRemoveAdsLyt).getVisibility());
    }
}
