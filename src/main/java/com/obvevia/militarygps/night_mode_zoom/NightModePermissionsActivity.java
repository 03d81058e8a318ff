/*
 * Explains why the camera is needed and asks for camera, storage writing and audio recording in
 * one request. Only the camera decides whether the user moves on: once granted, whether from the
 * dialog result or on resume after changing settings elsewhere, NightModeMainActivity opens and
 * this screen finishes. Storage and audio may stay denied without holding the user here.
 */
package com.obvevia.militarygps.night_mode_zoom;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvevia.militarygps.R;

/**
 * Tells why the camera is needed and asks for it, together with what saving photos and recording
 * videos need. Once the camera is granted the main screen opens and this one finishes.
 */
public class NightModePermissionsActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 100;
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; devices where the isTablet resource is true may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Must precede setContentView, since window features cannot be requested after the content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.night_mode_activity_permissions);

        findViewById(R.id.btnAllow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(NightModePermissionsActivity.this, PERMISSIONS, REQUEST_PERMISSIONS);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // also when coming back from the app's settings page
        if (cameraGranted()) openMainActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results of other request codes are ignored, and denied storage or audio do not block
        // once the camera is granted.
        if (requestCode == REQUEST_PERMISSIONS && cameraGranted()) openMainActivity();
    }

    private boolean cameraGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Finishing removes this screen from the back stack, so Back from the main screen does not
     * return to it.
     */
    private void openMainActivity() {
        startActivity(new Intent(this, NightModeMainActivity.class));
        finish();
    }
}
