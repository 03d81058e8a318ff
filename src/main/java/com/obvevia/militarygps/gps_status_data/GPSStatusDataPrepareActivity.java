/*
 * Hosts the GPS status screens and passes messages between them. onCreate first builds a
 * TaskScheduler, which follows this activity's lifecycle, and observes its LiveData. Fragments and
 * dialogs post TaskInfo messages through scheduleTask. The observer here handles only the toast,
 * share and satellites-dialog messages; the other messages (fixes, PermissionGranted, Save,
 * GPSDisabled) are read by other observers of getTaskInfoForObserve. GPS updates start on each
 * resume and when permission is granted, and stop on pause, and every fix is posted as
 * UpdateLocationInfo. Fragments are found again by tag, so after the activity is recreated they
 * are reused rather than added twice.
 */
package com.obvevia.militarygps.gps_status_data;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_status_data.common.CommonUtility;
import com.obvevia.militarygps.gps_status_data.common.Enums;
import com.obvevia.militarygps.gps_status_data.common.Methods;
import com.obvevia.militarygps.gps_status_data.map.MapFrg;
import com.obvevia.militarygps.gps_status_data.model.SatelliteInfo;
import com.obvevia.militarygps.gps_status_data.model.TaskInfo;
import com.obvevia.militarygps.gps_status_data.observer.TaskScheduler;
import com.obvevia.militarygps.gps_status_data.preferences.ConfigSettings;
import com.obvevia.militarygps.gps_status_data.satellites.SatellitesFrg;

import java.util.ArrayList;
import java.util.List;

/**
 * GPS status data: hosts the satellites screen and the map page (map, coordinates, GPS info) and
 * swaps them; carries the messages between them and its dialogs; feeds the fix to the map page.
 */
public class GPSStatusDataPrepareActivity extends AppCompatActivity {

    /**
     * Opened once in initUtilities, and the same editor is reused for every write.
     */
    public SharedPreferences SharedPrefs;
    public SharedPreferences.Editor SharedPrefsEditor;

    /**
     * Created once in initUtilities, each with this activity as its context; CommonUtility reads
     * configSettings and calls scheduleTask through that reference.
     */
    public ConfigSettings configSettings;
    public Methods methods;
    public CommonUtility commonUtility;

    /**
     * Constellation filters, copied from configSettings by the satellites screen.
     */
    public boolean gpsEnabled = true, sbasEnabled = true, glonasEnabled = true, qzssEnabled = true,
            beidouEnabled = true, galileoEnabled = true, irnssEnabled = true, unknownEnabled = true;
    /**
     * PRNs of the legacy GpsStatus (before API 24), which gives no constellation: GPS 1-32, SBAS
     * 33-64 (NMEA numbers of PRN 120-151), GLONASS 65-96, QZSS 193-200.
     */
    public List<Integer> gpsSatelPrn = range(1, 32), sbasSatelPrn = range(33, 64), glonasSatelPrn = range(65, 96), qzsSatelPrn = range(193, 200);

    /**
     * satellitesFrg is looked up or created in onCreate; mapFrg stays null until the map button is
     * first pressed or until the fragment manager restores it.
     */
    private SatellitesFrg satellitesFrg;
    private MapFrg mapFrg;

    /**
     * Observes this activity's lifecycle and owns the LiveData that every message passes through.
     */
    private TaskScheduler<TaskInfo> taskScheduler;
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * Fetched again on every initUtilities call; the calls that use it sit inside try blocks.
     */
    private LocationManager locationManager;

    /**
     * Matched in onRequestPermissionsResult to recognise this activity's own location request.
     */
    public static final int LOCATION_REQUEST_CODE = 101;

    /**
     * Both ends are included: range(1, 32) holds the 32 values 1 through 32.
     */
    private static List<Integer> range(int first, int last) {
        List<Integer> prns = new ArrayList<>();
        for (int prn = first; prn <= last; prn++)
            prns.add(prn);
        return prns;
    }

