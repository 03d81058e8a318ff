/*
 * Builds AlertDialogs on the owning StreetViewPrepareActivity. One kind shows a marker's address,
 * its decimal-degree position and its MGRS. The other edits a pin set's name. Both pin variants go
 * through showPinDialog, which prefers the address stored in the matching PinInfo and adds the
 * pin's place in the set to the title. Renaming writes the whole totalPinsInfo list as JSON
 * through configSettings before it posts RenameDone on the activity's task bus. Failures are
 * recorded with Crashlytics instead of being thrown.
 */
package com.obvevia.militarygps.street_view.common;

import android.app.AlertDialog;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.street_view.StreetViewPrepareActivity;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinInfo;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinsInfo;
import com.obvevia.militarygps.world_gps_coordinates.utilities.CoordinateConverter;

/**
 * The street view's small dialogs: a tapped pin's details and the library's rename box.
 */
public class CommonUtility {
    /**
     * The activity serves as the dialogs' Context and also holds the configSettings, totalPinsInfo
     * and scheduleTask that renaming uses.
     */
    private final StreetViewPrepareActivity context;

    public CommonUtility(StreetViewPrepareActivity context) {
        this.context = context;
    }

    /**
     * A pin dropped on this screen.
     */
    public void showMarkerClickDialog(Marker marker, PinsInfo pinsInfo) {
        showPinDialog(marker, pinsInfo, "Dropped pin");
    }

    /**
     * A pin of the set navigated to from the library; the dialog is titled with the set's name.
     */
    public void showDroppedMarkerClickDialog(Marker marker, PinsInfo pinsInfo) {
        showPinDialog(marker, pinsInfo, pinsInfo != null && pinsInfo.name != null ? pinsInfo.name : "Saved pin");
    }

    /**
     * The first stored pin whose coordinates equal the marker's wins. For example, if the third of
     * five pins matches, the title becomes "Saved pin 3 / 5" (or the set's name followed by " 3 /
     * 5"). If nothing matches, or pinsInfo is null, the marker's own title is the address and the
     * title has no counter.
     */
    private void showPinDialog(Marker marker, PinsInfo pinsInfo, String title) {
        try {
            LatLng position = marker.getPosition();
            String address = marker.getTitle();
            if (pinsInfo != null) {
                for (int i = 0; i < pinsInfo.dropPins.size(); i++) {
                    PinInfo pinInfo = pinsInfo.dropPins.get(i);
                    // This is exact double comparison, so only a marker whose latitude and
                    // longitude are equal to a stored pin's gets that pin's address.
                    if (pinInfo.lat == position.latitude && pinInfo.lng == position.longitude) {
                        address = pinInfo.address;
                        title += " " + (i + 1) + " / " + pinsInfo.dropPins.size();
                        break;
                    }
                }
            }
            // The message holds the address, then a blank line, then "lat, lng" in decimal
            // degrees, then the MGRS text on its own line.
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(address + "\n\n" + CoordinateConverter.decDegs(position.latitude) + ", "
                            + CoordinateConverter.decDegs(position.longitude) + "\n"
                            + CoordinateConverter.mgrsFromLatLon(position.latitude, position.longitude))
                    .setPositiveButton("OK", null)
                    .show();
        } catch (Exception e) {
            // Any failure, such as a null marker, is recorded and no dialog is shown.
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Stores the new name with the library and tells the library to redraw the set.
     */
    public void showLibraryRenameDialog(final PinsInfo pinsInfo) {
        try {
            // The EditText is the dialog's only view and is prefilled with the current name when
            // there is one.
            final EditText nameEdt = new EditText(context);
            nameEdt.setSingleLine(true);
            if (pinsInfo.name != null)
                nameEdt.setText(pinsInfo.name);
            new AlertDialog.Builder(context)
                    .setTitle("Rename")
                    .setView(nameEdt)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("OK", (dialog, which) -> {
                        // A blank or whitespace-only entry leaves the set unchanged, and the
                        // dialog simply closes.
                        String name = nameEdt.getText().toString().trim();
                        if (name.isEmpty())
                            return;
                        // The set is changed in place. The JSON that is stored comes from
                        // totalPinsInfo, so the new name is kept only if this object is in that
                        // list.
                        pinsInfo.name = name;
                        context.configSettings.setPins(new Gson().toJson(context.totalPinsInfo));
                        // The message is posted after the store call and carries the renamed set
                        // as its payload.
                        context.scheduleTask(Enums.LiveDataMsg.RenameDone, pinsInfo);
                    })
                    .show();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
