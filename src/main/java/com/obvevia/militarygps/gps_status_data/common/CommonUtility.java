/*
 * Builds and fills the dialogs of the GPS status activity, which it holds as context and through
 * which it reads and writes configSettings and sends messages with scheduleTask.
 * showSatellitesDialog creates satelLiteDialog, and the three update methods then rewrite its
 * views in place when the activity's observer forwards UpdateSatelDialog messages. So the dialog
 * must have been shown once first; otherwise the null dialog throws, and the exception is only
 * logged. The settings dialog copies the stored flags into check boxes and writes them back on
 * SAVE. Every method catches its exceptions and records them with Crashlytics rather than failing.
 */
package com.obvevia.militarygps.gps_status_data.common;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_status_data.GPSStatusDataPrepareActivity;
import com.obvevia.militarygps.gps_status_data.model.SatelliteInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The dialogs of the GPS status screen: compass calibration, GPS off, the satellites list with
 * declination, accuracy and DOPs, and the settings (constellation filters, keep screen on).
 */
public class CommonUtility {

    /**
     * The owning activity, used to build views and dialogs, to reach configSettings and to post
     * messages.
     */
    private final GPSStatusDataPrepareActivity context;
    /**
     * Replaced by each showSatellitesDialog call; the update methods always write into the latest
     * one.
     */
    public Dialog satelLiteDialog;
    private Dialog settingsDialog;
    /**
     * Kept so that a second request while the dialog is showing can be refused.
     */
    private AlertDialog gpsEnableDialog;

    /**
     * Indexed by SatelliteInfo.type: 0 unknown, 1 GPS, 2 SBAS, 3 GLONASS, 4 QZSS, 5 BeiDou, 6
     * Galileo, 7 IRNSS.
     */
    private static final int[] SATEL_NAMES = {R.string.sat_unk, R.string.sat_gps, R.string.sat_sba, R.string.sat_glo,
            R.string.sat_qzs, R.string.sat_bei, R.string.sat_gal, R.string.sat_irn};

    public CommonUtility(GPSStatusDataPrepareActivity context) {
        this.context = context;
    }

    ////////////////////////////////////////////// Calibration, GPS off //////////////////////////////////////////////

