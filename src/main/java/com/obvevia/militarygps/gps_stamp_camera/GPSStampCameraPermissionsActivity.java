/*
 * onCreate asks for the permissions at once, and the system's answer lands in
 * onRequestPermissionsResult. onResume checks again, so granting in the dialog or in system
 * settings both lead to openMain. A refusal makes the settings button visible. openMain finishes
 * this screen, so back from the main screen does not return here.
 */
package com.obvevia.militarygps.gps_stamp_camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvevia.militarygps.R;

/**
 * Asks for camera and location. When all are granted it opens the main screen and finishes;
 * otherwise it stays, and its buttons ask again or open the app's system settings.
 */
public class GPSStampCameraPermissionsActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSIONS = 101;
    /**
     * allGranted needs all three, so coarse location alone is not enough.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.gps_stamp_camera_activity_permissions);
        findViewById(R.id.btnAllow).setOnClickListener(v -> requestPermissions());
        findViewById(R.id.btnSettings).setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        });
        // Skips the dialog when everything is already granted; onResume, which follows onCreate,
        // then opens the main screen.
        if (!allGranted()) requestPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also reached on return from the system settings.
        if (allGranted()) openMain();
    }

    private void requestPermissions() {
        // The answer arrives later in onRequestPermissionsResult, not as a return value.
        ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
    }

    private boolean allGranted() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The permission answer and the resume after it may both get here; only the first one opens.
     */
    private void openMain() {
        // isFinishing is true after the first finish call, which stops a second main screen from
        // starting.
        if (isFinishing()) return;
        startActivity(new Intent(this, GPSStampCameraMainActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers to any other request code are ignored.
        if (requestCode != REQUEST_PERMISSIONS) return;
        if (allGranted()) {
            openMain();
        } else {
            // Shown after any refusal, since once the user has chosen not to be asked again the
            // dialog may no longer appear.
            findViewById(R.id.btnSettings).setVisibility(View.VISIBLE);
        }
    }
}
