/*
 * Entry screen that locks phones to portrait, shows the splash layout, and immediately forwards to
 * the main activity if camera permission is already granted, or to the permissions activity if
 * not, finishing itself either way.
 */
package com.obvevia.militarygps.night_mode_zoom;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obvevia.militarygps.R;

public class NightModeSplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only devices whose isTablet resource is false are locked to portrait.
        if(!getResources().getBoolean(R.bool.isTablet)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        openMainActivity();
    }

    private void openMainActivity() {

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        //check permission and open permission activity or main activity
        if (ContextCompat.checkSelfPermission(NightModeSplashActivity.this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, NightModeMainActivity.class));
            // Finishing keeps the splash out of the back stack, so back from the next screen does
            // not return here.
            finish();
        } else {
            startActivity(new Intent(this, NightModePermissionsActivity.class));
            finish();
        }
    }
}
