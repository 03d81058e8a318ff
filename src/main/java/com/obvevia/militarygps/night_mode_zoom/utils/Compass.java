package com.obvevia.militarygps.night_mode_zoom.utils;

import android.content.Context;
import android.widget.TextView;

import com.obvevia.militarygps.common.SensorCompass;

import java.util.Locale;

/**
 * The sensor compass shown on the views it was given: the compass strip turns to the azimuth and
 * the text shows the degrees, followed by the compass point when asked.
 */
public class Compass extends SensorCompass {

    private CompassView compassView;
    private TextView azimuthTextView;
    private boolean showHeadingSymbol;

    public Compass(Context context) {
        super(context);
    }

    public void setArrowImageView(CompassView compassView) {
        this.compassView = compassView;
    }

    public void setAzimuthTextView(TextView azimuthTextView, boolean showHeadingSymbol) {
        this.azimuthTextView = azimuthTextView;
        this.showHeadingSymbol = showHeadingSymbol;
    }

    @Override
    protected void onNewAzimuth(float azimuth) {
        if (compassView != null) compassView.setDegrees(azimuth);
        if (azimuthTextView != null) {
            String text = String.format(Locale.US, "%d°", (int) azimuth);
            if (showHeadingSymbol) text += " " + UnitConverter.headingSymbol((int) azimuth);
            azimuthTextView.setText(text);
        }
    }
}
