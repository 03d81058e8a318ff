/*
 * Builds two AlertDialogs for SpeedometerMainActivity: a pin dialog titled with an address that
 * shows the point in decimal degrees and MGRS, and a rename dialog for a library entry. Both
 * public pin methods open the same dialog. Renaming changes the entry in place, saves the
 * activity's whole totalPinsInfo list to configSettings as JSON, and then posts RenameDone with
 * the entry on the activity's task bus. If building a dialog throws, the exception is recorded to
 * Crashlytics and no dialog appears.
 */
package com.obvevia.militarygps.speedometer_gps_tools.common;

import android.app.AlertDialog;
import android.widget.EditText;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.speedometer_gps_tools.SpeedometerMainActivity;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinInfo;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinsInfo;

/**
 * The host's small dialogs: a tapped pin's address and coordinates, and renaming a library entry.
 */
public class CommonUtility {
    private final SpeedometerMainActivity context;

    public CommonUtility(SpeedometerMainActivity context) {
        this.context = context;
    }

    /** A pin dropped on the dual map. */
    public void showMarkerClickDialog(Marker marker, PinsInfo pinsInfo) {
        showPinDialog(marker, pinsInfo);
    }

    /** A pin of the library entry being navigated. */
    public void showDroppedMarkerClickDialog(Marker marker, PinsInfo pinsInfo) {
        showPinDialog(marker, pinsInfo);
    }

    private void showPinDialog(Marker marker, PinsInfo pinsInfo) {
        try {
            // The marker's title is used unless a dropped pin has exactly the same coordinates; if
            // several match, the last one wins.
            String address = marker.getTitle();
            if (pinsInfo != null) {
                for (PinInfo pin : pinsInfo.dropPins) {
                    // Exact double comparison, so only a pin stored with the marker's own
                    // coordinates matches.
                    if (pin.lat == marker.getPosition().latitude && pin.lng == marker.getPosition().longitude) {
                        address = pin.address;
                    }
                }
            }
            double lat = marker.getPosition().latitude, lng = marker.getPosition().longitude;
            new AlertDialog.Builder(context)
                    .setTitle(address)
                    .setMessage(CoordinateConverter.decDegs(lat) + "    " + CoordinateConverter.decDegs(lng) + "\n"
                            + CoordinateConverter.mgrsFromLatLon(lat, lng))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Asks for the entry's new name; OK keeps it in the library and answers RenameDone.
     */
    public void showLibraryRenameDialog(final PinsInfo pinsInfo) {
        try {
            final EditText editText = new EditText(context);
            editText.setSingleLine();
            // Starts with the current name, so OK without edits saves it unchanged.
            editText.setText(pinsInfo.name);
            new AlertDialog.Builder(context)
                    .setTitle("Rename")
                    .setView(editText)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        pinsInfo.name = editText.getText().toString();
                        // The saved list is totalPinsInfo, so the new name is stored only when
                        // pinsInfo is one of its elements.
                        context.configSettings.setPins(new Gson().toJson(context.totalPinsInfo));
                        // Posted after saving, so observers handling RenameDone see the stored
                        // name.
                        context.scheduleTask(Enums.LiveDataMsg.RenameDone, pinsInfo);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
