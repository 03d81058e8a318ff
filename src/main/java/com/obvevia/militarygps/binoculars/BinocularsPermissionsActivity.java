/*
 * Asks for the camera on the allow button and routes on the answer: a grant opens
 * BinocularsMainActivity and finishes this screen, while a refusal reveals a settings button that
 * opens the app's system details page, where the camera can be granted by hand.
 */
package com.obvevia.militarygps.binoculars;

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

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;

/**
 * Asks for the camera, which the binoculars cannot work without. Once it is granted it opens the
 * main screen and finishes; after a refusal it also offers the app's system settings.
 */
public class BinocularsPermissionsActivity extends AppCompatActivity {

    /**
     * Identifies this screen's camera request in onRequestPermissionsResult.
     */
    private static final int CAMERA_REQUEST_CODE = 300;

    /**
     * Made visible only after a refusal.
     */
    private View btnSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.binoculars_activity_permissions);

        btnSettings = findViewById(R.id.btnSettings);

        // Only the camera is requested, so grantResults[0] is its answer.
        findViewById(R.id.btnAllow).setOnClickListener(v ->
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE));

        // after a denial the camera can still be granted in the system settings
        btnSettings.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                // Nothing rechecks the permission on return; after a grant in settings the allow
                // button still has to be tapped to move on.
                startActivity(intent);
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results of other requests are ignored.
        if (requestCode != CAMERA_REQUEST_CODE) return;

        // An interrupted request arrives with an empty grantResults and is treated as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openMainActivity();
        } else {
            btnSettings.setVisibility(View.VISIBLE);
        }
    }

    private void openMainActivity() {
        startActivity(new Intent(this, BinocularsMainActivity.class));
        finish();
    }
}
