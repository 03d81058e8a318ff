package com.obvevia.militarygps.health_care.common;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.health_care.HealthCarePrepareActivity;

import java.util.List;
import java.util.Locale;

public class CommonUtility {

    private final HealthCarePrepareActivity context;
    private final Geocoder geocoder;

    public CommonUtility(HealthCarePrepareActivity context) {
        this.context = context;
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    /**
     * The city (locality) at the location, or null when the geocoder knows none. It may ask the
     * network, so it is called off the main thread.
     */
    public String getCityName(Location location) {
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getLocality();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return null;
    }
}
