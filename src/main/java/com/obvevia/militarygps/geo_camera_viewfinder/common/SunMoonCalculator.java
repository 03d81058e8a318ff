package com.obvevia.militarygps.geo_camera_viewfinder.common;

/**
 * Positions of the sun and the moon for a place and a moment (UT): azimuth (radians from north,
 * eastward), elevation (radians; the moon's seen from the place, with its parallax), right ascension
 * and declination (radians), and the rise, transit and set nearest that moment as Julian days.
 * Low-precision orbits (about a minute of arc for the sun, a few tenths of a degree for the moon),
 * which is within a minute or two for the times.
 */
public class SunMoonCalculator {

    public static class Ephemeris {
        public double azimuth, elevation, rightAscension, declination;
        public double rise, set, transit;
    }

    /**
     * Set to this when the body stays above or below the horizon all day.
     */
    public static final double NO_EVENT = -1;

    private static final double DEG = Math.PI / 180.0;
    private static final double SUN_HORIZON = -0.833 * DEG;
    private static final double MOON_HORIZON = 0.125 * DEG;

    public Ephemeris sun = new Ephemeris();
    public Ephemeris moon = new Ephemeris();

    private final double jd;
    private final double obsLon, obsLat;

    public SunMoonCalculator(int year, int month, int day, int h, int m, int s, double obsLon, double obsLat) {
        if (year < -4712 || month < 1 || month > 12 || day < 1 || day > 31 || h < 0 || h > 23 || m < 0 || m > 59 || s < 0 || s > 59) {
            throw new IllegalArgumentException("invalid date");
        }
        this.jd = toJulianDay(year, month, day) + (h + (m + s / 60.0) / 60.0) / 24.0;
        this.obsLon = obsLon;
        this.obsLat = obsLat;
    }

    public void calcSunAndMoon() {
        fill(sun, true, SUN_HORIZON);
        fill(moon, false, MOON_HORIZON);
    }

    private void fill(Ephemeris e, boolean isSun, double horizon) {
        double[] radec = isSun ? sunPosition(jd) : moonPosition(jd);
        double[] azel = horizontal(jd, radec);
        e.rightAscension = radec[0];
        e.declination = radec[1];
        e.azimuth = azel[0];
        e.elevation = isSun ? azel[1] : azel[1] - radec[2] * Math.cos(azel[1]);
        e.transit = event(isSun, 0, 0);
        e.rise = event(isSun, -1, horizon);
        e.set = event(isSun, 1, horizon);
    }

