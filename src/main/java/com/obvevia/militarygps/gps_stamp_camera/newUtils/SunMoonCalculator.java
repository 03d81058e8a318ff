package com.obvevia.militarygps.gps_stamp_camera.newUtils;

/**
 * Positions of the sun and the moon for an observer at a UTC instant, and the rise, transit and
 * set around it, from low-precision orbital series (about a minute of arc for the sun, a few
 * tenths of a degree for the moon). Angles are in radians, times are Julian days (UT).
 */
public class SunMoonCalculator {
    private static final double SIDEREAL_DAY = 0.9972695663;
    private static final double TWO_PI = 2 * Math.PI;
    private static final double DEG = Math.PI / 180;

    /**
     * azimuth from north through east, elevation above the horizon; rise, transit and set are
     * Julian days, NaN where the body stays above or below the horizon all day.
     */
    public static class Ephemeris {
        public double azimuth, elevation, rightAscension, declination;
        public double rise, transit, set;
    }

    private final double jd;
    private final double obsLon;
    private final double obsLat;
    public Ephemeris sun;
    public Ephemeris moon;

    public SunMoonCalculator(int year, int month, int day, int hour, int minute, int second, double obsLon, double obsLat) {
        if (month < 1 || month > 12 || day < 1 || day > 31) throw new IllegalArgumentException("bad date");
        this.jd = toJulianDay(year, month, day) + (hour + minute / 60.0 + second / 3600.0) / 24.0;
        this.obsLon = obsLon;
        this.obsLat = obsLat;
    }

    public void calcSunAndMoon() {
        sun = calc(true);
        moon = calc(false);
    }

    private Ephemeris calc(boolean isSun) {
        Ephemeris e = new Ephemeris();
        double[] radec = position(jd, isSun);
        e.rightAscension = radec[0];
        e.declination = radec[1];
        double h = hourAngle(jd, radec[0]);
        double dec = radec[1];
        e.elevation = Math.asin(Math.sin(obsLat) * Math.sin(dec) + Math.cos(obsLat) * Math.cos(dec) * Math.cos(h));
        e.azimuth = normalize(Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(obsLat) - Math.tan(dec) * Math.cos(obsLat)) + Math.PI);
        // The sun's upper limb with refraction; the moon's centre with parallax and refraction.
        double horizon = (isSun ? -0.833 : 0.125) * DEG;
        e.transit = event(isSun, jd, 0, Double.NaN);
        e.rise = event(isSun, e.transit, -1, horizon);
        e.set = event(isSun, e.transit, 1, horizon);
        return e;
    }

    /**
     * Refines the time at which the body's hour angle reaches 0 (side 0) or the horizon before
     * (side -1) or after (side 1) the given time.
     */
    private double event(boolean isSun, double start, int side, double horizon) {
        if (Double.isNaN(start)) return Double.NaN;
        double t = start;
        for (int i = 0; i < 6; i++) {
            double[] radec = position(t, isSun);
            double target = 0;
            if (side != 0) {
                double cosH0 = (Math.sin(horizon) - Math.sin(obsLat) * Math.sin(radec[1])) / (Math.cos(obsLat) * Math.cos(radec[1]));
                if (cosH0 < -1 || cosH0 > 1) return Double.NaN;
                target = side * Math.acos(cosH0);
            }
            double diff = target - hourAngle(t, radec[0]);
            diff = normalize(diff + Math.PI) - Math.PI;
            t += diff / TWO_PI * SIDEREAL_DAY;
        }
        return t;
    }

    private double hourAngle(double t, double ra) {
        double gmst = (280.46061837 + 360.98564736629 * (t - 2451545.0)) * DEG;
        return normalize(gmst + obsLon - ra);
    }

    /** Right ascension and declination of the sun or the moon at Julian day t. */
    private static double[] position(double t, boolean isSun) {
        double d = t - 2451545.0;
        double lon, lat = 0;
        if (isSun) {
            double g = (357.529 + 0.98560028 * d) * DEG;
            double q = 280.459 + 0.98564736 * d;
            lon = (q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)) * DEG;
        } else {
            double l = 218.316 + 13.176396 * d;
            double m = (134.963 + 13.064993 * d) * DEG;
            double f = (93.272 + 13.229350 * d) * DEG;
            double dd = (297.850 + 12.190749 * d) * DEG;
            double ms = (357.529 + 0.98560028 * d) * DEG;
            lon = (l + 6.289 * Math.sin(m) + 1.274 * Math.sin(2 * dd - m) + 0.658 * Math.sin(2 * dd) - 0.186 * Math.sin(ms)) * DEG;
            lat = 5.128 * Math.sin(f) * DEG;
        }
        double eps = (23.439 - 0.00000036 * d) * DEG;
        double ra = Math.atan2(Math.sin(lon) * Math.cos(eps) - Math.tan(lat) * Math.sin(eps), Math.cos(lon));
        double dec = Math.asin(Math.sin(lat) * Math.cos(eps) + Math.cos(lat) * Math.sin(eps) * Math.sin(lon));
        return new double[]{normalize(ra), dec};
    }

    private static double normalize(double a) {
        a = a % TWO_PI;
        return a < 0 ? a + TWO_PI : a;
    }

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
     * Year, month (1-12), day, hour, minute and second (UT) of a Julian day. NaN gives all zeros.
     */
    public static int[] getDate(double jd) {
        if (Double.isNaN(jd)) return new int[6];
        double z = Math.floor(jd + 0.5);
        double f = jd + 0.5 - z;
        double a = z;
        if (z >= 2299161) {
            double alpha = Math.floor((z - 1867216.25) / 36524.25);
            a = z + 1 + alpha - Math.floor(alpha / 4);
        }
        double b = a + 1524;
        double c = Math.floor((b - 122.1) / 365.25);
        double d = Math.floor(365.25 * c);
        double e = Math.floor((b - d) / 30.6001);
        int day = (int) (b - d - Math.floor(30.6001 * e));
        int month = (int) (e < 14 ? e - 1 : e - 13);
        int year = (int) (month > 2 ? c - 4716 : c - 4715);
        int secs = (int) Math.round(f * 86400);
        if (secs >= 86400) secs = 86399;
        return new int[]{year, month, day, secs / 3600, (secs / 60) % 60, secs % 60};
    }
}
