/*
 * Application start-up and activity tracking for the whole program. onCreate installs crash
 * reporting first, so later initialisers run with it in place. It then sets up ActiveAndroid,
 * Places, the shared image loader, the tools' data managers, photo paths, Volley helpers and the
 * location database. Registered lifecycle callbacks keep a static visibility flag and save three
 * managers' state whenever any activity pauses.
 */
package com.obvevia.militarygps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvevia.militarygps.altimeter_geotracker.utils.AltimeterAppManager;
import com.obvevia.militarygps.altimeter_geotracker.utils.AltimeterFileManager;
import com.obvevia.militarygps.altimeter_geotracker.weather.AltimeterVolleyRequestHelper;
import com.obvevia.militarygps.binoculars.utils.BinocularsFileManager;
import com.obvevia.militarygps.digital_compass.utils.DigitalCompassAppManager;
import com.obvevia.militarygps.gps_location_info.utilities.GPSLocationInfoAppManager;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraFileManager;
import com.obvevia.militarygps.gps_stamp_camera.weather.GPSStampCameraVolleyRequestHelper;
import com.obvevia.militarygps.measure_map.areacalculator.data.db.LocationDatabase;
import com.obvevia.militarygps.night_mode_zoom.utils.NightModeFileManager;
import com.obvevia.militarygps.speedometer_gps_tools.utils.SpeedometerAppManager;
import com.obvevia.militarygps.speedometer_gps_tools.utils.SpeedometerFileManager;
import com.obvevia.militarygps.speedometer_gps_tools.weather.SpeedometerVolleyRequestHelper;
import com.obvevia.militarygps.world_gps_coordinates.WorldGPSAppManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class NVApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    public static String locationUpdated = "locationUpdated";
    public static String GPS_STAMP_CAMERA_COMPASS_CALIBRATED = "CompassCalibrated";
    public static String GPS_STAMP_CAMERA_COMPASS_UNCALIBRATED = "CompassUncalibrated";
    public static String SHOW_AD = "showAd";

    /**
     * Assigned in onCreate; static catch blocks such as those in BillingAdapterSplash rely on it
     * being set before they run.
     */
    public static FirebaseCrashlytics firebaseCrashlytics;

    /**
     * Set at the start of onCreate and returned by getContext, giving code without a Context
     * access to the application.
     */
    private static NVApplication instance;
    private static boolean isAnyActivityVisible;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        // The new handler records the throwable and then hands it to the handler that was
        // installed before. This keeps the default crash behaviour instead of swallowing the
        // exception.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                firebaseCrashlytics.recordException(ex);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                }
            }
        });

        ActiveAndroid.initialize(this);

        // Places needs an API key before any client is created; here it is read from the string
        // resources.
        Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));

        //region Image Loader

        // Create global configuration and initialize ImageLoader with this configuration
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.gps_stamp_camera_ic_def)
                .showImageForEmptyUri(R.drawable.gps_stamp_camera_ic_def)
                .showImageOnFail(R.drawable.gps_stamp_camera_ic_def)
                .build();


		// Disk cache limit is 50*1024*1024 = 52,428,800 bytes. The options above become the
		// defaults for every display call that passes none of its own.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.defaultDisplayImageOptions(options)
		.diskCacheSize(50*1024*1024).build();

        // ImageLoader must be initialised before first use, so this runs ahead of the managers
        // that follow.
        ImageLoader.getInstance().init(config);

        //endregion

        //region Apps Data Init

        /// apps data initialization
        WorldGPSAppManager.getInstance().load();
        // Each manager restores its stored data once per process; the save calls on activity pause
        // write part of it back.
        GPSLocationInfoAppManager.getInstance().load();
        DigitalCompassAppManager.getInstance().load();
		SpeedometerAppManager.getInstance().load();
		GPSStampCameraAppManager.getInstance().load();
        AltimeterAppManager.getInstance().load();

        //endregion

        //region Files Paths Init

        SpeedometerFileManager.getInstance().initPhotosPaths();
        // Photo directories are resolved once at start-up, so the file managers can be used by any
        // screen afterwards.
        GPSStampCameraFileManager.getInstance().initPhotosPaths();
        BinocularsFileManager.getInstance().initPhotosPaths();
        AltimeterFileManager.getInstance().initPhotosPaths();
        NightModeFileManager.getInstance().initPhotosPaths();
		
		//endregion

        registerActivityLifecycleCallbacks(this);

        //region Request Helpers Init

        SpeedometerVolleyRequestHelper.initVolley(getApplicationContext());
        // Each helper keeps its own request queue built on the application context, so no activity
        // is kept alive by it.
        GPSStampCameraVolleyRequestHelper.initVolley(getApplicationContext());
        AltimeterVolleyRequestHelper.initVolley(getApplicationContext());

        //endregion

        LocationDatabase.init(this);
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext() {
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // When switching screens, the outgoing activity pauses before the incoming one resumes, so
        // the flag is briefly false.
        isAnyActivityVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        isAnyActivityVisible = false;

        // Saving on every pause means state is written even when the app only moves between its
        // own screens.
        WorldGPSAppManager.getInstance().save();
        GPSLocationInfoAppManager.getInstance().save();
		GPSStampCameraAppManager.getInstance().save();
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    /**
     * Reports only the last resume/pause event, not a count of activities.
     */
    public static boolean isAnyActivityVisible() {
        return isAnyActivityVisible;
    }
}
