/*
 * Settings screen for the digital compass. Each option click writes straight into the shared
 * DigitalCompassAppManager instance, and reloadData then re-derives every button's selected state
 * from those fields. Values change in memory at once and are persisted by save() in onPause.
 * Screens that read the manager in their own onResume, such as the library's date and time
 * formats, pick up the new values. Coordinate format and sensor info open separate activities, and
 * the chosen coordinate format's title is refreshed on each resume.
 */
package com.obvevia.militarygps.digital_compass;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.digital_compass.utils.CustomTypefaceSpan;
import com.obvevia.militarygps.digital_compass.utils.DigitalCompassAppManager;

public class DigitalCompassSettingsActivity extends AppCompatActivity {

    private Dialog progressDialog;
    /**
     * Indexed by DigitalCompassAppManager.cordType, so that field must stay within 0 to 6 and this
     * order must match its values. The last entry covers two names.
     */
    String[] arrTitles = new String[]{"Dec Degs", "Dec Degs Micro", "Dec Mins", "Deg Min Secs", "Dec Mins Secs", "UTM", "MGRS, USNG"};

    private TextView btnSelectedCoordinates, btnKeepScreenOn, btnMagnetic, btnTrue, btnMetric, btnImperial, btnDateFormat1, btnDateFormat2;
    private TextView btnTimeFormat24, btnTimeFormat12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.digital_compass_activity_settings);

        findViews();
        initListeners();
        // findViews has to run first because initListeners and reloadData both dereference the
        // view fields it fills.
        reloadData();

        // The msyi span covers the last 10 characters of the label text, so the label needs at
        // least 10 characters. A shorter one gives a negative start, and setSpan throws.
        SpannableString timeText1 = new SpannableString(btnDateFormat1.getText());
        timeText1.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(DigitalCompassSettingsActivity.this, R.font.msyi)), timeText1.length() - 10, timeText1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnDateFormat1.setText(timeText1);

        SpannableString timeText2 = new SpannableString(btnDateFormat2.getText());
        timeText2.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(DigitalCompassSettingsActivity.this, R.font.msyi)), timeText2.length() - 10, timeText2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnDateFormat2.setText(timeText2);

        // The same approach for the time labels uses the last 8 characters for the 24-hour button
        // and the last 7 for the 12-hour button.
        SpannableString timeTextHrs1 = new SpannableString(btnTimeFormat24.getText());
        timeTextHrs1.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(DigitalCompassSettingsActivity.this, R.font.msyi)), timeTextHrs1.length() - 8, timeTextHrs1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTimeFormat24.setText(timeTextHrs1);

        SpannableString timeTextHrs2 = new SpannableString(btnTimeFormat12.getText());
        timeTextHrs2.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(DigitalCompassSettingsActivity.this, R.font.msyi)), timeTextHrs2.length() - 7, timeTextHrs2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTimeFormat12.setText(timeTextHrs2);

    }

    @Override
    protected void onPause() {
        // Saving here persists every change whenever the screen leaves the foreground, including
        // on Back and when the coordinate or sensor screens open.
        super.onPause();

        //Save Settings
        DigitalCompassAppManager.getInstance().save();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume rather than once in onCreate because cordType can change in the
        // coordinate screen opened from here.
        btnSelectedCoordinates.setText(arrTitles[DigitalCompassAppManager.getInstance().cordType]);
        DigitalCompassAppManager.getInstance().updateScreenTimeOut(DigitalCompassSettingsActivity.this);
    }

    private void findViews() {
        btnSelectedCoordinates = findViewById(R.id.btnSelectedCoordinates);
        btnKeepScreenOn = findViewById(R.id.btnKeepScreenOn);
        btnMagnetic = findViewById(R.id.btnMagnetic);
        btnTrue = findViewById(R.id.btnTrue);
        btnMetric = findViewById(R.id.btnMetric);
        btnImperial = findViewById(R.id.btnImperial);

        btnDateFormat1 = findViewById(R.id.btnDateFormat1);
        btnDateFormat2 = findViewById(R.id.btnDateFormat2);

        btnTimeFormat24 = findViewById(R.id.btnTimeFormat24);
        btnTimeFormat12 = findViewById(R.id.btnTimeFormat12);
    }

    private void initListeners() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnMagnetic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each option in a pair writes one manager field, and reloadData repaints both
                // buttons of the pair so only one shows as selected.
                DigitalCompassAppManager.getInstance().isTrueNorth = false;
                reloadData();
            }
        });

        btnTrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DigitalCompassAppManager.getInstance().isTrueNorth = true;
                reloadData();
            }
        });

        btnMetric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DigitalCompassAppManager.getInstance().isMetric = true;
                reloadData();
            }
        });

        btnImperial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DigitalCompassAppManager.getInstance().isMetric = false;
                reloadData();
            }
        });

        btnDateFormat1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 selects month-first and 1 day-first, the values the library screen maps to its
                // two date patterns.
                DigitalCompassAppManager.getInstance().dateFormatType = 0;
                reloadData();
            }
        });

        btnDateFormat2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DigitalCompassAppManager.getInstance().dateFormatType = 1;
                reloadData();
            }
        });

        btnTimeFormat24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 is 24-hour with seconds and 1 is 12-hour with AM/PM, as the library screen
                // applies them.
                DigitalCompassAppManager.getInstance().timeFormatType = 0;
                reloadData();
            }
        });

        btnTimeFormat12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DigitalCompassAppManager.getInstance().timeFormatType = 1;
                reloadData();
            }
        });
    }

    /**
     * Only reads manager fields and sets selection; it writes nothing, so calling it repeatedly is
     * harmless.
     */
    private void reloadData() {
        btnKeepScreenOn.setSelected(DigitalCompassAppManager.getInstance().keepScreenOn);

        btnTrue.setSelected(DigitalCompassAppManager.getInstance().isTrueNorth);
        btnMagnetic.setSelected(!DigitalCompassAppManager.getInstance().isTrueNorth);

        btnMetric.setSelected(DigitalCompassAppManager.getInstance().isMetric);
        btnImperial.setSelected(!DigitalCompassAppManager.getInstance().isMetric);

        // If dateFormatType holds anything other than 0 or 1, neither date button shows as
        // selected; the same holds for the time buttons.
        btnDateFormat1.setSelected(DigitalCompassAppManager.getInstance().dateFormatType == 0);
        btnDateFormat2.setSelected(DigitalCompassAppManager.getInstance().dateFormatType == 1);

        btnTimeFormat24.setSelected(DigitalCompassAppManager.getInstance().timeFormatType == 0);
        btnTimeFormat12.setSelected(DigitalCompassAppManager.getInstance().timeFormatType == 1);
    }

    public void btnSelectCoord_Click(View sender) {
        startActivity(new Intent(DigitalCompassSettingsActivity.this, DigitalCompassDisplayingCoordActivity.class));
    }

    public void btnSensorInfo_Click(View sender) {
        startActivity(new Intent(DigitalCompassSettingsActivity.this, DigitalCompassSensorsActivity.class));
    }

    public void btnKeepScreenOn_Click(View sender) {
        // Toggles the flag and repaints only this button. updateScreenTimeOut then applies the new
        // value to this window at once, not just on the next resume.
        DigitalCompassAppManager.getInstance().keepScreenOn = !DigitalCompassAppManager.getInstance().keepScreenOn;
        btnKeepScreenOn.setSelected(DigitalCompassAppManager.getInstance().keepScreenOn);
        DigitalCompassAppManager.getInstance().updateScreenTimeOut(DigitalCompassSettingsActivity.this);
    }

    public void btnTell_Click(View sender) {
        // Builds a plain-text share intent whose link is formed from the app's package name, and
        // lets the user pick the target app through a chooser.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String message = "Hey! I found great app. I think you'll enjoy it!\n\nhttps://play.google.com/store/apps/details?id=" + NVApplication.getContext().getPackageName();
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(sendIntent, "Share Photo Stamp Camera"));
    }
}
