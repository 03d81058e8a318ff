/*
 * Robolectric tests for the app's entry points: the SplashActivity purchase gate, the
 * PrepareActivity grids of tool tiles and its subscription banner. Robolectric gives each test a
 * fresh application, so the main preference file starts empty unless a test seeds it. Time is
 * moved forward with Screens.idle, and started activities are read back as class names through
 * next(). The counts, labels and class arrays below must match the home adapters' order.
 */
package com.obvevia.militarygps;

import static com.obvevia.militarygps.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.altimeter_geotracker.AltimeterSplashActivity;
import com.obvevia.militarygps.billing.BillingFrg;
import com.obvevia.militarygps.binoculars.BinocularsSplashActivity;
import com.obvevia.militarygps.digital_compass.DigitalCompassSplashActivity;
import com.obvevia.militarygps.direction_camera.DirectionCameraPrepareActivity;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.obvevia.militarygps.gps_location_info.GPSLocationInfoMainActivity;
import com.obvevia.militarygps.gps_stamp_camera.GPSStampCameraSplashActivity;
import com.obvevia.militarygps.gps_status_data.GPSStatusDataPrepareActivity;
import com.obvevia.militarygps.health_care.HealthCareSplashActivity;
import com.obvevia.militarygps.measure_map.areacalculator.ui.activity.MeasureMapMainActivity;
import com.obvevia.militarygps.metal_detector.MetalDetectorMainActivity;
import com.obvevia.militarygps.model.AppTaskInfo;
import com.obvevia.militarygps.model.Enums;
import com.obvevia.militarygps.network_cell.NetworkCellMainActivity;
import com.obvevia.militarygps.night_mode_zoom.NightModeSplashActivity;
import com.obvevia.militarygps.speedometer_gps_tools.SpeedometerSplashActivity;
import com.obvevia.militarygps.street_view.StreetViewPrepareActivity;
import com.obvevia.militarygps.way_points.WayPointsPrepareActivity;
import com.obvevia.militarygps.world_gps_coordinates.WorldGPSCoordinatesMainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // This is the preference file where aStoredPurchaseOpensTheHomeAtOnce seeds the purchase
        // flag.
        prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Picasso gets its context from its ContentProvider, which a unit test does not start by
        // itself. Registering it here lets the screens load images.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Each started intent is returned once, so repeated calls step through the activities started
     * in order and return null when none is left.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void withoutAPurchaseTheSplashShowsTheBillingScreenWhoseCloseOpensTheHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At one second the billing fragment is not there yet; by two seconds it is, and no
        // activity has been started.
        idle(1000);
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("billingFrg"));
        idle(1000);
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("billingFrg") instanceof BillingFrg);
        assertNull(next(splash));

        // The back press is swallowed while billing shows, so the fragment stays added.
        splash.onBackPressed();   // blocked: the billing screen stays
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("billingFrg").isAdded());

        // Closing billing starts the home and finishes the splash.
        splash.findViewById(R.id.billingCloseBtn).performClick();
        assertEquals(PrepareActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void subscribeStartsTheBillingFlowAndEndsUnpaid() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(2000);
        splash.findViewById(R.id.billingSubscribeBtn).performClick();
        // No purchase completes under test, so the subscription stays false and the billing screen
        // remains.
        idle(2000);
        assertFalse(splash.getAppSubscription());
        assertNull(next(splash));
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("billingFrg").isAdded());
    }

    @Test
    public void aStoredPurchaseOpensTheHomeAtOnce() {
        // commit writes the flag before the splash is built.
        prefs.edit().putBoolean("app_purchase_shown", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With a stored purchase, 1.6 s is enough for the home to start, and no billing fragment
        // is ever added.
        idle(1600);
        assertEquals(PrepareActivity.class.getName(), next(splash));
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("billingFrg"));
    }

    /**
     * A RecyclerView creates view holders only after measure and layout. With an unspecified
     * height, the cells are laid out so that findViewHolderForAdapterPosition finds a holder for
     * the requested position instead of returning null.
     */
    private static View cell(RecyclerView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 480, grid.getMeasuredHeight());
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void everyTileAndShortcutOpensItsTool() {
        PrepareActivity home = Robolectric.buildActivity(PrepareActivity.class).setup().get();
        RecyclerView free = home.findViewById(R.id.freeAppRecyclerView), paid = home.findViewById(R.id.paidAppRecyclerView);
        // Nine free and six paid tiles; freeTools and paidTools list the expected tool of each
        // position in the same order.
        assertEquals(9, free.getAdapter().getItemCount());
        assertEquals(6, paid.getAdapter().getItemCount());
        assertEquals("NETWORK CELL MAP", ((TextView) cell(free, 0).findViewById(R.id.freeAppCellName)).getText().toString());
        assertEquals("GPS STATUS DATA", ((TextView) cell(free, 8).findViewById(R.id.freeAppCellName)).getText().toString());
        assertEquals("SPEEDOMETER GPS TOOLS", ((TextView) cell(paid, 5).findViewById(R.id.paidAppCellName)).getText().toString());

        Class<?>[] freeTools = {NetworkCellMainActivity.class, GeoCameraPrepareActivity.class, DirectionCameraPrepareActivity.class,
                MetalDetectorMainActivity.class, WorldGPSCoordinatesMainActivity.class, NightModeSplashActivity.class,
                GPSLocationInfoMainActivity.class, AltimeterSplashActivity.class, GPSStatusDataPrepareActivity.class};
        // Each click's intent is taken by next() before the following click, so every position is
        // checked against its own tool.
        for (int i = 0; i < freeTools.length; i++) {
            cell(free, i).performClick();
            assertEquals(freeTools[i].getName(), next(home));
        }
        Class<?>[] paidTools = {GPSStampCameraSplashActivity.class, DigitalCompassSplashActivity.class, WayPointsPrepareActivity.class,
                BinocularsSplashActivity.class, StreetViewPrepareActivity.class, SpeedometerSplashActivity.class};
        for (int i = 0; i < paidTools.length; i++) {
            cell(paid, i).performClick();
            assertEquals(paidTools[i].getName(), next(home));
        }
        home.findViewById(R.id.measureMapImg).performClick();
        assertEquals(MeasureMapMainActivity.class.getName(), next(home));
        idle(300);
        home.findViewById(R.id.healthCareImg).performClick();
        assertEquals(HealthCareSplashActivity.class.getName(), next(home));

        // Tag 42 matches no tile, and each handler falls back to its list's first tool.
        View unknown = new View(home);
        unknown.setTag(42);
        home.onFreeAppSelected(unknown);
        assertEquals(NetworkCellMainActivity.class.getName(), next(home));
        home.onpPaidAppSelected(unknown);
        assertEquals(GPSStampCameraSplashActivity.class.getName(), next(home));
    }

    @Test
    public void theBannerAsksForTheAnnualSubscriptionUntilItIsActive() {
        PrepareActivity home = Robolectric.buildActivity(PrepareActivity.class).setup().get();
        List<AppTaskInfo> tasks = new ArrayList<>();
        // observeForever needs no lifecycle owner, so every message is collected, including the
        // ones the activity posts itself.
        home.getTaskInfoForObserve().observeForever(tasks::add);
        idle(500);
        View banner = home.findViewById(R.id.prepareBillingLyt);
        // After 500 ms the purchase check has answered with no subscription, so the banner is
        // visible.
        assertEquals(View.VISIBLE, banner.getVisibility());   // the check answered: no subscription

        banner.performClick();
        idle(500);
        // Tapping the banner posts SubscrToPro with "annually" as its data.
        assertTrue(tasks.stream().anyMatch(t -> t.appTaskName == Enums.AppTaskName.SubscrToPro && "annually".equals(t.data)));

        // A simulated check result: "annually" hides the banner and stores the flag, and "none"
        // shows the banner again.
        home.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, "annually");
        idle(500);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(home.configSettings.getSubscribeAnnually());
        home.scheduleTask(Enums.AppTaskName.CheckPurchasesDone, "none");
        idle(500);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The stored flag alone hides the banner in a new home screen.
        home.configSettings.setSubscribeAnnually(true);
        // Only create() runs, so the banner state comes from onCreate reading the stored flag,
        // before any check answers.
        PrepareActivity again = Robolectric.buildActivity(PrepareActivity.class).create().get();
        assertEquals(View.GONE, again.findViewById(R.id.prepareBillingLyt).getVisibility());
    }
}
