/*
 * Exercises the dual-map fragment hosted in SpeedometerMainActivity under Robolectric. setUp seeds
 * preferences with one saved pin and with weather and elevation URLs on the Services test server,
 * then opens the fragment. It also tells Screens which address the geocoder returns. Each test
 * clicks the fragment's buttons, lets the main looper run through idle or await, and checks the
 * views, the map's camera and markers, the dialogs shown by tag and the pins written back to
 * preferences. Answers from the geocoder and the servers arrive off the main thread, so those
 * checks poll with await instead of asserting at once.
 */
package com.obvevia.militarygps.speedometer_gps_tools;

import static com.obvevia.militarygps.Screens.find;
import static com.obvevia.militarygps.Screens.findText;
import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.speedometer_gps_tools.SpeedometerMainActivityTest.LAT;
import static com.obvevia.militarygps.speedometer_gps_tools.SpeedometerMainActivityTest.LNG;
import static com.obvevia.militarygps.speedometer_gps_tools.SpeedometerMainActivityTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Screens;
import com.obvevia.militarygps.Services;
import com.obvevia.militarygps.speedometer_gps_tools.dualMap.DualMapFrg;
import com.obvevia.militarygps.speedometer_gps_tools.utils.SpeedometerAppManager;
import com.obvevia.militarygps.speedometer_gps_tools.widgets.GaugeView;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DualMapFrgTest {

    /**
     * One library entry named Home with a single drop pin at 38.96, -95.27. The library tests
     * expect it as row 0, and totalPinsInfo index 0 before anything is added.
     */
    private static final String PINS = "[{\"name\":\"Home\",\"date\":0,\"address\":\"1 Main St\","
            + "\"dropPins\":[{\"lat\":38.96,\"lng\":-95.27,\"address\":\"1 Main St\"}]}]";

    private Application app;
    private LocationManager locationManager;
    private ActivityController<SpeedometerMainActivity> controller;
    private SpeedometerMainActivity activity;
    private DualMapFrg fragment;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The Picasso provider is registered by hand so that Picasso has a context before any view
        // loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The singleton outlives a single test in the same JVM, and settingsUnitsAreKept switches
        // to imperial, so every test starts from metric again.
        SpeedometerAppManager.getInstance().isMetric = true;
        // commit writes synchronously, so the pins and server URLs are stored before the activity
        // reads them during creation.
        app.getSharedPreferences(SpeedometerMainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("pins", PINS)
                .putString(SpeedometerMainActivity.WEATHER_SERVER_KEY, Services.address() + "/weather")
                .putString(SpeedometerMainActivity.ELEVATION_SERVER_KEY, Services.address() + "/elevation")
                .commit();
        openDualMap();
        Screens.addressIs(activity, "1 Main St, Lawrence, KS");
    }

    /**
     * The order matters. First the activity is set up. Then a location fix arrives, so the speed
     * and my-location data exist. Next the dual-map button adds the fragment. Only after that can
     * the fragment be found by its tag and its map requested. map stays null until the idle after
     * getMapAsync runs the callback.
     */
    private void openDualMap() {
        controller = Robolectric.buildActivity(SpeedometerMainActivity.class).setup();
        activity = controller.get();
        idle(300);
        // The last argument acts as the speed. With 10, the screen later shows 36.0 KM/H (10 ×
        // 3.6) in metric, and 22.3 MPH in imperial.
        fix(locationManager, LAT, LNG, 10);
        activity.findViewById(R.id.speedometerBtnDualMap).performClick();
        idle(1000);
        fragment = (DualMapFrg) activity.getSupportFragmentManager().findFragmentByTag("speedometerDualMap");
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.dualMapMap)).getMapAsync(m -> map = m);
        idle(1000);
    }

    private String text(int id) {
        // Text of a view inside the fragment's own layout, looked up by id.
        return Screens.text(fragment.getView(), id);
    }

    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        // The idle runs the work the click posts to the main looper before the caller checks its
        // effect.
        idle(300);
    }

    /** Lets the main thread run until the answer of another thread (geocoder, server) is shown. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 50 ms sleep plus idle(100). It returns silently when time runs
        // out, so the assertion that follows is what reports a missing answer.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
    }

    private View dialogView(String tag) {
        // Dialogs are found through their DialogFragment tag. The returned decor view lets the
        // caller look up the dialog's views by id.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void showsSpeedClockHeadingAndTheAddressOfTheCentre() throws Exception {
        // A second fix after the fragment is open, so the speed text reflects a reading the
        // fragment received.
        fix(locationManager, LAT, LNG, 10);
        assertEquals("SPEED  36.0 KM/H", text(R.id.txtSpeed));
        assertTrue(text(R.id.txtTime).matches("\\d\\d:\\d\\d:\\d\\d"));
        // Two-digit day, capitalised three-letter month with a dot, four-digit year.
        assertTrue(text(R.id.txtDate).matches("\\d\\d [A-Z][a-z]{2}\\. \\d{4}"));

        // The accelerometer reports gravity only along +z, so the phone lies face up. The magnetic
        // reading has its horizontal part along −x, which the expected heading reads as 90° E.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        for (int i = 0; i < 300; i++) {                           // flat phone, north to its left: heading 90
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{-30, 0, -40}).build());
        }
        assertEquals("90° E", text(R.id.txtCourse));

        // Moving the camera starts a lookup of the centre's address. It finishes on another
        // thread, hence the await.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 17));   // the centre's address is asked for
        await(() -> !text(R.id.txtAddress).isEmpty());
        assertEquals("1 Main St, Lawrence, KS", text(R.id.txtAddress));
    }

    @Test
    public void searchLayersGridAndMyLocation() {
        // The search button starts AutocompleteActivity for a result. The test runs that activity
        // itself and then hands its result back to the main activity through receiveResult.
        click(R.id.dualMapSearchLyt);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AutocompleteActivity.class.getName(), request.intent.getComponent().getClassName());
        AutocompleteActivity search = Robolectric.buildActivity(AutocompleteActivity.class, request.intent).setup().get();
        Address tower = new Address(Locale.US);
        tower.setLatitude(48.8584);
        tower.setLongitude(2.2945);
        // The search screen's geocoder is reached through reflection and made to return a single
        // address at 48.8584, 2.2945.
        shadowOf((Geocoder) ReflectionHelpers.getField(search, "geocoder")).setFromLocation(Collections.singletonList(tower));
        find(search.getWindow().getDecorView(), EditText.class).setText("Eiffel Tower");
        findText(search.getWindow().getDecorView(), "Search").performClick();
        idle(300);
        // Picks the first and only row of results.
        find(search.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        idle(1000);
        assertEquals(48.8584, map.getCameraPosition().target.latitude, 1e-6);

        click(R.id.dualMapSMSLyt);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // The coordinate in the message comes from the map centre, which is now the searched place
        // in zone 31U. The link at the end still carries the device fix, 38.95939, -95.265483.
        assertTrue(sms.getStringExtra("sms_body").contains("Location: 31U "));                // the centre, in Paris
        assertTrue(sms.getStringExtra("sms_body").endsWith("https://google.com/maps/place/38.95939,-95.265483"));

        // Each click moves to the next map type: satellite first, then terrain.
        click(R.id.dualMapLayerLyt);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        click(R.id.dualMapLayerLyt);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

        // The grid button toggles the line layouts. The first click shows them and the second
        // hides them.
        click(R.id.dualMapNetLyt);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.dualMapVerLineLyt).getVisibility());
        click(R.id.dualMapNetLyt);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.dualMapHorLineLyt).getVisibility());

        float zoom = map.getCameraPosition().zoom;
        // Zoom-out lowers the camera zoom by exactly one level, checked within 0.01.
        click(R.id.dualMapZoomOutLyt);
        idle(1000);
        assertEquals(zoom - 1, map.getCameraPosition().zoom, 0.01);
        // My-location puts the camera back on the device fix, whose latitude is 38.959390.
        click(R.id.dualMapMyLocationLyt);
        idle(1000);
        assertEquals(38.959390, map.getCameraPosition().target.latitude, 1e-6);
    }

    /**
     * Opens the library, navigates to the Home pin and checks its marker, its title dialog and the
     * navigated-pin bar. It then centres the camera on the pin and returns the view of the pin
     * info dialog.
     */
    private View navigateToHomeAndOpenItsInfo() {
        click(R.id.dualMapLibraryLyt);
        View library = dialogView("nav_library");
        RecyclerView rows = library.findViewById(R.id.libraryRecyclerView);
        // The RecyclerView only creates rows once measured and laid out. Without this step
        // getChildAt(0) would return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        View row = rows.getChildAt(0);
        assertEquals("Home", Screens.text(row, R.id.libraryCellNameTxt));
        row.findViewById(R.id.libraryCellNavigateLyt).performClick();
        idle(1000);

        // Markers are read from the map's markers field. Exactly one is expected, at the Home
        // pin's latitude of 38.96.
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        assertEquals(1, markers.size());
        assertEquals(38.96, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals("Home", text(R.id.dualMapNavigatedPinName));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.dualMapNavigatedPinLyt).getVisibility());
        // The marker click is delivered by calling the map's stored listener with the marker
        // itself.
        ReflectionHelpers.<GoogleMap.OnMarkerClickListener>getField(map, "markerClickListener").onMarkerClick(markers.get(0));
        idle(300);
        android.app.AlertDialog pin = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1 Main St", shadowOf(pin).getTitle().toString());
        pin.dismiss();

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.96, -95.27), 16));
        idle(300);
        click(R.id.dualMapNavigatedPinInfoLyt);
        return dialogView("nav_dropped_pin_info");
    }

    @Test
    public void libraryNavigatesToSavedPinsAndShowsTheirWeatherAndAltitude() throws Exception {
        View info = navigateToHomeAndOpenItsInfo();
        // Weather, elevation and address arrive separately, so all three are awaited. The altitude
        // only counts once it carries its M unit.
        await(() -> Screens.text(info, R.id.droppedPinInfoCurrentTmp).length() > 0
                && Screens.text(info, R.id.droppedPinInfoAltitudeTxt).contains("M")
                && Screens.text(info, R.id.droppedPinInfoAddress).length() > 0);
        // A server reading of 68 F is shown as 20 in Celsius, since (68 − 32) × 5 / 9 = 20.
        assertEquals("20", Screens.text(info, R.id.droppedPinInfoCurrentTmp));      // 68 F
        assertEquals("12°", Screens.text(info, R.id.droppedPinInfoLowTmp));
        assertTrue(Screens.text(info, R.id.droppedPinInfoPressureTxt).startsWith("1016.3"));   // 1016.3 mbar
        assertTrue(Screens.text(info, R.id.droppedPinInfoAltitudeTxt).startsWith("262"));
        assertEquals("1 Main St, Lawrence, KS", Screens.text(info, R.id.droppedPinInfoAddress));

        info.findViewById(R.id.droppedPinInfoShareLyt).performClick();
        idle(300);
        // The started intent is a chooser, and the actual share intent sits inside it as
        // EXTRA_INTENT. The shared text starts with the address, then a blank line, then the
        // location in zone 15S.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("1 Main St, Lawrence, KS\n\nLocation 15S "));
    }

    @Test
    public void pinInfoRetriesWhatFailedOffline() throws Exception {
        // The current network is kept so it can be restored later. It is then removed, and both
        // server URLs point at port 1 on the loopback address, so every lookup fails.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.SharedPrefsEditor.putString(SpeedometerMainActivity.WEATHER_SERVER_KEY, "http://127.0.0.1:1/weather")
                .putString(SpeedometerMainActivity.ELEVATION_SERVER_KEY, "http://127.0.0.1:1/elevation").commit();
        View info = navigateToHomeAndOpenItsInfo();
        // Failure shows the error layout, "No connection" in place of the address and "N/A" as the
        // altitude.
        await(() -> info.findViewById(R.id.droppedPinInfoErrorLyt).getVisibility() == View.VISIBLE
                && Screens.text(info, R.id.droppedPinInfoAltitudeTxt).length() > 0);
        assertEquals("No connection", Screens.text(info, R.id.droppedPinInfoAddress));
        assertEquals("N/A", Screens.text(info, R.id.droppedPinInfoAltitudeTxt));

        // Network and server URLs are restored before retry, so a successful retry proves the
        // failed requests were sent again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.SharedPrefsEditor.putString(SpeedometerMainActivity.WEATHER_SERVER_KEY, Services.address() + "/weather")
                .putString(SpeedometerMainActivity.ELEVATION_SERVER_KEY, Services.address() + "/elevation").commit();
        info.findViewById(R.id.droppedPinInfoRetryBtn).performClick();
        // After the retry, the weather layout appears, the altitude is 262 and the address is
        // resolved, while the error layout goes away.
        await(() -> info.findViewById(R.id.droppedPinInfoWeatherLyt).getVisibility() == View.VISIBLE
                && Screens.text(info, R.id.droppedPinInfoAltitudeTxt).startsWith("262")
                && Screens.text(info, R.id.droppedPinInfoAddress).startsWith("1 Main"));
        assertEquals("20", Screens.text(info, R.id.droppedPinInfoCurrentTmp));
        assertEquals(View.GONE, info.findViewById(R.id.droppedPinInfoErrorLyt).getVisibility());
    }

    @Test
    public void aSetPinIsSavedFromLocationInfoToTheLibrary() throws Exception {
        // The camera is centred on the fix, and the test waits for the address, so the new pin's
        // marker is titled with that address.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 17));
        await(() -> !text(R.id.txtAddress).isEmpty());
        click(R.id.dualMapSetPinLyt);
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        assertEquals("1 Main St, Lawrence, KS", markers.get(0).getTitle());

        click(R.id.dualMapLocationInfoLyt);
        View info = dialogView("nav_location_info");
        // Location info counts the one dropped pin; the expected text has two spaces between the
        // count and the words.
        assertEquals("1  Dropped Pin", Screens.text(info, R.id.crossPointInfoPinsCount));
        await(() -> Screens.text(info, R.id.crossPointInfoAddress).length() > 0);
        info.findViewById(R.id.crossPointInfoSaveLyt).performClick();
        idle(300);
        // Saving appends a second library entry after Home, at index 1. Its single drop pin is at
        // the fix latitude, and the stored JSON now holds the address.
        assertEquals(2, activity.totalPinsInfo.size());
        assertEquals(LAT, activity.totalPinsInfo.get(1).dropPins.get(0).lat, 1e-6);
        assertTrue(activity.configSettings.getPins().contains("\"address\":\"1 Main St, Lawrence, KS\""));
    }

    @Test
    public void libraryRenamesAndDeletesEntries() {
        click(R.id.dualMapLibraryLyt);
        View library = dialogView("nav_library");
        RecyclerView rows = library.findViewById(R.id.libraryRecyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // The edit toggle switches each row to rename and delete controls and relabels itself
        // "Done".
        library.findViewById(R.id.libraryEditLyt).performClick();           // shows rename and delete
        idle(500);
        assertEquals("Done", Screens.text(library, R.id.libraryEditTxt));
        rows.getChildAt(0).findViewById(R.id.libraryCellRenameLyt).performClick();
        idle(300);
        android.app.AlertDialog rename = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("Work");
        // The positive button of the rename dialog stores the new name in memory and in the saved
        // pins JSON.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals("Work", activity.totalPinsInfo.get(0).name);
        assertTrue(activity.configSettings.getPins().contains("\"name\":\"Work\""));

        // Deleting the only entry leaves an empty list, saved as "[]".
        rows.getChildAt(0).findViewById(R.id.libraryCellDeleteLyt).performClick();
        idle(300);
        assertTrue(activity.totalPinsInfo.isEmpty());
        assertEquals("[]", activity.configSettings.getPins());
    }

    @Test
    public void settingsUnitsAreKept() {
        click(R.id.dualMapSettingsLyt);
        View settings = dialogView("nav_settings_dual_map");
        // Choosing imperial stores "IMPERIAL". The gauge's maximum changes to 160 for an mph dial,
        // the radius switches to feet, and the last fix is redrawn as 22 mph.
        settings.findViewById(R.id.settingsDualMapImperialTxt).performClick();
        idle(300);
        assertEquals("IMPERIAL", activity.configSettings.getUnit());
        assertEquals(160f, ((GaugeView) activity.findViewById(R.id.speedometerGauge)).getMaxValue(), 0f);   // mph dial
        assertTrue(text(R.id.dualMapRadiusTxt).endsWith(" FT"));
        assertEquals("22", Screens.text(activity.findViewById(R.id.speedometerGauge), R.id.txtSpeedGauge));   // the last fix, in mph
        fix(locationManager, LAT, LNG, 10);
        assertEquals("SPEED  22.3 MPH", text(R.id.txtSpeed));

        // The activity is destroyed and the singleton reset to metric, as a fresh process would
        // have it. The stored unit is then the only thing left that can bring imperial back.
        controller.pause().stop().destroy();
        SpeedometerAppManager.getInstance().isMetric = true;      // a new process
        // Reopening still shows feet and mph, so the unit comes back from the stored settings.
        openDualMap();
        assertTrue(text(R.id.dualMapRadiusTxt).endsWith(" FT"));
        fix(locationManager, LAT, LNG, 10);
        assertEquals("SPEED  22.3 MPH", text(R.id.txtSpeed));
    }
}
