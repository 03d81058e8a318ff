/*
 * Robolectric tests for the health care screens: the splash, the host activity and its main
 * fragment. They use location permissions, a shadowed geocoder, simulated GPS fixes and two server
 * addresses kept in shared preferences. open must run before fix, info or waitFor, because those
 * read the activity and the fragment view that open stores. fix sets the geocoder's answer and
 * then feeds one location. waitFor pumps the main looper until the asynchronous geocoder and
 * server answers show up in the fragment's text views.
 */
package com.obvevia.militarygps.health_care;

import static com.obvevia.militarygps.Screens.findText;
import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.api.GoogleApiClient;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Services;
import com.obvevia.militarygps.health_care.main.MainFrg;
import com.obvevia.militarygps.health_care.request.RequestHealthCareInfo;
import com.obvevia.militarygps.health_care.request.RequestHealthCareList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HealthCareTest {

    private Application app;
    /**
     * Shadow of the system location manager. Tests use it to feed fixes and to switch providers on
     * and off.
     */
    private ShadowLocationManager gps;
    /**
     * Kept so a test can drive the lifecycle, as the GPS test does when it destroys the screen.
     */
    private ActivityController<HealthCarePrepareActivity> controller;
    private HealthCarePrepareActivity activity;
    /**
     * Root view of the fragment tagged mainFrg, set by open. The info text and the city button are
     * looked up in it.
     */
    private View main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Every test starts with both keys on the app's service address. The server error test
        // overwrites them before it opens the screen.
        servers(Services.address() + "/health-care/in/", Services.address() + "/health-care/list/");
    }

    private void servers(String info, String list) {
        // Both URLs go into the preferences file the request classes read. commit writes
        // synchronously, so the values are in place before the activity is built.
        app.getSharedPreferences(RequestHealthCareInfo.PREFS_NAME, 0).edit()
                .putString(RequestHealthCareInfo.INFO_SERVER_KEY, info)
                .putString(RequestHealthCareList.LIST_SERVER_KEY, list).commit();
    }

    private void open() {
        // Permissions are granted before the activity exists, so it does not ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(HealthCarePrepareActivity.class).setup();
        activity = controller.get();
        // Lets the fragment transaction run; without it the fragment looked up below may not have
        // a view yet.
        idle(300);
        main = activity.getSupportFragmentManager().findFragmentByTag("mainFrg").getView();
    }

    /** A fix in the city the geocoder names (none: no address there). */
    private void fix(String city) {
        Address address = new Address(Locale.US);
        address.setLocality(city);
        // The geocoder is read from a private field of the activity's commonUtility. A null city
        // gives an empty list, which means no address at the fix; otherwise the list holds one
        // address carrying that city.
        shadowOf((Geocoder) ReflectionHelpers.getField(activity.commonUtility, "geocoder"))
                .setFromLocation(city == null ? Collections.emptyList() : Collections.singletonList(address));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        location.setAccuracy(5);
        // Time and elapsed realtime are set to now, so the fix reads as a current one.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        idle(100);
    }

    /** Lets the main thread run until the answers of the geocoder and the server have come. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times. Each round is a real 50 ms sleep for background work plus
        // idle(100) for the main thread, so a condition gets a few seconds before giving up.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        // Checked once more so that a timeout fails here, not at a later and less telling
        // assertion.
        assertTrue(done.getAsBoolean());
    }

    private String info() {
        return text(main, R.id.healthCareInfoTxt);
    }

    ////////////////////////////////////////////// Splash //////////////////////////////////////////////

    @Test
    public void splashWithPermissionOpensTheHostWithTheMainFragment() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity splash = Robolectric.buildActivity(HealthCareSplashActivity.class).setup().get();
        // The splash must start the host activity and finish itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HealthCarePrepareActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The host is built from the splash's own intent, so whatever that intent carries reaches
        // it.
        activity = Robolectric.buildActivity(HealthCarePrepareActivity.class, next).setup().get();
        idle(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) instanceof MainFrg);
        // Before any fix, the placeholder text stands in the city field.
        assertNotNull(findText(activity.getWindow().getDecorView(), "Finding your city…"));
    }

    @Test
    public void splashWithoutPermissionAsksForLocationThenGoesOn() {
        // No permission is granted, so the splash asks for fine location first and stays open.
        HealthCareSplashActivity splash = Robolectric.buildActivity(HealthCareSplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertFalse(splash.isFinishing());

        // Even with every permission denied, the splash still goes on to the host.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent next = shadowOf(splash).getNextStartedActivity();
        while (next.getComponent() == null) next = shadowOf(splash).getNextStartedActivity();   // past the permission screen
        assertEquals(HealthCarePrepareActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    ////////////////////////////////////////////// Health care information //////////////////////////////////////////////

    @Test
    public void aFixGivesTheCityAndItsHealthCareInformationFromTheServer() throws Exception {
        open();
        fix("Berlin");
        // The test waits on the index value, so the server answer has been shown before city and
        // header are checked.
        waitFor(() -> info().contains("Health Care Index: 70.20"));
        assertEquals("Berlin", text(main, R.id.healthCareCityTxt));
        assertTrue(info().startsWith("Health Care in Berlin"));
        assertTrue(info().contains("Satisfaction with cost to you: 69.30"));
        // the wheel turned while it loaded
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        // The progress dialog exists but has been dismissed once the answer is in.
        assertFalse(progress.isShowing());
    }

    @Test
    public void pickingAnotherCityFromTheListShowsThatOne() throws Exception {
        open();
        fix("Berlin");
        waitFor(() -> info().contains("Berlin"));

        // The city button loads the list from the server and shows it as an AlertDialog. waitFor
        // covers the load.
        main.findViewById(R.id.healthCareCityBtn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView cities = list.getListView();
        // The test list has five cities with Paris in row 3. The click passes position 3 and id 3.
        assertEquals(5, cities.getAdapter().getCount());
        assertEquals("Paris", cities.getAdapter().getItem(3));
        cities.performItemClick(null, 3, 3);
        idle(100);

        // The city text changes at once, before the new information has arrived.
        assertEquals("Paris", text(main, R.id.healthCareCityTxt));
        waitFor(() -> info().contains("Health Care in Paris"));
        assertTrue(info().contains("Health Care Index: 79.40"));
        // a later fix keeps the picked city
        fix("Berlin");
        // No change is expected, so there is no condition to poll. A fixed sleep and idle give the
        // geocoder time to answer.
        Thread.sleep(300);
        idle(300);
        assertEquals("Paris", text(main, R.id.healthCareCityTxt));
    }

    @Test
    public void noCityOrAnUnknownOneShowsTheMessage() throws Exception {
        open();
        // An empty geocoder answer leaves the city field at its placeholder and shows the
        // not-found message.
        fix(null);
        waitFor(() -> info().equals("Your city could not be found."));
        assertEquals("Finding your city…", text(main, R.id.healthCareCityTxt));

        // the next fix tries again
        fix("Atlantis");
        // A city the server knows nothing of still has its name shown, with the no-information
        // message.
        waitFor(() -> info().equals("No health care information for this city."));
        assertEquals("Atlantis", text(main, R.id.healthCareCityTxt));
    }

    @Test
    public void aServerErrorShowsTheMessageNotACrash() throws Exception {
        // These addresses are expected to fail. The screen must show messages and stay open.
        servers("http://127.0.0.1:9/health-care/in/", "http://127.0.0.1:9/health-care/list/");
        open();
        fix("Berlin");
        waitFor(() -> info().equals("No health care information for this city."));
        assertFalse(activity.isFinishing());

        main.findViewById(R.id.healthCareCityBtn).performClick();
        // When the list request fails too, its message goes into the info text and no list dialog
        // opens.
        waitFor(() -> info().equals("The city list could not be loaded."));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    ////////////////////////////////////////////// GPS off, Back //////////////////////////////////////////////

    @Test
    public void gpsOffRerunsTheSettingsCheckOnceTillTheAnswer() {
        open();
        // GPS is on at start, so no settings screen has been asked for.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);    // network on: high accuracy still needs GPS
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Turning GPS off must start the location settings screen for a result, with request code
        // 1.
        idle(300);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1, settings.requestCode);

        // more provider news before the answer asks nothing more
        gps.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        idle(300);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // the answer: GPS back on; switched off again, it asks again
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Delivering the result lets the check run again, so the next switch-off asks again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle(300);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(300);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // a closed screen lets go of the client and asks no more
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle(300);
        controller.pause().stop().destroy();
        // The client is read from a private field of the activity.
        assertFalse(((GoogleApiClient) ReflectionHelpers.getField(activity, "mGoogleApiClient")).isConnected());
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(300);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backTwiceLeaves() {
        open();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A first press only shows the toast.
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());

        // after two seconds the first press is forgotten
        idle(2100);
        // This press counts as a new first press.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // A press right after the previous one, inside two seconds, finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
