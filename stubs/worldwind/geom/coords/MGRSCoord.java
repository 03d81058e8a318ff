/*
 * Replacement for WorldWind's MGRSCoord (not served under the package name worldwind.geom.coords):
 * the arithmetic is mil.nga:mgrs's MGRS, at 1 m precision. Text form: zone and latitude band,
 * 100 km square, 5-digit easting and northing, e.g. "15S UD 03704 14710".
 */
package worldwind.geom.coords;

import java.text.ParseException;
import java.util.Locale;

import mil.nga.grid.features.Point;
import mil.nga.mgrs.MGRS;
import worldwind.geom.Angle;

public class MGRSCoord {

    private final MGRS mgrs;
    private final Angle latitude;
    private final Angle longitude;

    private MGRSCoord(MGRS mgrs, Angle latitude, Angle longitude) {
        this.mgrs = mgrs;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static MGRSCoord fromLatLon(Angle latitude, Angle longitude) {
        return new MGRSCoord(MGRS.from(Point.point(longitude.degrees, latitude.degrees)), latitude, longitude);
    }

    /** Reads "15S UD 03704 14710", with or without the spaces; the position is the square's corner. */
    public static MGRSCoord fromString(String text) {
        try {
            MGRS mgrs = MGRS.parse(text.trim());
            Point point = mgrs.toPoint();
            return new MGRSCoord(mgrs, Angle.fromDegrees(point.getLatitude()), Angle.fromDegrees(point.getLongitude()));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not an MGRS coordinate: " + text, e);
        }
    }

    public Angle getLatitude() {
        return latitude;
    }

    public Angle getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%d%c %c%c %05d %05d", mgrs.getZone(), mgrs.getBand(),
                mgrs.getColumn(), mgrs.getRow(), mgrs.getEasting(), mgrs.getNorthing());
    }
}
