/*
 * Exercises the speedometer's map fragment. It checks the speed, coordinates and reverse-geocoded
 * address after a fix, the coordinate format cycle, the tracking line and its start marker, the
 * map controls, and copying or sending the location as a link. openMap builds the main activity,
 * opens the map with its button, and captures the GoogleMap from the nested SupportMapFragment so
 * tests can read the camera, map type and shapes. Fixes come from SpeedometerMainActivityTest.fix,
 * so both files share coordinates and timing.
 */
package com.obvevia.militarygps.speedometer_gps_tools;

import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.speedometer_gps_tools.SpeedometerMainActivityTest.LAT;
import static com.obvevia.militarygps.speedometer_gps_tools.SpeedometerMainActivityTest.LNG;
import static com.obvevia.militarygps.speedometer_gps_tools.SpeedometerMainActivityTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Screens;
import com.obvevia.militarygps.speedometer_gps_tools.utils.SpeedometerAppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerMapFragmentTest {

    private LocationManager locationManager;
    private SpeedometerMainActivity activity;
    private SpeedometerMapFragment fragment;
    private GoogleMap map;

    @Before
    public void openMap() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // the address lookup runs at once
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        SpeedometerAppManager.getInstance().isMetric = true;
        // The format index lives on the shared singleton, and the format test leaves it at 2, so
        // every test starts again from format 0.
        SpeedometerAppManager.getInstance().cordType = 0;
        activity = Robolectric.buildActivity(SpeedometerMainActivity.class).setup().get();
        idle(300);
        activity.findViewById(R.id.speedometerBtnMap).performClick();
        idle(300);
        fragment = (SpeedometerMapFragment) activity.getSupportFragmentManager().findFragmentByTag("speedometerMap");
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map_speed)).getMapAsync(m -> map = m);
        idle(300);
    }

    private String text(int id) {
        return Screens.text(fragment.getView(), id);
    }

    /**
     * Idles after each click so the fragment's handlers and map updates settle before the next
     * read.
     */
    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        idle(300);
    }

    @Test
    public void fixShowsSpeedCoordinatesInThreeFormatsAndTheAddress() {
        // The address is set before the fix arrives, so the lookup that the fix starts returns
        // this line.
        Screens.addressIs(fragment, "1 Main St, Lawrence, KS");
        fix(locationManager, LAT, LNG, 10);
        idle(1000);
        // 10 m/s times 3.6 is 36.0. Unlike the gauge, this label keeps one decimal and puts no
        // space before the unit.
        assertEquals("36.0KM/H", text(R.id.txtSpeed));
        assertEquals("1 Main St, Lawrence, KS", text(R.id.txtAddress));
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);   // centred on the first fix

        // The first two formats are captured without pinning their exact text. Only the third,
        // decimal-degree format is checked literally, with six decimals and the sign kept.
        String dms = text(R.id.txtLat);
        click(R.id.btnNextCord);
        String dmm = text(R.id.txtLat);
        click(R.id.btnNextCord);
        assertEquals("38.959390°", text(R.id.txtLat));
        assertEquals("-95.265483°", text(R.id.txtLng));
        click(R.id.btnNextCord);                                     // wraps to the first format
        assertEquals(dms, text(R.id.txtLat));
        // Going back from format 0 wraps to index 2, the last of the three formats.
        click(R.id.btnPrevCord);
        assertEquals(2, SpeedometerAppManager.getInstance().cordType);
        assertTrue(dms.contains("38°") && dmm.startsWith("38") && !dms.equals(dmm));
    }

    @Test
    public void aLongitudeJustWestOfGreenwichKeepsItsSignInDegreesAndMinutes() {
        // At -0.5° the whole-degree part is 0, which carries no sign, so the minus must come from
        // the value itself. The 0.5° fraction is 30 minutes.
        fix(locationManager, 51.5, -0.5, 10);
        idle(1000);
        click(R.id.btnNextCord);
        assertEquals("-0°30'", text(R.id.txtLng));
    }

    @Test
    public void trackingDrawsTheTrackWithAStartMarker() {
        fix(locationManager, LAT, LNG, 10);
        activity.findViewById(R.id.speedometerBtnStartStop).performClick();
        idle(2000);
        fix(locationManager, LAT + 0.001, LNG, 10);
        idle(2000);
        fix(locationManager, LAT + 0.002, LNG, 10);
        List<Polyline> lines = ReflectionHelpers.getField(map, "polylines");
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        assertEquals(1, lines.size());                   // the first fix of the run anchors the line
        // The line's second point is the newest fix, so later fixes extend the same polyline
        // instead of adding another one.
        assertEquals(LAT + 0.002, lines.get(0).getPoints().get(1).latitude, 1e-9);
        assertEquals(1, markers.size());
        assertEquals("Starting point", markers.get(0).getTitle());
        // Two 0.001° steps of about 111.2 m each give about 222 m, shown as 0.22KM.
        assertEquals("0.22KM", text(R.id.txtTrackDistance));

        activity.findViewById(R.id.speedometerBtnStartStop).performClick();   // stop clears the track
        idle(300);
        assertTrue(((List<?>) ReflectionHelpers.getField(map, "polylines")).isEmpty());
    }

    @Test
    public void zoomMapTypeAndCurrentLocation() {
        fix(locationManager, LAT, LNG, 0);
        float zoom = map.getCameraPosition().zoom;
        click(R.id.btnZoomIn);
        // Each zoom button press changes the zoom by exactly one level.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);
        click(R.id.btnMapType);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals("Satellite", text(R.id.btnMapType));
        click(R.id.btnMapType);
        click(R.id.btnMapType);
        click(R.id.btnMapType);
        // Four clicks bring the label back to Standard, so the type button cycles through four map
        // types.
        assertEquals("Standard", text(R.id.btnMapType));
        click(R.id.btnZoomOut);
        click(R.id.btnZoomOut);
        // Current location sets an absolute zoom of 16 whatever the two zoom-outs did. Follow mode
        // then sets 18.
        click(R.id.btnCurrentLocation);
        assertEquals(16, map.getCameraPosition().zoom, 0.01);
        click(R.id.btnTracking);                                      // follow mode
        assertTrue(fragment.getView().findViewById(R.id.btnTracking).isSelected());
        assertEquals(18, map.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void copySmsAndShareTheLocation() {
        fix(locationManager, LAT, LNG, 0);
        // The link carries both coordinates with six decimals, the same digits the decimal-degree
        // format shows.
        String link = "http://www.google.com/maps/place/38.959390,-95.265483";
        click(R.id.btnCopyCoordinates);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        click(R.id.btnShareOpen);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.share_layout).getVisibility());
        Locale.setDefault(Locale.GERMANY);                            // a decimal comma would break the link
        try {
            click(R.id.btnSMSYourLocation);
        } finally {
            // Restored in finally, so a failing click cannot leave the German locale in place for
            // later tests.
            Locale.setDefault(Locale.US);
        }
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(link, sms.getStringExtra("sms_body"));
        click(R.id.btnShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button wraps its send intent in a chooser, so the text is read from the inner
        // intent under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