    /**
     * The calibration hint is shown once; showing it clears the stored flag.
     */
    public void showCalibrationDlg() {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.gps_status_data_calibration_title)
                    .setMessage(R.string.gps_status_data_calibration_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            context.configSettings.setCalibration(false);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * SETTINGS opens the location settings. However the dialog closes, GPSDisabled tells the
     * satellites screen to listen anyway.
     */
    public void showGPSEnableDialog() {
        try {
            // Returns while one is showing, so repeated GPS-off events never stack dialogs.
            if (gpsEnableDialog != null && gpsEnableDialog.isShowing())
                return;
            gpsEnableDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.gps_status_data_gps_off_title)
                    .setMessage(R.string.gps_status_data_gps_off_msg)
                    .setPositiveButton(R.string.gps_status_data_settings, (dialog, which) ->
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener(dialog -> context.scheduleTask(Enums.LiveDataMsg.GPSDisabled, null))
                    .show();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    ////////////////////////////////////////////// Satellites dialog //////////////////////////////////////////////

    public void showSatellitesDialog(String declination, float hAcc, float vAcc, String hdop, String vdop, String pdop, int topMargin) {
        try {
            satelLiteDialog = newDialog(R.layout.gps_status_data_dialog_satellites, topMargin);
            satelLiteDialog.findViewById(R.id.satelDialogCloseBtn).setOnClickListener(v -> satelLiteDialog.dismiss());
            // The floats are boxed as Float because updateSatelDialogDeclinAccurInfo casts to
            // Float; the order hAcc, vAcc, declination must match the indexes it reads.
            updateSatelDialogDeclinAccurInfo(new Object[]{hAcc, vAcc, declination});
            updateSatelDialogDopInfo(new Object[]{hdop, vdop, pdop});
            // The satellite list stays empty until the first UpdateSatelDialogSatelInfo message
            // arrives.
            satelLiteDialog.show();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * One line a satellite: constellation, number, C/N0, azimuth / elevation, in use or in view.
     */
    public void updateSatelDialogSatelInfo(ArrayList<SatelliteInfo> satellites) {
        try {
            LinearLayout list = satelLiteDialog.findViewById(R.id.satelDialogList);
            // Clearing first makes each call replace the rows instead of adding to them; an empty
            // list leaves the box empty.
            list.removeAllViews();
            for (SatelliteInfo satel : satellites) {
                TextView row = new TextView(context);
                // A monospace font keeps the fixed-width fields below in line from row to row.
                row.setTypeface(Typeface.MONOSPACE);
                row.setTextColor(context.getResources().getColor(satel.isFixed ? R.color.snr_green : R.color.white));
                // A type outside 0 to 7 shows as unknown instead of indexing past the array.
                String name = context.getString(satel.type >= 0 && satel.type < SATEL_NAMES.length ? SATEL_NAMES[satel.type] : R.string.sat_unk);
                // %-5s pads the name to five columns and the (int) casts drop decimals: C/N0 38.7,
                // azimuth 145.2 and elevation 56.9 print as " 38 dB-Hz 145°/56°".
                row.setText(String.format(Locale.US, "%-5s %3d %3d dB-Hz %3d°/%2d° %s", name, satel.number, (int) satel.snr,
                        (int) satel.azimuth, (int) satel.elevationDegrees,
                        context.getString(satel.isFixed ? R.string.gps_status_data_in_use : R.string.gps_status_data_in_view)));
                list.addView(row);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * info: {Float horizontal accuracy, Float vertical accuracy, String declination}.
     */
    public void updateSatelDialogDeclinAccurInfo(Object[] info) {
        try {
            ((TextView) satelLiteDialog.findViewById(R.id.satelDialogHAccuracy)).setText(String.format(Locale.US, "%.1f m", (Float) info[0]));
            ((TextView) satelLiteDialog.findViewById(R.id.satelDialogVAccuracy)).setText(String.format(Locale.US, "%.1f m", (Float) info[1]));
            ((TextView) satelLiteDialog.findViewById(R.id.satelDialogDeclination)).setText(info[2] + "\u00b0");
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * info: {String hdop, String vdop, String pdop}.
     */
    public void updateSatelDialogDopInfo(Object[] info) {
        try {
            ((TextView) satelLiteDialog.findViewById(R.id.satelDialogHdop)).setText((String) info[0]);
            ((TextView) satelLiteDialog.findViewById(R.id.satelDialogVdop)).setText((String) info[1]);
            ((TextView) satelLiteDialog.findViewById(R.id.satelDialogPdop)).setText((String) info[2]);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    ////////////////////////////////////////////// Settings dialog //////////////////////////////////////////////

    /**
     * SAVE stores the boxes and sends Save, on which the satellites screen reloads them.
     */
    public void showSettingsDialog(int topMargin) {
        try {
            settingsDialog = newDialog(R.layout.gps_status_data_dialog_settings, topMargin);
            final CheckBox gps = settingsDialog.findViewById(R.id.settingsGps);
            final CheckBox sbas = settingsDialog.findViewById(R.id.settingsSbas);
            final CheckBox glonas = settingsDialog.findViewById(R.id.settingsGlonas);
            final CheckBox qzss = settingsDialog.findViewById(R.id.settingsQzss);
            final CheckBox beidou = settingsDialog.findViewById(R.id.settingsBeidou);
            final CheckBox galileo = settingsDialog.findViewById(R.id.settingsGalileo);
            final CheckBox irnss = settingsDialog.findViewById(R.id.settingsIrnss);
            final CheckBox unknown = settingsDialog.findViewById(R.id.settingsUnknown);
            final CheckBox keepScreenOn = settingsDialog.findViewById(R.id.settingsKeepScreenOn);
            // The boxes start from the stored values every time, so changes that were not saved do
            // not carry over.
            gps.setChecked(context.configSettings.getGPS());
            sbas.setChecked(context.configSettings.getSBAS());
            glonas.setChecked(context.configSettings.getGLONAS());
            qzss.setChecked(context.configSettings.getQZSS());
            beidou.setChecked(context.configSettings.getBEIDOU());
            galileo.setChecked(context.configSettings.getGALILEO());
            irnss.setChecked(context.configSettings.getIRNSS());
            unknown.setChecked(context.configSettings.getUNKNOWN());
            keepScreenOn.setChecked(context.configSettings.getKEEPSCREENON());
            // CANCEL closes without storing anything.
            settingsDialog.findViewById(R.id.settingsCancelBtn).setOnClickListener(v -> settingsDialog.dismiss());
            settingsDialog.findViewById(R.id.settingsSaveBtn).setOnClickListener(v -> {
                // Every flag is stored before Save is sent, so a screen that reloads on Save reads
                // the new values.
                context.configSettings.setGPS(gps.isChecked());
                context.configSettings.setSBAS(sbas.isChecked());
                context.configSettings.setGLONAS(glonas.isChecked());
                context.configSettings.setQZSS(qzss.isChecked());
                context.configSettings.setBEIDOU(beidou.isChecked());
                context.configSettings.setGALILEO(galileo.isChecked());
                context.configSettings.setIRNSS(irnss.isChecked());
                context.configSettings.setUNKNOWN(unknown.isChecked());
                context.configSettings.setKEEPSCREENON(keepScreenOn.isChecked());
                context.scheduleTask(Enums.LiveDataMsg.Save, null);
                settingsDialog.dismiss();
            });
            settingsDialog.show();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * A dialog of this layout at the top of the screen, topMargin pixels down (below the compass).
     */
    private Dialog newDialog(int layout, int topMargin) {
        Dialog dialog = new Dialog(context);
        // The title feature has to be requested before setContentView, otherwise Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With TOP gravity, params.y is an offset down from the top edge; full width covers the
        // screen from side to side.
        params.gravity = Gravity.TOP;
        params.y = topMargin;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The changed attributes only take effect once they are set back on the window.
        window.setAttributes(params);
        return dialog;
    }
}
