package com.obvevia.militarygps.binoculars;

/**
 * Where the sun and the moon stand for an observer at a given UTC instant, and when they rise,
 * cross the meridian and set. Low-precision series (about a minute of time for the sun, a few
 * minutes for the moon): enough to point a marker and to print hours and minutes.
 * <p>
 * Angles are in radians, times are Julian days (UT). Azimuth runs clockwise from north. A rise or
 * set that does not happen (a body that stays up or down all day) is -1.
 */
public class BinocularsSunMoonCalculator {

    private static final double DEG = Math.PI / 180;
    private static final double J2000 = 2451545.0;
    /** Apparent altitude of the sun's upper limb at rising, with refraction: -50'. */
    private static final double SUN_RISE_ALTITUDE = -0.8333 * DEG;

    public static class Body {
        public double azimuth, elevation, rise = -1, transit, set = -1;
    }

    public final Body sun = new Body();
    public final Body moon = new Body();

    private final double jd, lon, lat;

    /**
     * @param month 1..12; the time is UTC
     * @param lon   longitude in radians, east positive
     * @param lat   latitude in radians, north positive
     * @throws IllegalArgumentException when a date field or coordinate is out of range
     */
    public BinocularsSunMoonCalculator(int year, int month, int day, int hour, int minute, int second,
                                       double lon, double lat) {
        if (month < 1 || month > 12 || day < 1 || day > 31 || hour < 0 || hour > 23 || minute < 0 || minute > 59
                || second < 0 || second > 60 || Math.abs(lat) > Math.PI / 2 || Math.abs(lon) > 2 * Math.PI)
            throw new IllegalArgumentException("invalid date or position");
        this.jd = toJulianDay(year, month, day) + (hour + minute / 60.0 + second / 3600.0) / 24.0;
        this.lon = lon;
        this.lat = lat;
    }

    public void calcSunAndMoon() {
        calc(sun, false);
        calc(moon, true);
    }

    private void calc(Body body, boolean isMoon) {
        double[] eq = isMoon ? moonPosition(jd) : sunPosition(jd);
        double[] horizontal = horizontal(jd, eq);
        body.azimuth = horizontal[0];
        body.elevation = horizontal[1];

        // the meridian crossing nearest to the instant, then the rise before it and the set after it
        body.transit = transit(jd, isMoon);
        body.rise = riseOrSet(body.transit, isMoon, -1);
        body.set = riseOrSet(body.transit, isMoon, 1);
    }

    private double transit(double start, boolean isMoon) {
        double t = start;
        for (int i = 0; i < 6; i++) {
            double[] eq = isMoon ? moonPosition(t) : sunPosition(t);
            t -= normalizeSigned(localSiderealTime(t) - eq[0]) / (2 * Math.PI) / 1.0027379;
        }
        return t;
    }

    /** sign -1 for the rise before the transit, +1 for the set after it; -1 when none. */
    private double riseOrSet(double transit, boolean isMoon, int sign) {
        double t = transit;
        for (int i = 0; i < 6; i++) {
            double[] eq = isMoon ? moonPosition(t) : sunPosition(t);
            double cosH = (Math.sin(riseAltitude(eq, isMoon)) - Math.sin(lat) * Math.sin(eq[1]))
                    / (Math.cos(lat) * Math.cos(eq[1]));
            if (cosH < -1 || cosH > 1) return -1;
            // hour angle wanted at the event, minus the hour angle at t
            double delta = normalizeSigned(sign * Math.acos(cosH) - (localSiderealTime(t) - eq[0]));
            t += delta / (2 * Math.PI) / 1.0027379;
        }
        return t;
    }

    /** Moon: -34' refraction - 16' radius + horizontal parallax; sun: fixed. */
    private static double riseAltitude(double[] eq, boolean isMoon) {
        return isMoon ? 0.7275 * eq[2] - 0.5667 * DEG : SUN_RISE_ALTITUDE;
    }

