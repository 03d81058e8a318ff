/*
 * Checks the settings, coordinates and sensors screens reached from the viewfinder's settings
 * button. It verifies that each choice is stored in the geocamera preferences file and changes
 * what the viewfinder shows, and that the choices survive a new activity. tap() looks up views in
 * the whole window, where these screens sit above the viewfinder. The base class's click() only
 * searches the viewfinder fragment's own view.
 */
package com.obvevia.militarygps.geo_camera_viewfinder;

import static com.obvevia.militarygps.Screens.findText;
import static com.obvevia.militarygps.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Screens;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings, coordinates and sensors screens, and how their choices change the viewfinder.
 */
public class GeoCameraSettingsTest extends GeoCameraTestBase {

    View screen() {
        // The decor view holds every screen in the window, including those covering the viewfinder
        // fragment.
        return activity.getWindow().getDecorView();
    }

    void tap(int id) {
        screen().findViewById(id).performClick();
        // The 700 ms idle lets screen transitions and posted work finish before the next lookup.
        idle(700);
    }

    SharedPreferences prefs() {
        // This is the same file that weatherAt clears in setUp, so each test starts with no stored
        // choices apart from the weather address.
        return app.getSharedPreferences(app.getString(R.string.preference_file_key_geocamera), Context.MODE_PRIVATE);
    }

    @Test
    public void settingsAreKeptAndChangeTheViewfinder() throws Exception {
        grantAll();
        open();
        fix(LAT, LNG, 300);
        waitForVisibility();
        assertEquals("ALT984.3 FT", text(R.id.mainAltitudeTxt));
        // The default date is three capital letters followed by a dotted 2-2-4 digit date.
        assertTrue(text(R.id.mainDateTxt).matches("[A-Z]{3} \\d\\d\\.\\d\\d\\.\\d{4}"));

        click(R.id.mainSettingsImg);
        assertNotNull(screen().findViewById(R.id.settingsAltitudeMeterLyt));
        // the viewfinder (kept behind the settings) takes new units at once, without a new fix
        View viewfinder = ReflectionHelpers.getField(activity.mainFrg, "rootView");
        tap(R.id.settingsAltitudeMeterLyt);
        // In metres, the fix's altitude of 300 is shown unconverted with one decimal.
        assertEquals("ALT300.0 M", Screens.text(viewfinder, R.id.mainAltitudeTxt));
        tap(R.id.settingsVisibilityMeterLyt);
        assertEquals("VISIBILITY 16093 m", Screens.text(viewfinder, R.id.mainVisibilityTxt));
        tap(R.id.settingsVisibilityFeetLyt);
        assertEquals("VISIBILITY 52797.9144 ft", Screens.text(viewfinder, R.id.mainVisibilityTxt));
        // Metres are chosen last, so METER is the stored visibility unit.
        tap(R.id.settingsVisibilityMeterLyt);
        tap(R.id.settingsDateDayMonthLyt);
        tap(R.id.settingsTime12HourLyt);
        tap(R.id.settingsTrueNorthLyt);
        tap(R.id.settingsScreenBtn);
        png("geocamera_settings");
        // After this tap the keep-screen-on button is unchecked and the window lacks
        // FLAG_KEEP_SCREEN_ON.
        assertFalse(((RadioButton) screen().findViewById(R.id.settingsScreenBtn)).isChecked());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Every choice is stored as a string under its own key, except the screen choice, which is
        // a boolean.
        assertEquals("METER", prefs().getString("altitude_unit_shown", null));
        assertEquals("METER", prefs().getString("visibility_unit_shown", null));
        assertEquals("DAY/MONTH", prefs().getString("date_format_shown", null));
        assertEquals("12 HOUR", prefs().getString("time_format_shown", null));
        assertEquals("TRUE NORTH", prefs().getString("north_shown", null));
        assertFalse(prefs().getBoolean("screen_shown", true));

        activity.onBackPressed();
        idle(700);
        assertEquals("ALT300.0 M", text(R.id.mainAltitudeTxt));
        assertEquals("VISIBILITY 16093 m", text(R.id.mainVisibilityTxt));
        // Joda's clock is not pinned in this test, so the expected date is today's, formatted day
        // first.
        String date = new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.US).format(new java.util.Date());
        assertTrue(text(R.id.mainDateTxt), text(R.id.mainDateTxt).endsWith(date));
        // The 12-hour choice adds AM or PM after the seconds.
        assertTrue(text(R.id.mainLocalTxt), text(R.id.mainLocalTxt).matches("LOCAL \\d\\d:\\d\\d:\\d\\d [AP]M"));

