/*
 * Shows a settings screen whose buttons work as radio groups over fields of the shared
 * GPSStampCameraAppManager singleton: north reference, unit system, date format, time format and
 * one of four coordinate styles. It also has an on/off switch for the description dialog. onCreate
 * looks up the views, attaches the click handlers and paints the current selection. Each handler
 * writes one field and then calls reloadData, which recomputes the selected state of every button
 * from the singleton. Changes stay in memory until onPause calls save. A separate share handler
 * opens the system chooser with a plain-text message.
 */
package com.obvevia.militarygps.gps_stamp_camera;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.SkuDetails;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_stamp_camera.utils.CustomTypefaceSpan;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;

public class GPSStampCameraSettingsActivity extends AppCompatActivity {
    private TextView btnMagnetic, btnDescriptionDialog, btnTrue, btnMetric, btnImperial;
    private TextView btnTimeFormat12, btnTimeFormat24;
    private TextView btnCoord1, btnCoord2, btnCoord3, btnCoord4;
    private TextView btnDateFormat1, btnDateFormat2;

    private SkuDetails skuDetails = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // hide top bar

        setContentView(R.layout.gps_stamp_camera_activity_settings);

        // findViews must run first, because initListeners and reloadData dereference the button
        // fields it fills and would throw NullPointerException on nulls.
        findViews();
        initListeners();
        reloadData();

        // Each of the next four blocks re-sets a label with a bold font span over its last 10, 10,
        // 8 and 7 characters. Each label text in the layout must be at least that long, or setSpan
        // throws IndexOutOfBoundsException. If the label strings change, these counts must change
        // with them.
        SpannableString spannableString1 = new SpannableString(btnDateFormat1.getText());
        spannableString1.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.arialbd)), spannableString1.length() - 10, spannableString1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnDateFormat1.setText(spannableString1);
        SpannableString spannableString2 = new SpannableString(btnDateFormat2.getText());
        spannableString2.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.arialbd)), spannableString2.length() - 10, spannableString2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnDateFormat2.setText(spannableString2);
        SpannableString spannableString3 = new SpannableString(btnTimeFormat24.getText());
        spannableString3.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.arialbd)), spannableString3.length() - 8, spannableString3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTimeFormat24.setText(spannableString3);
        SpannableString spannableString4 = new SpannableString(btnTimeFormat12.getText());
        spannableString4.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.arialbd)), spannableString4.length() - 7, spannableString4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTimeFormat12.setText(spannableString4);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists every field the click handlers changed; finishing through the back button also
        // passes through onPause, so that exit saves too.
        GPSStampCameraAppManager.getInstance().save();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void findViews(){
        btnMagnetic = findViewById(R.id.btnMagnetic);
        btnDescriptionDialog = findViewById(R.id.btnDescriptionDialog);
        btnTrue = findViewById(R.id.btnTrue);
        btnMetric = findViewById(R.id.btnMetric);
        btnImperial = findViewById(R.id.btnImperial);
        btnDateFormat1 = findViewById(R.id.btnDateFormat1);
        btnDateFormat2 = findViewById(R.id.btnDateFormat2);
        btnTimeFormat24 = findViewById(R.id.btnTimeFormat24);
        btnTimeFormat12 = findViewById(R.id.btnTimeFormat12);
        btnCoord1 = findViewById(R.id.btnCoord1);
        btnCoord2 = findViewById(R.id.btnCoord2);
        btnCoord3 = findViewById(R.id.btnCoord3);
        btnCoord4 = findViewById(R.id.btnCoord4);
    }

    private void initListeners(){
        // The back button is not kept in a field; it only closes the screen, and saving happens in
        // onPause.
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Magnetic and True share the single isTrueNorth flag, so choosing one deselects the other
        // on the next reloadData.
        btnMagnetic.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().isTrueNorth = false;
            reloadData();
        });
        btnDescriptionDialog.setOnClickListener(view -> {
            // Unlike the other buttons, this one flips its flag, so each tap alternates between on
            // and off.
            GPSStampCameraAppManager.getInstance().showDescriptionDialog = !GPSStampCameraAppManager.getInstance().showDescriptionDialog;
            reloadData();
        });
        btnTrue.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().isTrueNorth = true;
            reloadData();
        });
        btnMetric.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().isMetric = true;
            reloadData();
        });
        btnImperial.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().isMetric = false;
            reloadData();
        });
        btnDateFormat1.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().dateFormatType = 0;
            reloadData();
        });
        btnDateFormat2.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().dateFormatType = 1;
            reloadData();
        });
        btnTimeFormat24.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().timeFormatType = 0;
            reloadData();
        });
        btnTimeFormat12.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().timeFormatType = 1;
            reloadData();
        });
        // The four coordinate buttons map to cordType values 0 to 3, and reloadData matches them
        // by the same numbers, so both places must change together.
        btnCoord1.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().cordType = 0;
            reloadData();
        });
        btnCoord2.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().cordType = 1;
            reloadData();
        });
        btnCoord3.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().cordType = 2;
            reloadData();
        });
        btnCoord4.setOnClickListener(view -> {
            GPSStampCameraAppManager.getInstance().cordType = 3;
            reloadData();
        });
    }

    /**
     * Takes every button's selected state from the singleton rather than from the tapped view, so
     * the whole screen is brought back in line with the stored values. A dateFormatType,
     * timeFormatType or cordType outside the handled numbers leaves that whole group unselected.
     */
    private void reloadData() {
        btnDescriptionDialog.setSelected(GPSStampCameraAppManager.getInstance().showDescriptionDialog);
        btnTrue.setSelected(GPSStampCameraAppManager.getInstance().isTrueNorth);
        btnMagnetic.setSelected(!GPSStampCameraAppManager.getInstance().isTrueNorth);
        btnMetric.setSelected(GPSStampCameraAppManager.getInstance().isMetric);
        btnImperial.setSelected(!GPSStampCameraAppManager.getInstance().isMetric);
        btnDateFormat1.setSelected(GPSStampCameraAppManager.getInstance().dateFormatType == 0);
        btnDateFormat2.setSelected(GPSStampCameraAppManager.getInstance().dateFormatType == 1);
        btnTimeFormat24.setSelected(GPSStampCameraAppManager.getInstance().timeFormatType == 0);
        btnTimeFormat12.setSelected(GPSStampCameraAppManager.getInstance().timeFormatType == 1);
        btnCoord1.setSelected(GPSStampCameraAppManager.getInstance().cordType == 0);
        btnCoord2.setSelected(GPSStampCameraAppManager.getInstance().cordType == 1);
        btnCoord3.setSelected(GPSStampCameraAppManager.getInstance().cordType == 2);
        btnCoord4.setSelected(GPSStampCameraAppManager.getInstance().cordType == 3);
    }

    /**
     * Has the single-View-parameter signature of a layout onClick handler. It sends plain text
     * containing a store page address built from this app's package name. The intent is wrapped in
     * a chooser, so the user picks the target app each time.
     */
    public void btnTell_Click(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey! I found great app. I think you'll enjoy it!" +
                "\n\nhttps://play.google.com/store/apps/details?id=" + NVApplication.getContext().getPackageName());
        startActivity(Intent.createChooser(sendIntent, "Share Compass S8"));
    }
}
