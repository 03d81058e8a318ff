/*
 * Covers the street-view preparation screen, whose split fragment pairs a map with a panorama. The
 * tests cover the panorama and address following the map, the map controls and divider, place
 * search, dropping and saving pins, and the location-info dialog fed by weather and elevation
 * servers. They also cover offline handling, the SMS and share texts, the saved-pin library and
 * the unit setting. setUp clears the screen's preferences, points both server keys at paths on the
 * local test server, and simulates one GPS fix before any activity exists. start() builds the
 * activity in steps, so the geocoder can be given its address after create and before the screen
 * first resolves one. Tests read views from the fragment root and the map captured there.
 */
package com.obvevia.militarygps.street_view;

import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.ConnectivityManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Services;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class StreetViewPrepareActivityTest {
    /**
     * Two saved pin sets: the first is named and has two pins, the second has no name and one pin,
     * so the library lists it by its address.
     */
    private static final String SAVED = "[{\"dropPins\":[{\"lat\":51.51,\"lng\":-0.13,\"address\":\"Trafalgar Sq\"},"
            + "{\"lat\":51.5,\"lng\":-0.12,\"address\":\"Westminster\"}],\"name\":\"London walk\",\"date\":0,\"address\":\"Westminster\"},"
            + "{\"dropPins\":[{\"lat\":39.74,\"lng\":-104.99,\"address\":\"Civic Center\"}],\"date\":0,\"address\":\"Civic Center\"}]";
    private final Application app = RuntimeEnvironment.getApplication();
    private StreetViewPrepareActivity activity;
    private View root;
    private GoogleMap map;
    /**
     * The address line used by start(). Tests change it through address(), either before or after
     * the activity exists.
     */
    private String addressLine = "1 Main St, Lawrence, KS";

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Runs AsyncTasks inline on the calling thread, so the screen's background lookups
        // complete during idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clearing first drops pins, units and server keys left by earlier tests. commit() writes
        // synchronously, so the activity sees the new values when it is created.
        app.getSharedPreferences(StreetViewPrepareActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().clear()
                .putString(StreetViewPrepareActivity.WEATHER_SERVER_KEY, Services.address() + "/weather")
                .putString(StreetViewPrepareActivity.ELEVATION_SERVER_KEY, Services.address() + "/elevation").commit();
        // The same point as the speedometer tests, with a 250 m altitude that the info dialog and
        // SMS text later report. It is delivered before start(), and the first test expects the
        // map centred on it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.959390);
        fix.setLongitude(-95.265483);
        fix.setAltitude(250);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private void start() {
        // create() alone is enough to make activity.geocoder exist. The address can then be set
        // before the remaining lifecycle steps and the idle that follows.
        ActivityController<StreetViewPrepareActivity> controller = Robolectric.buildActivity(StreetViewPrepareActivity.class).create();
        activity = controller.get();
        address(addressLine);
        controller.start().postCreate(null).resume().visible();
        idle(1000);
        // The fragment's view is the root for all lookups. The map itself arrives through
        // getMapAsync during the next idle.
        root = activity.dualMapFrg.getView();
        ((MapView) root.findViewById(R.id.dualMapMap)).getMapAsync(m -> map = m);
        idle(300);
    }

    /**
     * Records the line for the next start(). Once the activity exists, it also makes the shadow
     * geocoder return a single address carrying that line. A null line is passed through as it is,
     * which the pin test relies on.
     */
    private void address(String line) {
        addressLine = line;
        if (activity == null)
            return;
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        shadowOf(activity.geocoder).setFromLocation(Collections.singletonList(address));
    }

    private void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle(300);
    }

    /** Lets the main thread run until the condition holds (Volley answers on its own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, sleeping 50 ms for the network threads and then idling 100 ms so
        // their posted results are handled. The final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads the panorama's private location field by reflection to get the position the map last
     * sent it to.
     */
    private LatLng panorama() {
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((StreetViewPanoramaView) root.findViewById(R.id.dualMapStreetView)).getStreetViewPanoramaAsync(p -> panorama[0] = p);
        idle(100);
        return com.google.android.gms.maps.model.StreetViewPanoramaLocation.class.cast(
                org.robolectric.util.ReflectionHelpers.getField(panorama[0], "location")).position;
    }

    private View dialogView() {
        // Always searches the most recently opened dialog, so each call sees whichever dialog
        // opened last.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private String prefs(String key) {
        // Returns null when the key has never been written.
        return app.getSharedPreferences(StreetViewPrepareActivity.PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void opensOnTheFix_movingTheMapMovesThePanoramaAndShowsAddressAndScale() {
        start();
        assertEquals(38.959390, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals("1 Main St, Lawrence, KS", text(root, R.id.dualMapLocationInfo));
        // Only the scale label's shape is checked: a whole number followed by M.
        assertTrue(text(root, R.id.dualMapRadiusTxt).matches("\\d+ M"));

        // The new address is set before the camera moves, so the lookup the move causes returns
        // it. The panorama must follow the map centre to within 1e-4°.
        address("10 Downing St, London");
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5034, -0.1276), 16f));
        idle(500);
        assertEquals(51.5034, panorama().latitude, 1e-4);
        assertEquals("10 Downing St, London", text(root, R.id.dualMapLocationInfo));
    }

    @Test
    public void zoomLayerGridAndMyLocation() {
        start();
        float zoom = map.getCameraPosition().zoom;
        click(root, R.id.dualMapZoomInLyt);
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 1e-3);
        click(root, R.id.dualMapZoomOutLyt);
        // Zooming in and then out restores the original level exactly.
        assertEquals(zoom, map.getCameraPosition().zoom, 1e-3);

        // Starting from normal, the layer button steps through satellite, terrain and hybrid, then
        // back to normal.
        int[] cycle = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_NORMAL};
        for (int type : cycle) {
            click(root, R.id.dualMapLayerLyt);
            assertEquals(type, map.getMapType());
        }

        // The grid button toggles both guide lines: the first click hides them and the second
        // shows them again.
        click(root, R.id.dualMapNetLyt);
        assertEquals(View.GONE, root.findViewById(R.id.dualMapVerLineLyt).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.dualMapHorLineLyt).getVisibility());
        click(root, R.id.dualMapNetLyt);
        assertEquals(View.VISIBLE, root.findViewById(R.id.dualMapHorLineLyt).getVisibility());

        // The camera is moved far away first, so returning to the fix's longitude shows that My
        // Location moved it.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 10f));
        click(root, R.id.dualMapMyLocationLyt);
        assertEquals(-95.265483, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void theDividerResizesTheHalvesWithinItsBounds() {
        start();
        View top = root.findViewById(R.id.dualMapTopHalfLyt);
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // A drag to mid-screen sets the top half to exactly that many pixels. The drags to 80% and
        // 20% of the height leave it at height/2, so positions that far out are ignored rather
        // than clamped.
        drag(height / 2);
        assertEquals(height / 2, top.getLayoutParams().height);
        drag(height * 80 / 100);
        drag(height * 20 / 100);
        assertEquals(height / 2, top.getLayoutParams().height);
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, which the map takes as a tap. The pin
     * test uses it to drop a pin at the map centre.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /**
     * Only a MOVE event is sent, with no DOWN before it, so the divider must resize on move events
     * alone.
     */
    private void drag(int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0);
        root.findViewById(R.id.dualMapDivider).dispatchTouchEvent(move);
        idle(100);
    }

    @Test
    public void searchingAPlaceMovesTheMapThere() {
        start();
        click(root, R.id.dualMapSearchLyt);
        // The search opens Places autocomplete for a result. The reply carries the address and
        // coordinates as plain extras, and on RESULT_OK the map centres on them.
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AutocompleteActivity.class.getName(), search.getComponent().getClassName());
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("places.address", "Denver").putExtra("places.lat", 39.74).putExtra("places.lng", -104.99));
        idle(500);
        assertEquals(39.74, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void aPinIsRefusedWhileTheAddressIsUnknown_itsMarkerShowsItsInfo_locationInfoSavesThePins() throws Exception {
        // With a null address, the pin button shows a toast and does not enter pin mode.
        address(null);
        start();
        click(root, R.id.dualMapSetPinLyt);
        assertEquals("Your address is not determined.", ShadowToast.getTextOfLatestToast());

        // Once there is an address and the camera has moved, tapping the map centre drops pin 1 of
        // 1. Its dialog message starts with the address line.
        address("1 Main St, Lawrence, KS");
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.96, -95.26), 16f));
        idle(500);
        click(root, R.id.dualMapSetPinLyt);
        View mapView = root.findViewById(R.id.dualMapMap);
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        AlertDialog pinDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Dropped pin 1 / 1", shadowOf(pinDialog).getTitle().toString());
        assertTrue(shadowOf(pinDialog).getMessage().toString().startsWith("1 Main St, Lawrence, KS\n"));
        pinDialog.dismiss();
        // The info dialog's pin count label has two spaces in it. Altitude 262.0 M and temperature
        // 20 come from the elevation and weather servers on other threads, so await polls for
        // them. The 250.0 M "your location" altitude is the fix's own.
        click(root, R.id.dualMapLocationInfoLyt);
        View info = dialogView();
        assertEquals("1  Dropped Pin", text(info, R.id.crossPointInfoPinsCount));
        await(() -> text(info, R.id.crossPointInfoAltitudeTxt).equals("262.0 M")
                && text(info, R.id.crossPointInfoCurrentTmp).equals("20"));
        assertEquals("1 Main St, Lawrence, KS", text(info, R.id.crossPointInfoAddress));
        assertEquals("250.0 M", text(info, R.id.yourLocationInfoAltitudeTxt));

        // Saving adds one set to totalPinsInfo and writes it as JSON under the "pins" key, with a
        // latitude near the tapped centre.
        click(info, R.id.crossPointInfoSaveLyt);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.totalPinsInfo.size());
        assertTrue(prefs("pins").contains("\"lat\":38.9599"));
    }

    @Test
    public void failedLookupsShowNoConnectionAndRetry() throws Exception {
        // Both keys point at a path the test server does not answer with data, so both lookups
        // fail. The dialog then shows its error layout and N/A for altitude.
        app.getSharedPreferences(StreetViewPrepareActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(StreetViewPrepareActivity.WEATHER_SERVER_KEY, Services.address() + "/nothing")
                .putString(StreetViewPrepareActivity.ELEVATION_SERVER_KEY, Services.address() + "/nothing").commit();
        start();
        click(root, R.id.dualMapLocationInfoLyt);
        View info = dialogView();
        await(() -> info.findViewById(R.id.crossPointInfoErrorLyt).getVisibility() == View.VISIBLE
                && text(info, R.id.crossPointInfoAltitudeTxt).equals("N/A"));
        // Only the elevation key is repaired, through the activity's own editor. Retry must read
        // the key again for the altitude to recover.
        activity.SharedPrefsEditor.putString(StreetViewPrepareActivity.ELEVATION_SERVER_KEY, Services.address() + "/elevation").commit();
        click(info, R.id.crossPointInfoRetryBtn);
        await(() -> text(info, R.id.crossPointInfoAltitudeTxt).equals("262.0 M"));
    }

    @Test
    public void offlineTheAddressReadsNoConnection() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the address label reads No connection and the info dialog opens
        // straight into its error layout.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertEquals("No connection", text(root, R.id.dualMapLocationInfo));
        click(root, R.id.dualMapLocationInfoLyt);
        assertEquals(View.VISIBLE, dialogView().findViewById(R.id.crossPointInfoErrorLyt).getVisibility());
    }

    @Test
    public void smsAndShareTexts() {
        start();
        // The SMS body is the address line, then a UTM location, the fix's altitude and a map
        // link. Zone 15S follows from longitude -95.27, since floor((-95.27 + 180) / 6) + 1 = 15,
        // and latitude 38.96, which falls in band S (32° to 40°). The link drops the trailing
        // zero, giving 38.95939.
        click(root, R.id.dualMapSMSLyt);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.startsWith("1 Main St, Lawrence, KS\n"));
        assertTrue(body, body.contains("Location: 15S ") && body.contains("Altitude: 250.0 m")
                && body.endsWith("https://google.com/maps/place/38.95939,-95.265483"));

        click(root, R.id.dualMapLocationInfoLyt);
        // The dialog's share text goes through a chooser, starts with the address and contains a
        // line ending in UTM.
        click(dialogView(), R.id.crossPointInfoShareLyt);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("1 Main St, Lawrence, KS\n") && shared.contains(" UTM\n"));
    }

    @Test
    public void theLibraryRenamesDeletesAndNavigatesToASet() {
        // The saved sets are written before start(), so the library has them when it opens.
        app.getSharedPreferences(StreetViewPrepareActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("pins", SAVED).commit();
        start();
        click(root, R.id.dualMapLibraryLyt);
        View library = dialogView();
        RecyclerView list = library.findViewById(R.id.libraryRecyclerView);
        layout(list);
        assertEquals(2, list.getChildCount());
        assertEquals("London walk", text(list.getChildAt(0), R.id.libraryCellNameTxt));
        assertEquals("Civic Center", text(list.getChildAt(1), R.id.libraryCellAddressTxt));

        // Renaming the second, unnamed set writes the new name both to its cell and to the stored
        // JSON.
        click(list.getChildAt(1), R.id.libraryCellRenameLyt);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Denver trip");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        layout(list);
        assertEquals("Denver trip", text(list.getChildAt(1), R.id.libraryCellNameTxt));
        assertTrue(prefs("pins").contains("\"name\":\"Denver trip\""));

        // Deleting that set removes it from the stored JSON, leaving only London walk.
        click(list.getChildAt(1), R.id.libraryCellDeleteLyt);
        layout(list);
        assertEquals(1, list.getChildCount());
        assertFalse(prefs("pins").contains("Denver"));

        // Navigating to a set centres the map at 51.5, the Westminster pin's latitude, and shows a
        // banner with the set's name.
        click(list.getChildAt(0), R.id.libraryCellNavigateLyt);
        idle(500);
        assertEquals(51.5, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(View.VISIBLE, root.findViewById(R.id.dualMapNavigatedPinLyt).getVisibility());
        assertEquals("London walk", text(root, R.id.dualMapNavigatedPinName));

        // The pin info dialog shows an MGRS field and the geocoder's current address, not the
        // address saved with the pin.
        click(root, R.id.dualMapNavigatedPinInfoLyt);
        View pin = dialogView();
        assertNotNull(pin.findViewById(R.id.droppedPinInfoMGRSTxt));
        assertEquals("1 Main St, Lawrence, KS", text(pin, R.id.droppedPinInfoAddress));
        click(pin, R.id.droppedPinInfoNavigatedPinInfoLyt);

        // Leaving navigation brings back the pin button and reopens the library dialog.
        click(root, R.id.dualMapNavigatedBackLyt);
        assertEquals(View.VISIBLE, root.findViewById(R.id.dualMapSetPinLyt).getVisibility());
        assertNotNull(dialogView().findViewById(R.id.libraryRecyclerView));
    }

    /**
     * Measures and lays out the list directly at 480 by 800 pixels, so its child views reflect the
     * adapter after each change and can be counted and read.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void settingsChangeTheScaleUnitsAndAreKept() {
        start();
        click(root, R.id.dualMapSettingsLyt);
        // Choosing imperial switches the scale label to feet at once and stores IMPERIAL under
        // unit_shown.
        click(dialogView(), R.id.settingsDualMapImperialTxt);
        assertTrue(text(root, R.id.dualMapRadiusTxt).matches("\\d+ FT"));
        assertEquals("IMPERIAL", prefs("unit_shown"));

        // A second start() builds a new activity on the same preferences, so the feet label shows
        // that the unit was reloaded.
        start();
        assertTrue(text(root, R.id.dualMapRadiusTxt).matches("\\d+ FT"));
    }
}
