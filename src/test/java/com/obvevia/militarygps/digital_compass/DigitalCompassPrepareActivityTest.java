/*
 * Robolectric tests of the compass map screen, which the splash opens and which hosts a map
 * fragment in its content frame. Before each test, location permissions are granted and AsyncTasks
 * run inline. Fake accelerometer and magnetometer sensors are registered and the saved settings
 * are loaded into the manager singleton. Only then is the activity built and the map captured once
 * it loads. The tests drive the screen through shared helpers that post GPS positions, set the
 * geocoded address, answer dialogs and push sensor readings. They check the fragment's labels, the
 * map camera, started intents and the pin tables. Several tests change manager fields, which the
 * screen reads when formatting and converting.
 */
package com.obvevia.militarygps.digital_compass;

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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.Spanned;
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
import com.obvevia.militarygps.digital_compass.models.DigitalCompassPinInfo;
import com.obvevia.militarygps.digital_compass.utils.CustomTypefaceSpan;
import com.obvevia.militarygps.digital_compass.utils.DigitalCompassAppManager;
import com.obvevia.militarygps.digital_compass.utils.GridViewLocation;
import com.obvevia.militarygps.gps_location_info.models.PinInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DigitalCompassPrepareActivityTest {

    /**
     * A fixed point; the expected coordinate strings below are the formatted forms of these two
     * values.
     */
    private static final double LAT = 38.959390, LNG = -95.265483;

    private DigitalCompassPrepareActivity activity;
    private Fragment fragment;
    private GoogleMap map;
    private LocationManager locationManager;
    private ShadowSensorManager sensors;
    /**
     * These sensors are kept so that heading() can address events to each of them.
     */
    private Sensor accelerometer, magnetometer;

    @Before
    public void openScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Makes AsyncTask work run on the calling thread, so it finishes before the next assertion
        // instead of waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        // The saved settings are loaded before the activity is built, so the screen starts from
        // stored values.
        DigitalCompassAppManager.getInstance().load();

        activity = Robolectric.buildActivity(DigitalCompassPrepareActivity.class).setup().get();
        idle(300);
        fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The map fragment must be the one in the content frame; text(), click() and infoWindow()
        // all read from its views.
        assertTrue(fragment instanceof DigitalCompassMapFragment);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle(300);
    }

    private String text(int id) {
        // Labels are read from the fragment's own view rather than the activity's window.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        // Each click is followed by a short idle so that posted work and camera moves settle
        // before the test asserts.
        idle(300);
    }

    /** The phone lies flat with its top towards magnetic (mx, my) until the filtered readings settle. */
    private void heading(float mx, float my) {
        // Sends 400 accelerometer and magnetometer pairs so that the filtered heading has
        // converged. Gravity of 9.81 on z alone means the phone lies flat.
        for (int i = 0; i < 400; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{mx, my, -40}).build());
        }
        idle(100);
    }

    private View infoWindow() {
        // The info window is found by its name label inside the map fragment's view. Null means no
        // window is shown, which the pin removal test relies on.
        View name = fragment.getChildFragmentManager().findFragmentById(R.id.map).getView().findViewById(R.id.txtName);
        return name == null ? null : (View) name.getParent();
    }

    @Test
    public void splashOpensTheMapHostAndFinishes() {
        Activity splash = Robolectric.buildActivity(DigitalCompassSplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DigitalCompassPrepareActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void fixFillsReadingsCentresTheMapAndShowsTheCentresCoordinates() {
        assertNotNull(map);
        DigitalCompassAppManager.getInstance().isMetric = true;
        addressIs(fragment, "1 Main St, Lawrence, KS");
        // The arguments are latitude, longitude, accuracy in metres, altitude in metres and speed
        // in m/s, going by the labels checked next.
        gpsFix(LAT, LNG, 5f, 300, 10f);
        assertEquals("+/- 5.0M", text(R.id.accurTxt));
        // A speed of 10 m/s times 3.6 gives 36 km/h in metric.
        assertEquals("36.0KMH", text(R.id.lblSpeed));
        assertEquals("300.0M", text(R.id.lblAlt));
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        // The first position centres the camera on itself at zoom 15.
        assertEquals(15f, map.getCameraPosition().zoom, 0.01);
        assertEquals("38.959390°   -95.265483°", text(R.id.txtCoord1));
        assertEquals("15S UD 03704 14710", text(R.id.txtCoord7));
        assertEquals("1 Main St, Lawrence, KS", text(R.id.lblAddress));
        // The distance is only matched to a form: whole metres, or kilometres with decimals. The
        // message shows the actual text on failure.
        assertTrue(text(R.id.txtDistance), text(R.id.txtDistance).matches("\\d+ m|[\\d.]+ km"));

        DigitalCompassAppManager.getInstance().isMetric = false;
        gpsFix(40.0, -90.0, 5f, 300, 10f);
        // In imperial units, 300 m is about 984.3 ft (300 × 3.2808).
        assertEquals("984.3F", text(R.id.lblAlt));
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);   // later fixes leave the camera
    }

    @Test
    public void compassShowsMagneticOrTrueNorthOnceAFixGivesTheDeclination() {
        DigitalCompassAppManager.getInstance().isTrueNorth = true;
        // With no geomagnetic field yet there is no declination, so true north mode still shows
        // the magnetic heading.
        DigitalCompassAppManager.getInstance().geomagneticField = null;
        heading(-22, 0);   // top of the phone towards magnetic east
        // A magnetic x of -22 with the phone flat gives an azimuth of 90, shown as E.
        assertEquals("90°", text(R.id.azimuthTextView));
        assertEquals("E", text(R.id.txtHeading));

        gpsFix(61.2, -149.9, 5f, 0, 0f);   // Anchorage: about 14° east
        heading(-22, 0);
        // The position just posted set the manager's geomagnetic field, and the declination is
        // read from it.
        float declination = DigitalCompassAppManager.getInstance().geomagneticField.getDeclination();
        assertTrue(String.valueOf(declination), declination > 10);
        // True north adds the declination and the int cast truncates. For example, 14.6 would give
        // 104.6 and show "104°".
        assertEquals((int) (90 + declination) + "°", text(R.id.azimuthTextView));

        DigitalCompassAppManager.getInstance().isTrueNorth = false;
        heading(-22, 0);
        // Magnetic mode ignores the declination even though one is now known.
        assertEquals("90°", text(R.id.azimuthTextView));
    }

    @Test
    public void gridAndCompassToggle() {
        GridViewLocation grid = fragment.getView().findViewById(R.id.gridView);
        // Starts from whatever the loaded setting is, so the checks compare against its negation
        // rather than a fixed value.
        boolean showGrid = DigitalCompassAppManager.getInstance().showGrid;
        click(R.id.btnGrid);
        assertEquals(!showGrid, DigitalCompassAppManager.getInstance().showGrid);
        // After the click, "show only target" is true exactly when the grid has just been turned
        // off.
        assertEquals(showGrid, grid.getShowOnlyTarget());

        boolean showCompass = DigitalCompassAppManager.getInstance().showCompass;
        click(R.id.btnCompass);
        assertEquals(!showCompass, DigitalCompassAppManager.getInstance().showCompass);
        // The compass views become visible when it is turned on and invisible, not gone, when it
        // is turned off.
        int shown = showCompass ? View.INVISIBLE : View.VISIBLE;
        assertEquals(shown, fragment.getView().findViewById(R.id.layCompass).getVisibility());
        assertEquals(shown, fragment.getView().findViewById(R.id.txtHeading).getVisibility());
    }

    @Test
    public void mapTypeCyclesZoomButtonsZoomAndMyLocationCentres() {
        // Each click moves to the next type in this order; after four clicks the map is back to
        // normal.
        int[] cycle = {GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
        for (int type : cycle) {
            click(R.id.mapModeButton);
            assertEquals(type, map.getMapType());
        }
        float zoom = map.getCameraPosition().zoom;
        click(R.id.btnZoomIn);
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);
        click(R.id.btnZoomOut);
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01);

        gpsFix(LAT, LNG, 5f, 300, 0f);
        // The camera is moved away first so that the my-location click has to bring it back.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 5));
        idle(300);
        click(R.id.myLocationButton);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        // With the providers enabled, no location settings screen is requested.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(R.id.myLocationButton);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // With both GPS and network off, the button asks for the location source settings, and the
        // test expects request code 105.
        assertEquals(105, settings.requestCode);
    }

    @Test
    public void threeDBeforeTheMapHasLoadedAsksForTheMap() {
        // Clears the fragment's map field by reflection. The first 3D click then leaves the button
        // unselected, and the second click selects it.
        ReflectionHelpers.setField(fragment, "mMap", null);   // as before the map has loaded
        click(R.id.btn3D);
        assertFalse(fragment.getView().findViewById(R.id.btn3D).isSelected());
        click(R.id.btn3D);
        assertTrue(fragment.getView().findViewById(R.id.btn3D).isSelected());
    }

    @Test
    public void shareAndSmsCarryAddressAndCoordinates() {
        addressIs(fragment, "1 Main St, Lawrence, KS");
        gpsFix(LAT, LNG, 5f, 300, 0f);
        click(R.id.shareButton);
        // The started intent is a chooser, and the actual send intent is carried in its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        // The body begins with the address, a blank line, the coordinate format's name and the
        // decimal degrees. It ends with a maps link to the same point.
        assertTrue(body, body.startsWith("1 Main St, Lawrence, KS\n\nDec Degs\n38.959390°   -95.265483°\n"));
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
        // The autocomplete request intent is replayed into a real AutocompleteActivity so that a
        // pick can be made on it.
        AutocompleteActivity search = Robolectric.buildActivity(AutocompleteActivity.class, request.intent).setup().get();
        Address tower = new Address(Locale.US);
        tower.setAddressLine(0, "Champ de Mars, Paris");
        tower.setLatitude(48.8584);
        tower.setLongitude(2.2945);
        // The search screen's private geocoder is reached by reflection, and its shadow returns
        // this one address for any lookup.
        shadowOf((Geocoder) ReflectionHelpers.getField(search, "geocoder")).setFromLocation(Collections.singletonList(tower));
        find(search.getWindow().getDecorView(), EditText.class).setText("Eiffel Tower");
        findText(search.getWindow().getDecorView(), "Search").performClick();
        idle(300);
        // Picking row 0 sets the search screen's result intent, which is then handed back below.
        find(search.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);

        // Delivers the pick to the map screen as a result for the original request, as the system
        // would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        idle(300);
        assertEquals(48.8584, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals("Champ de Mars, Paris", text(R.id.lblAddress));
    }

    @Test
    public void dropRenameAndRemoveAPinInTheCompasssOwnTable() {
        addressIs(fragment, "1 Main St, Lawrence, KS");
        gpsFix(LAT, LNG, 5f, 300, 0f);
        click(R.id.btnDropPin);
        // Types the pin name into the open dialog and confirms it.
        answerDialog("Camp");
        List<DigitalCompassPinInfo> pins = new Select().from(DigitalCompassPinInfo.class).execute();
        assertEquals(1, pins.size());
        assertEquals("Camp", pins.get(0).name);
        assertEquals("1 Main St, Lawrence, KS", pins.get(0).address);
        assertEquals(LAT, pins.get(0).lat, 1e-6);
        // The pin is stored only in the compass's own table, not in the GPS location info table.
        assertTrue(new Select().from(PinInfo.class).execute().isEmpty());   // not among GPS location info's pins
        Spanned when = (Spanned) ((TextView) infoWindow().findViewById(R.id.txtDateTime)).getText();
        // The weekday starts just after the first newline. Exactly one typeface span must cover
        // its three letters.
        int weekday = when.toString().indexOf('\n') + 1;
        assertEquals(1, when.getSpans(weekday, weekday + 3, CustomTypefaceSpan.class).length);   // the weekday in arial too

        infoWindow().performClick();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.laySheet).getVisibility());
        click(R.id.btnRename);
        answerDialog("Base");
        assertEquals("Base", new Select().from(DigitalCompassPinInfo.class).<DigitalCompassPinInfo>execute().get(0).name);
        // A rename updates both the stored row and the info window already shown on the map.
        assertEquals("Base", ((TextView) infoWindow().findViewById(R.id.txtName)).getText().toString());

        infoWindow().performClick();
        click(R.id.btnRemovePin);
        assertTrue(new Select().from(DigitalCompassPinInfo.class).execute().isEmpty());
        // Removing the pin also removes its info window, so the lookup returns null.
        assertNull(infoWindow());
    }

    @Test
    public void libraryButtonOpensTheLibraryAndBackTwiceLeaves() {
        click(R.id.btnLib);
        assertEquals(DigitalCompassLibraryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first back press does not finish the screen; only the second one does.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
