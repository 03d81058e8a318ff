/*
 * Runs the viewfinder activity under Robolectric, one scenario per test, using the
 * GeoCameraTestBase helpers to grant permissions, open the screen, feed fixes and sensor readings,
 * and click views. Each test first prepares the device (permissions, providers, a pinned clock,
 * the weather address) and then calls open(), because mainFrg and its views only exist once the
 * activity has resumed with permissions granted. Fixes and sensor events are sent only after that.
 * Assertions read the shown text, private fields reached through reflection, the map's camera, or
 * the intents the activity started. Some tests also save a screenshot with png().
 */
package com.obvevia.militarygps.geo_camera_viewfinder;

import static com.obvevia.militarygps.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Screens;
import com.obvevia.militarygps.geo_camera_viewfinder.utils.CameraLoader;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;


/**
 * The viewfinder: opening, readings from the GPS and the sensors, photo zoom and focus, the mini
 * map, share and SMS.
 */
public class GeoCameraPrepareActivityTest extends GeoCameraTestBase {
    @Test
    public void permissionsAskedThenViewfinderOpensOrAppCloses() {
        open();
        // With empty name and result arrays there is nothing to act on, so the viewfinder fragment
        // is not created and mainFrg stays null.
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);   // a cancelled request
        idle(500);
        assertNull(activity.mainFrg);
        // The activity asked for at least three permissions, with the camera third. The grant
        // below passes back that same array, so the names and results line up.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[2]);

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        grantAll();
        // The permissions are granted in the shadow application first, so any later check of them
        // agrees with the three granted results passed here.
        activity.onRequestPermissionsResult(101, shadowOf(activity).getLastRequestedPermission().requestedPermissions, granted);
        idle(500);
        assertNotNull(activity.mainFrg);
        assertTrue(activity.mainFrg.isResumed());
        // Reaching the loader's camera through reflection shows that the fragment opened the back
        // camera registered in setUp, not only that it was created.
        assertNotNull(ReflectionHelpers.getField(activity.mainFrg, "cameraLoader"));
        assertNotNull(((CameraLoader) ReflectionHelpers.getField(activity.mainFrg, "cameraLoader")).getCamera());

        // The names are left null here, and only the third result is denied.
        int[] refused = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(101, new String[3], refused);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fixFillsAltitudeCoordinateAddressSunMoonAndVisibility() throws Exception {
        // Joda's clock is pinned to noon UTC on 21 June 2024, so the sun times below are fixed.
        // tearDown puts the system clock back.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 6, 21, 12, 0, DateTimeZone.UTC).getMillis());
        grantAll();
        open();
        // The address is set before the fix that is expected to show it.
        Screens.addressIs(activity.mainFrg, "1 Main St, Lawrence, KS");
        // Before any fix or weather answer, the visibility reads N/A.
        assertEquals("VISIBILITY N/A", text(R.id.mainVisibilityTxt));

        fix(LAT, LNG, 300);
        // Worked: 300 m × 3.28084 = 984.25, shown with one decimal as 984.3.
        assertEquals("ALT984.3 FT", text(R.id.mainAltitudeTxt));     // feet until metres are chosen
        // Worked: 38.959390° is 38° plus 0.95939 × 60 = 57.5634 minutes. 95.265483° is 95° plus
        // 15.9290 minutes, padded to three degree digits and marked W because the longitude is
        // negative.
        assertEquals("Dec Mins 3857.5634 N  09515.9290 W", text(R.id.mainCoordinateTxt));
        assertEquals("1 Main St, Lawrence, KS", text(R.id.mainAddressTxt));
        // Lawrence, 21 June 2024 (UTC, NOAA's figures): sunrise 10:55, noon 18:23, sunset 01:50
        assertEquals("10:55 LOC", text(R.id.sunMoonInfoSunRiseTxt));
        assertEquals("18:23 LOC", text(R.id.sunMoonInfoSunTopTxt));
        // 01:50 falls on the next UTC day. LOC equals UTC here because setUp makes UTC the default
        // zone for both Java and Joda.
        assertEquals("01:50 LOC", text(R.id.sunMoonInfoSunSetTxt));

        waitForVisibility();
        // Worked: 16093 × 3.2808 = 52797.9144, so feet are shown with four decimals.
        assertEquals("VISIBILITY 52797.9144 ft", text(R.id.mainVisibilityTxt));   // 16093 m, the nearest place
        // The capture overlay repeats the main altitude text exactly.
        assertEquals(text(R.id.mainAltitudeTxt), ((TextView) main().findViewById(R.id.captureAltitudeTxt)).getText().toString());
        png("geocamera_main");
    }

