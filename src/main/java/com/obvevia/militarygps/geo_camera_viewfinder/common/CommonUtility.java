package com.obvevia.militarygps.geo_camera_viewfinder.common;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;

/**
 * Dialogs of the geo camera: the GPS-off notice and the description asked for each photo.
 */
public class CommonUtility {

    /**
     * update is false when the photo is not to be saved.
     */
    public interface DescriptionListener {
        void onDescription(boolean update, String descriptionText);
    }

    private GeoCameraPrepareActivity context;
    private AlertDialog gpsEnableDialog;

    public CommonUtility(GeoCameraPrepareActivity context) {
        this.context = context;
    }

    /**
     * Shown once however often it is asked for; its button opens the location settings.
     */
    public void showGPSEnableDialog() {
        try {
            if (gpsEnableDialog != null && gpsEnableDialog.isShowing()) {
                return;
            }
            gpsEnableDialog = new AlertDialog.Builder(context)
                    .setTitle("GPS is off")
                    .setMessage("Turn on location to see your position, altitude and address.")
                    .setPositiveButton("SETTINGS", (dialog, which) -> context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton("CANCEL", null)
                    .create();
            gpsEnableDialog.show();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void hideGPSEnableDialog() {
        try {
            if (gpsEnableDialog != null && gpsEnableDialog.isShowing()) {
                gpsEnableDialog.dismiss();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * SAVE hands on the text typed (maybe empty); CANCEL hands on update false.
     */
    public void showDescriptionDialog(DescriptionListener listener) {
        try {
            final EditText descriptionEdt = new EditText(context);
            descriptionEdt.setHint("Description");
            new AlertDialog.Builder(context)
                    .setTitle("Photo description")
                    .setView(descriptionEdt)
                    .setCancelable(false)
                    .setPositiveButton("SAVE", (dialog, which) -> listener.onDescription(true, descriptionEdt.getText().toString()))
                    .setNegativeButton("CANCEL", (dialog, which) -> listener.onDescription(false, null))
                    .show();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
