/*
 * Passes each azimuth from SensorCompass on to the one listener set, and drops values while no
 * listener is set.
 */
package com.obvevia.militarygps.gps_status_data.satellites;

import android.content.Context;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.common.SensorCompass;

/**
 * The sensor compass that hands each new magnetic azimuth to its listener.
 */
public class Compass extends SensorCompass {

    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    private CompassListener listener;

    public Compass(Context context) {
        super(context);
    }

    public void setListener(CompassListener listener) {
        this.listener = listener;
    }

    /**
     * An exception thrown by the listener is recorded instead of going back into the sensor
     * callback.
     */
    @Override
    protected void onNewAzimuth(float azimuth) {
        try {
            if (listener != null)
                listener.onNewAzimuth(azimuth);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