    @Test
    public void sensorsMoveCompassLevelAndHeadingInTheChosenNorth() {
        grantAll();
        open();
        fix(LAT, LNG, 300);
        float[] field = {0f, 22f, -40f};
        // Gravity lies straight along z, so the phone is flat. The same field is reused below, so
        // the chosen north is the only thing that changes between readings.
        sensors(new float[]{0f, 0f, 9.81f}, field);
        String magnetic = text(R.id.mainCompassValue);
        // The heading is whole degrees, then compass letters, then the kind of north.
        assertTrue(magnetic, magnetic.matches("\\d+°[NESW]+ MAGNETIC"));
        assertEquals(magnetic, ((TextView) main().findViewById(R.id.captureCompassValue)).getText().toString());
        float strip = ReflectionHelpers.getField(main().findViewById(R.id.mainCompassView), "degrees");
        // The compass strip's degrees field, cast to int, equals the number shown.
        assertEquals(Integer.parseInt(magnetic.substring(0, magnetic.indexOf('°'))), (int) strip);

        // The setting is changed directly on configSettings, so fresh readings are sent to redraw
        // the heading.
        activity.configSettings.setNorth(activity.getString(R.string.trueNorth));
        sensors(new float[]{0f, 0f, 9.81f}, field);
        String trueNorth = text(R.id.mainCompassValue);
        assertTrue(trueNorth, trueNorth.endsWith(" TRUE"));
        float declination = activity.mainFrg.geomagneticField.getDeclination();
        // The true heading should be the magnetic heading plus the declination at the fix. The
        // tolerance of 1.01 allows both shown values to be rounded to whole degrees.
        assertEquals(Integer.parseInt(magnetic.substring(0, magnetic.indexOf('°'))) + declination,
                Integer.parseInt(trueNorth.substring(0, trueNorth.indexOf('°'))), 1.01);

        // tilt the phone: the level reads it, the zero button makes it the new 0.0
        sensors(new float[]{3f, 2f, 9f}, field);
        // Gravity of {3, 2, 9} leans on both x and y, so both roll and pitch move off zero.
        String roll = text(R.id.mainRollerViewYValue), pitch = text(R.id.mainRollerViewXValue);
        assertFalse(roll.equals("0.0°") || pitch.equals("0.0°"));
        float levelBefore = ReflectionHelpers.getField(main().findViewById(R.id.mainRollerViewLeft), "degrees");
        // The shown value has one decimal, so 0.06 covers its rounding against the float the level
        // view holds.
        assertEquals(Float.parseFloat(roll.replace("°", "")), levelBefore, 0.06);
        click(R.id.mainZeroImg);
        sensors(new float[]{3f, 2f, 9f}, field);
        // The zeroed reading may carry a sign, as in -0.0°.
        assertTrue(text(R.id.mainRollerViewYValue).matches("[+-]?0\\.0°"));
        assertTrue(text(R.id.mainRollerViewXValue).matches("[+-]?0\\.0°"));
        assertEquals(0f, (float) ReflectionHelpers.getField(main().findViewById(R.id.mainRollerViewLeft), "degrees"), 0.05);
    }

