/*
 * Shows the newest location fix as an altitude in metres or feet and a latitude and longitude in
 * one of three text formats, both chosen through AltimeterAppManager. onResume rescans the
 * altimeter's photo folder, redraws the last fix with the current settings and subscribes this
 * activity to GPS and network updates; onPause unsubscribes it. Each fix replaces lastLocation and
 * is drawn at once. The photos button opens the photo view at the remembered position, and that
 * screen's result updates it.
 */
package com.obvevia.militarygps.altimeter_geotracker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.altimeter_geotracker.utils.AltimeterAppManager;
import com.obvevia.militarygps.altimeter_geotracker.utils.AltimeterFileManager;
import com.obvevia.militarygps.gps_stamp_camera.utils.CoordinateConverter;
import com.obvevia.militarygps.gps_stamp_camera.utils.UnitConverter;

import java.util.Locale;

/**
 * The altitude of the latest location fix, in metres or feet, and the position in the chosen
 * coordinate format; opens the settings and, when the altimeter's folder holds files, the photo view.
 */
public class AltimeterMainActivity extends AppCompatActivity implements LocationListener {

    /**
     * Tags the photo view launch so onActivityResult can pick out its result.
     */
    private static final int PHOTO_VIEW_REQUEST = 1;

    private LocationManager locationManager;
    private TextView txtAltitude, txtLat, txtLng;
    private View btnPhotos;
    /**
     * Null until the first fix; it survives pause and resume but not a new instance of the
     * activity.
     */
    private Location lastLocation;
    /**
     * Index to reopen the photo view at, set from that screen's newPosition result.
     */
    private int photoPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.altimeter_activity_main);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        txtAltitude = findViewById(R.id.txtAltitude);
        txtLat = findViewById(R.id.txtLat);
        txtLng = findViewById(R.id.txtLng);
        btnPhotos = findViewById(R.id.btnPhotos);

        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, AltimeterSettingsActivity.class)));
        btnPhotos.setOnClickListener(v -> {
            Intent intent = new Intent(this, AltimeterPhotoViewActivity.class);
            // Clamped to the last file: position 7 with 5 files opens index 4. With no files this
            // gives -1, but onResume hides the button then.
            intent.putExtra("pos", Math.min(photoPosition, AltimeterFileManager.getInstance().getFilesCount() - 1));
            startActivityForResult(intent, PHOTO_VIEW_REQUEST);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings and the photo view may have changed units, format or files meanwhile.
        AltimeterFileManager.getInstance().initPhotosPaths();
        btnPhotos.setVisibility(AltimeterFileManager.getInstance().getFilesCount() > 0 ? View.VISIBLE : View.GONE);
        // Before any fix this returns at once and the labels keep their layout text.
        showLocation();
        // Without fine location permission no updates are requested, and the screen stays on the
        // last fix, if any.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    // Providers the device lacks are skipped, since requesting an unknown provider
                    // throws.
                    if (locationManager.getAllProviders().contains(provider)) {
                        // At most one update a second per provider, with no minimum distance; both
                        // providers feed the same callback, so the latest fix of either is shown.
                        locationManager.requestLocationUpdates(provider, 1000, 0, this);
                    }
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no updates arrive while paused.
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO_VIEW_REQUEST && resultCode == RESULT_OK && data != null) {
            // A missing extra resets the position to 0.
            photoPosition = data.getIntExtra("newPosition", 0);
        }
    }

    ////////////////////////////////////////////// Location //////////////////////////////////////////////

    @Override
    public void onLocationChanged(@NonNull Location location) {
        lastLocation = location;
        showLocation();
    }

    /**
     * The status and provider callbacks are empty: only new fixes change the display.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    /** cordType: 0 degrees, minutes and seconds; 1 decimal degrees; 2 degrees and decimal minutes. */
    private void showLocation() {
        if (lastLocation == null) return;
        AltimeterAppManager manager = AltimeterAppManager.getInstance();
        double altitude = lastLocation.getAltitude();
        // %.0f rounds to whole units, with Locale.US fixing the digits whatever the device locale:
        // 1234.6 m shows as "1235 m", and in feet the value is converted before rounding.
        txtAltitude.setText(manager.isMetric
                ? String.format(Locale.US, "%.0f m", altitude)
                : String.format(Locale.US, "%.0f ft", UnitConverter.meterToFeet(altitude)));
        double lat = lastLocation.getLatitude(), lng = lastLocation.getLongitude();
        // Any cordType other than 1 or 2 falls through to degrees, minutes and seconds; latitude
        // calls pass true and longitude calls pass false.
        if (manager.cordType == 1) {
            txtLat.setText(CoordinateConverter.decDegs(lat));
            txtLng.setText(CoordinateConverter.decDegs(lng));
        } else if (manager.cordType == 2) {
            txtLat.setText(CoordinateConverter.decMins(lat, true));
            txtLng.setText(CoordinateConverter.decMins(lng, false));
        } else {
            txtLat.setText(CoordinateConverter.degMinSecs(lat, true));
            txtLng.setText(CoordinateConverter.degMinSecs(lng, false));
        }
    }
}
