/*
 * Tests the network-cell map screen under Robolectric, against a local cell service and a Geocoder
 * shadow that always names one chosen place. Setup points the screen's saved cell-server address
 * at that service and grants location permissions. It then starts NetworkCellMainActivity and
 * keeps the CellIdMapFragment and its GoogleMap. The helpers feed GPS fixes through the shadowed
 * LocationManager and read markers and icons from the map's private fields by reflection. They tap
 * the map by projecting a LatLng to screen pixels. Towers appear only after the service answers,
 * so tests poll with waitFor instead of asserting straight away. Setup and some tests change the
 * default time zone, and restoreZone puts it back after each test.
 */
package com.obvevia.militarygps.network_cell;

import static com.obvevia.militarygps.Screens.find;
import static com.obvevia.militarygps.Screens.findText;
import static com.obvevia.militarygps.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Services;
import com.obvevia.militarygps.network_cell.models.CellClusterItem;
import com.obvevia.militarygps.network_cell.ui.cellidmap.CellIdMapFragment;
import com.obvevia.militarygps.network_cell.ui.cellidmap.CellIdMapViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Registering the shadow at class level makes every Geocoder in every test below answer from
 * PlacesGeocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkCellMainActivityTest.PlacesGeocoder.class)
public class NetworkCellMainActivityTest {

    /** Westminster, London (stubs/server/cells.json holds four cells within 1000 m and one 3 km north). */
    private static final double LAT = 51.5007, LON = -0.1246;