    @Test
    public void photoZoomStepsAndTapFocuses() {
        grantAll();
        open();
        Camera camera = ((CameraLoader) ReflectionHelpers.getField(activity.mainFrg, "cameraLoader")).getCamera();
        assertEquals("1.0x", text(R.id.mainZoomTxt));
        click(R.id.mainPhotoZoomInLyt);
        click(R.id.mainPhotoZoomInLyt);
        // Each click moves the zoom by 0.2x: 1.0, then 1.2, then 1.4. One click out gives 1.2
        // again.
        assertEquals("1.4x", text(R.id.mainZoomTxt));
        click(R.id.mainPhotoZoomOutLyt);
        assertEquals("1.2x", text(R.id.mainZoomTxt));
        // Five steps out from 1.2 would pass 1.0 without a lower bound.
        for (int i = 0; i < 5; i++) click(R.id.mainPhotoZoomOutLyt);
        assertEquals("1.0x", text(R.id.mainZoomTxt));     // never below 1x

        View zoomIn = main().findViewById(R.id.mainPhotoZoomInLyt);     // held: a step every 25 ms
        zoomIn.performLongClick();
        // At one step per 25 ms, 240 ms gives about nine steps, so 1.0 + 9 × 0.2 = 2.8. The check
        // below only asks for 2.4 (seven steps) to leave room for timing.
        idle(240);
        long now = SystemClock.uptimeMillis();
        // The ACTION_UP on the held view is what ends the repeating steps.
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        String held = text(R.id.mainZoomTxt);
        assertTrue(held, Float.parseFloat(held.replace("x", "")) >= 2.4f);
        idle(500);
        assertEquals(held, text(R.id.mainZoomTxt));       // let go: it stops

        // The camera preview is the first child of the camera layout. The tap moves 2 px and lasts
        // 50 ms.
        View preview = ((android.view.ViewGroup) main().findViewById(R.id.mainCameraLyt)).getChildAt(0);
        now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 150, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 202, 151, 0));
        View focus = main().findViewById(R.id.mainFocusImg);
        assertEquals(View.VISIBLE, focus.getVisibility());
        // Tapping switches the camera to auto focus and shows the focus marker.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Once focus succeeds, the marker is gone within 1100 ms.
        idle(1100);
        assertEquals(View.GONE, focus.getVisibility());
    }

    @Test
    public void miniMapSlidesGoesFullScreenZoomsCyclesTypeAndRecentres() throws Exception {
        grantAll();
        open();
        fix(LAT, LNG, 300);
        // The map needs time after the fix to become ready and centre on it.
        idle(1500);
        assertNotNull(map());
        assertEquals(LAT, map().getCameraPosition().target.latitude, 1e-6);

        View mapLyt = main().findViewById(R.id.mainMapViewLyt);
        float x = mapLyt.getX();
        click(R.id.mainDecreaseMapImg);
        // Decreasing slides the map layout left, and the increase button then appears. Increasing
        // brings the layout back to within 1 px of where it started.
        assertTrue(mapLyt.getX() < x);
        assertEquals(View.VISIBLE, main().findViewById(R.id.mainIncreaseMapImg).getVisibility());
        click(R.id.mainIncreaseMapImg);
        assertEquals(x, mapLyt.getX(), 1);

        click(R.id.mainFullScreenMapImg);
        // Full screen makes the map as wide as the viewfinder and shows the right-side actions
        // with the coordinate format's name.
        assertEquals(main().getWidth(), mapLyt.getWidth());
        assertEquals(View.VISIBLE, main().findViewById(R.id.mainMapRightActionLyt).getVisibility());
        assertEquals("Dec Mins", text(R.id.mainMapCoordinateName));
        png("geocamera_map_full");

        float zoom = map().getCameraPosition().zoom;
        click(R.id.mainZoomInImg);
        // Each zoom button moves the map camera by exactly one zoom level.
        assertEquals(zoom + 1, map().getCameraPosition().zoom, 0.01);
        click(R.id.mainZoomOutImg);
        assertEquals(zoom, map().getCameraPosition().zoom, 0.01);

        click(R.id.mainLayerImg);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
        click(R.id.mainLayerImg);
        click(R.id.mainLayerImg);
        click(R.id.mainLayerImg);
        // One click gives satellite, and three more return to normal, so the layer button cycles
        // through four map types.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());

        // The map is moved away first so that recentring has something to undo.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40, -90), 10f));
        click(R.id.mainMyLocationImg);
        assertEquals(LAT, map().getCameraPosition().target.latitude, 1e-6);

        click(R.id.mainResizeMapLyt);
        // Leaving full screen restores a third of the viewfinder's width, using integer division.
        assertEquals(main().getWidth() / 3, mapLyt.getWidth());
        assertEquals(View.INVISIBLE, main().findViewById(R.id.mainMapRightActionLyt).getVisibility());
    }

    @Test
    public void shareAndSmsSendTheLocation() {
        grantAll();
        open();
        fix(LAT, LNG, 300);
        click(R.id.mainShareImg);
        // The share button starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Dec Mins 3857.5634 N  09515.9290 W"));
        // The text carries both the formatted coordinate and the raw latitude and longitude, each
        // with six decimals.
        assertTrue(text, text.contains("38.959390,-95.265483"));

        click(R.id.mainSmsImg);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS intent names no recipient.
        assertEquals("smsto:", sms.getDataString());
        // The SMS body is exactly the text that was shared.
        assertEquals(text, sms.getStringExtra("sms_body"));
    }

    @Test
    public void gpsOffShowsTheNoticeUntilItIsOn() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both the GPS and network providers off, no location source is on when the screen
        // opens.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        grantAll();
        open();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // The positive button opens the system's location source settings.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS on alone is enough. The broadcast tells the activity that the providers
        // changed, and the notice closes.
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(300);
        assertFalse(notice.isShowing());

        // a closed screen shows it no more
        controller.pause().stop().destroy();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(300);
        // The same dialog is still the latest one, so no new notice was opened after the screen
        // was destroyed.
        assertSame(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void weatherServiceOutOfReachLeavesVisibilityUnknown() throws Exception {
        int closed;
        // Port 0 asks the system for a free port. Closing the socket leaves that port with nothing
        // listening.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // weatherAt clears the preferences file, so it is called before open().
        weatherAt("http://127.0.0.1:" + closed + "/data/2.5/weather");
        grantAll();
        open();
        fix(LAT, LNG, 300);
        // waitForVisibility runs all its rounds here, because the text stays N/A, and then returns
        // without failing.
        waitForVisibility();
        assertEquals("VISIBILITY N/A", text(R.id.mainVisibilityTxt));
        assertEquals("ALT984.3 FT", text(R.id.mainAltitudeTxt));      // the rest of the fix is shown
    }
}
