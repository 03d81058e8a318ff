/*
 * Three pairs of buttons each write one field of the GPSLocationInfoAppManager singleton and then
 * redraw the selection. Other screens using the singleton see a change at once. Preferences get it
 * only when this screen pauses.
 */
package com.obvevia.militarygps.gps_location_info;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_location_info.utilities.GPSLocationInfoAppManager;

/**
 * Units, date and time format of the GPS location info screens. Changes fields on the
 * GPSLocationInfoAppManager singleton directly and persists them in onPause.
 */
public class GPSLocationInfoSettingsActivity extends AppCompatActivity {

    /**
     * The pairs are metric/imperial, date format 0/1 and time format 0/1.
     */
    private TextView btnMetric, btnImperial, btnDateFormat1, btnDateFormat2, btnTimeFormat24, btnTimeFormat12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_location_info_activity_settings);

        btnMetric = findViewById(R.id.btnMetric);
        btnImperial = findViewById(R.id.btnImperial);
        btnDateFormat1 = findViewById(R.id.btnDateFormat1);
        btnDateFormat2 = findViewById(R.id.btnDateFormat2);
        btnTimeFormat24 = findViewById(R.id.btnTimeFormat24);
        btnTimeFormat12 = findViewById(R.id.btnTimeFormat12);

        findViewById(R.id.btnBack).setOnClickListener(view -> finish());
        // Each listener sets the field before reloadData, because reloadData reads the singleton
        // rather than the tapped button.
        btnMetric.setOnClickListener(view -> {
            GPSLocationInfoAppManager.getInstance().isMetric = true;
            reloadData();
        });
        btnImperial.setOnClickListener(view -> {
            GPSLocationInfoAppManager.getInstance().isMetric = false;
            reloadData();
        });
        btnDateFormat1.setOnClickListener(view -> {
            GPSLocationInfoAppManager.getInstance().dateFormatType = 0;
            reloadData();
        });
        btnDateFormat2.setOnClickListener(view -> {
            GPSLocationInfoAppManager.getInstance().dateFormatType = 1;
            reloadData();
        });
        btnTimeFormat24.setOnClickListener(view -> {
            GPSLocationInfoAppManager.getInstance().timeFormatType = 0;
            reloadData();
        });
        btnTimeFormat12.setOnClickListener(view -> {
            GPSLocationInfoAppManager.getInstance().timeFormatType = 1;
            reloadData();
        });
        // Shows whatever values the singleton already holds when the screen opens.
        reloadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Covers leaving by back and going to the background alike; save writes all five settings,
        // including the two this screen never edits.
        GPSLocationInfoAppManager.getInstance().save();
    }

    /**
     * Only updates selection state: exactly one button of each pair is selected.
     */
    private void reloadData() {
        // One boolean drives both buttons with opposite values, so one of the pair is always
        // selected.
        btnMetric.setSelected(GPSLocationInfoAppManager.getInstance().isMetric);
        btnImperial.setSelected(!GPSLocationInfoAppManager.getInstance().isMetric);

        btnDateFormat1.setSelected(GPSLocationInfoAppManager.getInstance().dateFormatType == 0);
        btnDateFormat2.setSelected(GPSLocationInfoAppManager.getInstance().dateFormatType == 1);

        btnTimeFormat24.setSelected(GPSLocationInfoAppManager.getInstance().timeFormatType == 0);
        btnTimeFormat12.setSelected(GPSLocationInfoAppManager.getInstance().timeFormatType == 1);
    }
}