    /**
     * Before initUtilities has created the scheduler the message is dropped silently; any
     * exception is only logged.
     */
    public void scheduleTask(Enums.LiveDataMsg liveDataMsg, Object obj) {
        try {
            if (taskScheduler != null) {
                taskScheduler.scheduleTask(new TaskInfo(liveDataMsg, obj));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Returns null until the scheduler exists, so callers must check for null.
     */
    public LiveData<TaskInfo> getTaskInfoForObserve() {
        if (taskScheduler != null) {
            return taskScheduler.getAppTask();
        }
        return null;
    }

    /**
     * Each case casts data to the type its sender used, and a mismatch throws ClassCastException,
     * which is logged. Messages not listed here fall through and do nothing in this observer.
     */
    Observer<TaskInfo> taskInfoObserver = info -> {
        try {
            switch (info.liveDataMsg) {
                case ShowToastMsg:
                    Toast.makeText(GPSStatusDataPrepareActivity.this, (String) info.data, Toast.LENGTH_SHORT).show();
                    break;
                case Share:
                    share((String) info.data);
                    break;
                case UpdateSatelDialogSatelInfo:
                    commonUtility.updateSatelDialogSatelInfo((ArrayList<SatelliteInfo>) info.data);
                    break;
                case UpdateSatelDialogDeclinAccurInfo:
                    commonUtility.updateSatelDialogDeclinAccurInfo((Object[]) info.data);
                    break;
                case UpdateSatelDialogDopInfo:
                    commonUtility.updateSatelDialogDopInfo((Object[]) info.data);
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    };

    /**
     * Only fixes matter here; each one is posted for the map page, and the provider callbacks are
     * left empty.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            scheduleTask(Enums.LiveDataMsg.UpdateLocationInfo, location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // initUtilities runs before the fragment is added with commitNow, so the scheduler and
            // its LiveData already exist while the fragment attaches.
            setContentView(R.layout.gps_status_data_activity_prepare);
            initUtilities();
            // The satellites screen is shown at once; it listens as soon as permission is granted.
            satellitesFrg = (SatellitesFrg) getSupportFragmentManager().findFragmentByTag("satellitesFrg");
            // After recreation the fragment manager has restored any fragment that had been added,
            // so a new satellites fragment is made only when none is found.
            mapFrg = (MapFrg) getSupportFragmentManager().findFragmentByTag("mapFrg");
            if (satellitesFrg == null) {
                satellitesFrg = new SatellitesFrg();
                getSupportFragmentManager().beginTransaction().add(R.id.gpsStatusDataFragmentContainer, satellitesFrg, "satellitesFrg").commitNow();
            }
            // If permission is already granted, nothing is asked and onResume starts the updates.
            checkLocationPermissions();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void initUtilities() {
        try {
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler<>();
                // Registering it lets the scheduler follow this activity's lifecycle states.
                getLifecycle().addObserver(taskScheduler);
            }
            if (taskInfoChanged == null) {
                taskInfoChanged = taskScheduler.getAppTask();
                // With this activity as the owner, LiveData delivers only while the activity is
                // started and drops the observer when it is destroyed.
                taskInfoChanged.observe(this, taskInfoObserver);
            }
            if (SharedPrefs == null) {
                SharedPrefs = getSharedPreferences(getString(R.string.preference_file_key_gps_status_data), Context.MODE_PRIVATE);
                SharedPrefsEditor = SharedPrefs.edit();
            }
            if (configSettings == null) {
                configSettings = new ConfigSettings(this);
            }
            if (methods == null) {
                methods = new Methods(this);
            }
            if (commonUtility == null) {
                commonUtility = new CommonUtility(this);
            }
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void checkLocationPermissions() {
        try {
            // Only fine location is checked, but coarse is requested along with it; the answer
            // arrives in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Only the first result, fine location, decides; a refusal leaves updates off and
            // sends nothing.
            if (requestCode == LOCATION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Updates start before PermissionGranted is sent, so the last known fix is queued
                // ahead of that message.
                startLocationUpdates();
                scheduleTask(Enums.LiveDataMsg.PermissionGranted, null);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before permission is granted this returns early. Calling it again with the same listener
        // replaces the earlier registration rather than adding a second one.
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stops GPS while the activity is not in front; a later resume registers again.
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    ////////////////////////////////////////////// Location //////////////////////////////////////////////

    /**
     * Every GPS fix goes to the map page as UpdateLocationInfo; the last known one first.
     */
    private void startLocationUpdates() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;
            // Sends the last known GPS fix first, when there is one, so the map page has a
            // position before the first new fix; it is null if GPS has never had a fix.
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null)
                scheduleTask(Enums.LiveDataMsg.UpdateLocationInfo, lastLocation);
            // Asks for fixes about one second apart with no minimum distance, so the position
            // updates even when standing still.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    ////////////////////////////////////////////// Screens //////////////////////////////////////////////

    /**
     * The satellites screen's map button shows the map page; any other view (the map page's
     * satellites button) shows the satellites screen again. The hidden one keeps its state.
     */
    public void showFragment(View view) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The satellites screen is the default target; only the map button changes it.
            Fragment shown = satellitesFrg;
            if (view.getId() == R.id.satelLitesMapBtn) {
                if (mapFrg == null) {
                    mapFrg = new MapFrg();
                    // The map page is created and added only once, inside the same transaction
                    // that hides the satellites screen.
                    transaction.add(R.id.gpsStatusDataFragmentContainer, mapFrg, "mapFrg");
                }
                transaction.hide(satellitesFrg);
                shown = mapFrg;
            } else if (mapFrg != null) {
                // When the map page was never created there is nothing to hide, and showing the
                // already visible satellites screen changes nothing.
                transaction.hide(mapFrg);
            }
            // commitAllowingStateLoss does not throw when the state has already been saved, but a
            // switch made after that point can be lost if the activity is recreated.
            transaction.show(shown).commitAllowingStateLoss();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The decor view never has the map button's id, so passing it takes the branch that
            // returns to the satellites screen; back on the map page therefore goes back to
            // satellites instead of closing the activity.
            if (mapFrg != null && mapFrg.isVisible()) {
                showFragment(getWindow().getDecorView());
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void share(String text) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            // The chooser lets the user pick any app that accepts plain text.
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