    /** Every Geocoder names the same place: the country the tests set, or the place searched for. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * The list is static, so it is shared by all Geocoder instances and outlives a test;
         * openScreen calls names again before each test to reset it to the home country.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available, so code that checks isPresent before geocoding goes
            // on to call the methods below.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Ignores the coordinates and max: every reverse lookup returns whatever names last
            // stored, wherever the fix is.
            return addresses;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // The listener is called at once on the calling thread with the same list, so a search
            // by name finishes before this call returns; name and max are ignored.
            listener.onGeocode(addresses);
        }

        /**
         * Builds one Address with the given country code, a line "A place in " plus that code, and
         * the given point, and replaces any earlier answer with it.
         */
        static void names(String country, double lat, double lon) {
            Address address = new Address(Locale.US);
            address.setCountryCode(country);
            address.setAddressLine(0, "A place in " + country);
            address.setLatitude(lat);
            address.setLongitude(lon);
            addresses = Collections.singletonList(address);
        }
    }

    /**
     * Read when the test instance is built, before openScreen changes the zone, so restoreZone can
     * put back the JVM's own default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<NetworkCellMainActivity> controller;
    private Activity activity;
    private CellIdMapFragment fragment;
    private GoogleMap map;

    @Before
    public void openScreen() throws Exception {
        // A fixed zone makes the local clock a known offset from GMT, which the first test checks.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the server address is stored before the activity built
        // below reads it.
        app.getSharedPreferences(CellIdMapViewModel.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(CellIdMapViewModel.CELL_SERVER_KEY, Services.address() + "/cell").commit();
        // With both permissions granted the screen can start listening for fixes at once; the
        // permission test denies them again on purpose.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PlacesGeocoder.names("GB", LAT, LON);
        // setup takes the activity through create, start and resume, so the fragment and its map
        // fragment exist afterwards.
        controller = Robolectric.buildActivity(NetworkCellMainActivity.class).setup();
        activity = controller.get();
        idle(300);
        fragment = (CellIdMapFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.network_cell_content);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle(300);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    //////////////////////////////////// helpers ////////////////////////////////////

    private View view(int id) {
        // requireView throws if the fragment has no view yet, which would show up as a setup
        // failure instead of a null view.
        return fragment.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // The idle after the click lets work posted by the click handler run before the test looks
        // at the result.
        idle(500);
    }

    /** Lets the main thread run while the cell-tower service answers. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Sleeps and idles in up to 50 rounds of 100 ms each, about 5 s of sleep at most, and
        // stops early once done holds. A supplier that is always false waits the full time, which
        // tests use to show that something did not happen.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(100);
        }
        // The last idle runs even when the condition already held, so UI updates posted with the
        // result have settled before the asserts.
        idle(500);
    }

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // The location reaches only the listeners that the screen has registered, so a screen
        // without permission never sees it.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(100);
    }

    private List<Marker> markers() {
        // Reads the map's private marker list by reflection; the tests expect the "My location"
        // marker at index 0 and the towers after it.
        return ReflectionHelpers.getField(map, "markers");
    }

    private Marker tower(int cell) {
        for (Marker marker : markers()) {
            // Matches by the CellClusterItem tag's cell id, and returns null when no marker
            // carries that id; tests use the null to show a cell was not loaded.
            if (marker.getTag() instanceof CellClusterItem && ((CellClusterItem) marker.getTag()).getCell() == cell) return marker;
        }
        return null;
    }

    private static int icon(Marker marker) {
        // Digs the drawable resource id out of the marker's icon, so icons can be compared with
        // R.drawable ids.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(marker, "icon"), "resourceId");
    }

    /** A finger tap on the map view at a point of the ground. */
    private void tapMap(LatLng at) {
        View mapView = fragment.getChildFragmentManager().findFragmentById(R.id.map).getView();
        // The projection turns the ground point into view pixels for the camera as it is now, so
        // the tap lands where that point is drawn.
        PointF p = ReflectionHelpers.callInstanceMethod(map.getProjection(), "toScreen",
                ReflectionHelpers.ClassParameter.from(LatLng.class, at));
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart reads as a tap and not as a drag.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(500);
    }

    private void loadLondon() throws InterruptedException {
        fix(LAT, LON);
        // Cell 4011 is one of the cells near LAT/LON, so its marker shows that the first load has
        // finished.
        waitFor(() -> tower(4011) != null);
    }

    //////////////////////////////////// jobs ////////////////////////////////////

    @Test
    public void opensWithTheStyledMapAndTheLocalAndGmtClock() {
        assertNotNull(map);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertNotNull(ReflectionHelpers.getField(map, "style"));
        String local = text(R.id.cell_id_map_locale_txt), gmt = text(R.id.cell_id_map_gmt_txt);
        assertTrue(local, local.matches("\\d\\d:\\d\\d:\\d\\d"));
        // The difference is taken modulo 24 with 24 added first so it stays positive when GMT has
        // passed midnight. For example, GMT "02" and local "20" give (2 - 20 + 24) % 24 = 6.
        int hours = (Integer.parseInt(gmt.substring(0, 2)) - Integer.parseInt(local.substring(0, 2)) + 24) % 24;
        assertEquals(6, hours);                                    // Chicago in winter is GMT-6
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
        assertEquals(day.format(new java.util.Date()), text(R.id.cell_id_map_date_txt));
    }

    @Test
    public void aFixLoadsTheTowersOfItsCountryWithin1000mByRadioType() throws Exception {
        loadLondon();
        // The first fix centres the camera on itself at zoom 18, the zoom at which towers are
        // shown.
        assertEquals(18f, map.getCameraPosition().zoom, 0.01f);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        // Each of the four nearby cells has a different radio type, and each type gets its own
        // marker drawable.
        assertEquals(R.drawable.network_cell_g_marker, icon(tower(4011)));
        assertEquals(R.drawable.network_cell_l_marker, icon(tower(26411521)));
        assertEquals(R.drawable.network_cell_u_marker, icon(tower(8051)));
        assertEquals(R.drawable.network_cell_c_marker, icon(tower(77)));
        assertNull(tower(26411600));                                // 3 km north
        // Five markers are the four cells within 1000 m plus the "My location" marker, which must
        // come first.
        assertEquals(5, markers().size());                          // and "My location"
        assertEquals(R.drawable.network_cell_current_loc, icon(markers().get(0)));
        // the fix is kept for the next start
        assertEquals(String.valueOf(LAT), activity.getPreferences(Context.MODE_PRIVATE).getString("lat", null));
    }

    @Test
    public void tappingMyLocationOpensItsTitle() throws Exception {
        loadLondon();
        Marker me = markers().get(0);
        tapMap(me.getPosition());
        assertTrue(me.isInfoWindowShown());
    }

    @Test
    public void aCountryWithOtherCodesFindsNoTowersHere() throws Exception {
        // The nearby cells carry MCC 234, as the panel test shows, so with the country set to US
        // none of them match. The wait runs its full length so that towers which arrive late would
        // still fail the test.
        PlacesGeocoder.names("US", LAT, LON);                       // MCC 310
        fix(LAT, LON);
        waitFor(() -> false);
        assertNull(tower(4011));
    }

    @Test
    public void movingTheMapBeyondHalfTheRadiusReloadsTowers() throws Exception {
        loadLondon();
        // 0.0023° of latitude is about 256 m, which is under half of the 1000 m radius, so no new
        // request is made and requestLocationLat stays at the first fix.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5030, -0.1246), 18f));   // 256 m: kept
        waitFor(() -> false);
        assertNull(tower(26411600));
        assertEquals(LAT, (double) ReflectionHelpers.getField(fragment, "requestLocationLat"), 1e-9);

        // About 3 km is past half the radius, so towers reload around the new centre. The northern
        // cell appears and cell 77 is gone, which shows the reload replaces the old set instead of
        // adding to it.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5290, -0.1246), 18f));   // 3 km
        waitFor(() -> tower(26411600) != null);
        assertNotNull(tower(26411600));
        assertNull(tower(77));
    }

    @Test
    public void belowZoom18TheTowersHideAndAHintShows() throws Exception {
        loadLondon();
        // Below zoom 18 the tower markers are hidden at once, but the hint toast shows only after
        // a delay, hence the long idle before checking it.
        map.moveCamera(CameraUpdateFactory.zoomTo(16f));
        idle(300);
        assertTrue(!tower(4011).isVisible() && !tower(77).isVisible());
        idle(3000);
        assertEquals("Please zoom to see the com towers!", ShadowToast.getTextOfLatestToast());

        // Zooming back to 18 shows the same markers again without reloading them.
        map.moveCamera(CameraUpdateFactory.zoomTo(18f));
        idle(300);
        assertTrue(tower(4011).isVisible() && tower(77).isVisible());

        // leaving the screen right after zooming out shows no hint (and does not crash)
        map.moveCamera(CameraUpdateFactory.zoomTo(16f));
        idle(300);
        ShadowToast.reset();
        // The screen is destroyed before the hint's delay runs out, and the 4000 ms idle outlasts
        // the 3000 ms the hint needed above. No toast may show, and nothing may crash.
        controller.pause().stop().destroy();
        idle(4000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionTheScreenAsksForLocationAndListensOnceGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Denies the permissions granted in setup and builds a second activity; the one from
        // openScreen is replaced in the fields.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(NetworkCellMainActivity.class).setup();
        activity = controller.get();
        idle(300);
        fragment = (CellIdMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.network_cell_content);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle(300);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        fix(LAT, LON);
        // Without permission the screen has no location listener, so the simulated fix loads
        // nothing.
        assertNull(tower(4011));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Pausing and resuming makes the screen check the permission again and start listening,
        // after which a fix loads towers.
        controller.pause().resume();
        loadLondon();
        assertNotNull(tower(4011));
    }

    @Test
    public void tappingATowerFillsTheCellPanelAndShareTextTappingTheMapClearsIt() throws Exception {
        // The created time is printed in the default zone, so UTC makes the expected "+0000" text
        // hold.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        loadLondon();
        assertEquals(View.INVISIBLE, view(R.id.cell_id_map_current_cell_layout).getVisibility());
        // The tap lands on cell 26411521, which opens the info panel for that cell.
        tapMap(new LatLng(51.5030, -0.1270));

        assertEquals(View.VISIBLE, view(R.id.cell_id_map_current_cell_layout).getVisibility());
        assertEquals("234", text(R.id.cell_id_map_mcc_info_txt));
        assertEquals("15", text(R.id.cell_id_map_mnc_info_txt));
        assertEquals("3001", text(R.id.cell_id_map_lac_info_txt));
        assertEquals("26411521", text(R.id.cell_id_map_cid_info_txt));
        assertEquals("LTE", text(R.id.cell_id_map_cid_radiotype_txt));
        // Coordinates are printed with six decimals, here -0.127 as -0.127000.
        assertEquals("-0.127000", text(R.id.cel_id_map_long_info_txt));
        assertEquals("310 measurements", text(R.id.cell_id_map_measurements_txt));
        assertEquals("2017-07-14 Fri 02:40:00 +0000", text(R.id.cell_id_map_created_info_txt));
        // The selected tower swaps to the "selected" variant of its radio-type drawable.
        assertEquals(R.drawable.network_cell_selected_l_marker, icon(tower(26411521)));

        click(R.id.cell_id_map_share_btn);
        // The share button starts a chooser, and the ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text joins the panel fields in one line and adds the cell's range, which the
        // panel does not show.
        assertEquals("MCC:234 MNC:15 LAC:3001 CID:26411521 Radio Type:LTE Lat:51.503000 Long:-0.127000 Range:1200"
                + " 310 measurements Created:2017-07-14 Fri 02:40:00 +0000", send.getStringExtra(Intent.EXTRA_TEXT));

        tapMap(new LatLng(51.4970, -0.1320));                         // no tower there
        // Tapping empty ground hides the panel and the share button, and puts the tower's normal
        // icon back.
        assertEquals(View.INVISIBLE, view(R.id.cell_id_map_current_cell_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.cell_id_map_share_btn).getVisibility());
        assertEquals(R.drawable.network_cell_l_marker, icon(tower(26411521)));
    }

    @Test
    public void cellSearchFindsTheCellAndMovesThereEvenBeforeAFix() throws Exception {
        // No loadLondon here: the search must work before any fix has arrived.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        click(R.id.cell_id_map_open_search_btn);
        assertEquals(View.VISIBLE, view(R.id.cell_id_map_search_layout).getVisibility());
        ((EditText) view(R.id.cell_id_map_search_layout_mcc_edittext)).setText("310");
        ((EditText) view(R.id.cell_id_map_search_layout_mnc_edittext)).setText("260");
        ((EditText) view(R.id.cell_id_map_search_layout_lac_edittext)).setText("5501");
        ((EditText) view(R.id.cell_id_map_search_layout_cellid_edittext)).setText("10301");
        click(R.id.cell_id_map_search_layout_search_btn);
        // Submitting hides the search form at once, before the service has answered.
        assertEquals(View.GONE, view(R.id.cell_id_map_search_layout).getVisibility());
        // Waits both for the marker and for the panel to show the cell, since they may be updated
        // at different moments.
        waitFor(() -> tower(10301) != null && "10301".equals(text(R.id.cell_id_map_cid_info_txt)));

        assertEquals(38.9594, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-95.2655, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(R.drawable.network_cell_selected_g_marker, icon(tower(10301)));
        assertEquals("GSM", text(R.id.cell_id_map_cid_radiotype_txt));
        assertEquals("2014-12-29 Mon 00:00:00 +0000", text(R.id.cell_id_map_created_info_txt));   // not the week's year
        // The form's fields are emptied after a successful search.
        assertEquals("", text(R.id.cell_id_map_search_layout_mcc_edittext));
    }

    @Test
    public void cellSearchSaysWhenTheServiceHoldsNoSuchCellOrAFieldIsEmpty() throws Exception {
        loadLondon();
        click(R.id.cell_id_map_open_search_btn);
        ((EditText) view(R.id.cell_id_map_search_layout_mcc_edittext)).setText("234");
        ((EditText) view(R.id.cell_id_map_search_layout_mnc_edittext)).setText("10");
        ((EditText) view(R.id.cell_id_map_search_layout_lac_edittext)).setText("120");
        click(R.id.cell_id_map_search_layout_search_btn);
        // With one field empty the toast shows straight away, with no request made, so no wait is
        // needed.
        assertEquals("Please fill all fildes!", ShadowToast.getTextOfLatestToast());

        ((EditText) view(R.id.cell_id_map_search_layout_cellid_edittext)).setText("1");
        click(R.id.cell_id_map_search_layout_search_btn);
        // A cell the service does not hold gives a toast, and the camera stays on the London fix.
        waitFor(() -> "Cell not found!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Cell not found!", ShadowToast.getTextOfLatestToast());
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);

        ShadowToast.reset();                                 // a held cell next: no stale "Cell not found!"
        click(R.id.cell_id_map_open_search_btn);
        String[] held = {"310", "260", "5501", "10301"};
        int[] fields = {R.id.cell_id_map_search_layout_mcc_edittext, R.id.cell_id_map_search_layout_mnc_edittext,
                R.id.cell_id_map_search_layout_lac_edittext, R.id.cell_id_map_search_layout_cellid_edittext};
        // Fills MCC, MNC, LAC and cell id in that order with a cell that the service holds.
        for (int i = 0; i < 4; i++) ((EditText) view(fields[i])).setText(held[i]);
        click(R.id.cell_id_map_search_layout_search_btn);
        waitFor(() -> "10301".equals(text(R.id.cell_id_map_cid_info_txt)));
        assertEquals(38.9594, map.getCameraPosition().target.latitude, 1e-6);
        // No toast at all since the reset: a successful search shows none.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void mapTypeZoomMyLocationAndRulerUnits() throws Exception {
        loadLondon();
        // Five clicks cycle plain normal, satellite, terrain, hybrid, and then styled normal
        // again, so the two MAP_TYPE_NORMAL states differ only in whether a style is set.
        int[] types = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN,
                GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_NORMAL};
        boolean[] styled = {false, false, false, false, true};
        for (int i = 0; i < types.length; i++) {
            click(R.id.cell_id_map_map_type_btn);
            assertEquals(types[i], map.getMapType());
            assertEquals(styled[i], ReflectionHelpers.getField(map, "style") != null);
        }

        // Zoom buttons move one level at a time from 18: in gives 19, and two outs give 17.
        click(R.id.cell_id_map_map_in_btn);
        assertEquals(19f, map.getCameraPosition().zoom, 0.01f);
        click(R.id.cell_id_map_map_out_btn);
        click(R.id.cell_id_map_map_out_btn);
        assertEquals(17f, map.getCameraPosition().zoom, 0.01f);

        // Moves away and zooms out so the my-location button has something to undo.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.45, -0.2), 15f));
        idle(300);
        // The button returns to the last fix at zoom 18 and loads that fix's towers.
        click(R.id.cell_id_map_map_curr_location_btn);
        waitFor(() -> tower(4011) != null);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(18f, map.getCameraPosition().zoom, 0.01f);

        // The scale label is whole metres followed by "M", for example "50M".
        assertTrue(text(R.id.cell_id_map_unit_txt), text(R.id.cell_id_map_unit_txt).matches("\\d+M"));
        int metres = Integer.parseInt(text(R.id.cell_id_map_unit_txt).replace("M", ""));
        click(R.id.cell_id_map_imperial_btn);
        String feet = text(R.id.cell_id_map_unit_txt);
        // Feet must be within 4 of metres × 3.28084 to allow for rounding. For example, 50 M gives
        // about 164 Ft.
        assertTrue(feet, feet.matches("\\d+Ft") && Math.abs(Integer.parseInt(feet.replace("Ft", "")) - metres * 3.28084) < 4);
        // The active unit button's text turns white.
        assertEquals(activity.getColor(R.color.white), ((TextView) view(R.id.cell_id_map_imperial_btn)).getCurrentTextColor());
        click(R.id.cell_id_map_metric_btn);
        assertEquals(metres + "M", text(R.id.cell_id_map_unit_txt));

        // The first ruler click hides the unit text, and the second shows the ruler image again.
        click(R.id.cell_id_map_map_ruler_btn);
        assertEquals(View.INVISIBLE, view(R.id.cell_id_map_unit_txt).getVisibility());
        click(R.id.cell_id_map_map_ruler_btn);
        assertEquals(View.VISIBLE, view(R.id.cell_id_map_ruler_iw).getVisibility());
    }

    @Test
    public void placeSearchMovesTheMapAndLoadsTowersThere() throws Exception {
        loadLondon();
        click(R.id.cell_id_map_map_search_btn);
        // The place search is started for a result, and the request's intent is kept so the result
        // can be handed back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AutocompleteActivity.class.getName(), request.intent.getComponent().getClassName());

        // The geocoder now answers a point 3 km north, near cell 26411600, instead of the home
        // fix.
        PlacesGeocoder.names("GB", 51.5300, -0.1246);
        // Drives the real autocomplete screen: types a name, presses Search, picks the first row,
        // and passes its result intent back to the map screen.
        AutocompleteActivity search = Robolectric.buildActivity(AutocompleteActivity.class, request.intent).setup().get();
        find(search.getWindow().getDecorView(), EditText.class).setText("Regent's Park");
        findText(search.getWindow().getDecorView(), "Search").performClick();
        idle(300);
        find(search.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitFor(() -> tower(26411600) != null);

        assertNotNull(tower(26411600));
        idle(500);
        // The extra idle lets the camera move settle after the towers have arrived.
        assertEquals(51.5300, map.getCameraPosition().target.latitude, 1e-6);
    }
}