    /**
     * side 0 is the transit nearest the moment; -1 and 1 the rise before and the set after that
     * transit.
     */
    private double event(boolean isSun, int side, double horizon) {
        // the moon's hour angle grows about 3.4 % slower than the sun's
        double rate = 2 * Math.PI * (isSun ? 1.0 : 0.966);
        double t = jd;
        for (int i = 0; i < 10; i++) {
            double dt = hourAngle(t, (isSun ? sunPosition(t) : moonPosition(t))[0]) / rate;
            t -= dt;
            if (Math.abs(dt) < 1e-6) break;
        }
        if (side == 0) {
            return t;
        }
        // from the transit, step to the horizon crossing before (rise) or after (set) it
        for (int i = 0; i < 10; i++) {
            double[] radec = isSun ? sunPosition(t) : moonPosition(t);
            double cosH = (Math.sin(horizon) - Math.sin(obsLat) * Math.sin(radec[1])) / (Math.cos(obsLat) * Math.cos(radec[1]));
            if (cosH > 1 || cosH < -1) {
                return NO_EVENT;
            }
            double dt = normalize(hourAngle(t, radec[0]) - side * Math.acos(cosH)) / rate;
            t -= dt;
            if (Math.abs(dt) < 1e-6) break;
        }
        return t;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  ORBITS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * {right ascension, declination} in radians; the moon's also its horizontal parallax.
     */
    private static double[] sunPosition(double jd) {
        double d = jd - 2451543.5;
        double w = 282.9404 + 4.70935E-5 * d;
        double e = 0.016709 - 1.151E-9 * d;
        double M = rev(356.0470 + 0.9856002585 * d) * DEG;
        double E = M + e * Math.sin(M) * (1 + e * Math.cos(M));
        double xv = Math.cos(E) - e;
        double yv = Math.sqrt(1 - e * e) * Math.sin(E);
        double lon = Math.atan2(yv, xv) + w * DEG;
        return toEquatorial(lon, 0, d);
    }

    private static double[] moonPosition(double jd) {
        double d = jd - 2451543.5;
        double N = rev(125.1228 - 0.0529538083 * d) * DEG;
        double inc = 5.1454 * DEG;
        double w = rev(318.0634 + 0.1643573223 * d) * DEG;
        double e = 0.054900;
        double M = rev(115.3654 + 13.0649929509 * d) * DEG;
        double E = M + e * Math.sin(M) * (1 + e * Math.cos(M));
        for (int i = 0; i < 5; i++) {
            E = E - (E - e * Math.sin(E) - M) / (1 - e * Math.cos(E));
        }
        double xv = Math.cos(E) - e;
        double yv = Math.sqrt(1 - e * e) * Math.sin(E);
        double v = Math.atan2(yv, xv);
        double x = Math.cos(N) * Math.cos(v + w) - Math.sin(N) * Math.sin(v + w) * Math.cos(inc);
        double y = Math.sin(N) * Math.cos(v + w) + Math.cos(N) * Math.sin(v + w) * Math.cos(inc);
        double z = Math.sin(v + w) * Math.sin(inc);
        double lon = Math.atan2(y, x);
        double lat = Math.atan2(z, Math.sqrt(x * x + y * y));

        // main perturbations by the sun
        double Ms = rev(356.0470 + 0.9856002585 * d) * DEG;
        double Ls = Ms + rev(282.9404 + 4.70935E-5 * d) * DEG;
        double Lm = M + w + N;
        double D = Lm - Ls;
        double F = Lm - N;
        lon += DEG * (-1.274 * Math.sin(M - 2 * D) + 0.658 * Math.sin(2 * D) - 0.186 * Math.sin(Ms)
                - 0.059 * Math.sin(2 * M - 2 * D) - 0.057 * Math.sin(M - 2 * D + Ms) + 0.053 * Math.sin(M + 2 * D)
                + 0.046 * Math.sin(2 * D - Ms) + 0.041 * Math.sin(M - Ms) - 0.035 * Math.sin(D)
                - 0.031 * Math.sin(M + Ms) - 0.015 * Math.sin(2 * F - 2 * D) + 0.011 * Math.sin(M - 4 * D));
        lat += DEG * (-0.173 * Math.sin(F - 2 * D) - 0.055 * Math.sin(M - F - 2 * D) - 0.046 * Math.sin(M + F - 2 * D)
                + 0.033 * Math.sin(F + 2 * D) + 0.017 * Math.sin(2 * M + F));
        double[] radec = toEquatorial(lon, lat, d);
        // horizontal parallax, from the distance in earth radii
        double r = 60.2666 * (1 - e * Math.cos(E)) - 0.58 * Math.cos(M - 2 * D) - 0.46 * Math.cos(2 * D);
        return new double[]{radec[0], radec[1], Math.asin(1 / r)};
    }

    private static double[] toEquatorial(double lon, double lat, double d) {
        double ecl = (23.4393 - 3.563E-7 * d) * DEG;
        double x = Math.cos(lon) * Math.cos(lat);
        double y = Math.sin(lon) * Math.cos(lat);
        double z = Math.sin(lat);
        double ye = y * Math.cos(ecl) - z * Math.sin(ecl);
        double ze = y * Math.sin(ecl) + z * Math.cos(ecl);
        return new double[]{Math.atan2(ye, x), Math.atan2(ze, Math.sqrt(x * x + ye * ye))};
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  PLACE
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private double hourAngle(double jd, double ra) {
        double gmst = rev(280.46061837 + 360.98564736629 * (jd - 2451545.0)) * DEG;
        return normalize(gmst + obsLon - ra);
    }

    /**
     * {azimuth from north eastward, elevation}, radians.
     */
    private double[] horizontal(double jd, double[] radec) {
        double H = hourAngle(jd, radec[0]);
        double dec = radec[1];
        double el = Math.asin(Math.sin(obsLat) * Math.sin(dec) + Math.cos(obsLat) * Math.cos(dec) * Math.cos(H));
        double az = Math.atan2(Math.sin(H), Math.cos(H) * Math.sin(obsLat) - Math.tan(dec) * Math.cos(obsLat)) + Math.PI;
        return new double[]{az % (2 * Math.PI), el};
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  DATES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static double toJulianDay(int year, int month, int day) {
        if (month < 3) {
            year--;
            month += 12;
        }
        int b = 0;
        if (year * 10000 + month * 100 + day >= 15821015) {
            int a = year / 100;
            b = 2 - a + a / 4;
        }
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /**
     * {year, month, day, hour, minute, second} (UT) of a Julian day.
     */
    public static int[] getDate(double jd) {
        if (jd < 0) {
            throw new IllegalArgumentException("no such event");
        }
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
        int seconds = (int) Math.round(f * 86400);
        if (seconds >= 86400) {
            // rounding reached midnight: take the next day's date
            return getDate(Math.floor(jd + 0.5) + 0.5);
        }
        return new int[]{year, month, day, seconds / 3600, (seconds / 60) % 60, seconds % 60};
    }

    private static double rev(double x) {
        return x - Math.floor(x / 360.0) * 360.0;
    }

    /**
     * Into -PI..PI.
     */
    private static double normalize(double a) {
        a = a % (2 * Math.PI);
        if (a > Math.PI) a -= 2 * Math.PI;
        if (a < -Math.PI) a += 2 * Math.PI;
        return a;
    }
}
