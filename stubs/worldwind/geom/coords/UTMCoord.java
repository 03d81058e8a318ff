/*
 * Replacement for WorldWind's UTMCoord (not served under the package name worldwind.geom.coords):
 * the arithmetic is mil.nga:mgrs's UTM. Text form: zone and latitude band, easting and northing
 * in whole metres, e.g. "15S 303704E  4314710N".
 */
package worldwind.geom.coords;

import java.util.Locale;

import mil.nga.grid.features.Point;
import mil.nga.mgrs.MGRS;
import mil.nga.mgrs.utm.UTM;
import worldwind.geom.Angle;

public class UTMCoord {

    private final int zone;
    private final char band;
    private final double easting;
    private final double northing;

    private UTMCoord(int zone, char band, double easting, double northing) {
        this.zone = zone;
        this.band = band;
        this.easting = easting;
        this.northing = northing;
    }

    public static UTMCoord fromLatLon(Angle latitude, Angle longitude) {
        Point point = Point.point(longitude.degrees, latitude.degrees);
        UTM utm = UTM.from(point);
        return new UTMCoord(utm.getZone(), MGRS.from(point).getBand(), utm.getEasting(), utm.getNorthing());
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%d%c %dE  %dN", zone, band, (long) Math.floor(easting), (long) Math.floor(northing));
    }
}
