/*
 * Builds a hub screen with two three-column tile grids (nine free entries and six paid ones), two
 * standalone image buttons and a billing layout, and starts the matching activity when one is
 * tapped. onCreate fills both grids first. It then calls initUtilities, which creates the
 * preferences, ConfigSettings, the TaskScheduler and the billing adapter, and finally queues a
 * CheckPurchases task. Results come back as AppTaskInfo values on the scheduler's LiveData, where
 * taskInfoObserver stores the annual-subscription flag and shows or hides the billing layout.
 * While taskScheduler is null, scheduleTask does nothing, so tasks queued before initUtilities are
 * dropped.
 */
package com.obvevia.militarygps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.altimeter_geotracker.AltimeterSplashActivity;
import com.obvevia.militarygps.binoculars.BinocularsSplashActivity;
import com.obvevia.militarygps.digital_compass.DigitalCompassSplashActivity;
import com.obvevia.militarygps.direction_camera.DirectionCameraPrepareActivity;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.obvevia.militarygps.gps_location_info.GPSLocationInfoMainActivity;
import com.obvevia.militarygps.gps_stamp_camera.GPSStampCameraSplashActivity;
import com.obvevia.militarygps.gps_status_data.GPSStatusDataPrepareActivity;
import com.obvevia.militarygps.health_care.HealthCareSplashActivity;
import com.obvevia.militarygps.measure_map.areacalculator.ui.activity.MeasureMapMainActivity;
import com.obvevia.militarygps.metal_detector.MetalDetectorMainActivity;
import com.obvevia.militarygps.model.AppInfo;
import com.obvevia.militarygps.model.AppTaskInfo;
import com.obvevia.militarygps.model.Enums;
import com.obvevia.militarygps.network_cell.NetworkCellMainActivity;
import com.obvevia.militarygps.night_mode_zoom.NightModeSplashActivity;
import com.obvevia.militarygps.observer.TaskScheduler;
import com.obvevia.militarygps.preferences.ConfigSettings;
import com.obvevia.militarygps.speedometer_gps_tools.SpeedometerSplashActivity;
import com.obvevia.militarygps.street_view.StreetViewPrepareActivity;
import com.obvevia.militarygps.way_points.WayPointsPrepareActivity;
import com.obvevia.militarygps.world_gps_coordinates.WorldGPSCoordinatesMainActivity;

import java.util.ArrayList;

/**
 * Serves as the OnClickListener for the measure-map image, the health-care image and the billing
 * layout. The two grids are handled separately by the public selection methods, which read a
 * number from the tapped view's tag.
 */
