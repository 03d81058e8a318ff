/*
 * Listens to the platform LocationManager while in the foreground and writes each fix into the
 * seven value TextViews, using CoordinateConverter's formats. Each fix is also put into the
 * WorldGPSAppManager instance's fields, and onCreate reads those fields to show the last known
 * position, with a status note, until a fresh fix arrives. Copy and share build their text from
 * what the TextViews show, label each line from a string array, and show a toast instead until a
 * position exists. Updates start in onResume or after a permission answer and stop in onPause.
 */
package com.obvevia.militarygps.world_gps_coordinates;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.world_gps_coordinates.utilities.CoordinateConverter;

/**
 * The current position in the seven coordinate formats, with copy and share of the text. The last
 * position shown is kept in WorldGPSAppManager and shown again when the screen opens.
 */
public class WorldGPSCoordinatesMainActivity extends AppCompatActivity implements LocationListener {

    /**
     * onRequestPermissionsResult compares against this code before it retries the updates.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    private LocationManager locationManager;
    private TextView txtStatus;
    /**
     * The index order is the format order: 0 is decimal degrees, 1 the micro form, 2 decimal
     * minutes, 3 degrees-minutes-seconds, 4 the decimal minute-seconds form, 5 UTM and 6 MGRS.
     * show() and the label array in coordinatesText rely on it.
     */
    private final TextView[] values = new TextView[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.world_gps_coordinates_activity_main);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        txtStatus = findViewById(R.id.txtStatus);
        // The order of these ids sets the index of each view in values.
        int[] ids = {R.id.txtDecDegs, R.id.txtDecDegsMicro, R.id.txtDecMins, R.id.txtDegMinSecs,
                R.id.txtDecMinSecs, R.id.txtUtm, R.id.txtMgrs};
        for (int i = 0; i < ids.length; i++) values[i] = findViewById(ids[i]);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnCopy).setOnClickListener(v -> copy());
        findViewById(R.id.btnShare).setOnClickListener(v -> share());

        WorldGPSAppManager manager = WorldGPSAppManager.getInstance();
        // hasPosition is set by onLocationChanged or by the manager's load(). Without it, the
        // fields stay blank until the first fix.
        if (manager.hasPosition) {
            show(manager.latitude, manager.longitude);
            txtStatus.setText(R.string.world_gps_coordinates_last_position);
        }
        // Only fine location is requested, and it is the same permission startLocationUpdates
        // checks.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This removes every provider registration for this listener, so no fixes arrive while the
        // activity is paused.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This runs whatever the answer was; if the permission was refused, startLocationUpdates
        // returns without doing anything.
        if (requestCode == LOCATION_PERMISSION_REQUEST) startLocationUpdates();
    }

    ////////////////////////////////////////////// Location //////////////////////////////////////////////

    private void startLocationUpdates() {
        // Without fine location nothing is requested, and the screen keeps the stored position or
        // stays blank.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // GPS and network both report to this listener, and a fix from either one overwrites
            // the other. With a minimum time of 1000 ms and a minimum distance of 0 m, each
            // provider delivers at most about one fix per second, however little the position
            // changes.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // getAllProviders also lists disabled providers, so this skips only providers the
                // device does not have at all.
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, this);
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        WorldGPSAppManager manager = WorldGPSAppManager.getInstance();
        // Only the in-memory instance is updated here; nothing in this class calls save().
        manager.hasPosition = true;
        manager.latitude = location.getLatitude();
        manager.longitude = location.getLongitude();
        show(manager.latitude, manager.longitude);
        txtStatus.setText(R.string.world_gps_coordinates_current_position);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    ////////////////////////////////////////////// Formats //////////////////////////////////////////////

    private void show(double lat, double lng) {
        values[0].setText(CoordinateConverter.decDegs(lat) + ", " + CoordinateConverter.decDegs(lng));
        // The boolean is true for the latitude and false for the longitude, and the same holds for
        // the other per-axis formats below.
        values[1].setText(CoordinateConverter.decDegsMicro(lat, true) + ", " + CoordinateConverter.decDegsMicro(lng, false));
        values[2].setText(CoordinateConverter.decMins(lat, true) + ", " + CoordinateConverter.decMins(lng, false));
        values[3].setText(CoordinateConverter.degMinSecs(lat, true) + ", " + CoordinateConverter.degMinSecs(lng, false));
        values[4].setText(CoordinateConverter.decMinSecs(lat, true) + ", " + CoordinateConverter.decMinSecs(lng, false));
        values[5].setText(CoordinateConverter.utmFromLatLon(lat, lng));
        values[6].setText(CoordinateConverter.mgrsFromLatLon(lat, lng));
    }

    /** Every format, one per line, each after its label; empty before the first position. */
    private String coordinatesText() {
        // This checks the manager's flag rather than the views, so the text stays empty until a
        // fix arrives or a loaded position exists.
        if (!WorldGPSAppManager.getInstance().hasPosition) return "";
        // The array must have at least seven entries, one per value view, or labels[i] throws.
        String[] labels = getResources().getStringArray(R.array.world_gps_coordinates_formats);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            text.append(labels[i]).append(": ").append(values[i].getText()).append('\n');
        }
        // trim removes the trailing newline after the last format line.
        return text.toString().trim();
    }

    private void copy() {
        String text = coordinatesText();
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.world_gps_coordinates_no_position, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.world_gps_coordinates), text));
        Toast.makeText(this, R.string.world_gps_coordinates_copied, Toast.LENGTH_SHORT).show();
    }

    private void share() {
        String text = coordinatesText();
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.world_gps_coordinates_no_position, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser is shown every time, so the user picks the receiving app.
        startActivity(Intent.createChooser(intent, getString(R.string.world_gps_coordinates_share)));
    }
}
