/*
 * Hosts a camera-and-location screen that swaps fragments in and out of one container and keeps
 * the helper objects and preferences those screens share. On first launch it asks for fine
 * location, coarse location and camera permission, and shows the main fragment only once all three
 * are granted. Fragments are chosen by tag name, cached in fields and pushed onto the back stack
 * with slide animations. A broadcast receiver shows or hides a GPS prompt as the GPS provider is
 * switched. Messages pass through a lifecycle-aware scheduler's LiveData, and a second back press
 * within two seconds exits.
 */
package com.obvevia.militarygps.geo_camera_viewfinder;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.common.CommonUtility;
import com.obvevia.militarygps.geo_camera_viewfinder.common.FileManager;
import com.obvevia.militarygps.geo_camera_viewfinder.common.Methods;
import com.obvevia.militarygps.geo_camera_viewfinder.coordinates.CoordinatesFrg;
import com.obvevia.militarygps.geo_camera_viewfinder.gallery.GalleryFrg;
import com.obvevia.militarygps.geo_camera_viewfinder.main.MainFrg;
import com.obvevia.militarygps.geo_camera_viewfinder.model.Enums;
import com.obvevia.militarygps.geo_camera_viewfinder.model.TaskInfo;
import com.obvevia.militarygps.geo_camera_viewfinder.observer.TaskScheduler;
import com.obvevia.militarygps.geo_camera_viewfinder.photo_view.PhotoViewFrg;
import com.obvevia.militarygps.geo_camera_viewfinder.preferences.ConfigSettings;
import com.obvevia.militarygps.geo_camera_viewfinder.sensor.SensorFrg;
import com.obvevia.militarygps.geo_camera_viewfinder.settings.SettingsFrg;

public class GeoCameraPrepareActivity extends AppCompatActivity {

    /**
     * Opened in initUtilities from the file key held in a string resource; the editor is created
     * at the same moment and then reused.
     */
    public SharedPreferences SharedPrefs;
    public SharedPreferences.Editor SharedPrefsEditor;

    /**
     * Each helper is built once in initUtilities with this activity as its context, and stays null
     * until onCreate has called it.
     */
    public ConfigSettings configSettings;
    public Methods methods;
    public CommonUtility commonUtility;
    public FileManager fileManager;

    /**
     * Cached so that commitFragment reuses one instance per screen; onCreate re-reads them by tag
     * after a recreation.
     */
    public MainFrg mainFrg;
    private SettingsFrg settingsFrg;
    private SensorFrg sensorFrg;
    private CoordinatesFrg coordinatesFrg;
    private GalleryFrg galleryFrg;
    public PhotoViewFrg photoViewFrg;

    /**
     * Handed to the photo view fragment; stays -1 until the two-argument commitFragment stores a
     * position.
     */
    private int selectedPhotoPosition = -1;

