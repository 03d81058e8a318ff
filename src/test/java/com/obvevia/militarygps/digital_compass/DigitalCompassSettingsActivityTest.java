/*
 * Robolectric tests of the compass settings screen and the two screens it opens: the coordinate
 * format list and the sensor list. Each test first loads saved settings into the manager
 * singleton. It then builds the settings screen through a controller, so the screen can be paused
 * and resumed. Choices are checked three ways: the selected state of the buttons, the manager
 * fields in memory, and the values load() returns after the screen has been paused.
 */
package com.obvevia.militarygps.digital_compass;

import static com.obvevia.militarygps.Screens.findText;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.digital_compass.utils.DigitalCompassAppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DigitalCompassSettingsActivityTest {

    /**
     * Kept so that tests can pause and resume the settings screen.
     */
    private ActivityController<DigitalCompassSettingsActivity> controller;
    private DigitalCompassSettingsActivity settings;

    @Before
    public void openSettings() {
        DigitalCompassAppManager.getInstance().load();
        controller = Robolectric.buildActivity(DigitalCompassSettingsActivity.class).setup();
        settings = controller.get();
    }

    /**
     * A RecyclerView creates row views only after layout. This helper measures and lays out the
     * list at exactly 480 × 800 px so rows can be fetched by adapter position. Calling it again
     * after a change rebinds the rows.
     */
    private static View list(View root) {
        RecyclerView list = root.findViewById(R.id.recView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private boolean keepsScreenOn() {
        // True when the window's keep-screen-on flag bit is set.
        return (settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void choicesChangeNorthUnitsFormatsAndScreenAndAreKept() {
        assertTrue(settings.findViewById(R.id.btnTrue).isSelected());
        assertFalse(keepsScreenOn());
        settings.findViewById(R.id.btnMagnetic).performClick();
        settings.findViewById(R.id.btnImperial).performClick();
        settings.findViewById(R.id.btnDateFormat2).performClick();
        settings.findViewById(R.id.btnTimeFormat12).performClick();
        settings.findViewById(R.id.btnKeepScreenOn).performClick();
        assertTrue(settings.findViewById(R.id.btnMagnetic).isSelected());
        assertFalse(settings.findViewById(R.id.btnTrue).isSelected());
        assertTrue(settings.findViewById(R.id.btnImperial).isSelected());
        assertTrue(settings.findViewById(R.id.btnDateFormat2).isSelected());
        assertTrue(settings.findViewById(R.id.btnTimeFormat12).isSelected());
        assertTrue(settings.findViewById(R.id.btnKeepScreenOn).isSelected());
        assertTrue(keepsScreenOn());
        controller.pause();

        DigitalCompassAppManager manager = DigitalCompassAppManager.getInstance();
        // Overwriting the in-memory values means load() alone must bring back the choices made
        // above.
        manager.isTrueNorth = true;   // forget the values in memory
        manager.isMetric = true;
        manager.dateFormatType = 0;
        manager.timeFormatType = 0;
        manager.keepScreenOn = false;
        manager.load();
        assertFalse(manager.isTrueNorth);
        assertFalse(manager.isMetric);
        // The second date format and the 12-hour time format are both stored as 1.
        assertEquals(1, manager.dateFormatType);
        assertEquals(1, manager.timeFormatType);
        assertTrue(manager.keepScreenOn);

        controller.resume();
        // After resume the button still toggles; turning it off clears the window flag again.
        settings.findViewById(R.id.btnKeepScreenOn).performClick();
        assertFalse(keepsScreenOn());

        findText(settings.getWindow().getDecorView(), "TELL").performClick();
        Intent tell = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must end with this app's package id, whatever comes before it.
        assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + settings.getPackageName()));
    }

    @Test
    public void coordinateFormatScreenStoresTheFormatPicked() {
        // The button shows the name of the current coordinate format.
        assertEquals("Dec Degs", text(settings.getWindow().getDecorView(), R.id.btnSelectedCoordinates));
        settings.findViewById(R.id.btnSelectedCoordinates).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        ActivityController<DigitalCompassDisplayingCoordActivity> formats = Robolectric.buildActivity(DigitalCompassDisplayingCoordActivity.class, open).setup();
        RecyclerView list = (RecyclerView) list(formats.get().getWindow().getDecorView());
        assertEquals(7, list.getAdapter().getItemCount());
        // Row 5 of the seven formats is the one whose name, checked at the end, is UTM.
        View utm = list.findViewHolderForAdapterPosition(5).itemView;
        assertEquals("15S 303704E  4314710N", text(utm, R.id.txtCoord));
        utm.performClick();
        // The list is laid out again so the rows rebind and show the new selection, with only the
        // picked row's dot selected.
        list(formats.get().getWindow().getDecorView());
        assertTrue(list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.imgDot).isSelected());
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgDot).isSelected());

        // The field is cleared first, so the value 5 returned by load() must come from storage
        // written by the pick.
        DigitalCompassAppManager.getInstance().cordType = 0;
        DigitalCompassAppManager.getInstance().load();
        assertEquals(5, DigitalCompassAppManager.getInstance().cordType);
        findText(formats.get().getWindow().getDecorView(), "BACK").performClick();
        assertTrue(formats.get().isFinishing());
        // Pausing and resuming makes the settings screen refresh its label from the manager.
        controller.pause().resume();
        assertEquals("UTM", text(settings.getWindow().getDecorView(), R.id.btnSelectedCoordinates));
    }

    @Test
    public void sensorsScreenListsTheSensorsWithTheirAccuracy() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A named magnetometer is added before the sensor screen opens. It then appears as row 0,
        // and the same object can be passed to onAccuracyChanged below.
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(magnetometer).setName("Magnetometer");
        shadowOf(sensorManager).addSensor(magnetometer);

        findText(settings.getWindow().getDecorView(), "SENSORS").performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        DigitalCompassSensorsActivity sensors = Robolectric.buildActivity(DigitalCompassSensorsActivity.class, open).setup().get();
        RecyclerView list = (RecyclerView) list(sensors.getWindow().getDecorView());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertNotNull(row);
        assertEquals("Magnetometer", text(row, R.id.txtName));
        // The accuracy stays blank until the first accuracy report.
        assertEquals("", text(row, R.id.txtAccuracy));

        // The activity's listener method is called directly, as the sensor framework would call
        // it.
        sensors.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        list(sensors.getWindow().getDecorView());
        TextView accuracy = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtAccuracy);
        assertEquals("HIGH", accuracy.getText().toString());
        // High accuracy is also shown in a fixed text colour, which the test checks.
        assertEquals(Color.parseColor("#77fe53"), accuracy.getCurrentTextColor());
    }
}
