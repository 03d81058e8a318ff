/*
 * Robolectric tests for the GPS status screen, which holds a satellites fragment and a map
 * fragment. Each test grants or withholds location permission, builds the activity and lays it out
 * at 480 by 800. It then drives the screen through the shadow location manager (GNSS status,
 * first-fix time, NMEA sentences, location fixes) and the shadow sensors. The tests check the sky
 * plot, signal bars, fix box, dialogs, coordinate pages, clipboard and share intents. Settings
 * such as hidden constellations and coordinate toggles are checked again after the screen is
 * opened a second time.
 */
package com.obvevia.militarygps.gps_status_data;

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
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obvevia.militarygps.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GPSStatusDataPrepareActivityTest {

    /**
     * The fixed position every fix uses. The coordinate and GPS info tests expect its decimal, UTM
     * and MGRS forms.
     */
    private static final double LAT = 38.959390, LNG = -95.265483;

    private Application app;
    private ShadowLocationManager gps;
    private ShadowSensorManager sensors;
    private Sensor accelerometer, magnetometer;
    private GPSStatusDataPrepareActivity activity;
    private View sats;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shadows of the system services let the tests inject GNSS status, locations, NMEA lines
        // and sensor events.
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Both sensors are registered before any activity is built, so the screen finds them when
        // it starts listening.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
    }

    /**
     * Builds a new activity on each call, so calling it a second time stands for reopening the
     * screen with whatever was saved. The idle lets posted work run before the satellites
     * fragment's view is fetched by its tag.
     */
    private void open() {
        activity = Robolectric.buildActivity(GPSStatusDataPrepareActivity.class).setup().get();
        idle(300);
        sats = activity.getSupportFragmentManager().findFragmentByTag("satellitesFrg").getView();
        // a frame: the screen gets its size, the compass its share of it
        View root = activity.getWindow().getDecorView();
        // Two passes are made so that a size set during the first pre-draw, such as the compass
        // height, is measured and laid out by the second.
        for (int pass = 0; pass < 2; pass++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            root.getViewTreeObserver().dispatchOnPreDraw();
        }
    }

    /**
     * Grants both location permissions before building, so the screen listens from the start.
     */
    private void openWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
    }

    /** One satellite: {constellation, svid, C/N0, azimuth, elevation, used in fix (1/0)}. */
    private static float[] sat(int constellation, int svid, float cn0, float azimuth, float elevation, boolean used) {
        // The integer fields are held as floats and cast back in status(). The small values used
        // here convert without loss.
        return new float[]{constellation, svid, cn0, azimuth, elevation, used ? 1 : 0};
    }

    /**
     * Builds one GnssStatus from the given satellites, each flagged as having ephemeris and
     * almanac, and delivers it to the registered callbacks.
     */
    private void status(float[]... satellites) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        // The builder takes elevation before azimuth, so s[4] and s[3] are passed in that swapped
        // order. The used-in-fix flag comes from the sixth slot.
        for (float[] s : satellites)
            builder.addSatellite((int) s[0], (int) s[1], s[2], s[4], s[3], true, true, s[5] == 1, false, 0f, false, 0f);
        gps.simulateGnssStatus(builder.build());
        // The idle lets the screen's posted updates run before the caller asserts.
        idle(500);
    }

    /**
     * Sends one GPS location at the fixed point: 250 m up, 10 m/s on a 45° bearing, with the given
     * horizontal and vertical accuracy. It is stamped with the current wall-clock and
     * elapsed-realtime times.
     */
    private void fix(float accuracy, float verticalAccuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setAltitude(250);
        location.setSpeed(10);
        location.setBearing(45);
        location.setAccuracy(accuracy);
        location.setVerticalAccuracyMeters(verticalAccuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        idle(500);
    }

    /**
     * Clicks a view by id under the given root, then idles so that dialogs or fragment changes the
     * click triggers are in place.
     */
    private void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(500);
    }

    private ViewGroup skyPlot() {
        // The layout in the satellites fragment that holds one child view per plotted satellite.
        return sats.findViewById(R.id.satelLitesInsertSatelsLyt);
    }

    /**
     * Returns the drawable resource id a view's background was inflated from, so tests compare
     * resources rather than pixels.
     */
    private int drawableOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private View satelDialog() {
        // Reached through the activity's commonUtility field. The dialog must already have been
        // shown through the satellites button.
        return activity.commonUtility.satelLiteDialog.getWindow().getDecorView();
    }

    ////////////////////////////////////////////// Satellites screen //////////////////////////////////////////////

    @Test
    public void opensOnTheSatellitesViewWithTheCalibrationHintOnce() {
        openWithPermission();
        assertTrue(sats.isShown());
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        // The calibration hint appears on the first open, and the stored calibration flag reads
        // false by then.
        assertNotNull(findText(hint.getWindow().getDecorView(), "Compass calibration"));
        assertFalse(activity.configSettings.getCalibration());

        // After dismissal a fresh open shows no new hint: the latest dialog is still the dismissed
        // one.
        hint.dismiss();
        open();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusCallbackPlacesColoursAndCountsTheSatellites() {
        openWithPermission();
        // Five satellites, one with zero C/N0. The other four are expected in view, and two of
        // them, GPS and SBAS, in use.
        status(sat(GnssStatus.CONSTELLATION_GPS, 5, 45f, 90f, 0f, true),
                sat(GnssStatus.CONSTELLATION_GLONASS, 70, 8f, 200f, 30f, false),
                sat(GnssStatus.CONSTELLATION_GALILEO, 11, 0f, 10f, 10f, false),   // no signal: left out
                sat(GnssStatus.CONSTELLATION_SBAS, 131, 55f, 300f, 60f, true),
                sat(GnssStatus.CONSTELLATION_BEIDOU, 20, 25f, 45f, 80f, false));

        assertEquals("4", text(sats, R.id.satelLitesInView));
        assertEquals("2", text(sats, R.id.satelLitesInUse));
        assertEquals(4, skyPlot().getChildCount());
        int[] numbers = {5, 70, 131, 20};
        String[] names = {"GPS", "GLO", "SBAS", "BDS"};
        // Circle colour follows signal and use: 45 dB-Hz in use is light green, 8 in view is red,
        // 55 in use is green, and 25 in view is yellow.
        int[] circles = {R.drawable.gps_status_data_satellite_light_green_in_use, R.drawable.gps_status_data_satellite_red_cycle_in_view,
                R.drawable.gps_status_data_satellite_green_in_use, R.drawable.gps_status_data_satellite_yellow_cycle_in_view};
        for (int i = 0; i < 4; i++) {
            View satel = skyPlot().getChildAt(i);
            assertEquals(String.valueOf(numbers[i]), text(satel, R.id.satelLiteCompassViewNumber));
            assertEquals(names[i], text(satel, R.id.satelLiteCompassViewName));
            assertEquals(circles[i], drawableOf(satel.findViewById(R.id.satelLiteCompassViewNumber)));
        }
        // on the horizon due east: pushed right by the plot's radius, not up or down
        int compassSize = sats.findViewById(R.id.satelLitesCompassLyt).getLayoutParams().height;
        assertTrue(compassSize > 0);
        // Azimuth 90° and elevation 0° put the satellite on the rim due east. That gives a left
        // padding of 88% of the compass height (264 for a 300-pixel compass) and no top padding.
        assertEquals(88 * compassSize / 100, skyPlot().getChildAt(0).getPaddingLeft());
        assertEquals(0, skyPlot().getChildAt(0).getPaddingTop());

        // the bars: one a satellite, coloured by signal, taller for a stronger one
        RecyclerView bars = sats.findViewById(R.id.satelLitesRecyclerView);
        // The list is measured and laid out by hand at full width so that its rows exist to
        // inspect.
        bars.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bars.getHeight(), View.MeasureSpec.EXACTLY));
        bars.layout(0, 0, 480, bars.getHeight());
        assertEquals(4, bars.getChildCount());
        int[] colours = {R.color.snr_light_green, R.color.snr_red, R.color.snr_green, R.color.snr_yellow};
        int[] heights = new int[4];
        for (int i = 0; i < 4; i++) {
            View row = bars.getChildAt(i).findViewById(R.id.satelLiteCellRow);
            assertEquals(activity.getColor(colours[i]), ((ColorDrawable) row.getBackground()).getColor());
            heights[i] = row.getLayoutParams().height;
        }
        assertEquals("45", text(bars.getChildAt(0), R.id.satelLiteCellSNR));
        // Bar heights rank by C/N0, 55 > 45 > 25 > 8, and even the weakest bar is taller than
        // zero.
        assertTrue(heights[2] > heights[0] && heights[0] > heights[3] && heights[3] > heights[1] && heights[1] > 0);
        // The number box uses one frame for a satellite in use and another for one only in view.
        assertEquals(R.drawable.gps_status_data_box_layout_graph_in_use, drawableOf(bars.getChildAt(0).findViewById(R.id.satelLiteCellNumberView)));
        assertEquals(R.drawable.gps_status_data_box_layout_graph_in_view, drawableOf(bars.getChildAt(1).findViewById(R.id.satelLiteCellNumberView)));
    }

    @Test
    public void firstFixShowsTheTimeSinceTheScreenOpened() {
        openWithPermission();
        // Twelve seconds pass before the first-fix event reports 12000 ms, which is shown as
        // minutes and seconds, 0:12.
        idle(12000);
        gps.simulateGnssStatusFirstFix(12000);
        idle(100);
        assertEquals("0:12", text(sats, R.id.satelLitesFirstFixTime));
    }

    @Test
    public void gsaSentenceSetsTheFixBox() {
        openWithPermission();
        TextView fix = sats.findViewById(R.id.satelLitesGnsStatusText);
        // The third GSA field is the fix mode. A 3 gives 3D FIX in green, a 2 gives 2D FIX with an
        // orange box, and a 1 gives NO FIX in red.
        gps.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", 0);
        idle(100);
        assertEquals("3D FIX", fix.getText().toString());
        assertEquals(activity.getColor(R.color.snr_green), fix.getCurrentTextColor());
        assertEquals(R.drawable.gps_status_data_box_layout_gns_status_green, drawableOf(sats.findViewById(R.id.satelLitesGnsStatusView)));

        gps.simulateNmeaMessage("$GPGSA,A,2,04,05,,09,,,,,,,,,3.1,2.0,2.4*30", 0);
        idle(100);
        assertEquals("2D FIX", fix.getText().toString());
        assertEquals(R.drawable.gps_status_data_box_layout_gns_status_orange, drawableOf(sats.findViewById(R.id.satelLitesGnsStatusView)));

        gps.simulateNmeaMessage("$GPGSA,A,1,,,,,,,,,,,,,,,*1E", 0);
        idle(100);
        assertEquals("NO FIX", fix.getText().toString());
        assertEquals(activity.getColor(R.color.snr_red), fix.getCurrentTextColor());
    }

    @Test
    public void aFixGivesDeclinationAndAccuracy() {
        openWithPermission();
        fix(4f, 6f);
        // The expected value comes from the platform field model at the fix's place, height and
        // time. Substring then cuts it, without rounding, to two decimals: 3.4567 becomes 3.45.
        String declination = String.valueOf((double) new GeomagneticField((float) LAT, (float) LNG, 250f, System.currentTimeMillis()).getDeclination());
        declination = declination.substring(0, declination.indexOf('.') + 3);
        assertEquals(declination, text(sats, R.id.satelLitesDeclination));

        click(sats, R.id.satelLitesBtn);
        // Accuracies are shown with one decimal and a metre unit, so 4f becomes 4.0 m.
        assertEquals("4.0 m", text(satelDialog(), R.id.satelDialogHAccuracy));
        assertEquals("6.0 m", text(satelDialog(), R.id.satelDialogVAccuracy));
        assertEquals(declination + "°", text(satelDialog(), R.id.satelDialogDeclination));
    }

    @Test
    public void satellitesDialogFollowsStatusNmeaAndFixes() {
        openWithPermission();
        click(sats, R.id.satelLitesBtn);
        assertTrue(activity.commonUtility.satelLiteDialog.isShowing());
        // Before any GSA sentence or fix, the dilution fields show a dash.
        assertEquals("-", text(satelDialog(), R.id.satelDialogHdop));

        status(sat(GnssStatus.CONSTELLATION_GPS, 5, 45f, 90f, 10f, true), sat(GnssStatus.CONSTELLATION_GALILEO, 11, 30f, 10f, 10f, false));
        ViewGroup list = satelDialog().findViewById(R.id.satelDialogList);
        assertEquals(2, list.getChildCount());
        // Each list line has fixed-width columns: name, number, C/N0, azimuth/elevation, and IN
        // USE for a satellite in the fix.
        assertEquals("GPS     5  45 dB-Hz  90°/10° IN USE", ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(((TextView) list.getChildAt(1)).getText().toString().startsWith("GAL    11"));

        // GSA carries the dilutions in the standard order PDOP, HDOP, VDOP (2.5, 1.3, 2.1). After
        // the fix that follows, the dialog shows all three next to the new accuracy.
        gps.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", 0);
        fix(7f, 9f);
        assertEquals("1.3", text(satelDialog(), R.id.satelDialogHdop));
        assertEquals("2.1", text(satelDialog(), R.id.satelDialogVdop));
        assertEquals("2.5", text(satelDialog(), R.id.satelDialogPdop));
        assertEquals("7.0 m", text(satelDialog(), R.id.satelDialogHAccuracy));

        // A no-fix GSA puts the dilution fields back to a dash.
        gps.simulateNmeaMessage("$GPGSA,A,1,,,,,,,,,,,,,,,*1E", 0);
        idle(500);
        assertEquals("-", text(satelDialog(), R.id.satelDialogPdop));
    }

    @Test
    public void settingsDialogFiltersConstellationsAndKeepsThem() {
        openWithPermission();
        click(sats, R.id.satelLitesSettingsBtn);
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(((CheckBox) settings.findViewById(R.id.settingsGlonas)).isChecked());
        ((CheckBox) settings.findViewById(R.id.settingsGlonas)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.settingsKeepScreenOn)).setChecked(true);
        // Saving with GLONASS off and keep-screen-on checked means the next status shows only the
        // GPS satellite and the window carries FLAG_KEEP_SCREEN_ON.
        click(settings, R.id.settingsSaveBtn);

        status(sat(GnssStatus.CONSTELLATION_GPS, 5, 45f, 90f, 10f, true), sat(GnssStatus.CONSTELLATION_GLONASS, 70, 30f, 10f, 10f, true));
        assertEquals("1", text(sats, R.id.satelLitesInView));
        assertEquals(1, skyPlot().getChildCount());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // kept: the screen opened again still hides GLONASS
        open();
        status(sat(GnssStatus.CONSTELLATION_GPS, 5, 45f, 90f, 10f, true), sat(GnssStatus.CONSTELLATION_GLONASS, 70, 30f, 10f, 10f, true));
        assertEquals("1", text(sats, R.id.satelLitesInView));
        click(sats, R.id.satelLitesSettingsBtn);
        // The reopened settings dialog shows the stored choices: GLONASS unchecked, GPS still
        // checked.
        assertFalse(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.settingsGlonas)).isChecked());
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.settingsGps)).isChecked());
    }

    @Test
    public void compassSwitchTurnsThePlotToTheHeadingAndBack() {
        openWithPermission();
        status(sat(GnssStatus.CONSTELLATION_GPS, 5, 45f, 90f, 10f, true));
        View compass = sats.findViewById(R.id.satelLitesCompassLyt);
        // The compass button keeps its on/off state in its view tag, which is compared against the
        // switched_on string.
        click(sats, R.id.satelLitesCompassBtn);
        assertEquals(activity.getString(R.string.switched_on), sats.findViewById(R.id.satelLitesCompassBtn).getTag());
        assertTrue(sats.findViewById(R.id.satelLitesCompassWithArrow).isShown());

        heading();   // phone flat, north to its left: heading 90°
        assertEquals("90°", text(sats, R.id.satelLitesDirection));
        // With the compass on, the plot is turned by a RotateAnimation, and each satellite's info
        // view carries its own animation.
        assertTrue(compass.getAnimation() instanceof RotateAnimation);
        assertNotNull(skyPlot().getChildAt(0).findViewById(R.id.satelLiteCompassViewInfo).getAnimation());

        click(sats, R.id.satelLitesCompassBtn);
        heading();
        // With the compass off, the same readings leave the shown direction at 0°, and the plain
        // compass face is back.
        assertEquals("0°", text(sats, R.id.satelLitesDirection));
        assertTrue(sats.findViewById(R.id.satelLitesCompassWithoutArrow).isShown());
    }

    /**
     * Gravity lies along z (phone flat) and the horizontal field along -x, so magnetic north is to
     * the phone's left and the heading is 90°. The pair is sent twenty times before idling.
     */
    private void heading() {
        for (int i = 0; i < 20; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.8f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{-20f, 0f, -40f}).build());
        }
        idle(300);
    }

    @Test
    public void gpsOffAsksOnceThenListensAnyway() {
        // Only fine location is granted and the GPS provider is off, so the screen opens on the
        // GPS-off dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "GPS is off"));
        status(sat(GnssStatus.CONSTELLATION_GPS, 5, 45f, 90f, 10f, true));
        // Satellites sent while that dialog is up are not counted.
        assertEquals("0", text(sats, R.id.satelLitesInView));

        // Confirming opens the system location settings. From then on status is counted, even
        // though the provider is still disabled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        status(sat(GnssStatus.CONSTELLATION_GPS, 5, 45f, 90f, 10f, true));
        assertEquals("1", text(sats, R.id.satelLitesInView));
    }

    @Test
    public void withoutPermissionItAsksAndListensOnceGranted() {
        open();
        // Fine location is the first permission in the request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        status(sat(GnssStatus.CONSTELLATION_GPS, 5, 45f, 90f, 10f, true));
        assertEquals("0", text(sats, R.id.satelLitesInView));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is applied on the shadow first, and then the callback is called with the
        // activity's own request code. After that, status reaches the screen.
        activity.onRequestPermissionsResult(GPSStatusDataPrepareActivity.LOCATION_REQUEST_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(500);
        status(sat(GnssStatus.CONSTELLATION_GPS, 5, 45f, 90f, 10f, true));
        assertEquals("1", text(sats, R.id.satelLitesInView));
    }

    ////////////////////////////////////////////// Map page //////////////////////////////////////////////

    private Fragment mapPage() {
        return activity.getSupportFragmentManager().findFragmentByTag("mapFrg");
    }

    private GoogleMap map;

    /**
     * Switches to the map fragment and stores the GoogleMap in the map field through getMapAsync.
     * The idle lets that callback run before the map is used.
     */
    private View openMapPage() {
        click(sats, R.id.satelLitesMapBtn);
        ((SupportMapFragment) mapPage().getChildFragmentManager().findFragmentById(R.id.mapMap)).getMapAsync(m -> map = m);
        idle(300);
        return mapPage().getView();
    }

    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Takes the next started activity, asserts that it is a chooser, and returns the text of the
     * intent it wraps.
     */
    private String sharedText() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void mapButtonShowsTheMapPageWithTheFixAndBack() {
        openWithPermission();
        View page = openMapPage();
        assertTrue(mapPage().isVisible());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("satellitesFrg").isVisible());
        fix(5f, 5f);
        // The map camera centres on the fix to within 1e-6 degrees.
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-6);

        click(page, R.id.mapSatellitesBtn);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("satellitesFrg").isVisible());
        assertFalse(mapPage().isVisible());

        // Opening the map again and pressing back returns to the satellites fragment without
        // finishing the activity.
        click(sats, R.id.satelLitesMapBtn);
        activity.onBackPressed();
        idle(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("satellitesFrg").isVisible());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRecreatedScreenKeepsOneSatellitesScreenAndBackReturnsToIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<GPSStatusDataPrepareActivity> controller = Robolectric.buildActivity(GPSStatusDataPrepareActivity.class).setup();
        idle(300);
        // The map page is opened on the first instance before recreation, so the recreated
        // activity restores its fragments with the map page shown.
        controller.get().getSupportFragmentManager().findFragmentByTag("satellitesFrg").getView().findViewById(R.id.satelLitesMapBtn).performClick();
        idle(500);
        activity = controller.recreate().get();
        idle(300);
        // Recreation must not add a second fragment under the satellites tag.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> "satellitesFrg".equals(f.getTag())).count());
        activity.onBackPressed();
        idle(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("satellitesFrg").isVisible());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void coordinatesPageShowsSevenFormatsCopiesAndShares() {
        openWithPermission();
        View page = openMapPage();
        fix(5f, 5f);
        // Decimal degrees keep six places. UTM gives zone, band, easting and northing. MGRS gives
        // the same point as a 100 km square with five-digit easting and northing.
        assertEquals("38.959390°    -95.265483°", text(page, R.id.coordinatesOne));
        assertEquals("15S 303704E  4314710N", text(page, R.id.coordinatesSix));
        assertEquals("15S UD 03704 14710", text(page, R.id.coordinatesSeven));
        for (int id : new int[]{R.id.coordinatesTwo, R.id.coordinatesThree, R.id.coordinatesFour, R.id.coordinatesFive})
            assertFalse(text(page, id).isEmpty());

        click(page, R.id.mapCopyBtn);
        // The copied text lists each format as a label line followed by its value line, with
        // decimal degrees first and MGRS last.
        assertTrue(clipboard().startsWith("Dec Degs\n38.959390°    -95.265483°\nDec Degs Micro\n"));
        assertTrue(clipboard().endsWith("UTM\n15S 303704E  4314710N\nMGRS,USNG\n15S UD 03704 14710\n"));
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        click(page, R.id.mapShareBtn);
        // Sharing sends exactly the copied text, through a single chooser.
        assertEquals(clipboard(), sharedText());
        assertNull(shadowOf(activity).getNextStartedActivity());   // the GPS info page stays silent
    }

    @Test
    public void coordinateTogglesAreKept() {
        openWithPermission();
        View page = openMapPage();
        // Each click toggles both the radio button and its stored setting, so a second click
        // unchecks it.
        click(page, R.id.coordinatesRadioBtnThree);
        assertTrue(activity.configSettings.getCoordRadioBtnThree());
        assertTrue(((android.widget.RadioButton) page.findViewById(R.id.coordinatesRadioBtnThree)).isChecked());
        click(page, R.id.coordinatesRadioBtnThree);
        assertFalse(activity.configSettings.getCoordRadioBtnThree());
        assertFalse(((android.widget.RadioButton) page.findViewById(R.id.coordinatesRadioBtnThree)).isChecked());
        click(page, R.id.coordinatesRadioBtnSeven);
        assertTrue(activity.configSettings.getCoordRadioBtnSeven());
    }

    @Test
    public void gpsInfoPageShowsCopiesAndSharesTheFix() {
        openWithPermission();
        View page = openMapPage();
        ((ViewPager) page.findViewById(R.id.mapViewPager)).setCurrentItem(1);
        idle(300);
        fix(5f, 5f);
        assertEquals("38.959390", text(page, R.id.gpsInfoLatitude));
        assertEquals("-95.265483", text(page, R.id.gpsInfoLongitude));
        assertEquals("250.0 m", text(page, R.id.gpsInfoAltitude));
        assertEquals("5.0 m", text(page, R.id.gpsInfoAccuracy));
        // Speed is converted from m/s to km/h, so 10 × 3.6 gives 36.0.
        assertEquals("36.0 km/h", text(page, R.id.gpsInfoSpeed));
        assertEquals("45°", text(page, R.id.gpsInfoBearing));

        click(page, R.id.mapShareBtn);
        String shared = sharedText();
        assertTrue(shared.startsWith("Latitude\n38.959390\nLongitude\n-95.265483\nAltitude\n250.0 m\n"));
        assertNull(shadowOf(activity).getNextStartedActivity());   // only the page shown shares

        // Copying after sharing puts the same text on the clipboard that the share sent.
        click(page, R.id.mapCopyBtn);
        assertEquals(shared, clipboard());
    }
}
