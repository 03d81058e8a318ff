/*
 * Checks SunMoonCalculator against known sky events: the sun at solar noon in Lawrence on the June
 * solstice, a full moon opposite the sun, and the midnight sun at high latitude. at() builds a
 * calculator from a UT time and coordinates in degrees, then runs calcSunAndMoon(). Afterwards the
 * sun and moon fields hold angles in radians and event times in days, which getDate() turns into
 * calendar fields.
 */
package com.obvevia.militarygps.geo_camera_viewfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obvevia.militarygps.geo_camera_viewfinder.common.SunMoonCalculator;

import org.junit.Test;

/** The sun and moon rules the viewfinder's orbit and sun/moon panel rest on. */
public class SunMoonCalculatorTest {

    /**
     * Radians per degree, used to convert in both directions.
     */
    static final double DEG = Math.PI / 180;

    static SunMoonCalculator at(int y, int mo, int d, int h, int mi, double latDeg, double lonDeg) throws Exception {
        // The constructor takes longitude before latitude, both in radians. Seconds are always 0.
        SunMoonCalculator c = new SunMoonCalculator(y, mo, d, h, mi, 0, lonDeg * DEG, latDeg * DEG);
        c.calcSunAndMoon();
        return c;
    }

    @Test
    public void sunStandsSouthAtNoonAtTheHeightOfTheSeason() throws Exception {
        // Lawrence, KS, 21 June 2024 at its solar noon (18:23 UT)
        SunMoonCalculator c = at(2024, 6, 21, 18, 23, 38.95939, -95.265483);
        // At solar noon the sun should stand due south, within 1.5°.
        assertEquals(180, c.sun.azimuth / DEG, 1.5);
        // Worked: 90 − 38.95939 + 23.44 = 74.48° of elevation at the solstice.
        assertEquals(90 - 38.95939 + 23.44, c.sun.elevation / DEG, 0.3);
        // The first five fields from getDate() are year, month, day, hour and minute.
        assertArrayEquals(new int[]{2024, 6, 21, 18, 23}, java.util.Arrays.copyOf(SunMoonCalculator.getDate(c.sun.transit), 5));
    }

    @Test
    public void fullMoonTransitsHalfADayAfterTheSun() throws Exception {
        // full moon of 22 June 2024, 01:08 UT
        SunMoonCalculator c = at(2024, 6, 22, 1, 8, 38.95939, -95.265483);
        // Transit times are in days, so multiplying by 24 gives hours.
        double hours = (c.moon.transit - c.sun.transit) * 24;
        assertEquals(12, Math.abs(hours), 1.0);
        assertEquals(180, Math.abs(c.moon.azimuth - c.sun.azimuth) / DEG, 20);
    }

    @Test
    public void midnightSunHasNoRiseNorSet() throws Exception {
        // At 78.22° N in late June the sun stays above the horizon all day.
        SunMoonCalculator c = at(2024, 6, 21, 12, 0, 78.22, 15.65);    // Longyearbyen
        assertEquals(SunMoonCalculator.NO_EVENT, c.sun.rise, 0);
        assertEquals(SunMoonCalculator.NO_EVENT, c.sun.set, 0);
        try {
            // NO_EVENT cannot be turned into a date, so getDate() throws.
            SunMoonCalculator.getDate(c.sun.rise);
            fail("a day without sunrise has no time to show");
        } catch (Exception expected) {
        }
    }
}