    /** {azimuth from north, elevation}, the moon's corrected for parallax. */
    private double[] horizontal(double t, double[] eq) {
        double h = localSiderealTime(t) - eq[0];
        double sinAlt = Math.sin(lat) * Math.sin(eq[1]) + Math.cos(lat) * Math.cos(eq[1]) * Math.cos(h);
        double alt = Math.asin(sinAlt);
        double az = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(lat) - Math.tan(eq[1]) * Math.cos(lat)) + Math.PI;
        alt -= eq[2] * Math.cos(alt);
        return new double[]{normalize(az), alt};
    }

    private double localSiderealTime(double t) {
        double d = t - J2000;
        return normalize((280.46061837 + 360.98564736629 * d) * DEG + lon);
    }

    /** {right ascension, declination, horizontal parallax} of the sun. */
    private static double[] sunPosition(double t) {
        double n = t - J2000;
        double l = (280.460 + 0.9856474 * n) * DEG;
        double g = (357.528 + 0.9856003 * n) * DEG;
        double lambda = l + (1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)) * DEG;
        return equatorial(lambda, 0, n, 0);
    }

    /** {right ascension, declination, horizontal parallax} of the moon, main periodic terms. */
    private static double[] moonPosition(double t) {
        double n = t - J2000;
        double l = (218.316 + 13.176396 * n) * DEG;   // mean longitude
        double mm = (134.963 + 13.064993 * n) * DEG;  // mean anomaly
        double f = (93.272 + 13.229350 * n) * DEG;    // argument of latitude
        double d = (297.850 + 12.190749 * n) * DEG;   // mean elongation
        double ms = (357.529 + 0.98560028 * n) * DEG; // sun's mean anomaly
        double lambda = l + (6.289 * Math.sin(mm) + 1.274 * Math.sin(2 * d - mm) + 0.658 * Math.sin(2 * d)
                + 0.214 * Math.sin(2 * mm) - 0.186 * Math.sin(ms) - 0.114 * Math.sin(2 * f)) * DEG;
        double beta = (5.128 * Math.sin(f) + 0.281 * Math.sin(mm + f) + 0.278 * Math.sin(mm - f)
                + 0.173 * Math.sin(2 * d - f)) * DEG;
        double distance = 385001 - 20905 * Math.cos(mm) - 3699 * Math.cos(2 * d - mm) - 2956 * Math.cos(2 * d);
        return equatorial(lambda, beta, n, Math.asin(6378.14 / distance));
    }

    private static double[] equatorial(double lambda, double beta, double n, double parallax) {
        double eps = (23.439 - 0.0000004 * n) * DEG;
        double ra = Math.atan2(Math.sin(lambda) * Math.cos(eps) - Math.tan(beta) * Math.sin(eps), Math.cos(lambda));
        double dec = Math.asin(Math.sin(beta) * Math.cos(eps) + Math.cos(beta) * Math.sin(eps) * Math.sin(lambda));
        return new double[]{normalize(ra), dec, parallax};
    }

    private static double normalize(double a) {
        a %= 2 * Math.PI;
        return a < 0 ? a + 2 * Math.PI : a;
    }

    private static double normalizeSigned(double a) {
        a = normalize(a);
        return a > Math.PI ? a - 2 * Math.PI : a;
    }

    /** Julian day at 0h UT of a Gregorian date. */
    private static double toJulianDay(int year, int month, int day) {
        if (month <= 2) {
            year--;
            month += 12;
        }
        int a = year / 100;
        int b = 2 - a + a / 4;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /**
     * {year, month 1..12, day, hour, minute, second} in UT of a Julian day, to the nearest second.
     *
     * @throws IllegalArgumentException for -1 (no such event)
     */
    public static int[] getDate(double jd) {
        if (jd < 0) throw new IllegalArgumentException("no such event");
        long seconds = Math.round((jd + 0.5) * 86400);
        long z = seconds / 86400;
        int secondOfDay = (int) (seconds % 86400);
        long alpha = (long) ((z - 1867216.25) / 36524.25);
        long a = z + 1 + alpha - alpha / 4;
        long b = a + 1524;
        long c = (long) ((b - 122.1) / 365.25);
        long d = (long) (365.25 * c);
        long e = (long) ((b - d) / 30.6001);
        int day = (int) (b - d - (long) (30.6001 * e));
        int month = (int) (e < 14 ? e - 1 : e - 13);
        int year = (int) (month > 2 ? c - 4716 : c - 4715);
        return new int[]{year, month, day, secondOfDay / 3600, secondOfDay / 60 % 60, secondOfDay % 60};
    }
}
