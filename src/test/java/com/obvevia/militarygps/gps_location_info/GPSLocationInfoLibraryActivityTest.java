/*
 * Drives the pin library screen and the settings screen through Robolectric, checking them against
 * pins saved with ActiveAndroid and against the GPSLocationInfoAppManager singleton. Pins are
 * written to the database before a screen is built, so the screen finds them when it starts. Idle
 * calls from the Screens helpers let posted work and row animations finish before rows are read.
 * The settings test pauses its screen, wipes the in-memory values and calls load(), so it can show
 * the choices were stored where load() reads them back.
 */
package com.obvevia.militarygps.gps_location_info;

import static com.obvevia.militarygps.Screens.find;
import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.row;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_location_info.models.PinInfo;
import com.obvevia.militarygps.gps_location_info.utilities.GPSLocationInfoAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GPSLocationInfoLibraryActivityTest {

    /**
     * Saves a pin whose address is its name plus " Road". Every pin gets the same coordinates, so
     * only the name and date tell pins apart. The detail check below relies on that address form.
     */
    private static PinInfo pin(String name, long date) {
        PinInfo pin = new PinInfo();
        pin.name = name;
        pin.address = name + " Road";
        pin.date = date;
        pin.lat = 38.959390;
        pin.lng = -95.265483;
        pin.save();
        return pin;
    }

    @Test
    public void listsPinsNewestFirstRenamesOpensAndDeletes() {
        // Alpha is stamped at the epoch and Bravo one day (86,400,000 ms) later, so newest-first
        // order puts Bravo at row 0.
        pin("Alpha", 0L);
        pin("Bravo", 86_400_000L);
        GPSLocationInfoLibraryActivity library = Robolectric.buildActivity(GPSLocationInfoLibraryActivity.class).setup().get();
        idle(400);
        RecyclerView list = library.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bravo", text(row(list, 0), R.id.txtName));
        assertEquals("Alpha", text(row(list, 1), R.id.txtName));
        // One day after the epoch is Friday 2 January 1970 in GMT. Here it is shown as the weekday
        // followed by MM.dd.yyyy, with no space between them.
        assertEquals("GMT00:00:00  FRI01.02.1970", text(row(list, 0), R.id.txtDateTime));
        assertEquals(View.GONE, library.findViewById(R.id.libraryEmptyTextView).getVisibility());

        // Rename goes through an AlertDialog. The EditText is found by type inside the dialog's
        // decor view, and the positive button commits the new name.
        row(list, 0).findViewById(R.id.btnRename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Charlie");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(list, 0);
        idle(500);   // the row's change animation
        assertEquals("Charlie", text(row(list, 0), R.id.txtName));

        // The test builds the detail screen from the captured intent alone, so that intent must
        // carry enough to show the renamed pin with its address and date.
        row(list, 0).findViewById(R.id.layInfo).performClick();
        Intent open = shadowOf(library).getNextStartedActivity();
        GPSLocationInfoLibItemDetailActivity detail = Robolectric.buildActivity(GPSLocationInfoLibItemDetailActivity.class, open).setup().get();
        assertEquals("Charlie", text(detail.getWindow().getDecorView(), R.id.txtName));
        assertEquals("Bravo Road", text(detail.getWindow().getDecorView(), R.id.txtAddress));
        assertEquals("GMT 01.02.1970 00:00:00", text(detail.getWindow().getDecorView(), R.id.txtDateTime));
        // The MGRS string checked here is the same one the main screen test expects for these
        // coordinates.
        assertTrue(text(detail.getWindow().getDecorView(), R.id.txtCoordinates).contains("15S UD 03704 14710"));

        // For the table to end up empty, the second click has to reach the pin that remains after
        // the first removal.
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        assertTrue(new Select().from(PinInfo.class).execute().isEmpty());
        assertEquals(View.VISIBLE, library.findViewById(R.id.libraryEmptyTextView).getVisibility());
        assertEquals(View.GONE, library.findViewById(R.id.btnEdit).getVisibility());

        // A positive width shows the back button was laid out before it is clicked.
        assertTrue(library.findViewById(R.id.btnBack).getWidth() > 0);
        library.findViewById(R.id.btnBack).performClick();
        assertTrue(library.isFinishing());
    }

    @Test
    public void renameOnARowBeingRemovedIsIgnored() {
        pin("Alpha", 0L);
        pin("Bravo", 86_400_000L);
        GPSLocationInfoLibraryActivity library = Robolectric.buildActivity(GPSLocationInfoLibraryActivity.class).setup().get();
        idle(400);
        RecyclerView list = library.findViewById(R.id.recyclerView);
        View bravo = row(list, 0);
        bravo.findViewById(R.id.btnDelete).performClick();
        bravo.findViewById(R.id.btnRename).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void settingsChangeUnitsAndFormatsAndKeepThem() {
        ActivityController<GPSLocationInfoSettingsActivity> controller = Robolectric.buildActivity(GPSLocationInfoSettingsActivity.class).setup();
        GPSLocationInfoSettingsActivity settings = controller.get();
        assertTrue(settings.findViewById(R.id.btnMetric).isSelected());
        settings.findViewById(R.id.btnImperial).performClick();
        settings.findViewById(R.id.btnDateFormat2).performClick();
        settings.findViewById(R.id.btnTimeFormat12).performClick();
        assertTrue(settings.findViewById(R.id.btnImperial).isSelected());
        assertTrue(!settings.findViewById(R.id.btnMetric).isSelected());
        assertTrue(settings.findViewById(R.id.btnDateFormat2).isSelected());
        assertTrue(settings.findViewById(R.id.btnTimeFormat12).isSelected());
        // The pause comes before the in-memory reset, so whatever the screen stores on pause is
        // already written when load() runs.
        controller.pause();

        GPSLocationInfoAppManager.getInstance().isMetric = true;   // forget the values in memory
        GPSLocationInfoAppManager.getInstance().dateFormatType = 0;
        GPSLocationInfoAppManager.getInstance().timeFormatType = 0;
        // load() must bring back the three choices the clicks made: imperial units, date format
        // type 1 and time format type 1.
        GPSLocationInfoAppManager.getInstance().load();
        assertEquals(false, GPSLocationInfoAppManager.getInstance().isMetric);
        assertEquals(1, GPSLocationInfoAppManager.getInstance().dateFormatType);
        assertEquals(1, GPSLocationInfoAppManager.getInstance().timeFormatType);
    }
}
