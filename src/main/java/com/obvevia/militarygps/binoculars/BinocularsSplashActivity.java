/*
 * Entry screen of the binoculars, which fades in and opens the main screen when the camera
 * permission is granted or the permissions screen when it is not.
 */
package com.obvevia.militarygps.binoculars;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class BinocularsSplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        //check permission and open permission activity or main activity
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, BinocularsMainActivity.class));
        } else {
            startActivity(new Intent(this, BinocularsPermissionsActivity.class));
        }
        // Finishing in both branches removes this screen from the back stack, so back from either
        // screen never returns here.
        finish();
    }
}
