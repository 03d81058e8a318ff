/*
 * Shows three two-way choices (unit, date format, time format) as pairs of selectable text views.
 * Each tap is written to the host's ConfigSettings, and the selection is then repainted from what
 * was stored, not from the tap. The host comes from onAttach, and onCreateDialog fills the view
 * fields that onClick and showSettings use, so they work only after both have run. Only a unit
 * change also schedules a task on the host; the two format choices are just stored. On dismiss it
 * deselects the settings button and shows the layout it was given.
 */
package com.obvevia.militarygps.speedometer_gps_tools.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.speedometer_gps_tools.DualMapHostActivity;
import com.obvevia.militarygps.speedometer_gps_tools.common.Enums;

/**
 * The dual map's settings: units, date and time format. A chosen unit is told to the host at once
 * (UpdateUnits): the map scale follows, and the speedometer's km/h or mph.
 */
public class SettingsDualMapFrg extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onAttach; null before attach, so onCreateDialog must not run earlier.
     */
    private DualMapHostActivity context;
    private final LinearLayout settingsLyt;
    private final ImageView settingsImg;
    private TextView metricTxt, imperialTxt, monthDayTxt, dayMonthTxt, hour24Txt, hour12Txt;

    /**
     * The no-argument form lets the framework re-create the fragment; it has no button or layout
     * to restore, so onDismiss skips both.
     */
    public SettingsDualMapFrg() {
        this(null, null);
    }

    /**
     * Both views belong to the caller's screen and are only touched in onDismiss.
     */
    public SettingsDualMapFrg(LinearLayout settingsLyt, ImageView settingsImg) {
        this.settingsLyt = settingsLyt;
        this.settingsImg = settingsImg;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any host other than a DualMapHostActivity fails here with a ClassCastException.
        this.context = (DualMapHostActivity) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window background is made transparent below so the layout's own shape shows instead
        // of the default dialog frame.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.speedometer_fragment_settings_dual_map);
        try {
            metricTxt = dialog.findViewById(R.id.settingsDualMapMetricTxt);
            imperialTxt = dialog.findViewById(R.id.settingsDualMapImperialTxt);
            monthDayTxt = dialog.findViewById(R.id.settingsDualMapMonthDayTxt);
            dayMonthTxt = dialog.findViewById(R.id.settingsDualMapDayMonthTxt);
            hour24Txt = dialog.findViewById(R.id.settingsDualMapHour24Txt);
            hour12Txt = dialog.findViewById(R.id.settingsDualMapHour12Txt);
            // All six choice views share this fragment as listener; onClick tells them apart by
            // id.
            for (View v : new View[]{metricTxt, imperialTxt, monthDayTxt, dayMonthTxt, hour24Txt, hour12Txt}) {
                v.setOnClickListener(this);
            }
            dialog.findViewById(R.id.settingsDualMapCloseLyt).setOnClickListener(this);
            // Runs inside the try, so a missing view id is recorded and the dialog is still
            // returned.
            showSettings();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.settingsDualMapMetricTxt:
                case R.id.settingsDualMapImperialTxt:
                    // Both unit views share this branch: tapping the imperial view stores the
                    // imperial text and still sends UpdateUnits.
                    boolean metric = v.getId() == R.id.settingsDualMapMetricTxt;
                    context.configSettings.setUnit(getString(metric ? R.string.metric : R.string.imperial));
                    // Sent after the store, so a receiver reading configSettings at once already
                    // gets the new unit.
                    context.scheduleTask(Enums.LiveDataMsg.UpdateUnits, null);
                    break;
                case R.id.settingsDualMapMonthDayTxt:
                    context.configSettings.setDateFormat(getString(R.string.monthDayDate));
                    break;
                case R.id.settingsDualMapDayMonthTxt:
                    context.configSettings.setDateFormat(getString(R.string.dayMonthDate));
                    break;
                case R.id.settingsDualMapHour24Txt:
                    context.configSettings.setTimeFormat(getString(R.string.hour24Time));
                    break;
                case R.id.settingsDualMapHour12Txt:
                    context.configSettings.setTimeFormat(getString(R.string.hour12Time));
                    break;
                case R.id.settingsDualMapCloseLyt:
                    dismiss();
                    break;
            }
            // Repaints after every tap, the close button included, by reading back what was
            // stored.
            showSettings();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void showSettings() {
        // Units are compared one at a time, so a stored unit matching neither text leaves both
        // views unselected.
        metricTxt.setSelected(context.configSettings.getUnit().equals(getString(R.string.metric)));
        imperialTxt.setSelected(context.configSettings.getUnit().equals(getString(R.string.imperial)));
        monthDayTxt.setSelected(context.configSettings.getDateFormat().equals(getString(R.string.monthDayDate)));
        // The format pairs are exclusive by negation: any stored date format other than month-day
        // selects day-month, and likewise for 12-hour.
        dayMonthTxt.setSelected(!monthDayTxt.isSelected());
        hour24Txt.setSelected(context.configSettings.getTimeFormat().equals(getString(R.string.hour24Time)));
        hour12Txt.setSelected(!hour24Txt.isSelected());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // Both are null when the no-argument constructor was used.
            if (settingsImg != null) settingsImg.setSelected(false);
            if (settingsLyt != null) settingsLyt.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
