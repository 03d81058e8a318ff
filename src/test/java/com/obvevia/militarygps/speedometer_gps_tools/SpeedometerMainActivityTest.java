/*
 * Drives the speedometer screens under Robolectric: the splash hand-off and its permission
 * request, the gauge and trip readouts fed by simulated GPS fixes, the track drawn when the map
 * opens during a trip, and the speed-limit picker with its warning. setUp grants both location
 * permissions and forces metric units on the SpeedometerAppManager singleton, which otherwise
 * keeps whatever an earlier test left there. Each activity test then calls open() before sending
 * fixes. fix() pushes one location through the shadow LocationManager and is static, so the map
 * fragment tests reuse it together with LAT and LNG.
 */
package com.obvevia.militarygps.speedometer_gps_tools;

import static com.obvevia.militarygps.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import android.os.SystemClock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.speedometer_gps_tools.utils.SpeedometerAppManager;
import com.obvevia.militarygps.speedometer_gps_tools.widgets.GaugeView;
import com.obvevia.militarygps.speedometer_gps_tools.widgets.SpeedLimitView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerMainActivityTest {

    /**
     * A fixed test position. The map fragment tests import these with fix(), so both files assert
     * against the same coordinates and link text.
     */
    static final double LAT = 38.959390, LNG = -95.265483;

    private Application app;
    private LocationManager locationManager;
    private ActivityController<SpeedometerMainActivity> controller;
    private SpeedometerMainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The flag lives on a singleton that survives between tests, and
        // fixesMoveTheGaugeAndTheTrip switches it to imperial, so every test restores metric
        // before building the activity.
        SpeedometerAppManager.getInstance().isMetric = true;
    }

    private void open() {
        // setup() runs create through resume. The idle lets posted start-up work finish before a
        // test reads any view.
        controller = Robolectric.buildActivity(SpeedometerMainActivity.class).setup();
        activity = controller.get();
        idle(300);
    }

    /**
     * Builds a GPS fix with fixed accuracy and altitude, stamped with both wall-clock and
     * elapsed-realtime times, and delivers it through the shadow manager. It then idles so the
     * activity handles the fix before the caller asserts. Speed is in metres per second.
     */
    static Location fix(LocationManager locationManager, double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(4);
        location.setAltitude(250);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle(100);
        return location;
    }

    private String text(int id) {
        // Searches the whole decor view, so buttons and labels anywhere in the window can be read
        // by id.
        return com.obvevia.militarygps.Screens.text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void splashOpensTheSpeedometer() {
        SpeedometerSplashActivity splash = Robolectric.buildActivity(SpeedometerSplashActivity.class).setup().get();
        // With permissions granted in setUp, the only intent the splash starts goes straight to
        // the main screen, and the splash finishes itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SpeedometerMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashAsksForTheLocationFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SpeedometerSplashActivity splash = Robolectric.buildActivity(SpeedometerSplashActivity.class).setup().get();
        // With permissions denied, the first started intent is the system permission request for
        // fine location. The denial passed below (-1 is PERMISSION_DENIED) must still move the
        // splash on to the main screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        splash.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals(SpeedometerMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fixesMoveTheGaugeAndTheTrip() {
        open();
        GaugeView gauge = activity.findViewById(R.id.speedometerGauge);
        fix(locationManager, LAT, LNG, 10);                       // 36 km/h
        // The gauge holds the converted value rather than metres per second, since setUp forces
        // metric: 10 m/s times 3.6 gives 36.
        assertEquals(36f, gauge.getCurrentValue(), 0.01f);
        assertEquals("36", text(R.id.txtSpeedGauge));

        activity.findViewById(R.id.speedometerBtnStartStop).performClick();
        idle(100);
        assertEquals("STOP", text(R.id.speedometerBtnStartStop));
        // The 100 ms idled after the click plus 19,900 ms here make the 20 s that the trip timer
        // must show when the next fix arrives.
        idle(19900);
        fix(locationManager, LAT + 0.001, LNG, 20);               // about 111 m north, 72 km/h
        assertEquals("00:00:20", text(R.id.speedometerTxtTime));
        // 0.001° of latitude is about 111.2 m, and the label rounds it to 0.11 KM. The average is
        // 111.2 m / 20 s = 5.56 m/s, which times 3.6 gives 20.0 km/h. The maximum is the 20 m/s
        // fix: 72.0 km/h.
        assertEquals(111.2, activity.distanceInMeters, 0.5);
        assertEquals("0.11 KM", text(R.id.speedometerTxtDistance));
        assertEquals("72.0 KM/H", text(R.id.speedometerTxtMaxSpeed));
        assertEquals("20.0 KM/H", text(R.id.speedometerTxtAvgSpeed));  // 111 m in 20 s

        // No fix or click follows the change, so the labels must pick up the singleton's unit flag
        // on their own within a second. 0.111 km is about 0.07 miles.
        SpeedometerAppManager.getInstance().isMetric = false;
        idle(1000);
        assertEquals("44.6 MPH", text(R.id.speedometerTxtMaxSpeed));
        assertEquals("0.07 MIL", text(R.id.speedometerTxtDistance));
    }

    @Test
    public void aMapOpenedDuringATripDrawsTheTrack() {
        open();
        fix(locationManager, LAT, LNG, 10);
        activity.findViewById(R.id.speedometerBtnStartStop).performClick();
        // The map opens after tracking has started, so the fragment must take over a trip that is
        // already running.
        activity.findViewById(R.id.speedometerBtnMap).performClick();
        idle(2000);
        SpeedometerMapFragment fragment = (SpeedometerMapFragment) activity.getSupportFragmentManager().findFragmentByTag("speedometerMap");
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map_speed)).getMapAsync(m -> map[0] = m);
        fix(locationManager, LAT + 0.001, LNG, 10);
        idle(2000);
        fix(locationManager, LAT + 0.002, LNG, 10);
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(map[0], "polylines")).size());
        assertEquals("Starting point", ReflectionHelpers.<List<Marker>>getField(map[0], "markers").get(0).getTitle());
    }

    @Test
    public void limitsPickerStoresTheLimitsAndAFasterFixWarns() {
        open();
        activity.findViewById(R.id.speedometerBtnLimits).performClick();
        idle(1000);
        SpeedLimitView picker = activity.findViewById(R.id.speedometerSpeedLimitView);
        picker.findViewById(R.id.btnHighSpeedSwitch).performClick();
        ((RecyclerView) picker.findViewById(R.id.recyclerViewHigh)).smoothScrollToPosition(2 + 11);
        idle(2000);
        assertEquals("60 KM/H", picker.getHighSpeedLimit());
        activity.findViewById(R.id.speedometerBtnLimits).performClick();     // closing reports the choice
        SharedPreferences prefs = activity.getSharedPreferences(SpeedometerMainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("high_limit_on", false));
        assertEquals(60, prefs.getInt("high_limit", 0));

        View warning = activity.findViewById(R.id.speedometerTxtSpeedLimitWarning);
        // 72 km/h is above the stored 60 km/h high limit, and the 54 km/h fix after it is below
        // that limit, so the warning shows and then hides.
        fix(locationManager, LAT, LNG, 20);                       // 72 km/h
        assertEquals(View.VISIBLE, warning.getVisibility());
        idle(1000);
        fix(locationManager, LAT, LNG, 15);                       // 54 km/h
        assertEquals(View.GONE, warning.getVisibility());

        controller.pause().stop().destroy();                      // kept for the next visit
        // The rebuilt activity can only get its limit from preferences, so a warning on the next
        // 72 km/h fix shows that the saved limit was reloaded.
        open();
        idle(1000);
        fix(locationManager, LAT, LNG, 20);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speedometerTxtSpeedLimitWarning).getVisibility());
        activity.findViewById(R.id.speedometerBtnLimits).performClick();
        idle(1000);
        // The switch is looked up in the new activity's picker, since the earlier view belonged to
        // the destroyed instance.
        View highSwitch = activity.findViewById(R.id.speedometerSpeedLimitView).findViewById(R.id.btnHighSpeedSwitch);
        highSwitch.performClick();
        highSwitch.performClick();                                // both switches off: no warning
        assertEquals(View.GONE, activity.findViewById(R.id.speedometerTxtSpeedLimitWarning).getVisibility());
    }
}
