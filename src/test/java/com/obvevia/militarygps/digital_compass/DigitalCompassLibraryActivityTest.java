/*
 * Robolectric test of the compass pin library. It saves two pins to the database, opens the list,
 * and then renames, opens, edits and deletes through the rows. Each step is checked against both
 * the views and the stored table. The manager singleton's date and time format fields are set
 * first because the list and detail screens format pin dates from them. The idle waits let posted
 * rebinding and row animations run before rows are read.
 */
package com.obvevia.militarygps.digital_compass;

import static com.obvevia.militarygps.Screens.find;
import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.row;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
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
import com.obvevia.militarygps.digital_compass.models.DigitalCompassPinInfo;
import com.obvevia.militarygps.digital_compass.utils.DigitalCompassAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DigitalCompassLibraryActivityTest {

    /**
     * Saves one pin at a fixed point, with an address built from its name, so the detail screen's
     * address line can be traced back to a pin. The date is in epoch milliseconds.
     */
    private static void pin(String name, long date) {
        DigitalCompassPinInfo pin = new DigitalCompassPinInfo();
        pin.name = name;
        pin.address = name + " Road";
        pin.date = date;
        pin.lat = 38.959390;
        pin.lng = -95.265483;
        pin.save();
    }

    @Test
    public void listsPinsNewestFirstRenamesOpensAndDeletes() {
        DigitalCompassAppManager.getInstance().dateFormatType = 1;
        DigitalCompassAppManager.getInstance().timeFormatType = 0;
        // Alpha is at epoch 0 and Bravo one day later (86,400,000 ms), so Bravo must be row 0 when
        // the list is newest first.
        pin("Alpha", 0L);
        pin("Bravo", 86_400_000L);
        DigitalCompassLibraryActivity library = Robolectric.buildActivity(DigitalCompassLibraryActivity.class).setup().get();
        idle(400);
        RecyclerView list = library.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bravo", text(row(list, 0), R.id.txtName));
        assertEquals("Alpha", text(row(list, 1), R.id.txtName));
        // With the format types set above, Bravo's 86,400,000 ms is midnight GMT on 2 January
        // 1970, a Friday. It shows as time first, then weekday and date.
        assertEquals("GMT00:00:00  FRI02.01.1970", text(row(list, 0), R.id.txtDateTime));

        row(list, 0).findViewById(R.id.btnRename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's text field is found by type because it is built in code rather than
        // looked up by id.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Charlie");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(list, 0);
        idle(500);
        assertEquals("Charlie", text(row(list, 0), R.id.txtName));

        row(list, 0).findViewById(R.id.layInfo).performClick();
        Intent open = shadowOf(library).getNextStartedActivity();
        // The intent started by the row click is replayed into a real detail activity so that its
        // labels can be read.
        View detail = Robolectric.buildActivity(DigitalCompassLibItemDetailActivity.class, open).setup().get().getWindow().getDecorView();
        assertEquals("Charlie", text(detail, R.id.txtName));
        assertEquals("Bravo Road", text(detail, R.id.txtAddress));
        // The detail screen orders the same instant date first, while the list row shows time
        // first.
        assertEquals("GMT 02.01.1970 00:00:00", text(detail, R.id.txtDateTime));
        // Only checks that the coordinates text contains the grid reference for the pin's saved
        // point, not the whole text.
        assertTrue(text(detail, R.id.txtCoordinates).contains("15S UD 03704 14710"));

        library.findViewById(R.id.btnEdit).performClick();   // rows slide aside to show rename and delete
        row(list, 0);
        idle(500);
        // In edit mode the info part of each row is shifted by 84 dp. A tolerance of half a pixel
        // allows for rounding in the dp-to-pixel conversion.
        assertEquals(DigitalCompassAppManager.getInstance().pxFromDp(84), row(list, 0).findViewById(R.id.layInfo).getTranslationX(), 0.5f);

        // The first row's delete button is clicked twice. Afterwards both stored pins must be gone
        // and the empty-list message shown.
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        assertTrue(new Select().from(DigitalCompassPinInfo.class).execute().isEmpty());
        assertEquals(View.VISIBLE, library.findViewById(R.id.libraryEmptyTextView).getVisibility());
        library.findViewById(R.id.btnBack).performClick();
        assertTrue(library.isFinishing());
    }
}
