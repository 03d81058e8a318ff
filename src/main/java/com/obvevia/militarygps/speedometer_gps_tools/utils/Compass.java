/*
 * Extends SensorCompass to write each new azimuth into an optional text view as whole degrees,
 * adding UnitConverter's heading symbol when asked. Until setAzimuthTextView is called, readings
 * are dropped.
 */
package com.obvevia.militarygps.speedometer_gps_tools.utils;

import android.content.Context;
import android.widget.TextView;

import com.obvevia.militarygps.common.SensorCompass;

import java.util.Locale;

/**
 * The sensor compass with a text that shows the degrees, followed by the compass point when asked.
 */
public class Compass extends SensorCompass {

    private TextView azimuthTextView;
    private boolean showHeadingSymbol;

    public Compass(Context context) {
        super(context);
    }

    public void setAzimuthTextView(TextView azimuthTextView, boolean showHeadingSymbol) {
        this.azimuthTextView = azimuthTextView;
        this.showHeadingSymbol = showHeadingSymbol;
    }

    @Override
    protected void onNewAzimuth(float azimuth) {
        if (azimuthTextView != null) {
            // The cast truncates toward zero: 359.7 shows as "359°", and the heading symbol is
            // looked up from the same whole number.
            String text = String.format(Locale.US, "%d°", (int) azimuth);
            if (showHeadingSymbol) text += " " + UnitConverter.headingSymbol((int) azimuth);
            azimuthTextView.setText(text);
        }
    }
}
