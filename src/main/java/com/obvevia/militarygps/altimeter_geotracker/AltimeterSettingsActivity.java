/*
 * Presents settings as groups of mutually exclusive buttons: btnMagnetic or btnTrue, btnImperial
 * or btnMetric, three cordType values, and watermark on or off. Each click writes one field on the
 * AltimeterAppManager singleton and then calls reloadData, which repaints every button from those
 * fields, so the highlight matches the stored state. The manager saves the settings whenever the
 * screen pauses. Other buttons open the store page, an email to support, or a text share, each
 * after broadcasting NVApplication.SHOW_AD.
 */
package com.obvevia.militarygps.altimeter_geotracker;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.altimeter_geotracker.utils.AltimeterAppManager;

public class AltimeterSettingsActivity extends AppCompatActivity {
    private TextView btnMagnetic, btnTrue, btnImperial, btnMetric, btnDegree1, btnDegree2, btnDegree3, btnOn, btnOff;
    /**
     * Background for the selected button of each group; unselected buttons get a transparent
     * background.
     */
    private int bgSelectedColor = Color.parseColor("#303741");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.altimeter_activity_settings);

        // findViews must run first, because both the listeners and reloadData use the button
        // fields it fills.
        findViews();
        initListeners();
        reloadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the choices made here whether the user leaves by back, home
        // or switching apps.
        AltimeterAppManager.getInstance().save();
    }

    private void findViews() {
        btnMagnetic = findViewById(R.id.btnMagnetic);
        btnTrue = findViewById(R.id.btnTrue);
        btnImperial = findViewById(R.id.btnImperial);
        btnMetric = findViewById(R.id.btnMetric);
        btnDegree1 = findViewById(R.id.btnDegree1);
        btnDegree2 = findViewById(R.id.btnDegree2);
        btnDegree3 = findViewById(R.id.btnDegree3);
        btnOn = findViewById(R.id.btnOn);
        btnOff = findViewById(R.id.btnOff);
    }

    private void initListeners() {
        findViewById(R.id.btnBack).setOnClickListener(view -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            finish();
        });
        findViewById(R.id.btnRateApp).setOnClickListener(view -> {
            try {
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                // The market: scheme opens this app's store page; if no app can handle it,
                // startActivity throws and the exception is only logged.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + NVApplication.getContext().getPackageName())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        findViewById(R.id.btnSupport).setOnClickListener(view -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            // Sends an email to support with the app name as subject. message/rfc822 aims at mail
            // apps, and any exception from startActivity, such as having no mail app, becomes a
            // toast.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"support@app.example"});
            emailIntent.putExtra(
                    android.content.Intent.EXTRA_SUBJECT,
                    this.getString(R.string.app_name));
            emailIntent.setType("message/rfc822");
            try {
                startActivity(emailIntent);
            } catch (Exception e) {
                Toast.makeText(NVApplication.getContext(), "There are no email clients installed.", Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.btnTellAFriend).setOnClickListener(view -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            // Shares a plain-text invitation that ends with the store listing address built from
            // the package name.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "Hey! I found great app. I think you'll enjoy it!\n\nhttps://play.google.com/store/apps/details?id="
                    + NVApplication.getContext().getPackageName());
            startActivity(Intent.createChooser(intent, "Share Compass Pro"));
        });

        // Each option button sets one manager field and repaints; the change stays in memory until
        // onPause saves it.
        btnMagnetic.setOnClickListener(view -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            AltimeterAppManager.getInstance().isTrueNorth = false;
            reloadData();
        });
        btnTrue.setOnClickListener(view -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            AltimeterAppManager.getInstance().isTrueNorth = true;
            reloadData();
        });
        btnImperial.setOnClickListener(view -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            AltimeterAppManager.getInstance().isMetric = false;
            reloadData();
        });
        btnMetric.setOnClickListener(view -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            AltimeterAppManager.getInstance().isMetric = true;
            reloadData();
        });
        btnDegree1.setOnClickListener(view -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            // cordType values 0, 1 and 2 map to btnDegree1, btnDegree2 and btnDegree3; for any
            // other value reloadData highlights none of the three.
            AltimeterAppManager.getInstance().cordType = 0;
            reloadData();
        });
        btnDegree2.setOnClickListener(view -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            AltimeterAppManager.getInstance().cordType = 1;
            reloadData();
        });
        btnDegree3.setOnClickListener(view -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            AltimeterAppManager.getInstance().cordType = 2;
            reloadData();
        });
        btnOn.setOnClickListener(view -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            AltimeterAppManager.getInstance().includeWatermark = true;
            reloadData();
        });
        btnOff.setOnClickListener(view -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            AltimeterAppManager.getInstance().includeWatermark = false;
            reloadData();
        });
    }

    private void reloadData() {
        // Repaints all nine buttons from the manager's current values, one highlighted per group:
        // isMetric true colours btnMetric and clears btnImperial.
        btnMagnetic.setBackgroundColor(!AltimeterAppManager.getInstance().isTrueNorth ? bgSelectedColor : Color.TRANSPARENT);
        btnTrue.setBackgroundColor(AltimeterAppManager.getInstance().isTrueNorth ? bgSelectedColor : Color.TRANSPARENT);
        btnImperial.setBackgroundColor(!AltimeterAppManager.getInstance().isMetric ? bgSelectedColor : Color.TRANSPARENT);
        btnMetric.setBackgroundColor(AltimeterAppManager.getInstance().isMetric ? bgSelectedColor : Color.TRANSPARENT);
        btnDegree1.setBackgroundColor(AltimeterAppManager.getInstance().cordType == 0 ? bgSelectedColor : Color.TRANSPARENT);
        btnDegree2.setBackgroundColor(AltimeterAppManager.getInstance().cordType == 1 ? bgSelectedColor : Color.TRANSPARENT);
        btnDegree3.setBackgroundColor(AltimeterAppManager.getInstance().cordType == 2 ? bgSelectedColor : Color.TRANSPARENT);
        btnOn.setBackgroundColor(AltimeterAppManager.getInstance().includeWatermark ? bgSelectedColor : Color.TRANSPARENT);
        btnOff.setBackgroundColor(!AltimeterAppManager.getInstance().includeWatermark ? bgSelectedColor : Color.TRANSPARENT);
    }
}