    private TaskScheduler taskScheduler;
    /**
     * Taken from the scheduler and observed with this activity as lifecycle owner.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    public static final int CAMERA_REQUEST_CODE = 100;


    /**
     * On any provider change it rechecks the GPS provider alone: when GPS is off the enable dialog
     * is shown, and when it is on the dialog is hidden.
     */
    private BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    commonUtility.showGPSEnableDialog();
                } else {
                    commonUtility.hideGPSEnableDialog();
                }
            }
        }
    };

    /**
     * Wraps the message and its payload in a TaskInfo. Before initUtilities has created the
     * scheduler the call does nothing, and any exception is recorded rather than thrown.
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
     * Registered in initUtilities; LiveData delivers to it only while the activity is at least
     * started.
     */
    Observer<TaskInfo> taskInfoObserver = info -> {
        try {
            // No message types are handled here.
            switch (info.liveDataMsg) {
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    };


    /**
     * Returns null until the scheduler exists, so callers must check before observing.
     */
    public LiveData<TaskInfo> getTaskInfoForObserve() {
        if (taskScheduler != null) {
            return taskScheduler.getAppTask();
        }
        return null;
    }

    /**
     * Click handler whose view tag must hold an Integer position. A view without such a tag, or a
     * call before the coordinates fragment exists, throws inside the try and is only recorded.
     */
    public void onCoordinateSelected(View view) {
        try {
            int position = (Integer) view.getTag();
            coordinatesFrg.coordinateSelected(position);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Same contract as onCoordinateSelected: the view's Integer tag is unboxed and passed to the
     * gallery fragment.
     */
    public void onPhotoSelected(View view) {
        try {
            galleryFrg.photoSelected((Integer) view.getTag());
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.geocamera_activity_prepare);

            // setNavigationBarColor exists only from API 21, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(GeoCameraPrepareActivity.this, R.color.black));
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            initUtilities();

            // initUtilities must run first: updateScreenState reads configSettings and the
            // receiver calls commonUtility, and both are null until then. After a recreation the
            // fragment manager has brought the fragments back: the fields point at them again and
            // no second main fragment is committed.
            FragmentManager fragmentManager = getSupportFragmentManager();
            mainFrg = (MainFrg) fragmentManager.findFragmentByTag("mainFrg");
            settingsFrg = (SettingsFrg) fragmentManager.findFragmentByTag("settingsFrg");
            sensorFrg = (SensorFrg) fragmentManager.findFragmentByTag("sensorFrg");
            coordinatesFrg = (CoordinatesFrg) fragmentManager.findFragmentByTag("coordinatesFrg");
            galleryFrg = (GalleryFrg) fragmentManager.findFragmentByTag("galleryFrg");
            photoViewFrg = (PhotoViewFrg) fragmentManager.findFragmentByTag("photoViewFrg");
            // The permission check runs only on first creation, and it is what commits the main
            // fragment; after a recreation the restored fragment is shown instead.
            if (mainFrg == null) {
                checkLocationPermissions();
            }
            updateScreenState();

            IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            intentFilter.addAction("android.intent.action.PROVIDER_CHANGED");
            registerReceiver(gpsSwitchStateReceiver, intentFilter);

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Registered in onCreate, so each recreation registers it once more.
            unregisterReceiver(gpsSwitchStateReceiver);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    /**
     * Each member is created only while still null, so repeated calls keep the existing instances.
     * The scheduler comes first because the LiveData is taken from it, and it joins the activity
     * lifecycle as an observer.
     */
    private void initUtilities() {
        try {
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                getLifecycle().addObserver(taskScheduler);
            }

            if (taskInfoChanged == null) {
                taskInfoChanged = taskScheduler.getAppTask();
                taskInfoChanged.observe(this, taskInfoObserver);
            }

            if (SharedPrefs == null) {
                SharedPrefs = getSharedPreferences(getString(R.string.preference_file_key_geocamera), Context.MODE_PRIVATE);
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

            if (fileManager == null) {
                fileManager = new FileManager(this);
                // Photo paths are set up right after the file manager is built, so later callers
                // can rely on them.
                fileManager.initPhotosPaths();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    /**
     * If any one of the three permissions is missing, all three are requested together under code
     * 101. When all are already granted the main fragment is committed at once.
     */
    private void checkLocationPermissions() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_DENIED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA}, 101);
            } else {
                commitFragment("mainFrg");
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 101) {
                // Results follow the request order: fine, coarse, camera. For example {GRANTED,
                // GRANTED, DENIED} closes every activity in this task through finishAffinity. An
                // empty array, as when the request is interrupted, matches neither branch and
                // nothing happens.
                if ((grantResults.length > 0) && ((grantResults[0] != PackageManager.PERMISSION_GRANTED)
                        || (grantResults[1] != PackageManager.PERMISSION_GRANTED)
                        || (grantResults[2] != PackageManager.PERMISSION_GRANTED))) {
                    finishAffinity();
                    // Permission Denied
                } else if (grantResults.length > 0) {
                    commitFragment("mainFrg");
                    // Permission granted
                }
                return;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    /**
     * Stores the position before delegating so the photoViewFrg case can pass it on; for other
     * names the stored value just waits for a later photo view.
     */
    public void commitFragment(String frgName, int photoPosition) {
        try {
            selectedPhotoPosition = photoPosition;
            commitFragment(frgName);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * A name that matches no case commits nothing.
     */
    public void commitFragment(String frgName) {
        try {
            switch (frgName) {
                case "mainFrg":
                    if (mainFrg == null) {
                        mainFrg = new MainFrg();
                    }
                    commitFragment(mainFrg, "mainFrg");
                    break;

                case "settingsFrg":
                    if (settingsFrg == null) {
                        settingsFrg = new SettingsFrg();
                    }
                    commitFragment(settingsFrg, "settingsFrg");
                    break;

                case "sensorFrg":
                    if (sensorFrg == null) {
                        sensorFrg = new SensorFrg();
                    }
                    commitFragment(sensorFrg, "sensorFrg");
                    break;

                case "coordinatesFrg":
                    if (coordinatesFrg == null) {
                        coordinatesFrg = new CoordinatesFrg();
                    }
                    commitFragment(coordinatesFrg, "coordinatesFrg");
                    break;

                case "galleryFrg":
                    if (galleryFrg == null) {
                        galleryFrg = new GalleryFrg();
                    }
                    commitFragment(galleryFrg, "galleryFrg");
                    break;

                case "photoViewFrg":
                    if (photoViewFrg == null) {
                        photoViewFrg = new PhotoViewFrg();
                    }
                    // Set before every commit, so a reused instance shows the latest selection.
                    photoViewFrg.setSelectedPhotoPosition(selectedPhotoPosition);
                    commitFragment(photoViewFrg, "photoViewFrg");
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    /**
     * Replace swaps out whatever the container holds, and the back-stack entry lets back restore
     * the previous fragment with the reverse pair of animations. commitAllowingStateLoss lets the
     * commit go through even after state is saved, though such a change may be missing after a
     * restore.
     */
    private void commitFragment(Fragment fragment, String fragmentTag) {
        try {
            FragmentManager childFragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right);
            fragmentTransaction.replace(R.id.mainFragmentContainer, fragment, fragmentTag);
            fragmentTransaction.addToBackStack(fragment.toString()).commitAllowingStateLoss();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    /**
     * Reapplies the stored keep-screen-on setting each time it is called: the window flag is added
     * when it is true and cleared when it is false.
     */
    public void updateScreenState() {
        try {
            if (configSettings.getScreen()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    /**
     * Sends the path string as plain text through a chooser titled "Share via", so the receiving
     * app gets the text and not the file.
     */
    public void share(String photoPath) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, photoPath);
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * An smsto URI with no number opens a messaging app with only the body filled in.
     */
    public void sms(String smsBody) {
        try {
            Uri uri = Uri.parse("smsto:");
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", smsBody);
            startActivity(smsIntent);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Double-back exit state. The first press sets the flag, and the runnable clears it again 2000
     * ms later on the main thread.
     */
    private boolean isBackClicked = false;
    private Handler handler = new Handler();
    private Runnable runnable = () -> isBackClicked = false;

    @Override
    public void onBackPressed() {
        try {
            // Every commit adds a back-stack entry, so a count of 1 or less means only the first
            // screen is left. With count 1 the first press shows the toast, and a second press
            // within 2000 ms finishes the activity. With count 2 the press just pops back to the
            // previous fragment.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                if (!isBackClicked) {
                    isBackClicked = true;
                    Toast.makeText(GeoCameraPrepareActivity.this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                    handler.postDelayed(runnable, 2000);
                } else {
                    finish();
                }
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
