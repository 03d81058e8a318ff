/*
 * Stand-in for Google Maps' Projection (Play services, not on these machines): turns points on the
 * ground into the map view's pixels and back, for one camera and view size. Web Mercator: the world
 * is a square of 256 * 2^zoom view pixels, centred on the camera target and turned by its bearing
 * (the tilt is not drawn: the ground is seen from straight above).
 */
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final int width, height;
    private final double size, centerX, centerY, sin, cos;

    Projection(CameraPosition camera, int width, int height) {
        this.width = width;
        this.height = height;
        size = 256.0 * Math.pow(2.0, camera.zoom);
        centerX = worldX(camera.target);
        centerY = worldY(camera.target);
        double bearing = Math.toRadians(camera.bearing);
        sin = Math.sin(bearing);
        cos = Math.cos(bearing);
    }

    private double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0 * size;
    }

    private double worldY(LatLng p) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
    }

    /** The view pixel of a point; longitudes are taken on the side of the world nearest the centre. */
    PointF toScreen(LatLng p) {
        double dx = worldX(p) - centerX, dy = worldY(p) - centerY;
        dx -= Math.floor(dx / size + 0.5) * size;
        return new PointF((float) (width / 2.0 + dx * cos + dy * sin), (float) (height / 2.0 - dx * sin + dy * cos));
    }

    /** The ground under a view pixel, as {longitude without wrapping, latitude}. */
    private double[] ground(double x, double y) {
        double dx = x - width / 2.0, dy = y - height / 2.0;
        double wx = centerX + dx * cos - dy * sin;
        double wy = Math.max(0, Math.min(size, centerY + dx * sin + dy * cos));
        return new double[]{wx / size * 360.0 - 180.0,
                Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))))};
    }

    LatLng fromScreen(float x, float y) {
        double[] g = ground(x, y);
        return new LatLng(g[1], g[0]);
    }

    public VisibleRegion getVisibleRegion() {
        double[][] corners = {ground(0, height), ground(width, height), ground(0, 0), ground(width, 0)};
        double west = Double.MAX_VALUE, east = -Double.MAX_VALUE, south = 90, north = -90;
        for (double[] c : corners) {
            west = Math.min(west, c[0]);
            east = Math.max(east, c[0]);
            south = Math.min(south, c[1]);
            north = Math.max(north, c[1]);
        }
        east = Math.min(east, west + 359.999999);
        LatLng[] at = new LatLng[4];
        for (int i = 0; i < 4; i++) at[i] = new LatLng(corners[i][1], corners[i][0]);
        return new VisibleRegion(at[0], at[1], at[2], at[3],
                new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }
}
