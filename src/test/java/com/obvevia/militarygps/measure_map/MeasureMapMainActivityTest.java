/*
 * Robolectric tests for the measure-map screen. Taps are fed straight into the click listener held
 * in a private field of the GoogleMap that getMapAsync hands over. The tests then check the area
 * and perimeter texts, undo, clear and the shape restored after a save. open must run before tap,
 * because it stores the map.
 */
package com.obvevia.militarygps.measure_map;

import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.measure_map.areacalculator.ui.activity.MeasureMapMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MeasureMapMainActivityTest {

    /** A square of 0.001° a side on the equator: 111.2 m a side on a sphere of radius 6371009 m. */
    private static final LatLng[] SQUARE = {new LatLng(0, 0), new LatLng(0, 0.001), new LatLng(0.001, 0.001), new LatLng(0.001, 0)};

    private GoogleMap map;

    private View open() {
        AppCompatActivity activity = Robolectric.buildActivity(MeasureMapMainActivity.class).setup().get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle(300);
        return activity.getWindow().getDecorView();
    }

    private void tap(LatLng point) {
        ReflectionHelpers.<GoogleMap.OnMapClickListener>getField(map, "mapClickListener").onMapClick(point);
    }

    @Test
    public void tapsMeasureTheShapeUndoAndClear() {
        View screen = open();
        tap(SQUARE[0]);
        tap(SQUARE[1]);
        assertEquals("Tap the map to set at least three corners", text(screen, R.id.txtArea));
        // With fewer than three corners, the perimeter text is empty.
        assertEquals("", text(screen, R.id.txtPerimeter));
        tap(SQUARE[2]);
        tap(SQUARE[3]);
        // Four sides of 111.2 m give 4 x 111.2 = 444.8 m of perimeter. The area is about 111.2².
        assertEquals("Area: 12364.3 m²", text(screen, R.id.txtArea));
        assertEquals("Perimeter: 444.8 m", text(screen, R.id.txtPerimeter));

        screen.findViewById(R.id.btnUndo).performClick();
        // Undo drops the fourth corner, leaving half the square: 12364.3 / 2 ≈ 6182.2. The
        // perimeter becomes 111.2 + 111.2 + a diagonal of about 157.3 = 379.6.
        assertEquals("Area: 6182.2 m²", text(screen, R.id.txtArea));
        assertEquals("Perimeter: 379.6 m", text(screen, R.id.txtPerimeter));

        screen.findViewById(R.id.btnClear).performClick();
        assertEquals("Tap the map to set at least three corners", text(screen, R.id.txtArea));
        screen.findViewById(R.id.btnUndo).performClick();
        // Undo on an empty shape keeps the prompt and does not fail.
        assertEquals("Tap the map to set at least three corners", text(screen, R.id.txtArea));
    }

    @Test
    public void aSavedShapeIsThereWhenTheScreenOpensAgain() {
        View screen = open();
        for (LatLng corner : SQUARE) tap(corner);
        screen.findViewById(R.id.btnSave).performClick();

        // A second activity builds a new map, and map now refers to it.
        View reopened = open();
        assertEquals("Area: 12364.3 m²", text(reopened, R.id.txtArea));
        // The saved square comes back as a closed outline: four corners plus the first one again,
        // five points.
        assertEquals(5, ReflectionHelpers.<java.util.List<com.google.android.gms.maps.model.Polyline>>getField(map, "polylines").get(0).getPoints().size());
    }
}
