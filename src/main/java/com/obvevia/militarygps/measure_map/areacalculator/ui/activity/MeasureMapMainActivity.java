/*
 * Lets the user tap a map to set the corners of a shape, held in order in the corners list, which
 * starts with the corners read from LocationDatabase and is written back on save. Every change to
 * the list goes through redraw, which refreshes the area and perimeter texts and, once the map is
 * ready, repaints markers and outline. The map arrives asynchronously, so redraw may run first
 * with googleMap still null and draws the map part again from onMapReady. Perimeter uses the
 * haversine distance and area the spherical excess, both scaled by EARTH_RADIUS.
 */
package com.obvevia.militarygps.measure_map.areacalculator.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.measure_map.areacalculator.data.db.LocationDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A map on which taps set the corners of a shape; shows the shape's area and perimeter (metric)
 * from three corners on, with undo, clear, and save into LocationDatabase (reloaded on open).
 */
public class MeasureMapMainActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Mean Earth radius in metres; perimeter scales by it once and area by its square.
     */
    private static final double EARTH_RADIUS = 6371009;

    private GoogleMap googleMap;
    private final List<LatLng> corners = new ArrayList<>();
    private TextView txtArea, txtPerimeter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.measure_map_activity_main);

        txtArea = findViewById(R.id.txtArea);
        txtPerimeter = findViewById(R.id.txtPerimeter);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnUndo).setOnClickListener(v -> {
            // Undo on an empty list leaves it empty but still redraws.
            if (!corners.isEmpty()) corners.remove(corners.size() - 1);
            redraw();
        });
        findViewById(R.id.btnClear).setOnClickListener(v -> {
            corners.clear();
            redraw();
        });
        findViewById(R.id.btnSave).setOnClickListener(v -> save());

        // Any exception while reading is reported to the crash reporter, and the screen starts
        // with the corners added before it failed, possibly none.
        try {
            for (double[] location : LocationDatabase.getInstance().getLocations()) {
                corners.add(new LatLng(location[0], location[1]));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        // Fills the texts now; markers and outline wait for onMapReady.
        redraw();
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setOnMapClickListener(point -> {
            corners.add(point);
            redraw();
        });
        // Centres on the first saved corner at street zoom 17 only when corners were loaded;
        // otherwise the camera stays at the map's default.
        if (!corners.isEmpty()) googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(corners.get(0), 17));
        redraw();
    }

    ////////////////////////////////////////////// Shape //////////////////////////////////////////////

    private void redraw() {
        if (corners.size() < 3) {
            txtArea.setText(R.string.measure_map_tap_corners);
            txtPerimeter.setText("");
        } else {
            txtArea.setText(getString(R.string.measure_map_area, String.format(Locale.US, "%.1f", area(corners))));
            txtPerimeter.setText(getString(R.string.measure_map_perimeter, String.format(Locale.US, "%.1f", perimeter(corners))));
        }
        // Before the map is ready only the texts can be updated.
        if (googleMap == null) return;
        // Removes every marker and line so the shape is rebuilt from the list alone.
        googleMap.clear();
        for (LatLng corner : corners) googleMap.addMarker(new MarkerOptions().position(corner));
        // One corner gets only a marker; two get a single segment; from three on, the first corner
        // is appended again to close the outline, e.g. A, B, C becomes A, B, C, A.
        if (corners.size() > 1) {
            PolylineOptions outline = new PolylineOptions().add(corners.toArray(new LatLng[0])).color(Color.RED).width(4);
            if (corners.size() > 2) outline.add(corners.get(0));
            googleMap.addPolyline(outline);
        }
    }

    private void save() {
        List<double[]> locations = new ArrayList<>();
        for (LatLng corner : corners) locations.add(new double[]{corner.latitude, corner.longitude});
        try {
            // replaceLocations deletes all earlier rows first, so saving an empty list clears the
            // stored shape; the toast shows only if no exception was thrown.
            LocationDatabase.getInstance().replaceLocations(getString(R.string.measure_map), locations);
            Toast.makeText(this, R.string.measure_map_saved, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /** Great-circle length of the closed outline, in metres. */
    static double perimeter(List<LatLng> points) {
        double length = 0;
        for (int i = 0; i < points.size(); i++) {
            // The modulo pairs the last point with the first, so the closing edge is counted: with
            // 3 points, i = 2 pairs with index 0.
            LatLng a = points.get(i), b = points.get((i + 1) % points.size());
            double dLat = Math.toRadians(b.latitude - a.latitude), dLng = Math.toRadians(b.longitude - a.longitude);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
            // min(1, ...) keeps asin inside its domain when rounding lifts sqrt(h) just above 1.
            // Example: two points one degree of latitude apart give asin(sin(0.008727)) =
            // 0.008727, times 2 * 6371009, about 111195 m.
            length += 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
        }
        return length;
    }

    /** Area of the closed outline on the sphere, in square metres (sum of the edges' signed excess). */
    static double area(List<LatLng> points) {
        double total = 0;
        // Starting prev at the last point makes the first pass handle the closing edge; callers
        // pass at least one point, and redraw passes three or more.
        LatLng prev = points.get(points.size() - 1);
        for (LatLng point : points) {
            double tan1 = Math.tan((Math.PI / 2 - Math.toRadians(prev.latitude)) / 2);
            double tan2 = Math.tan((Math.PI / 2 - Math.toRadians(point.latitude)) / 2);
            double dLng = Math.toRadians(point.longitude - prev.longitude);
            total += 2 * Math.atan2(tan1 * tan2 * Math.sin(dLng), 1 + tan1 * tan2 * Math.cos(dLng));
            prev = point;
        }
        // The sum's sign follows the tapping direction, so abs makes clockwise and
        // counter-clockwise shapes give the same area.
        return Math.abs(total * EARTH_RADIUS * EARTH_RADIUS);
    }
}
