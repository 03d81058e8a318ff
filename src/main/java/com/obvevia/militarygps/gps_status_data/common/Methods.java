package com.obvevia.militarygps.gps_status_data.common;

import android.os.SystemClock;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.gps_status_data.GPSStatusDataPrepareActivity;

import java.util.Locale;

/**
 * Helpers bound to the hosting activity.
 */
public class Methods {

    private GPSStatusDataPrepareActivity context;
    /**
     * When the screen started looking for satellites; the time to first fix counts from here.
     */
    private final long startTime = SystemClock.elapsedRealtime();

    public Methods(GPSStatusDataPrepareActivity context) {
        this.context = context;
    }

    /**
     * Time from the screen's start to now, as "m:ss", e.g. "0:42" for a fix after 42 seconds.
     */
    public String getFirstFixTime() {
        String fixTime = "-";
        try {
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            fixTime = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return fixTime;
    }
}