public class PrepareActivity extends AppCompatActivity implements View.OnClickListener {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private RecyclerView freeAppRecyclerView, paidAppRecyclerView;
    /**
     * Adapter for the free grid; it is given this activity, and showFreeApps replaces its whole
     * list.
     */
    private FreeAppRva freeAppRva;
    private PaidAppRva paidAppRva;
    private ImageView measureMapImg, healthCareImg;
    /**
     * Opened lazily in initUtilities from the file named by preference_file_key. The editor in the
     * next field is created at the same time, so both stay null until that call.
     */
    public SharedPreferences SharedPrefs;
    public SharedPreferences.Editor SharedPrefsEditor;
    /**
     * Created once in initUtilities and registered as a lifecycle observer of this activity. While
     * it is null, scheduleTask ignores requests and getTaskInfoForObserve returns null.
     */
    private TaskScheduler taskScheduler;
    /**
     * The scheduler's LiveData, kept so that initUtilities attaches taskInfoObserver only once
     * even if it runs again.
     */
    private LiveData<AppTaskInfo> taskInfoChanged;
    /**
     * Holds the stored annual-subscription flag. It is created in initUtilities, and onCreate
     * reads it right after that call, so it cannot be used earlier.
     */
    public ConfigSettings configSettings;
    /**
     * Billing layout that also acts as a button: tapping it queues SubscrToPro, and its visibility
     * follows the stored annual-subscription flag.
     */
    private ConstraintLayout billingLyt;
    /**
     * Created once in initUtilities and registered as a lifecycle observer; this class never calls
     * it directly.
     */
    private BillingAdapterPrepare billingAdapterSplash = null;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //--------------------------------ON FREE APP CLICK------------------------------------------//
    public void onFreeAppSelected(View view) {
        // The tag is unboxed from Integer, so a view without an Integer tag throws. The exception
        // is recorded and no screen opens. See openFreeApp for how each number maps to a screen.
        try {
            //---------------------------------------------------//
            openFreeApp((Integer) view.getTag());

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }




    ///////////////////////////////////////////////////////////////////////////////////////////////
    //--------------------------------ON PAID APP CLICK------------------------------------------//
    public void onpPaidAppSelected(View view) {
        // Same as onFreeAppSelected but for the paid grid, dispatching through openPaidApp.
        try {
            //---------------------------------------------------//
            openPaidApp((Integer) view.getTag());

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }




    ///////////////////////////////////////////////////////////////////////////////////////////////
    //-----------------------------SCHEDULER TASK OR EVENT---------------------------------------//
    public void scheduleTask(Enums.AppTaskName taskName, Object data) {
        // Wraps the name and optional payload in an AppTaskInfo and hands it to the scheduler.
        // Completion events such as CheckPurchasesDone are read back from the scheduler's LiveData
        // by taskInfoObserver.
        try {
            if (taskScheduler != null)
                taskScheduler.scheduleTask(new AppTaskInfo(taskName, data));

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }




    ///////////////////////////////////////////////////////////////////////////////////////////////
    //-------------------------------GET TASK/EVENT FOR OBSERVE----------------------------------//
    public LiveData<AppTaskInfo> getTaskInfoForObserve() {
        // Returns null until initUtilities has created the scheduler, so a caller must check for
        // null before observing.
        LiveData<AppTaskInfo> taskInfoData = null;

        if (taskScheduler != null)
            taskInfoData = taskScheduler.getAppTask();

        return taskInfoData;
    }




    ///////////////////////////////////////////////////////////////////////////////////////////////
    //--------------------------------------ON CREATE--------------------------------------------//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters. The grids need only resources and are filled first. The
        // visibility check and the CheckPurchases request need configSettings and taskScheduler,
        // which only initUtilities creates.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_prepare);

            Window window = getWindow();
            // Setting the navigation bar colour needs API 21, so older devices keep the default
            // colour.
            if (Build.VERSION.SDK_INT >= 21)
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black));

            //-------------------------------------------------------------------------//
            freeAppRva = new FreeAppRva(this);
            freeAppRecyclerView = findViewById(R.id.freeAppRecyclerView);
            // Three columns, with vertical scrolling turned off in the layout manager. The nine
            // free tiles therefore lay out as three rows, and the grid does not scroll them
            // itself.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            freeAppRecyclerView.setLayoutManager(gridLayoutManager);
            // Both spacing values come from the same dimension, and the int-int-int constructor
            // turns outer edges on. Every tile gets equal gaps, and the first row also gets top
            // spacing.
            freeAppRecyclerView.addItemDecoration(new SpacesItemDecoration(3, getResources().getDimensionPixelOffset(R.dimen.mrg_5_dp), getResources().getDimensionPixelOffset(R.dimen.mrg_5_dp)));
            freeAppRecyclerView.setAdapter(freeAppRva);

            //-------------------------------------------------------------------------//
            paidAppRva = new PaidAppRva(this);
            // Built the same way as the free grid; six paid tiles give two rows of three.
            paidAppRecyclerView = findViewById(R.id.paidAppRecyclerView);
            gridLayoutManager = new GridLayoutManager(this, 3) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            paidAppRecyclerView.setLayoutManager(gridLayoutManager);
            paidAppRecyclerView.addItemDecoration(new SpacesItemDecoration(3, getResources().getDimensionPixelOffset(R.dimen.mrg_5_dp), getResources().getDimensionPixelOffset(R.dimen.mrg_5_dp)));
            paidAppRecyclerView.setAdapter(paidAppRva);


            measureMapImg = findViewById(R.id.measureMapImg);
            healthCareImg = findViewById(R.id.healthCareImg);
            //-------------------------------------------------------------------------//
            measureMapImg.setOnClickListener(this);
            // Both images share this activity's onClick, which tells them apart by view id.
            healthCareImg.setOnClickListener(this);

            //-------------------------------------------------------------------------//
            showFreeApps();
            // Both adapters are filled before initUtilities, since they depend only on resources.
            showPaidApps();

            //-------------------------------------------------------------------------//
            initUtilities();

            //-------------------------------------------------------------------------//
            billingLyt = findViewById(R.id.prepareBillingLyt);
            // The visibility check below starts from the stored flag, so the layout is already
            // hidden for an annual subscriber before the CheckPurchases result arrives. It reads
            // configSettings, so it has to follow initUtilities.
            billingLyt.setOnClickListener(this);

            //-------------------------------------------------------------------------//
            if (configSettings.getSubscribeAnnually())
                billingLyt.setVisibility(View.GONE);

            //-------------------------------------------------------------------------//
            scheduleTask(Enums.AppTaskName.CheckPurchases, null);

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    /**
     * Reacts only to CheckPurchasesDone; every other task name falls to default and is ignored. A
     * String payload of exactly "annually" marks the user as an annual subscriber and hides the
     * billing layout. Any other String clears the flag and shows the layout. A non-String payload
     * such as null changes nothing.
     */
    Observer<AppTaskInfo> taskInfoObserver = (AppTaskInfo info) -> {
        try {
            switch (info.appTaskName) {
                case CheckPurchasesDone: {
                    if (info.data instanceof String) {
                        // The comparison is case-sensitive, so "Annually" counts as not
                        // subscribed.
                        if (((String) info.data).equals("annually")) {
                            configSettings.setSubscribeAnnually(true);
                            billingLyt.setVisibility(View.GONE);
                        } else {
                            configSettings.setSubscribeAnnually(false);
                            billingLyt.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }

                default:
                    break;
            }

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    };


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //---------------------------------INITIALIZE UTILITIES--------------------------------------//
    private void initUtilities() {
        // Each object is created only when its field is still null. Calling this again therefore
        // registers no duplicate lifecycle observers and no second LiveData observer.
        try {
            if (SharedPrefs == null) {
                // MODE_PRIVATE limits the file to this app.
                SharedPrefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPrefsEditor = SharedPrefs.edit();
            }

            //-------------------------------------------------------------------------//
            if (configSettings == null) {
                configSettings = new ConfigSettings(this);
            }

            //-------------------------------------------------------------------------//
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                getLifecycle().addObserver(taskScheduler);
            }

            //-------------------------------------------------------------------------//
            if (taskInfoChanged == null) {
                // Observing with this activity as owner means the observer runs only while the
                // activity is at least started. It is removed automatically when the activity is
                // destroyed.
                taskInfoChanged = taskScheduler.getAppTask();
                taskInfoChanged.observe(this, taskInfoObserver);
            }


            //-------------------------------------------------------------------------//
            if (billingAdapterSplash == null) {
                billingAdapterSplash = new BillingAdapterPrepare(this);
                getLifecycle().addObserver(billingAdapterSplash);
            }

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //-------------------------------FREE APP--------------------------------------------------//
    private void showFreeApps() {
        // Builds nine AppInfo entries, each an icon resource and a label. The first three labels
        // are literal strings; the rest come from string resources. openFreeApp numbers screens in
        // the same order: its default branch opens the first entry's screen, and cases 1 to 8 open
        // the next eight in turn. Reordering one without the other sends tiles to the wrong
        // screen.
        try {
            AppInfo tailCellApp = new AppInfo(R.drawable.tell_cell_icon, "NETWORK CELL MAP");
            AppInfo geoCameraViewfinderApp = new AppInfo(R.drawable.geo_camera_icon, "GEO CAMERA VIEWFINDER");
            AppInfo directionCameraApp = new AppInfo(R.drawable.direction_camera_icon, "DIRECTION CAMERA");
            AppInfo magnetometerEmfCamApp = new AppInfo(R.drawable.magnetometere_emf_cam_icon, getResources().getString(R.string.magnetometer_emf_cam));
            AppInfo worldGPSCoordinatesApp = new AppInfo(R.drawable.world_gps_coordinates_icon, getResources().getString(R.string.world_gps_coordinates));
            AppInfo nightModeZoomApp = new AppInfo(R.drawable.night_zoom_mode_icon, getResources().getString(R.string.night_mode_zoom));
            AppInfo gpsLocationInfoApp = new AppInfo(R.drawable.gps_location_info_icon, getResources().getString(R.string.gps_location_info));
            AppInfo altimeterGeoTrackerApp = new AppInfo(R.drawable.alitmeter_geotracker_icon, getResources().getString(R.string.altimeter_geo_tracker));
            AppInfo gpsStatusDataApp = new AppInfo(R.drawable.gps_status_data_icon, getResources().getString(R.string.gps_status_data));


            //-------------------------------------------------------------------------//
            ArrayList<AppInfo> appInfoList = new ArrayList<>();
            appInfoList.add(tailCellApp);
            appInfoList.add(geoCameraViewfinderApp);
            appInfoList.add(directionCameraApp);
            appInfoList.add(magnetometerEmfCamApp);
            appInfoList.add(worldGPSCoordinatesApp);
            appInfoList.add(nightModeZoomApp);
            appInfoList.add(gpsLocationInfoApp);
            appInfoList.add(altimeterGeoTrackerApp);
            appInfoList.add(gpsStatusDataApp);


            //-------------------------------------------------------------------------//
            freeAppRva.clear();
            // The adapter is cleared before adding, so calling this twice does not duplicate
            // tiles. notifyDataSetChanged then redraws the whole grid.
            freeAppRva.addAll(appInfoList);
            freeAppRva.notifyDataSetChanged();

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //-------------------------------PAID APP--------------------------------------------------//
    private void showPaidApps() {
        // Six paid entries, all labelled from string resources. As with the free list,
        // openPaidApp's default branch covers the first entry, and cases 1 to 5 cover the
        // remaining five in order.
        try {
            AppInfo gpsStampCameraApp = new AppInfo(R.drawable.gps_stamp_camera_icon, getResources().getString(R.string.gps_stamp_camera));
            AppInfo digitalCompassApp = new AppInfo(R.drawable.digital_compass_icon, getResources().getString(R.string.digital_compass));
            AppInfo wayPointsNavigationApp = new AppInfo(R.drawable.waypoint_navigation_icon, getResources().getString(R.string.waypoint_navigation));
            AppInfo binocularsImgprCamApp = new AppInfo(R.drawable.binoculars_imgpr_cam_icon, getResources().getString(R.string.binoculars_imgPr_cam));
            AppInfo streetViewDualMapApp = new AppInfo(R.drawable.street_view_dual_map_icon, getResources().getString(R.string.street_view_dual_map));
            AppInfo speedometerGpsToolsApp = new AppInfo(R.drawable.speedometer_gps_tools_icon, getResources().getString(R.string.speedometer_gps_tools));


            //-------------------------------------------------------------------------//
            ArrayList<AppInfo> appInfoList = new ArrayList<>();
            appInfoList.add(gpsStampCameraApp);
            appInfoList.add(digitalCompassApp);
            appInfoList.add(wayPointsNavigationApp);
            appInfoList.add(binocularsImgprCamApp);
            appInfoList.add(streetViewDualMapApp);
            appInfoList.add(speedometerGpsToolsApp);


            //-------------------------------------------------------------------------//
            paidAppRva.clear();
            paidAppRva.addAll(appInfoList);
            paidAppRva.notifyDataSetChanged();

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //-----------------------------OPEN  FREE APP------------------------------------------//
    private void openFreeApp(int whichApp) {
        // Picks the target activity by number and starts it from this activity. Any value outside
        // 1 to 8, including 0, negatives and larger numbers, falls to default. For example, 9
        // opens NetworkCellMainActivity instead of failing.
        try {
            Intent intent;
            switch (whichApp) {
                case 1: {
                    //------------------------------SHOW GEOCAMERA---------------------------------//
                    intent = new Intent(PrepareActivity.this, GeoCameraPrepareActivity.class);
                    break;
                }

                case 2: {
                    //------------------------------SHOW DIRECTION CAMERA---------------------------------//
                    intent = new Intent(PrepareActivity.this, DirectionCameraPrepareActivity.class);
                    break;
                }

                case 3: {
                    //------------------------------SHOW MAGNETOMETER / EMF CAMERA---------------------------------//
                    intent = new Intent(PrepareActivity.this, MetalDetectorMainActivity.class);
                    break;
                }

                case 4: {
                    //------------------------------SHOW WORLD GPS COORDINATES---------------------------------//
                    intent = new Intent(PrepareActivity.this, WorldGPSCoordinatesMainActivity.class);
                    break;
                }

                case 5: {
                    //------------------------------SHOW NIGHT MODE ZOOM---------------------------------//
                    intent = new Intent(PrepareActivity.this, NightModeSplashActivity.class);
                    break;
                }

                case 6: {
                    //------------------------------SHOW GPS LOCATION INFO---------------------------------//
                    intent = new Intent(PrepareActivity.this, GPSLocationInfoMainActivity.class);
                    break;
                }

                case 7: {
                    //------------------------------SHOW ALTIMETER GEO TRACKER---------------------------------//
                    intent = new Intent(PrepareActivity.this, AltimeterSplashActivity.class);
                    break;
                }

                case 8: {
                    //------------------------------SHOW GPS STATUS DATA---------------------------------//
                    intent = new Intent(PrepareActivity.this, GPSStatusDataPrepareActivity.class);
                    break;
                }

                // This branch is the only path to NetworkCellMainActivity.
                default: {
                    intent = new Intent(PrepareActivity.this, NetworkCellMainActivity.class);
                    break;
                }
            }
            startActivity(intent);

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //-----------------------------OPEN  PAID APP------------------------------------------//
    private void openPaidApp(int whichApp) {
        // Works like openFreeApp, but with cases 1 to 5. Any other value, such as 0 or 6, opens
        // GPSStampCameraSplashActivity.
        try {
            Intent intent;
            switch (whichApp) {
                case 1: {
                    //------------------------------SHOW DIGITAL COMPASS---------------------------------//
                    intent = new Intent(PrepareActivity.this, DigitalCompassSplashActivity.class);
                    break;
                }

                case 2: {
                    //------------------------------SHOW WAYPOINTS---------------------------------//
                    intent = new Intent(PrepareActivity.this, WayPointsPrepareActivity.class);
                    break;
                }

                case 3: {
                    //------------------------------SHOW BINOCULARS---------------------------------//
                    intent = new Intent(PrepareActivity.this, BinocularsSplashActivity.class);
                    break;
                }

                case 4: {
                    //------------------------------SHOW STREET VIEW---------------------------------//
                    intent = new Intent(PrepareActivity.this, StreetViewPrepareActivity.class);
                    break;
                }

                case 5: {
                    //------------------------------SHOW Speedometer---------------------------------//
                    intent = new Intent(PrepareActivity.this, SpeedometerSplashActivity.class);
                    break;
                }

                // This branch is the only path to GPSStampCameraSplashActivity.
                default: {
                    intent = new Intent(PrepareActivity.this, GPSStampCameraSplashActivity.class);
                    break;
                }
            }
            startActivity(intent);

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////
    //-------------------------------------ON CLICK----------------------------------------------//
    @Override
    public void onClick(View view) {
        // The view is disabled first and re-enabled 200 ms later in finally. A quick double tap
        // therefore cannot start two activities or queue two subscription requests. Because
        // finally also runs when a branch throws, the view does not stay disabled after an
        // exception.
        try {
            //---------------------------------------------------//
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.measureMapImg: {
                    openMeasureMapApp();
                    break;
                }

                case R.id.healthCareImg: {
                    openHealthCareApp();
                    break;
                }

                // Queues a SubscrToPro task. Its payload "annually" is the same value that
                // taskInfoObserver treats as subscribed.
                case R.id.prepareBillingLyt: {
                    scheduleTask(Enums.AppTaskName.SubscrToPro, "annually");
                    break;
                }

                default:
                    break;
            }

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);

        } finally {
            // Handler() binds to the calling thread's looper, which for a click is the main
            // thread, so the re-enable runs on the UI thread.
            new Handler().postDelayed(
                    () -> view.setEnabled(true)
                    , 200);
        }
    }


    private void openMeasureMapApp() {
        // Started directly from the image click rather than through the grid numbering, as is the
        // health-care screen below.
        try {
            Intent intent = new Intent(PrepareActivity.this, MeasureMapMainActivity.class);
            startActivity(intent);

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void openHealthCareApp() {
        try {
            Intent intent = new Intent(PrepareActivity.this, HealthCareSplashActivity.class);
            startActivity(intent);

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

}
