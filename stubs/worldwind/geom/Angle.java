/*
 * Replacement for WorldWind's Angle (not served under the package name worldwind.geom): an angle
 * kept in degrees.
 */
package worldwind.geom;

public class Angle {

    public final double degrees;

    private Angle(double degrees) {
        this.degrees = degrees;
    }

    public static Angle fromDegrees(double degrees) {
        return new Angle(degrees);
    }
}
