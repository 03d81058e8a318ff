package com.obvevia.militarygps.digital_compass;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Entry screen of the digital compass. It opens the map screen and finishes, so back never
 * returns here; the map asks for location permission itself.
 */
public class DigitalCompassSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(new Intent(this, DigitalCompassPrepareActivity.class));
        finish();
    }
}
