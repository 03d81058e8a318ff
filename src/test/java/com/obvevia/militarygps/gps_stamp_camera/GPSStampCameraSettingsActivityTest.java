/*
 * Robolectric tests for the GPS stamp camera's settings screen and for the sun and moon
 * calculator. The first test seeds the shared app manager singleton and builds the screen. It
 * clicks one choice in each group, pauses, and reads the stored values back from shared
 * preferences. The second checks the text of the tell-a-friend share intent. The third compares
 * computed sun times and sun and moon positions against fixed almanac figures, within minute or
 * degree tolerances.
 */
package com.obvevia.militarygps.gps_stamp_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_stamp_camera.newUtils.SunMoonCalculator;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPSStampCameraSettingsActivityTest {

    @Test
    public void choicesAreShownAndKept() throws Exception {
        // The screen reads its starting choices from this singleton, so every field is set before
        // the activity is built and the first assertion can check the seeded magnetic choice.
        GPSStampCameraAppManager settings = GPSStampCameraAppManager.getInstance();
        settings.isTrueNorth = false;
        settings.isMetric = true;
        settings.cordType = 0;
        settings.timeFormatType = 0;
        settings.dateFormatType = 0;
        settings.showDescriptionDialog = true;
        ActivityController<GPSStampCameraSettingsActivity> controller = Robolectric.buildActivity(GPSStampCameraSettingsActivity.class).setup();
        GPSStampCameraSettingsActivity screen = controller.get();
        assertTrue(screen.findViewById(R.id.btnMagnetic).isSelected());
        GPSStampCameraMainActivityTest.screenshot(screen, "gps_stamp_camera_settings");

        // One click per group, each picking a value different from the one seeded above, so every
        // stored preference must change for the assertions below to pass.
        for (int id : new int[]{R.id.btnTrue, R.id.btnImperial, R.id.btnCoord4, R.id.btnTimeFormat12, R.id.btnDateFormat2, R.id.btnDescriptionDialog}) {
            screen.findViewById(id).performClick();
        }
        assertTrue(screen.findViewById(R.id.btnCoord4).isSelected());
        assertFalse(screen.findViewById(R.id.btnCoord1).isSelected());
        assertFalse(screen.findViewById(R.id.btnMagnetic).isSelected());
        // The preferences are read only after this pause, and the assertions depend on the choices
        // having been written by then.
        controller.pause();

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GPSCameraHealtX", 0);
        assertTrue(prefs.getBoolean("isTrueNorth", false));
        assertFalse(prefs.getBoolean("isMetric", true));
        // Coordinate choices are stored zero-based, so the fourth button, btnCoord4, is saved as
        // 3.
        assertEquals(3, prefs.getInt("cordType", 0));
        assertEquals(1, prefs.getInt("timeFormatType", 0));
        assertEquals(1, prefs.getInt("dateFormatType", 0));
        assertFalse(prefs.getBoolean("showDescriptionDialog", true));
    }

    @Test
    public void tellAFriendSharesTheStoreLink() {
        GPSStampCameraSettingsActivity screen = Robolectric.buildActivity(GPSStampCameraSettingsActivity.class).setup().get();
        // The handler is called directly with a null view. The started activity is a chooser, and
        // the text is on the intent it wraps.
        screen.btnTell_Click(null);
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.obvevia.militarygps"));
    }

    /** Equinox 2024-03-20 on the equator at Greenwich: sun up about 06:04, highest 12:07, down 18:14 UT. */
    @Test
    public void sunTimesAndPlaceMatchTheAlmanac() {
        // The last two arguments are zero here. The moon check below passes 45 degrees, converted
        // to radians, in the last one.
        SunMoonCalculator calc = new SunMoonCalculator(2024, 3, 20, 12, 0, 0, 0, 0);
        calc.calcSunAndMoon();
        // minutes() turns each Julian-day result into minutes past midnight, so rise is expected
        // at 6×60+4 = 364 minutes, give or take three.
        assertEquals(6 * 60 + 4, minutes(calc.sun.rise), 3);
        assertEquals(12 * 60 + 7, minutes(calc.sun.transit), 2);
        assertEquals(18 * 60 + 12, minutes(calc.sun.set), 3);
        // getDate holds year, month and day in its first three slots, which confirms that transit
        // falls on the requested day and not one either side.
        int[] date = SunMoonCalculator.getDate(calc.sun.transit);
        assertEquals(2024, date[0]);
        assertEquals(3, date[1]);
        assertEquals(20, date[2]);
        // at noon the sun stands nearly overhead, a little to the south
        assertTrue(Math.toDegrees(calc.sun.elevation) > 85);
        // full moon 2024-03-25 07:00 UT: the moon opposite the sun
        calc = new SunMoonCalculator(2024, 3, 25, 7, 0, 0, 0, Math.toRadians(45));
        calc.calcSunAndMoon();
        // Right ascensions are in radians. Their absolute difference in degrees should be about
        // 180 at opposition, within six degrees.
        double apart = Math.abs(Math.toDegrees(calc.sun.rightAscension - calc.moon.rightAscension));
        assertEquals(180, apart, 6);
    }

    /**
     * Takes hour and minute from getDate's fourth and fifth slots and drops the rest, so seconds
     * are truncated, not rounded.
     */
    private static int minutes(double jd) {
        int[] d = SunMoonCalculator.getDate(jd);
        return d[3] * 60 + d[4];
    }
}
