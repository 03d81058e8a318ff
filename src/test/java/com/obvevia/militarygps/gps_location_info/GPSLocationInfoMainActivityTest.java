/*
 * Exercises the main location screen's map fragment under Robolectric. Fixes, addresses and
 * connectivity are fed in through the Screens helpers and shadows, and the results are read from
 * the fragment's views and from the GoogleMap it delivers. Setup grants location permissions,
 * makes AsyncTasks run on the calling thread, builds the activity and waits for getMapAsync to
 * store the map in a field. Tests then press buttons through click(), which idles the main looper
 * so camera moves and text updates land before the asserts. Settings are changed directly on the
 * GPSLocationInfoAppManager singleton, and the next fix, click or resume is what the asserts rely
 * on to show them.
 */
package com.obvevia.militarygps.gps_location_info;

import static com.obvevia.militarygps.Screens.find;
import static com.obvevia.militarygps.Screens.findText;
import static com.obvevia.militarygps.Screens.addressIs;
import static com.obvevia.militarygps.Screens.answerDialog;
import static com.obvevia.militarygps.Screens.gpsFix;
import static com.obvevia.militarygps.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_location_info.models.PinInfo;
import com.obvevia.militarygps.gps_location_info.utilities.GPSLocationInfoAppManager;
import com.obvevia.militarygps.gps_location_info.utilities.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GPSLocationInfoMainActivityTest {

    /**
     * One coordinate pair is reused, so every expected string below (decimal degrees, DMS, UTM,
     * MGRS and the map link) describes the same point.
     */
    private static final double LAT = 38.959390, LNG = -95.265483;

    private ActivityController<GPSLocationInfoMainActivity> controller;
    private GPSLocationInfoMainActivity activity;
    private Fragment fragment;
    private GoogleMap map;
    private LocationManager locationManager;

    @Before
    public void openScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and the AsyncTask executor are both set before the activity is built,
        // because setup() runs its creation and resume steps straight away.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // the address lookup runs at once
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        controller = Robolectric.buildActivity(GPSLocationInfoMainActivity.class).setup();
        activity = controller.get();
        // The map field is only set inside the getMapAsync callback. The second idle gives that
        // posted work time to run before any test reads map.
        idle(300);
        fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle(300);
    }

    /**
     * The id is looked up inside the fragment's view, so only views of the map fragment can be
     * read this way.
     */
    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        idle(300);
    }

    /**
     * Finds the info window through a txtName view inside the map's view and returns that view's
     * parent. Null means no info window is showing, which the pin removal test relies on.
     */
    private View infoWindow() {
        View mapView = fragment.getChildFragmentManager().findFragmentById(R.id.map).getView();
        View name = mapView.findViewById(R.id.txtName);
        return name == null ? null : (View) name.getParent();
    }

    @Test
    public void firstFixFillsReadingsInTheChosenUnitsAndCentresTheMapOnce() {
        assertNotNull(map);
        // As the asserts read the arguments, 5 is the accuracy in metres, 300 the altitude in
        // metres and 10 the speed in m/s. For example, 10 m/s × 3.6 gives the 36.0KMH below.
        gpsFix(LAT, LNG, 5f, 300, 10f);
        assertEquals("+/- 5.0M", text(R.id.accurTxt));
        assertEquals("36.0KMH", text(R.id.lblSpeed));
        assertEquals("300.0M", text(R.id.lblAlt));
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-6);
        // The first fix centres the camera on itself at zoom 15.
        assertEquals(15f, map.getCameraPosition().zoom, 0.01);

        // The unit switch shows up on the next fix: 300 m × 3.28084 ≈ 984.3 ft and 5 m ≈ 16.4 ft.
        // This fix at 40, -90 must not move the camera.
        GPSLocationInfoAppManager.getInstance().isMetric = false;
        gpsFix(40.0, -90.0, 5f, 300, 10f);
        assertEquals("+/- 16.4F", text(R.id.accurTxt));
        assertEquals("22.3MPH", text(R.id.lblSpeed));
        assertEquals("984.3F", text(R.id.lblAlt));
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);   // later fixes leave the camera
    }

    @Test
    public void cameraCentreShowsCoordinatesScaleAndAddress() {
        addressIs(fragment, "1 Main St, Lawrence, KS");
        gpsFix(LAT, LNG, 5f, 300, 0f);
        // The seconds in the DMS form come from the fractions: 0.959390° × 60 = 57.5634', then
        // 0.5634' × 60 = 33.804''.
        assertEquals("38.959390°   -95.265483°", text(R.id.txtCoord1));
        assertEquals("38.959390N   95.265483W", text(R.id.txtCoord2));
        assertEquals("38°57'33.804''N  95°15'55.739''W", text(R.id.txtCoord4));
        assertEquals("15S 303704E  4314710N", text(R.id.txtCoord6));
        assertEquals("15S UD 03704 14710", text(R.id.txtCoord7));
        assertEquals("1 Main St, Lawrence, KS", text(R.id.lblAddress));
        // The distance label changes with the zoom, so it is only pattern-checked: whole metres or
        // decimal kilometres.
        assertTrue(text(R.id.txtDistance), text(R.id.txtDistance).matches("\\d+ m|[\\d.]+ km"));

        GPSLocationInfoAppManager.getInstance().isMetric = false;
        // The zoom press refreshes the scale label, which after the unit switch must read feet or
        // miles.
        click(R.id.btnZoomOut);
        assertTrue(text(R.id.txtDistance), text(R.id.txtDistance).matches("\\d+ ft|[\\d.]+ miles"));

        // With no active network, the next camera move puts the connection message into the
        // address label.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.btnZoomIn);
        assertEquals("No Internet Connection", text(R.id.lblAddress));
    }

    @Test
    public void clockShowsLocalGmtAndDateInTheChosenFormats() {
        // 1100 idle milliseconds give the clock time to write its first text.
        idle(1100);
        assertTrue(text(R.id.localTimeTextView), text(R.id.localTimeTextView).matches("LOCAL\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.gmtTimeTextView), text(R.id.gmtTimeTextView).matches("GMT\\d\\d:\\d\\d:\\d\\d"));
        Date now = new Date();
        // The default date form is the upper-case weekday abbreviation followed directly by
        // MM.dd.yyyy.
        assertEquals(new SimpleDateFormat("EEE", Locale.US).format(now).toUpperCase(Locale.US)
                + new SimpleDateFormat("MM.dd.yyyy", Locale.US).format(now), text(R.id.dateTextView));

        GPSLocationInfoAppManager.getInstance().dateFormatType = 1;
        GPSLocationInfoAppManager.getInstance().timeFormatType = 1;
        // Pause and resume let the screen pick up the new format types. As the asserts show, type
        // 1 means 12-hour time with AM/PM and dd.MM.yyyy dates.
        controller.pause().resume();
        idle(1100);
        assertTrue(text(R.id.localTimeTextView), text(R.id.localTimeTextView).matches("LOCAL\\d\\d:\\d\\d [AP]M"));
        assertTrue(text(R.id.dateTextView).endsWith(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date())));
    }

    @Test
    public void gridCompassAnd3DToggle() {
        GridView grid = fragment.getView().findViewById(R.id.gridView);
        boolean showGrid = GPSLocationInfoAppManager.getInstance().showGrid;
        click(R.id.btnGrid);
        assertEquals(!showGrid, GPSLocationInfoAppManager.getInstance().showGrid);
        // After the toggle, the grid view's show-only-target flag equals the old showGrid value,
        // which is the opposite of the new one.
        assertEquals(showGrid, grid.getShowOnlyTarget());

        boolean showCompass = GPSLocationInfoAppManager.getInstance().showCompass;
        click(R.id.btnCompass);
        assertEquals(!showCompass, GPSLocationInfoAppManager.getInstance().showCompass);
        // A hidden compass is INVISIBLE rather than GONE, so it keeps its space in the layout.
        assertEquals(showCompass ? View.INVISIBLE : View.VISIBLE, fragment.getView().findViewById(R.id.layCompass).getVisibility());

        // Satellite is set first so the test can show that 3D mode switches the map back to the
        // normal type.
        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        click(R.id.btn3D);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.imgTarget).getVisibility());
        assertEquals(67.5f, map.getCameraPosition().tilt, 0.01);
        assertEquals(17f, map.getCameraPosition().zoom, 0.01);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // The second press undoes 3D: tilt returns to 0, zoom to 15, and the target image is
        // removed from layout.
        click(R.id.btn3D);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.imgTarget).getVisibility());
        assertEquals(0f, map.getCameraPosition().tilt, 0.01);
        assertEquals(15f, map.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void mapTypeCyclesAndZoomButtonsZoom() {
        // Each press advances one step, so four presses from the normal start come back to normal.
        int[] cycle = {GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        for (int type : cycle) {
            click(R.id.mapModeButton);
            assertEquals(type, map.getMapType());
        }

        float zoom = map.getCameraPosition().zoom;
        click(R.id.btnZoomIn);
        // Each zoom button changes the zoom by exactly one level.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);
        click(R.id.btnZoomOut);
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void myLocationChecksSettingsAndCentres() {
        gpsFix(LAT, LNG, 5f, 300, 0f);
        // The camera is moved away first, so the button's return to the last fix at zoom 15 can be
        // seen.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 5));
        idle(300);
        click(R.id.myLocationButton);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(15f, map.getCameraPosition().zoom, 0.01);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());   // GPS is on: nothing to resolve

        // With both the GPS and network providers off, the button opens the system location
        // settings for a result, under request code 105.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(R.id.myLocationButton);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(105, settings.requestCode);
    }

    @Test
    public void shareAndSmsCarryAddressAndCoordinates() {
        // The address stub is set before the fix, so the shared text below starts with that
        // address.
        addressIs(fragment, "1 Main St, Lawrence, KS");
        gpsFix(LAT, LNG, 5f, 300, 0f);
        click(R.id.shareButton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("1 Main St, Lawrence, KS\n\nDec Degs\n38.959390°   -95.265483°\n"));
        assertTrue(body, body.contains("UTM\n15S 303704E  4314710N\nMGRS,USNG\n15S UD 03704 14710\n"));
        // The shared text ends with a map link built from the six-decimal coordinates, and the SMS
        // carries only that link.
        assertTrue(body, body.endsWith("http://www.google.com/maps/place/38.959390,-95.265483"));

        click(R.id.smsButton);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("http://www.google.com/maps/place/38.959390,-95.265483", sms.getStringExtra("sms_body"));
    }

    @Test
    public void searchMovesTheMapToThePlacePicked() {
        click(R.id.btnSearch);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AutocompleteActivity.class.getName(), request.intent.getComponent().getClassName());

        // The autocomplete activity is built by hand from the requested intent. Its geocoder field
        // is reached by reflection so its shadow answers with one fixed address.
        AutocompleteActivity search = Robolectric.buildActivity(AutocompleteActivity.class, request.intent).setup().get();
        Address tower = new Address(Locale.US);
        tower.setAddressLine(0, "Champ de Mars, Paris");
        tower.setLatitude(48.8584);
        tower.setLongitude(2.2945);
        shadowOf((Geocoder) ReflectionHelpers.getField(search, "geocoder")).setFromLocation(Collections.singletonList(tower));
        find(search.getWindow().getDecorView(), EditText.class).setText("Eiffel Tower");
        // Pressing Search fills the result list. Picking row 0 must finish with RESULT_OK.
        findText(search.getWindow().getDecorView(), "Search").performClick();
        idle(300);
        ListView results = find(search.getWindow().getDecorView(), ListView.class);
        results.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // The search result goes back to the main activity under the original request. That moves
        // the camera to the place and puts its address line in the label.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        idle(300);
        assertEquals(48.8584, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(2.2945, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals("Champ de Mars, Paris", text(R.id.lblAddress));
    }

    @Test
    public void dropRenameAndRemoveAPin() {
        addressIs(fragment, "1 Main St, Lawrence, KS");
        gpsFix(LAT, LNG, 5f, 300, 0f);
        // The dialog's text becomes the pin's name, while the address and coordinates come from
        // the current fix. The new marker's info window shows that name.
        click(R.id.btnDropPin);
        answerDialog("Camp");
        List<PinInfo> pins = new Select().from(PinInfo.class).execute();
        assertEquals(1, pins.size());
        assertEquals("Camp", pins.get(0).name);
        assertEquals("1 Main St, Lawrence, KS", pins.get(0).address);
        assertEquals(LAT, pins.get(0).lat, 1e-6);
        assertEquals("Camp", ((TextView) infoWindow().findViewById(R.id.txtName)).getText().toString());

        // Tapping the info window opens the bottom sheet. Its rename and remove buttons change
        // both the stored pin and the marker.
        infoWindow().performClick();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.laySheet).getVisibility());
        click(R.id.btnRename);
        answerDialog("Base");
        assertEquals("Base", new Select().from(PinInfo.class).<PinInfo>execute().get(0).name);
        assertEquals("Base", ((TextView) infoWindow().findViewById(R.id.txtName)).getText().toString());

        infoWindow().performClick();
        click(R.id.btnRemovePin);
        assertTrue(new Select().from(PinInfo.class).execute().isEmpty());
        assertNull(infoWindow());
        assertFalse(fragment.getView().findViewById(R.id.laySheet).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pinTappedBeforeAnyFixOrMoveDropsAtTheMapCentre() {
        // With no fix and no camera move, the dropped pin takes the camera's current target as its
        // position.
        click(R.id.btnDropPin);
        answerDialog("Start");
        PinInfo pin = new Select().from(PinInfo.class).<PinInfo>execute().get(0);
        assertEquals(map.getCameraPosition().target.latitude, pin.lat, 1e-6);
        assertEquals(map.getCameraPosition().target.longitude, pin.lng, 1e-6);
        assertEquals("Start", ((TextView) infoWindow().findViewById(R.id.txtName)).getText().toString());
    }
}
