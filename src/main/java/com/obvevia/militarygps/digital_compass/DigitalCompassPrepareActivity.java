package com.obvevia.militarygps.digital_compass;

import androidx.fragment.app.Fragment;

import com.obvevia.militarygps.gps_location_info.GPSLocationInfoMainActivity;

/**
 * Hosts the digital compass map. Checking the location settings and BACK twice to leave are the
 * GPS location info host's.
 */
public class DigitalCompassPrepareActivity extends GPSLocationInfoMainActivity {

    @Override
    protected Fragment newMapFragment() {
        return new DigitalCompassMapFragment();
    }
}