        // the choices are there when the screen opens again
        activity.finish();
        open();
        click(R.id.mainSettingsImg);
        tap(R.id.settingsAltitudeMeterLyt);     // already chosen: nothing changes
        assertEquals("METER", prefs().getString("altitude_unit_shown", null));
        tap(R.id.settingsAltitudeFeetLyt);
        assertEquals("FEET", prefs().getString("altitude_unit_shown", null));
    }

    @Test
    public void coordinatesScreenStoresTheFormatTapped() throws Exception {
        grantAll();
        open();
        fix(LAT, LNG, 300);
        click(R.id.mainSettingsImg);
        // Dec Mins is the coordinate format in use when nothing is stored.
        assertEquals("Dec Mins", ((TextView) screen().findViewById(R.id.settingsCoordinatesTxt)).getText().toString());
        tap(R.id.settingsCoordinateLyt);
        // A second fix after the coordinates screen opens gives its rows values for this position.
        fix(LAT, LNG, 300);
        RecyclerView list = screen().findViewById(R.id.coordinatesRecyclerView);
        // The list offers seven coordinate formats.
        assertEquals(7, list.getAdapter().getItemCount());
        assertNotNull(findText(list, "15S 303704E  4314710N"));
        png("geocamera_coordinates");

        // Row 5 is the UTM format, as the names checked after going back show.
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        idle(500);
        // The choice is stored as the row's index, an int.
        assertEquals(5, prefs().getInt("coordinate_format_shown", -1));
        TextView utm = list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.coordinateCellName);
        // The selected row's name takes the highlight colour.
        assertEquals(Color.parseColor("#0083FE"), utm.getCurrentTextColor());

        activity.onBackPressed();
        idle(700);
        assertEquals("UTM", ((TextView) screen().findViewById(R.id.settingsCoordinatesTxt)).getText().toString());
        activity.onBackPressed();
        idle(700);
        // The viewfinder shows the format's name, then the coordinate in that format.
        assertEquals("UTM 15S 303704E  4314710N", text(R.id.mainCoordinateTxt));
    }

    @Test
    public void sensorsScreenListsSensorsWithTheirAccuracy() throws Exception {
        grantAll();
        open();
        click(R.id.mainSettingsImg);
        tap(R.id.settingsSensorLyt);
        RecyclerView list = screen().findViewById(R.id.sensorRecyclerView);
        // There is one row for each sensor the manager reports, which includes the two added in
        // setUp.
        assertEquals(sensorManager.getSensorList(Sensor.TYPE_ALL).size(), list.getAdapter().getItemCount());

        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Every registered listener receives the accuracy change for the magnetometer.
        shadowOf(sensorManager).getListeners().forEach(l -> l.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH));
        idle(300);
        View row = findText(list, magnetometer.getName());
        // This climbs two parents from the name text to the row holding the accuracy field, so it
        // depends on how the cell layout is nested.
        TextView accuracy = ((View) row.getParent().getParent()).findViewById(R.id.sensorCellAccuracy);
        assertEquals("HIGH", accuracy.getText().toString());
        // HIGH accuracy is shown with its own colour.
        assertEquals(Color.parseColor("#77fe53"), accuracy.getCurrentTextColor());
        png("geocamera_sensors");
    }
}
