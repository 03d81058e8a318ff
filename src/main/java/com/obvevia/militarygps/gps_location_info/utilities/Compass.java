package com.obvevia.militarygps.gps_location_info.utilities;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.widget.TextView;

import com.obvevia.militarygps.common.SensorCompass;

import java.util.Locale;

/**
 * The sensor compass with true north once a geomagnetic field is known: besides the arrow, the
 * azimuth text shows degrees and the heading text the compass point.
 */
public class Compass extends SensorCompass {

    private TextView azimuthTextView, headingTextView;

    public Compass(Context context) {
        super(context);
    }

    public void setAzimuthTextView(TextView azimuthTextView) {
        this.azimuthTextView = azimuthTextView;
    }

    public void setHeadingTextView(TextView headingTextView) {
        this.headingTextView = headingTextView;
    }

    @Override
    protected void onNewAzimuth(float azimuth) {
        if (azimuthTextView != null) azimuthTextView.setText(String.format(Locale.US, "%d°", (int) azimuth));
        if (headingTextView != null) headingTextView.setText(UnitConverter.headingSymbol((int) azimuth));
    }

    /** Degrees added to the magnetic azimuth: the declination of the last fix, once known. */
    @Override
    protected float declination() {
        GeomagneticField field = GPSLocationInfoAppManager.getInstance().geomagneticField;
        return field == null ? 0f : field.getDeclination();
    }
}
