package com.obvevia.militarygps.street_view.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.street_view.StreetViewPrepareActivity;
import com.obvevia.militarygps.street_view.common.Enums;

/**
 * Dialog of the dual map's settings: units of the scale and altitude, date and time format. A
 * change is stored at once and the map redraws its scale.
 */
public class SettingsDualMapFrg extends DialogFragment implements View.OnClickListener {
    private StreetViewPrepareActivity context;
    private Dialog dialog;
    private LinearLayout settingsLyt;
    private ImageView settingsImg;
    private TextView metricTxt, imperialTxt, monthDayTxt, dayMonthTxt, hour24Txt, hour12Txt;

    /**
     * These are the host's settings button views; the image is deselected on dismiss.
     */
    public SettingsDualMapFrg(LinearLayout settingsLyt, ImageView settingsImg) {
        this.settingsLyt = settingsLyt;
        this.settingsImg = settingsImg;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);
            this.context = (StreetViewPrepareActivity) context;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.street_view_fragment_settings_dual_map);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        try {
            metricTxt = dialog.findViewById(R.id.settingsDualMapMetricTxt);
            imperialTxt = dialog.findViewById(R.id.settingsDualMapImperialTxt);
            monthDayTxt = dialog.findViewById(R.id.settingsDualMapMonthDayTxt);
            dayMonthTxt = dialog.findViewById(R.id.settingsDualMapDayMonthTxt);
            hour24Txt = dialog.findViewById(R.id.settingsDualMapHour24Txt);
            hour12Txt = dialog.findViewById(R.id.settingsDualMapHour12Txt);
            for (View v : new View[]{metricTxt, imperialTxt, monthDayTxt, dayMonthTxt, hour24Txt, hour12Txt,
                    dialog.findViewById(R.id.settingsDualMapExitLyt)})
                v.setOnClickListener(this);
            showSettings();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        try {
            super.onDismiss(dialog);
            settingsImg.setSelected(false);
            settingsLyt.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void showSettings() {
        String unit = context.configSettings.getUnit();
        metricTxt.setSelected(unit.equals(getString(R.string.metric)));
        imperialTxt.setSelected(unit.equals(getString(R.string.imperial)));
        boolean monthDay = context.configSettings.getDateFormat().equals(getString(R.string.monthDayDate));
        monthDayTxt.setSelected(monthDay);
        dayMonthTxt.setSelected(!monthDay);
        boolean hour24 = context.configSettings.getTimeFormat().equals(getString(R.string.hour24Time));
        hour24Txt.setSelected(hour24);
        hour12Txt.setSelected(!hour24);
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.settingsDualMapMetricTxt:
                    context.configSettings.setUnit(getString(R.string.metric));
                    break;
                case R.id.settingsDualMapImperialTxt:
                    context.configSettings.setUnit(getString(R.string.imperial));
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
                case R.id.settingsDualMapExitLyt:
                    dialog.dismiss();
                    return;
            }
            showSettings();
            context.scheduleTask(Enums.LiveDataMsg.UpdateUnits, null);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
