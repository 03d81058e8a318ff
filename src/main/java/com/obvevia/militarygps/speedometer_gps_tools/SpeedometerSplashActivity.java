/*
 * Opens the speedometer at once when fine location is already granted; otherwise it asks for fine
 * and coarse location and opens the speedometer after the answer, whether it was granted or not.
 * Each path ends in finish(), so back from the speedometer does not return here.
 */
package com.obvevia.militarygps.speedometer_gps_tools;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvevia.militarygps.R;

/**
 * Entry screen. It asks for the location once if it is not granted yet, then opens the
 * speedometer and finishes, so back never returns here.
 */
public class SpeedometerSplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            openMainActivity();
        } else {
            // The request code 100 is not checked when the answer arrives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for any answer, so a refusal still opens the speedometer, which then gets no fixes.
        openMainActivity();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, SpeedometerMainActivity.class));
        // Removes this screen from the back stack.
        finish();
    }
}
