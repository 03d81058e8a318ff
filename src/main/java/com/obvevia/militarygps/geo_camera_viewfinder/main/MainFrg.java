/*
 * Runs the main camera screen: a live camera preview drawn through a GPU scale filter, with
 * overlays for time, date, altitude, coordinates, visibility, sun and moon times, a compass and
 * leveler, a reverse-geocoded address, and a small Google map that can be slid aside, enlarged and
 * switched between map types. onResume builds the location provider, compass sensor, camera loader
 * and GPU view, then starts them. onPause stops them and removes the GPU view, so every resume
 * starts with a fresh preview surface. Each location fix fans out to the altitude, coordinate,
 * sun/moon, weather and address updaters, and LiveData messages from the host activity bring unit
 * changes and weather results. A capture saves the filtered camera frame, copies every overlay
 * into a hidden twin layout together with a map snapshot and an optional description, renders that
 * layout to a bitmap, and writes it as a JPEG that is also registered with MediaStore.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraCompassMagnetic;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraLocationProvider;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.obvevia.militarygps.geo_camera_viewfinder.common.SunMoonCalculator;
import com.obvevia.militarygps.geo_camera_viewfinder.model.Enums;
import com.obvevia.militarygps.geo_camera_viewfinder.model.TaskInfo;
import com.obvevia.militarygps.geo_camera_viewfinder.utils.CameraHelper;
import com.obvevia.militarygps.geo_camera_viewfinder.utils.CameraLoader;
import com.obvevia.militarygps.geo_camera_viewfinder.utils.UnitConverter;
import com.obvevia.militarygps.geo_camera_viewfinder.widgets.CompassView;
import com.obvevia.militarygps.geo_camera_viewfinder.widgets.RollerViewLeft;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One fragment serves as click, long-click and touch listener for many views, and each callback
 * chooses its action by switching on the view id, so a new button needs its id added to the
 * matching switch and its listener set in onCreateView.
 */
@SuppressLint("SetTextI18n")
public class MainFrg extends Fragment implements View.OnClickListener, OnMapReadyCallback, View.OnLongClickListener, View.OnTouchListener {
    /**
     * Cached after the first inflation, so a later onCreateView hands back the same tree with all
     * the view fields below still bound to it.
     */
    private View rootView;
    /**
     * Stays null until onMapReady delivers the map; onViewCreated checks it to skip setting up the
     * MapView again, and the map methods check it before touching the camera.
     */
    public GoogleMap googleMap;
    private MapView mapView;
    private GPUImageView mGPUImageView;

    /**
     * Host activity cast once in onAttach; the helpers reached through it (methods,
     * configSettings, fileManager, commonUtility) supply formatting, settings, stored photos and
     * dialogs to almost every method here.
     */
    private GeoCameraPrepareActivity context;
    /**
     * Rebuilt on every non-null location fix from latitude, longitude, altitude and the current
     * wall-clock time, and kept public so other classes can read it.
     */
    public GeomagneticField geomagneticField;
    private Geocoder geocoder;

    private LinearLayout cameraLyt;
    private LinearLayout sunMoonInfoLyt;
    private RelativeLayout addressLyt;
    private RelativeLayout mapViewLyt;
    private LinearLayout galleryLyt;
    private LinearLayout photoZoomOutLyt;
    private LinearLayout photoZoomInLyt;
    public RelativeLayout blueLookingEyeLyt;
    private ImageView sunImg;
    private ImageView settingsImg;
    private ImageView orbitToggleImg;
    private ImageView zeroImg;

    private TextView localTxt;
    private TextView gmtTxt;
    private TextView dateTxt;
    private TextView visibilityTxt;
    private TextView altitudeTxt;
    private TextView coordinateTxt;

    private TextView sunRiseTxt;
    private TextView sunTopTxt;
    private TextView sunSetTxt;
    private TextView moonRiseTxt;
    private TextView moonTopTxt;
    private TextView moonSetTxt;
    private TextView compassValue;
    private CompassView compassView;


    private ImageButton addressArrow;
    private TextView addressTxt;
    private ImageView decreaseMapImg;
    private ImageView increaseMapImg;
    private ImageView fullScreenMapImg;
    private ImageView horizontalLineImg;
    private ImageView verticalLineImg;
    /**
     * Gates tap-to-focus on the preview; the preview touch listener sets it back to true on every
     * ACTION_UP.
     */
    private boolean canFocus = true;
    private ImageView focusImg;
    private ConstraintLayout resizeMapLyt;
    private TextView mapCoordinateName;
    private TextView mapCoordinateValue;
    private ImageView galleryImg;
    private ImageView captureImg;
    private TextView zoomTxt;
    private View viewAnim;
    private ImageView mapMyLocationImg;
    private ImageView blueLookingEyeImg;
    private RollerViewLeft rollerViewLeft;
    private ImageView rollerViewRight;
    private TextView rollerViewYValue, rollerViewXValue;
    private LinearLayout mapRightActionLyt;
    private LinearLayout mapLeftActionLyt;
    private LinearLayout mapCoordinateLyt;
    private LinearLayout mapBottomActionLyt;
    private ImageView zoomInImg;
    private ImageView zoomOutImg;
    private ImageView myLocationImg;
    private ImageView shareImg;
    private ImageView smsImg;
    private ImageView layerImg;
    private ImageView rotateMapImg;
    private ImageView mapCompassImg;
    private ImageView squareImg;
    private ImageView orbitImg;
    private ImageView orbitSunImg;
    private ImageView orbitMoonImg;

    /**
     * The capture* views form a hidden twin of the on-screen overlay inside captureMainLyt. Each
     * updater writes the same text or span to both copies, so the composite image rendered in
     * makeSnap shows what the user saw at the moment of capture.
     */
    private LinearLayout captureMainLyt;
    private ImageView cameraShotImg;
    private TextView localCaptureTxt;
    private TextView gmtCaptureTxt;
    private TextView dateCaptureTxt;
    private TextView visibilityCaptureTxt;
    private TextView altitudeCaptureTxt;
    private TextView coordinateCaptureTxt;

    private ImageView captureMapViewImg;
    private ImageView captureCompassImg;
    private TextView captureCompassValue;
    private TextView captureAddressTxt;
    private TextView captureDescriptionTxt;
    private ImageView captureOrbitSunImg;
    private ImageView captureOrbitMoonImg;
    private TextView captureSunRiseTxt;
    private TextView captureSunTopTxt;
    private TextView captureSunSetTxt;
    private TextView captureMoonRiseTxt;
    private TextView captureMoonTopTxt;
    private TextView captureMoonSetTxt;
    private ImageView captureRollerViewLeftImg;
    private ImageView captureRollerViewRightImg;
    private TextView captureRollerViewYValue, captureRollerViewXValue;
    private ImageView captureMapCompassImg;
    public RelativeLayout captureBlueLookingEyeLyt;
    private RelativeLayout rollerViewRightLyt;
    // data member

    private GeoCameraCompassMagnetic compassMagnetic;
    private GeoCameraLocationProvider locationProvider;
    private CameraLoader cameraLoader;
    private CameraHelper cameraHelper;


    /**
     * Finger spacing in pixels at the last pinch zoom step; handleZoom compares each new spacing
     * with it and changes it only when a step is taken.
     */
    private float dist = 0;
    /**
     * Upper bound of the user zoom factor; currentZoom is clamped to 1..45 by zoomIn and zoomOut.
     */
    private float TOTAL_ZOOM = 45f;
    /**
     * User zoom factor shown in zoomTxt as, for example, "1.0x". updateZoom splits it into the
     * camera's hardware zoom index plus any leftover GPU scale.
     */
    private float currentZoom = 1;
    private float zoomStep = 0.2f;
    /**
     * Scale handed to the GPU transform filter; it is 1 while the hardware zoom can reach the
     * requested factor and grows past the camera's largest ratio.
     */
    private float currentScale = 1;
    /**
     * Repeat interval in milliseconds while a zoom button is held. At 0.2 per step that is 40
     * steps or 8x per second, so going from 1x to 45x takes about 5.5 seconds.
     */
    private long REP_DELAY = 25;

    /**
     * The only filter in the GPU group; updateZoom writes a uniform 3D scale matrix into it to
     * enlarge the preview digitally.
     */
    private GPUImageTransformFilter scaleFilter;

    private OrientationEventListener orientationEventListener;
    /**
     * Rotation in degrees (0, 90, 180 or 270) derived from the orientation listener and passed to
     * saveToPictures, so a saved frame matches how the device was held.
     */
    private int screenDegree = 0;

    /**
     * Zoom level used to recentre the map in onMapReady and setMapRotation; mapZoomIn and
     * mapZoomOut update it, moveToMyLocation does not.
     */
    public float mapViewCurrentZoom = 16f;
    public Location savedLocation;
    /**
     * Size of the small map, one third of the screen width by 32% of its height, set in setSizes
     * and reused by resizeMap to shrink back from full screen.
     */
    int mapExtendedWidth = 0, mapExtendedHeight = 0;
    /**
     * Rotate mode flag; while true the map's scroll gestures are off, so one-finger drags cannot
     * move the map away from the user's position.
     */
    public boolean canRotateMap = false;
    /**
     * Lets only one address lookup run at a time: getAddress clears it before starting
     * GetAddressTask and onPostExecute sets it again.
     */
    private boolean loadAddress = true;
    /**
     * Lets only one weather request be pending: getWeather clears it and the GetWhetherDone
     * message in taskInfoObserver sets it again.
     */
    private boolean loadWeather = true;

    /**
     * Null until the first onResume, and that null check guards all the one-time setup there, so
     * the observer is registered only once.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    // marks that no visibility value has been received yet
    private int savedVisibility = -999999999;

    private Picasso picasso = Picasso.get();
    /**
     * Sun and moon times always use a 24-hour "HH:mm" pattern, whatever time format the settings
     * choose for the clock.
     */
    private DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");

    @Override
    public void onAttach(@NonNull Context context_) {
        // The cast fails for any host other than GeoCameraPrepareActivity; the exception is
        // recorded and context stays null, which makes later calls through it fail inside their
        // own try blocks.
        try {
            super.onAttach(context_);
            context = (GeoCameraPrepareActivity) context_;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    //=======================Lifeecycle Methods==================================================================================================================
    @Override
    public void onResume() {
        try {
            super.onResume();
            // Runs only on the first resume: it subscribes to the activity's task messages, sizes
            // the views, shows "VISIBILITY N/A" through the sentinel value and asks for GPS to be
            // turned on when no location provider is enabled.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);

                setSizes();
                initScreenSize();
                setWeather(savedVisibility);
                checkIfLocationEnabled();
            }

            // The provider and its listener are created once and survive pause and resume; only
            // start() and stop() are called again on each cycle.
            if (locationProvider == null) {
                locationProvider = new GeoCameraLocationProvider(context);
                GeoCameraLocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();
                locationProvider.setListener(locationProviderListener);
            }

            if (compassMagnetic == null) {
                // The compass strip starts at 0 degrees with a 270-degree visible range, and the
                // leveler at 0, before the sensor class takes control of them.
                compassView.setDegrees(0);
                compassView.setRangeDegrees(270);
                rollerViewLeft.setDegrees(0);
                compassMagnetic = new GeoCameraCompassMagnetic(context);
                compassMagnetic.setHorizontalCompass(compassView);
                compassMagnetic.setArrowImageView(mapCompassImg, captureMapCompassImg);
                compassMagnetic.setSunView(orbitSunImg, captureOrbitSunImg);
                compassMagnetic.setMoonView(orbitMoonImg, captureOrbitMoonImg);
                compassMagnetic.setAzimuthTextView(compassValue, captureCompassValue, true);
                compassMagnetic.setLeveler(rollerViewLeft, rollerViewYValue, rollerViewRight, rollerViewXValue, captureRollerViewYValue, captureRollerViewXValue);
            }

            if (cameraHelper == null) {
                // Both camera helpers must exist before initGpuImageView below, which hands the
                // new GPU view to cameraLoader.
                cameraHelper = new CameraHelper(context);
            }

            if (cameraLoader == null) {
                cameraLoader = new CameraLoader(context);
            }

            // The orientation listener is created in onCreateView and only enabled when the device
            // can report orientation; otherwise screenDegree stays at its last value, 0 at start.
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            }


            // Order matters: the GPU view is created and bound to the loader before the camera
            // opens into it, and setFilters comes after both because updateZoom reads the open
            // camera's parameters. displayImage(false) refreshes the thumbnail without the flash.
            initGpuImageView();
            cameraLoader.openCamera();
            setFilters();
            displayImage(false);
            locationProvider.start();
            compassMagnetic.start();
            // Starts the once-per-second clock updates; onPause removes the callback so the
            // runnable stops posting itself while the screen is hidden.
            currentTimeHandler.post(currentTimeRunnable);
            if (mapView != null) {
                mapView.onResume();
            }

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        // Stops everything onResume started. The camera is released before the GPU view is paused
        // and detached, and the focus ring is hidden so no stale ring shows on return.
        try {
            super.onPause();
            currentTimeHandler.removeCallbacks(currentTimeRunnable);
            orientationEventListener.disable();
            locationProvider.stop();
            compassMagnetic.stop();
            cameraLoader.releaseCamera();
            if (mGPUImageView != null) {
                mGPUImageView.onPause();
                // The GPU view is removed here because onResume adds a new one each time; keeping
                // it would stack a second preview surface in cameraLyt.
                cameraLyt.removeView(mGPUImageView);
            }
            focusImg.setVisibility(View.GONE);
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // MapView needs its lifecycle calls forwarded by hand; onDestroy releases the map's
            // resources before the fragment is destroyed.
            if (mapView != null) {
                mapView.onDestroy();
            }
            super.onDestroy();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // The MapView is only created and bound when no map has been delivered yet, so a
            // recreated view with an existing map keeps that map.
            if (googleMap == null) {
                mapView = view.findViewById(R.id.mainMapView);
                mapView.onCreate(savedInstanceState);
                // onResume is forwarded straight after onCreate so the map starts drawing;
                // getMapAsync then calls onMapReady on this fragment.
                mapView.onResume();
                mapView.getMapAsync(this);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflation and all findViewById and listener wiring happen once; later calls return
            // the cached rootView unchanged.
            if (rootView == null) {

                rootView = inflater.inflate(R.layout.geocamera_fragment_main, container, false);

                //===============================
                cameraLyt = rootView.findViewById(R.id.mainCameraLyt);
                sunMoonInfoLyt = rootView.findViewById(R.id.sunMoonInfoLyt);
                addressLyt = rootView.findViewById(R.id.mainAddressLyt);
                mapViewLyt = rootView.findViewById(R.id.mainMapViewLyt);
                galleryLyt = rootView.findViewById(R.id.mainGalleryLyt);
                photoZoomOutLyt = rootView.findViewById(R.id.mainPhotoZoomOutLyt);
                photoZoomInLyt = rootView.findViewById(R.id.mainPhotoZoomInLyt);
                blueLookingEyeLyt = rootView.findViewById(R.id.mainBlueLookingEyeLyt);
                sunImg = rootView.findViewById(R.id.mainSunImg);
                settingsImg = rootView.findViewById(R.id.mainSettingsImg);
                orbitToggleImg = rootView.findViewById(R.id.mainGcerImg);
                zeroImg = rootView.findViewById(R.id.mainZeroImg);

                localTxt = rootView.findViewById(R.id.mainLocalTxt);
                gmtTxt = rootView.findViewById(R.id.mainGmtTxt);
                dateTxt = rootView.findViewById(R.id.mainDateTxt);
                visibilityTxt = rootView.findViewById(R.id.mainVisibilityTxt);
                altitudeTxt = rootView.findViewById(R.id.mainAltitudeTxt);
                coordinateTxt = rootView.findViewById(R.id.mainCoordinateTxt);

                sunRiseTxt = rootView.findViewById(R.id.sunMoonInfoSunRiseTxt);
                sunTopTxt = rootView.findViewById(R.id.sunMoonInfoSunTopTxt);
                sunSetTxt = rootView.findViewById(R.id.sunMoonInfoSunSetTxt);

                moonRiseTxt = rootView.findViewById(R.id.sunMoonInfoMoonRiseTxt);
                moonTopTxt = rootView.findViewById(R.id.sunMoonInfoMoonTopTxt);
                moonSetTxt = rootView.findViewById(R.id.sunMoonInfoMoonSetTxt);
                compassValue = rootView.findViewById(R.id.mainCompassValue);
                compassView = rootView.findViewById(R.id.mainCompassView);

                addressArrow = rootView.findViewById(R.id.mainAddressArrow);
                addressTxt = rootView.findViewById(R.id.mainAddressTxt);
                decreaseMapImg = rootView.findViewById(R.id.mainDecreaseMapImg);
                increaseMapImg = rootView.findViewById(R.id.mainIncreaseMapImg);
                fullScreenMapImg = rootView.findViewById(R.id.mainFullScreenMapImg);
                horizontalLineImg = rootView.findViewById(R.id.mainHorizontalLineImg);
                verticalLineImg = rootView.findViewById(R.id.mainVerticalLineImg);
                focusImg = rootView.findViewById(R.id.mainFocusImg);
                resizeMapLyt = rootView.findViewById(R.id.mainResizeMapLyt);
                mapCoordinateName = rootView.findViewById(R.id.mainMapCoordinateName);
                mapCoordinateValue = rootView.findViewById(R.id.mainMapCoordinateValue);
                galleryImg = rootView.findViewById(R.id.mainGalleryImg);
                captureImg = rootView.findViewById(R.id.mainCaptureImg);
                zoomTxt = rootView.findViewById(R.id.mainZoomTxt);
                viewAnim = rootView.findViewById(R.id.mainViewAnim);
                mapMyLocationImg = rootView.findViewById(R.id.mainMapMyLocationImg);
                blueLookingEyeImg = rootView.findViewById(R.id.mainBlueLookingEyeImg);
                rollerViewLeft = rootView.findViewById(R.id.mainRollerViewLeft);
                rollerViewRight = rootView.findViewById(R.id.mainRollerViewRight);
                rollerViewYValue = rootView.findViewById(R.id.mainRollerViewYValue);
                rollerViewXValue = rootView.findViewById(R.id.mainRollerViewXValue);
                mapRightActionLyt = rootView.findViewById(R.id.mainMapRightActionLyt);
                mapLeftActionLyt = rootView.findViewById(R.id.mainMapLeftActionLyt);
                mapCoordinateLyt = rootView.findViewById(R.id.mainMapCoordinateLyt);
                mapBottomActionLyt = rootView.findViewById(R.id.mainMapBottomActionLyt);
                zoomInImg = rootView.findViewById(R.id.mainZoomInImg);
                zoomOutImg = rootView.findViewById(R.id.mainZoomOutImg);
                myLocationImg = rootView.findViewById(R.id.mainMyLocationImg);
                shareImg = rootView.findViewById(R.id.mainShareImg);
                smsImg = rootView.findViewById(R.id.mainSmsImg);
                layerImg = rootView.findViewById(R.id.mainLayerImg);
                rotateMapImg = rootView.findViewById(R.id.mainRotateMapImg);
                mapCompassImg = rootView.findViewById(R.id.mainMapCompassImg);
                squareImg = rootView.findViewById(R.id.mainSquareImg);
                orbitImg = rootView.findViewById(R.id.mainOrbitImg);
                orbitSunImg = rootView.findViewById(R.id.mainOrbitSunImg);
                orbitMoonImg = rootView.findViewById(R.id.mainOrbitMoonImg);

                captureMainLyt = rootView.findViewById(R.id.captureMainLyt);
                cameraShotImg = rootView.findViewById(R.id.mainCameraShotImg);
                localCaptureTxt = rootView.findViewById(R.id.captureLocalTxt);
                gmtCaptureTxt = rootView.findViewById(R.id.captureGmtTxt);
                dateCaptureTxt = rootView.findViewById(R.id.captureDateTxt);
                visibilityCaptureTxt = rootView.findViewById(R.id.captureVisibilityTxt);
                altitudeCaptureTxt = rootView.findViewById(R.id.captureAltitudeTxt);
                coordinateCaptureTxt = rootView.findViewById(R.id.captureCoordinateTxt);
                captureMapViewImg = rootView.findViewById(R.id.captureMapViewImg);
                captureCompassImg = rootView.findViewById(R.id.captureCompassImg);
                captureCompassValue = rootView.findViewById(R.id.captureCompassValue);
                captureAddressTxt = rootView.findViewById(R.id.captureAddressTxt);
                captureDescriptionTxt = rootView.findViewById(R.id.captureDescriptionTxt);
                captureOrbitSunImg = rootView.findViewById(R.id.captureOrbitSunImg);
                captureOrbitMoonImg = rootView.findViewById(R.id.captureOrbitMoonImg);
                captureSunRiseTxt = rootView.findViewById(R.id.captureSunRiseTxt);
                captureSunTopTxt = rootView.findViewById(R.id.captureSunTopTxt);
                captureSunSetTxt = rootView.findViewById(R.id.captureSunSetTxt);
                captureMoonRiseTxt = rootView.findViewById(R.id.captureMoonRiseTxt);
                captureMoonTopTxt = rootView.findViewById(R.id.captureMoonTopTxt);
                captureMoonSetTxt = rootView.findViewById(R.id.captureMoonSetTxt);
                captureRollerViewLeftImg = rootView.findViewById(R.id.captureRollerViewLeftImg);
                captureRollerViewRightImg = rootView.findViewById(R.id.captureRollerViewRightImg);
                captureRollerViewYValue = rootView.findViewById(R.id.captureRollerViewYValue);
                captureRollerViewXValue = rootView.findViewById(R.id.captureRollerViewXValue);
                captureMapCompassImg = rootView.findViewById(R.id.captureMapCompassImg);
                captureBlueLookingEyeLyt = rootView.findViewById(R.id.captureBlueLookingEyeLyt);
                rollerViewRightLyt = rootView.findViewById(R.id.mainRollerViewRightLyt);

                //===============================
                sunImg.setOnClickListener(this);
                settingsImg.setOnClickListener(this);
                orbitToggleImg.setOnClickListener(this);
                zeroImg.setOnClickListener(this);
                addressArrow.setOnClickListener(this);
                decreaseMapImg.setOnClickListener(this);
                increaseMapImg.setOnClickListener(this);
                fullScreenMapImg.setOnClickListener(this);
                resizeMapLyt.setOnClickListener(this);
                zoomInImg.setOnClickListener(this);
                zoomOutImg.setOnClickListener(this);
                myLocationImg.setOnClickListener(this);
                shareImg.setOnClickListener(this);
                smsImg.setOnClickListener(this);
                layerImg.setOnClickListener(this);
                rotateMapImg.setOnClickListener(this);
                galleryLyt.setOnClickListener(this);
                captureImg.setOnClickListener(this);
                photoZoomOutLyt.setOnClickListener(this);
                photoZoomInLyt.setOnClickListener(this);
                photoZoomInLyt.setOnLongClickListener(this);
                photoZoomOutLyt.setOnLongClickListener(this);
                photoZoomInLyt.setOnTouchListener(this);
                photoZoomOutLyt.setOnTouchListener(this);
                //===============================
                sunImg.setSelected(true);
                orbitToggleImg.setSelected(true);

                // Maps the raw device angle to a save rotation with 90-degree bands; screenDegree
                // is read only when a photo is taken.
                orientationEventListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        // ORIENTATION_UNKNOWN is reported when the device lies flat; returning
                        // keeps the last known rotation instead of resetting it to 0.
                        if (orientation == ORIENTATION_UNKNOWN) return;

                        // Maps the device angle to a save rotation. 45–134 gives 90, 135–224 gives
                        // 180 and 225–314 gives 270. The band around 0 gives 0. takePicture passes
                        // this value to saveToPictures.
                        if (orientation < 315 && orientation >= 45) {
                            if (orientation >= 45 && orientation < 135) {
                                screenDegree = 90;
                            } else if (orientation >= 135 && orientation < 225) {
                                screenDegree = 180;
                            } else if (orientation >= 225 && orientation < 315) {
                                screenDegree = 270;
                            }
                        } else {
                            screenDegree = 0;
                        }

                    }
                };
                // Uses the device locale, so GetAddressTask returns address parts in the user's
                // language.
                geocoder = new Geocoder(context, Locale.getDefault());
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }

    //=======================Private Methods=====================================================================================================================
    private void setSizes() {
        // Sizes are fractions of the screen from the host's getScreenSize. For 1080x1920 the map
        // becomes 360x614, the compass 345 wide and the left leveler 652 high. The capture copies
        // get the same map and compass sizes so the rendered composite lines up with the live
        // screen.
        try {
            int[] screenSize = context.methods.getScreenSize();
            int width = screenSize[0];
            int height = screenSize[1];
            mapExtendedWidth = width / 3;
            mapExtendedHeight = 32 * height / 100;
            ConstraintLayout.LayoutParams compassLayoutParams = (ConstraintLayout.LayoutParams) compassView.getLayoutParams();
            compassLayoutParams.width = 32 * width / 100;
            ConstraintLayout.LayoutParams mapViewLytLayoutParams = (ConstraintLayout.LayoutParams) mapViewLyt.getLayoutParams();
            mapViewLytLayoutParams.width = mapExtendedWidth;
            mapViewLytLayoutParams.height = mapExtendedHeight;
            ConstraintLayout.LayoutParams captureMapViewImgLayoutParams = (ConstraintLayout.LayoutParams) captureMapViewImg.getLayoutParams();
            captureMapViewImgLayoutParams.width = mapExtendedWidth;
            captureMapViewImgLayoutParams.height = mapExtendedHeight;
            ConstraintLayout.LayoutParams captureCompassImgLayoutParams = (ConstraintLayout.LayoutParams) captureCompassImg.getLayoutParams();
            captureCompassImgLayoutParams.width = 32 * width / 100;

            ConstraintLayout.LayoutParams mainRollerViewLeftLayoutParams = (ConstraintLayout.LayoutParams) rollerViewLeft.getLayoutParams();
            mainRollerViewLeftLayoutParams.height = height * 34 / 100;

            // The address panel's width is only known after layout, so the shift waits for the
            // first global layout pass and removes the listener straight away to apply it just
            // once.
            addressArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = addressArrow.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                    // Moves the panel left so that only the arrow plus 10 px stays visible. With a
                    // 600 px panel and a 48 px arrow, x drops by 542. animateAddressLyt later
                    // slides relative to this position.
                    addressLyt.setX(addressLyt.getX() - addressLyt.getWidth() + addressArrow.getWidth() + 10);
                }
            });

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void initScreenSize() {
        try {
            // Reads the real pixel width of the default display to place the capture layout
            // outside the visible area.
            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int width = metrics.widthPixels;
            // The hidden capture layout keeps its full size but starts at the display width,
            // beyond the right edge of a full-width parent; it stays laid out, so captureView can
            // still draw it into a bitmap.
            captureMainLyt.setX(width);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void checkIfLocationEnabled() {
        try {
            // Both the GPS and network providers are checked; the enable dialog shows only when
            // neither is on.
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gps_enabled && !network_enabled) {
                context.commonUtility.showGPSEnableDialog();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void updateSunMoonInfo(Location l) {
        // Called from the location listener and guarded again here; a null fix leaves the previous
        // times in place.
        if (l == null) {
            return;
        }
        try {
            DateTime dateTime = DateTime.now(DateTimeZone.UTC);

            int year = dateTime.getYear();
            int month = dateTime.getMonthOfYear();
            int day = dateTime.getDayOfMonth();
            int hour = dateTime.getHourOfDay();
            int minute = dateTime.getMinuteOfHour();
            int second = dateTime.getSecondOfMinute();

            // degrees to radians
            double lon = l.getLongitude() * 0.017453292519943295;
            double lat = l.getLatitude() * 0.017453292519943295;
            // The calculator takes the current UTC date and time plus longitude and latitude in
            // radians, the multiplier above being pi over 180, and after calcSunAndMoon it holds
            // rise, transit and set for both bodies.
            SunMoonCalculator calculator = new SunMoonCalculator(year, month, day, hour, minute, second, lon, lat);
            calculator.calcSunAndMoon();
            // getDate turns each event into an int date-time array, which the host's helpers turn
            // into a GMT DateTime and then into local time before formatting.
            int[] sun_rise = SunMoonCalculator.getDate(calculator.sun.rise);
            int[] sun_transit = SunMoonCalculator.getDate(calculator.sun.transit);
            int[] sun_set = SunMoonCalculator.getDate(calculator.sun.set);
            int[] moon_rise = SunMoonCalculator.getDate(calculator.moon.rise);
            int[] moon_transit = SunMoonCalculator.getDate(calculator.moon.transit);
            int[] moon_set = SunMoonCalculator.getDate(calculator.moon.set);

            // Each event follows the same three steps, GMT DateTime, local DateTime, "HH:mm" plus
            // " LOC", and the result is copied into the matching capture text view.
            DateTime sunRiseGmt = context.methods.getDateTimeGmt(sun_rise);
            DateTime sunRiseLocal = context.methods.getDateTimeLocal(sunRiseGmt);
            String sunRise = sunRiseLocal.toString(TIME_FORMATTER);
            sunRiseTxt.setText(String.format("%s LOC", sunRise));
            captureSunRiseTxt.setText(sunRiseTxt.getText());

            DateTime sunSetGmt = context.methods.getDateTimeGmt(sun_set);
            DateTime sunSetLocal = context.methods.getDateTimeLocal(sunSetGmt);
            String sunSet = sunSetLocal.toString(TIME_FORMATTER);
            sunSetTxt.setText(String.format("%s LOC", sunSet));
            captureSunSetTxt.setText(sunSetTxt.getText());

            DateTime sunTransitGmt = context.methods.getDateTimeGmt(sun_transit);
            DateTime sunTransitLocal = context.methods.getDateTimeLocal(sunTransitGmt);
            String sunTransit = sunTransitLocal.toString(TIME_FORMATTER);
            sunTopTxt.setText(String.format("%s LOC", sunTransit));
            captureSunTopTxt.setText(sunTopTxt.getText());

            DateTime moonRiseGmt = context.methods.getDateTimeGmt(moon_rise);
            DateTime moonRiseLocal = context.methods.getDateTimeLocal(moonRiseGmt);
            String moonRise = moonRiseLocal.toString(TIME_FORMATTER);
            moonRiseTxt.setText(String.format("%s LOC", moonRise));
            captureMoonRiseTxt.setText(moonRiseTxt.getText());

            DateTime moonSetGmt = context.methods.getDateTimeGmt(moon_set);
            DateTime moonSetLocal = context.methods.getDateTimeLocal(moonSetGmt);
            String moonSet = moonSetLocal.toString(TIME_FORMATTER);
            moonSetTxt.setText(String.format("%s LOC", moonSet));
            captureMoonSetTxt.setText(moonSetTxt.getText());

            DateTime moonTransitGmt = context.methods.getDateTimeGmt(moon_transit);
            DateTime moonTransitLocal = context.methods.getDateTimeLocal(moonTransitGmt);
            String moonTransit = moonTransitLocal.toString(TIME_FORMATTER);
            moonTopTxt.setText(String.format("%s LOC", moonTransit));
            captureMoonTopTxt.setText(moonTopTxt.getText());

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    void initGpuImageView() {
        try {
            // A fresh GPU view is created on each resume and inserted at index 0 so it sits under
            // every other child of cameraLyt.
            mGPUImageView = new GPUImageView(context);
            cameraLyt.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            cameraLoader.setGpuImageView(mGPUImageView);

            // One touch listener handles both gestures: single-finger taps shorter than the
            // threshold trigger focus, and multi-finger moves adjust the camera's hardware zoom.
            mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
                private int CLICK_ACTION_THRESHHOLD = 200;
                private float startX;
                private float startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Without an open camera there is nothing to focus or zoom; returning false
                    // lets the event pass on to other handlers.
                    if (cameraLoader == null || cameraLoader.getCamera() == null) {
                        return false;
                    }
                    // A tap is a single-pointer DOWN then UP whose end point lies within 200 px of
                    // the start on each axis; only then does autoFocus run at the lift-off point.
                    if (event.getPointerCount() == 1 && canFocus) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startX = event.getX();
                                startY = event.getY();
                                break;
                            case MotionEvent.ACTION_UP:
                                float endX = event.getX();
                                float endY = event.getY();
                                if (isAClick(startX, endX, startY, endY)) {
                                    autoFocus(event);
                                }
                                break;
                        }
                    }
                    // Re-arms tap-to-focus after each gesture ends, whatever pointer count the
                    // gesture used.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        canFocus = true;
                    }

                    Camera.Parameters params = cameraLoader.getCamera().getParameters();
                    int action = event.getAction();
                    // Pinch zoom acts only on MOVE with two or more pointers, and only when the
                    // camera supports zoom.
                    if (event.getPointerCount() > 1) {
                        if (action == MotionEvent.ACTION_MOVE) {
                            if (params.isZoomSupported()) {
                                handleZoom(event, params);
                            }
                        }
                    }
                    return true;
                }

                // Each axis is checked on its own, so a move of 150 px right and 150 px down still
                // counts as a click.
                private boolean isAClick(float startX, float endX, float startY, float endY) {
                    float differenceX = Math.abs(startX - endX);
                    float differenceY = Math.abs(startY - endY);
                    return !(differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD);
                }

                // Steps the hardware zoom index by one when the finger spacing has grown or shrunk
                // by more than 5 px since the last step, clamped to 0..maxZoom. With dist 100, a
                // spacing of 106 zooms in and makes 106 the new reference, while 103 changes
                // nothing. This path writes camera parameters directly and does not touch
                // currentZoom or the zoom label.
                private void handleZoom(MotionEvent event, Camera.Parameters params) {
                    try {
                        int maxZoom = params.getMaxZoom();
                        int zoom = params.getZoom();
                        float newDist = getFingerSpacing(event);
                        if (newDist > dist + 5) {
                            if (zoom < maxZoom)
                                zoom++;
                            dist = newDist;
                            params.setZoom(zoom);
                            cameraLoader.getCamera().setParameters(params);
                        } else if (newDist < dist - 5) {
                            if (zoom > 0)
                                zoom--;
                            dist = newDist;
                            params.setZoom(zoom);
                            cameraLoader.getCamera().setParameters(params);
                        }
                    } catch (Exception e) {
                        NVApplication.firebaseCrashlytics.recordException(e);
                    }
                }

                // Straight-line distance between the first two pointers, for example 30 px across
                // and 40 px down gives 50.
                private float getFingerSpacing(MotionEvent event) {
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);
                    return (float) Math.sqrt(x * x + y * y);
                }
            });

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Shared by autoFocus: the runnable hides the focus ring one second after a focus result or
     * failure.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            focusImg.setVisibility(View.GONE);
        }
    };

    private void autoFocus(MotionEvent event) {
        try {
            if (cameraLoader == null || cameraLoader.getCamera() == null) {
                return;
            }
            // Cancels any pending hide first, so a ring from an earlier tap cannot disappear in
            // the middle of a new focus attempt.
            focusHandler.removeCallbacks(focusRunnable);
            // Centres the ring on the touch point by subtracting half its measured width and
            // height.
            focusImg.setX(event.getX() - (focusImg.getWidth() / 2));
            focusImg.setY(event.getY() - (focusImg.getHeight() / 2));
            focusImg.setImageResource(R.drawable.geocamera_focus);
            focusImg.setVisibility(View.VISIBLE);

            Camera camera = cameraLoader.getCamera();

            // Any running focus is cancelled and the mode is forced to FOCUS_MODE_AUTO, because
            // Camera.autoFocus performs a single focus pass in that mode; the preview is restarted
            // before focusing.
            camera.cancelAutoFocus();
            Camera.Parameters params = camera.getParameters();
            if (!params.getFocusMode().contentEquals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.cancelAutoFocus();
            camera.setParameters(params);
            camera.startPreview();
            // The callback swaps in the success or failure icon and schedules the ring to hide
            // after 1000 ms.
            camera.autoFocus((success, camera1) -> {
                focusImg.setImageResource(success ? R.drawable.geocamera_focus_succeed : R.drawable.geocamera_focus_failed);
                focusHandler.postDelayed(focusRunnable, 1000);
            });
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
            // On any error the ring still shows the failed icon and is hidden after a second, so
            // it never stays on screen.
            focusImg.setImageResource(R.drawable.geocamera_focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    }


    private void setFilters() {
        try {
            // The filter group holds only the transform filter; a new scaleFilter is made on each
            // resume because the GPU view is new.
            List<GPUImageFilter> filters = new LinkedList<>();
            scaleFilter = new GPUImageTransformFilter();

            filters.add(scaleFilter);

            GPUImageFilterGroup group = new GPUImageFilterGroup(filters);
            mGPUImageView.setFilter(group);

            updateZoom();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    /**
     * Splits currentZoom into hardware and digital parts. The camera's zoom ratios are
     * percentages, for example [100, 200, 400]. The matching index is applied to the camera when
     * it differs. Below the last index the GPU scale is 1; at the last index the remainder is
     * scaled digitally, so 6.0x with a largest ratio of 400 gives a scale of 6 / 4 = 1.5. With no
     * zoom support currentScale keeps the value zoomIn or zoomOut set, so all zoom is digital.
     */
    private void updateZoom() {
        try {
            Camera.Parameters params = getCamera().getParameters();
            if (params.isZoomSupported()) {
                List<Integer> ratios = params.getZoomRatios();
                // A camera that reports zoom support but no ratios is treated as having only 1x,
                // so index 0 is the last index and all zoom becomes digital.
                if (ratios == null || ratios.size() == 0) {
                    ratios = new ArrayList<Integer>();
                    ratios.add(100);
                }
                // The index is the lower bound of the band containing currentZoom. With ratios
                // [100, 150, 200], 1.7x picks index 1, the 1.5x ratio, and the GPU scale stays 1.
                int index = getCurrentZoomIndex(ratios);
                if (params.getZoom() != index) {
                    params.setZoom(index);
                    getCamera().setParameters(params);
                }
                if (index < ratios.size() - 1) {
                    currentScale = 1;
                } else {
                    int max = ratios.get(index);
                    currentScale = currentZoom / (max / 100f);
                }
            }

            // A uniform scale on x, y and z applied to an identity matrix enlarges the preview
            // around its centre.
            float[] scale = new float[16];
            Matrix.setIdentityM(scale, 0);
            Matrix.scaleM(scale, 0, currentScale, currentScale, currentScale);
            scaleFilter.setTransform3D(scale);

            // Locale.US keeps the decimal point a dot in every locale, for example "1.2x".
            zoomTxt.setText(String.format(Locale.US, "%.1fx", currentZoom));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void zoomIn() {
        try {
            // One step adds 0.2, clamped at 45. currentScale is preset to the same value for
            // cameras without zoom support, where updateZoom leaves it unchanged.
            currentZoom += zoomStep;
            if (currentZoom > TOTAL_ZOOM) {
                currentZoom = TOTAL_ZOOM;
            }
            currentScale = currentZoom;

            updateZoom();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void zoomOut() {
        try {
            // Mirror of zoomIn with a floor of 1, so 1.1 minus 0.2 settles at 1.0x.
            currentZoom -= zoomStep;
            if (currentZoom < 1) {
                currentZoom = 1;
            }
            currentScale = currentZoom;
            updateZoom();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private Camera getCamera() {
        return cameraLoader.getCamera();
    }


    /**
     * Returns the first i whose band ratios[i]/100 to ratios[i+1]/100 contains currentZoom, bounds
     * included, else the last index. For [100, 200, 400] this gives 0 for 1.0 to 2.0, 1 for up to
     * 4.0, and 2 for anything above 4.0. A one-element list skips the loop and returns 0.
     */
    private int getCurrentZoomIndex(List<Integer> ratios) {
        for (int i = 0; i < ratios.size() - 1; i++) {
            double min = ratios.get(i) / 100d;
            double max = ratios.get(i + 1) / 100d;
            if (min <= currentZoom && currentZoom <= max) {
                return i;
            }
        }
        return ratios.size() - 1;
    }

    private void displayImage(boolean canAnimate) {
        try {
            // The gallery button shows the newest stored photo as its thumbnail and is made
            // invisible, keeping its layout space, when no photo URI exists.
            String lastUri = context.fileManager.getLastPhotoUri();
            if (lastUri != null) {
                if (galleryLyt.getVisibility() != View.VISIBLE)
                    galleryLyt.setVisibility(View.VISIBLE);
                picasso.load(lastUri).into(galleryImg);
            } else {
                if (galleryLyt.getVisibility() != View.INVISIBLE)
                    galleryLyt.setVisibility(View.INVISIBLE);
            }
            // After a save, viewAnim fades in over 200 ms and jumps back to transparent when the
            // animation ends, giving a short flash.
            if (canAnimate) {
                viewAnim.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                viewAnim.setAlpha(0);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        })
                        .start();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private GeoCameraLocationProvider.LocationProviderListener getLocationProviderListener() {
        // Called with each location fix; the fix becomes savedLocation, which the map, share and
        // SMS actions and the settings-change handlers read later.
        return location -> {
            if (location == null) {
                return;
            }
            try {
                this.savedLocation = location;
                // The field model is built from the fix's latitude, longitude and altitude at the
                // current time.
                geomagneticField = new GeomagneticField((float) savedLocation.getLatitude(), (float) savedLocation.getLongitude(), (float) savedLocation.getAltitude(), System.currentTimeMillis());
                geomagneticField = new GeomagneticField((float) savedLocation.getLatitude(), (float) savedLocation.getLongitude(), (float) savedLocation.getAltitude(), System.currentTimeMillis());

                // Each updater guards null and catches its own errors, so one failing panel does
                // not stop the others; weather and address requests are throttled by their load
                // flags.
                updateAltitude(savedLocation);
                updateCoordinate(savedLocation);

                updateSunMoonInfo(savedLocation);
                updateSunAndMoon(savedLocation);

                getWeather(savedLocation);
                getAddress(savedLocation);
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        };
    }

    // update altitude text view with feet and meter
    private void updateAltitude(Location l) {
        if (l == null) {
            return;
        }
        try {
            double altitude = l.getAltitude();
            // The unit setting is compared against the meter string resource; any other value
            // shows feet. 123.45 m becomes "ALT123.5 M", or about "ALT405.0 FT" in feet.
            if (context.configSettings.getAltitudeUnit().equals(context.getResources().getString(R.string.meter))) {
                altitudeTxt.setText(String.format(Locale.US, "ALT%.1f M", altitude));
            } else {
                altitude = UnitConverter.meterToFeet(altitude);
                altitudeTxt.setText(String.format(Locale.US, "ALT%.1f FT", altitude));

            }
            // Shrinks the first three characters, the "ALT" prefix, to 80% size; the same span
            // goes to the capture copy.
            SpannableString altitudeTxtSpan = new SpannableString(altitudeTxt.getText().toString());
            altitudeTxtSpan.setSpan(new RelativeSizeSpan(0.8f), 0, 3, 0);
            altitudeTxt.setText(altitudeTxtSpan);
            altitudeCaptureTxt.setText(altitudeTxtSpan);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void updateCoordinate(Location l) {
        if (l == null) {
            return;
        }
        try {
            // The host formats the location in the chosen coordinate system as a name and value
            // pair; any other array length leaves the texts unchanged.
            String[] result = context.methods.getCorrectCoordinateType(l);
            if (result.length != 2) {
                return;
            }
            coordinateTxt.setText(result[0] + " " + result[1]);
            coordinateCaptureTxt.setText(result[0] + " " + result[1]);
            mapCoordinateName.setText(result[0]);
            mapCoordinateValue.setText(result[1]);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.googleMap = googleMap;

            // setMyLocationEnabled needs a location permission granted or it throws, so it is only
            // called when both are granted; it switches off the map's own blue dot.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.googleMap.setMyLocationEnabled(false);
            }

            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);

            // With a known fix the camera animates there at the stored zoom; otherwise a runnable
            // polls every second until a fix arrives.
            if (savedLocation != null) {
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude()), mapViewCurrentZoom));
            } else {
                locationWaitHandler.postDelayed(locationWaitRunnable, 1000);
            }
            // Reapplies the rotate mode chosen before the map was ready, so scroll gestures match
            // canRotateMap.
            if (canRotateMap) {
                this.googleMap.getUiSettings().setScrollGesturesEnabled(false);
            } else {
                this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on a photo zoom button starts the repeating zoom runnable; onTouch stops it
        // when the finger lifts.
        switch (v.getId()) {
            case R.id.mainPhotoZoomInLyt:
                zoomInHandler.post(zoomInRunnable);
                break;
            case R.id.mainPhotoZoomOutLyt:
                zoomOutHandler.post(zoomOutRunnable);
                break;
        }
        // Returns false, so the long press is not marked as consumed.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Lifting or cancelling the touch stops the matching repeating zoom; performClick then
        // routes through onClick, which applies one more zoom step.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            switch (v.getId()) {
                case R.id.mainPhotoZoomInLyt:
                    zoomInHandler.removeCallbacks(zoomInRunnable);
                    break;
                case R.id.mainPhotoZoomOutLyt:
                    zoomOutHandler.removeCallbacks(zoomOutRunnable);
                    break;
            }
            v.performClick();
        }
        // Returns false so the view's own touch handling still runs, which is what detects the
        // long press and fires onLongClick.
        return false;
    }

    @Override
    public void onClick(final View view) {
        try {
            // The tapped view is disabled for 200 ms to absorb double taps; the finally block
            // re-enables it even when an action throws.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.mainAddressArrow:
                    animateAddressLyt();
                    break;
                case R.id.mainDecreaseMapImg:
                    decreaseMap();
                    break;
                case R.id.mainIncreaseMapImg:
                    increaseMap();
                    break;
                case R.id.mainFullScreenMapImg:
                    fullScreenMap();
                    break;
                case R.id.mainResizeMapLyt:
                    resizeMap();
                    break;
                case R.id.mainSettingsImg:
                    context.commitFragment("settingsFrg");
                    break;
                case R.id.mainGcerImg:
                    orbitToggleImg.setSelected(!orbitToggleImg.isSelected());
                    updateOrbitState();
                    break;
                case R.id.mainSunImg:
                    sunImg.setSelected(!sunImg.isSelected());
                    animateSunMoonInfoLyt();
                    break;
                case R.id.mainZeroImg:
                    compassMagnetic.setZeroForAccelerometer();
                    break;
                case R.id.mainZoomInImg:
                    mapZoomIn();
                    break;
                case R.id.mainZoomOutImg:
                    mapZoomOut();
                    break;
                case R.id.mainMyLocationImg:
                    moveToMyLocation();
                    break;
                case R.id.mainShareImg:
                    String shareTxt = context.methods.prepareShareText(savedLocation);
                    context.share(shareTxt);
                    break;
                case R.id.mainSmsImg:
                    String smsTxt = context.methods.prepareShareText(savedLocation);
                    context.sms(smsTxt);
                    break;
                case R.id.mainLayerImg:
                    changeLayer();
                    break;
                case R.id.mainRotateMapImg:
                    setMapRotation();
                    break;
                case R.id.mainGalleryLyt:
                    // With stored photos the gallery opens with the photo viewer on top, index -1;
                    // with none only the gallery opens.
                    if (context.fileManager.getFilesCount() > 0) {
                        context.commitFragment("galleryFrg");
                        context.commitFragment("photoViewFrg", -1);
                    } else {
                        context.commitFragment("galleryFrg");
                    }
                    break;
                case R.id.mainCaptureImg:
                    capturePhoto();
                    break;
                case R.id.mainPhotoZoomOutLyt:
                    zoomOut();
                    break;
                case R.id.mainPhotoZoomInLyt:
                    zoomIn();
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(() -> view.setEnabled(true), 200);
        }
    }

    private void animateSunMoonInfoLyt() {
        try {
            // Both branches keep the panel VISIBLE and only fade alpha over 200 ms, so a hidden
            // panel is fully transparent but still laid out.
            if (sunImg.isSelected()) {
                sunMoonInfoLyt.setAlpha(sunMoonInfoLyt.getAlpha());
                sunMoonInfoLyt.setVisibility(View.VISIBLE);
                sunMoonInfoLyt.animate().alpha(1f).setDuration(200);
            } else {
                sunMoonInfoLyt.setAlpha(sunMoonInfoLyt.getAlpha());
                sunMoonInfoLyt.setVisibility(View.VISIBLE);
                sunMoonInfoLyt.animate().alpha(0f).setDuration(200);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The arrow's selected state records which way the panel is open. Each toggle slides the panel
     * to a fixed place: open at its layout position, closed width minus arrow width minus 10 px
     * left of it, so a tap during a running slide still ends at the right place.
     */
    private void animateAddressLyt() {
        try {
            addressArrow.setSelected(!addressArrow.isSelected());
            if (addressArrow.isSelected()) {
                addressLyt.animate().translationX(0).setDuration(500);
            } else {
                addressLyt.animate().translationX(-addressLyt.getWidth() + addressArrow.getWidth() + 10).setDuration(500);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void updateOrbitState() {
        try {
            // INVISIBLE rather than GONE keeps the orbit and crosshair views' layout space, so
            // nothing else moves when they are toggled.
            if (orbitToggleImg.isSelected()) {
                squareImg.setVisibility(View.VISIBLE);
                orbitImg.setVisibility(View.VISIBLE);
                orbitSunImg.setVisibility(View.VISIBLE);
                orbitMoonImg.setVisibility(View.VISIBLE);
                horizontalLineImg.setVisibility(View.VISIBLE);
                verticalLineImg.setVisibility(View.VISIBLE);
            } else {
                squareImg.setVisibility(View.INVISIBLE);
                orbitImg.setVisibility(View.INVISIBLE);
                orbitSunImg.setVisibility(View.INVISIBLE);
                orbitMoonImg.setVisibility(View.INVISIBLE);
                horizontalLineImg.setVisibility(View.INVISIBLE);
                verticalLineImg.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void updateSunAndMoon(Location l) {
        if (l == null) {
            return;
        }
        try {
            // The compass sensor class uses the location to place the sun and moon markers set up
            // in onResume.
            compassMagnetic.setLocation(l);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    private void decreaseMap() {
        try {
            // Slides the small map left by its width minus the increase button's width, leaving
            // that button on screen. With a 360 px map and a 48 px button it moves 312 px left.
            // The full-screen button hides at the start and the decrease button at the end.
            mapViewLyt.animate().x(mapViewLyt.getX() - mapViewLyt.getWidth() + increaseMapImg.getWidth()).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    fullScreenMapImg.setVisibility(View.INVISIBLE);
                    increaseMapImg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    decreaseMapImg.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    private void increaseMap() {
        try {
            // Slides the map right by its width minus the full-screen button's width, with the
            // button visibility swaps done at the start and end.
            mapViewLyt.animate().x(mapViewLyt.getX() + mapViewLyt.getWidth() - fullScreenMapImg.getWidth()).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    decreaseMapImg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    increaseMapImg.setVisibility(View.INVISIBLE);
                    fullScreenMapImg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void fullScreenMap() {
        try {
            // Two ValueAnimators grow the layout params from the measured size to the full screen
            // size over 500 ms; each frame calls setLayoutParams so the layout is redone.
            int[] screenSize = context.methods.getScreenSize();
            int width = screenSize[0];
            int height = screenSize[1];
            ValueAnimator heightAnimator = ValueAnimator.ofInt(mapViewLyt.getMeasuredHeight(), height);
            heightAnimator.addUpdateListener(animation -> {
                int animatedValue = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mapViewLyt.getLayoutParams();
                layoutParams.height = animatedValue;
                mapViewLyt.setLayoutParams(layoutParams);
            });
            // Only the height animator carries the listener: big icons load at the start, and the
            // full-screen controls appear once the height has finished.
            heightAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    decreaseMapImg.setVisibility(View.INVISIBLE);
                    picasso.load(R.drawable.geocamera_my_location_big_icon).into(mapMyLocationImg);
                    picasso.load(R.drawable.geocamera_looking_blue_big_icon).into(blueLookingEyeImg);
                    picasso.load(R.drawable.geocamera_compass_big_icon).into(mapCompassImg);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    fullScreenMapImg.setVisibility(View.INVISIBLE);
                    resizeMapLyt.setVisibility(View.VISIBLE);
                    mapRightActionLyt.setVisibility(View.VISIBLE);
                    mapLeftActionLyt.setVisibility(View.VISIBLE);
                    mapCoordinateLyt.setVisibility(View.VISIBLE);
                    mapBottomActionLyt.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            // Width runs in parallel with height over the same 500 ms, so both reach the screen
            // size together.
            ValueAnimator widthAnimator = ValueAnimator.ofInt(mapViewLyt.getMeasuredWidth(), width);
            widthAnimator.addUpdateListener(animation -> {
                int animatedValue = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mapViewLyt.getLayoutParams();
                layoutParams.width = animatedValue;
                mapViewLyt.setLayoutParams(layoutParams);
            });
            heightAnimator.setDuration(500);
            widthAnimator.setDuration(500);
            heightAnimator.start();
            widthAnimator.start();

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void resizeMap() {
        try {
            // Reverse of fullScreenMap: shrinks to the extended size from setSizes, hides the
            // full-screen controls and loads small icons at the start, and shows the small-map
            // buttons at the end.
            ValueAnimator heightAnimator = ValueAnimator.ofInt(mapViewLyt.getMeasuredHeight(), mapExtendedHeight);
            heightAnimator.addUpdateListener(animation -> {
                int animatedValue = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mapViewLyt.getLayoutParams();
                layoutParams.height = animatedValue;
                mapViewLyt.setLayoutParams(layoutParams);
            });
            heightAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    mapRightActionLyt.setVisibility(View.INVISIBLE);
                    mapLeftActionLyt.setVisibility(View.INVISIBLE);
                    mapCoordinateLyt.setVisibility(View.INVISIBLE);
                    mapBottomActionLyt.setVisibility(View.INVISIBLE);
                    picasso.load(R.drawable.geocamera_my_location_small_icon).into(mapMyLocationImg);
                    picasso.load(R.drawable.geocamera_looking_blue_small_icon).into(blueLookingEyeImg);
                    picasso.load(R.drawable.geocamera_compass_small_icon).into(mapCompassImg);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    resizeMapLyt.setVisibility(View.INVISIBLE);
                    fullScreenMapImg.setVisibility(View.VISIBLE);
                    decreaseMapImg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            // Width shrinks in step with height back to mapExtendedWidth.
            ValueAnimator widthAnimator = ValueAnimator.ofInt(mapViewLyt.getMeasuredWidth(), mapExtendedWidth);
            widthAnimator.addUpdateListener(animation -> {
                int animatedValue = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mapViewLyt.getLayoutParams();
                layoutParams.width = animatedValue;
                mapViewLyt.setLayoutParams(layoutParams);
            });
            heightAnimator.setDuration(500);
            widthAnimator.setDuration(500);
            heightAnimator.start();
            widthAnimator.start();

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void mapZoomIn() {
        try {
            if (googleMap != null) {
                // Steps from the map's actual current zoom rather than the stored value, so pinch
                // changes made on the map are kept; the result is saved for later recentring.
                mapViewCurrentZoom = googleMap.getCameraPosition().zoom + 1f;
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(mapViewCurrentZoom));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void mapZoomOut() {
        try {
            if (googleMap != null) {
                mapViewCurrentZoom = googleMap.getCameraPosition().zoom - 1f;
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(mapViewCurrentZoom));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void moveToMyLocation() {
        try {
            if (googleMap != null && savedLocation != null) {
                LatLng currentPosition = new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude());
                // Recentres at a fixed zoom of 16 and leaves mapViewCurrentZoom as it was.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 16f));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    private void changeLayer() {
        try {
            if (googleMap != null) {
                // Cycles normal, satellite, terrain, hybrid and back to normal; any other map type
                // is left as it is.
                int mapType = googleMap.getMapType();
                if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                } else if (mapType == GoogleMap.MAP_TYPE_TERRAIN) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    private void setMapRotation() {
        try {
            // Turning rotate mode on only disables scrolling. Turning it off re-enables scrolling
            // and snaps the camera back to the saved position at bearing 360, which points north
            // like 0.
            canRotateMap = !canRotateMap;
            if (canRotateMap) {
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
            } else {
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                CameraPosition camera = new CameraPosition.Builder()
                        .target(new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude()))
                        .bearing(360)
                        .zoom(mapViewCurrentZoom)
                        .build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }


    private void getWeather(Location l) {
        if (l == null) {
            return;
        }
        try {
            // A request goes out only when none is pending; the host activity does the work and
            // answers with a GetWhetherDone message.
            if (loadWeather) {
                loadWeather = false;
                context.scheduleTask(Enums.LiveDataMsg.GetWeather, l);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void setWeather(int visibility) {
        try {
            // The sentinel is checked on savedVisibility, while the number printed comes from the
            // parameter; the only callers pass savedVisibility itself.
            if (savedVisibility == -999999999) {
                visibilityTxt.setText("VISIBILITY N/A");
            } else {
                // The meter string resource selects metres. Anything else multiplies by 3.2808, so
                // 5000 m prints roughly 16404 ft with Java's default double formatting.
                if (context.configSettings.getVisibilityUnit().equals(context.getResources().getString(R.string.meter)))
                    visibilityTxt.setText("VISIBILITY " + visibility + " m");
                else
                    visibilityTxt.setText("VISIBILITY " + (visibility * 3.2808) + " ft");
            }

            SpannableString visibilityTxtSpan = new SpannableString(visibilityTxt.getText().toString());
            // Characters 0 to 10 are exactly "VISIBILITY", which is shrunk to 80%; every branch
            // above starts with that word.
            visibilityTxtSpan.setSpan(new RelativeSizeSpan(0.8f), 0, 10, 0);

            visibilityTxt.setText(visibilityTxtSpan);
            visibilityCaptureTxt.setText(visibilityTxtSpan);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    //=======================Handlers=============================================================================================================================
    private Handler zoomInHandler = new Handler();
    /**
     * Posts itself every REP_DELAY ms for as long as the button is held, adding 0.2x per run until
     * onTouch removes the callback.
     */
    private Runnable zoomInRunnable = new Runnable() {
        @Override
        public void run() {
            zoomIn();
            zoomInHandler.postDelayed(this, REP_DELAY);
        }
    };

    private Handler zoomOutHandler = new Handler();
    private Runnable zoomOutRunnable = new Runnable() {
        @Override
        public void run() {
            zoomOut();
            zoomOutHandler.postDelayed(this, REP_DELAY);
        }
    };

    private Handler locationWaitHandler = new Handler();
    /**
     * Retries every second until a location fix exists, then animates the map there at zoom 16 and
     * stops posting.
     */
    private Runnable locationWaitRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (savedLocation != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude()), 16));
                } else {
                    locationWaitHandler.postDelayed(this, 1000);
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };
    private Handler currentTimeHandler = new Handler();
    /**
     * Refreshes the clock once a second: the date, local time and GMT texts are rebuilt from the
     * host's formatters according to the date and time settings, and each is copied to the capture
     * layout.
     */
    private Runnable currentTimeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String weekDay = context.methods.getWeekDay();
                String[] dayInfo = context.methods.getDayInfo();
                String dateInfo = "";
                // The month-day setting picks dayInfo[0], anything else dayInfo[1]; the weekday
                // string is placed in front.
                if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.monthDayDate)))
                    dateInfo = dayInfo[0];
                else
                    dateInfo = dayInfo[1];

                String[] time = {};
                if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.hour24Time))) {
                    time = context.methods.get24TimeInfoWithGmt();
                } else {
                    time = context.methods.get12TimeInfoWithGmt();
                }
                // The 12- and 24-hour helpers both return GMT time at index 0 and local time at
                // index 1.
                localTxt.setText("LOCAL" + time[1]);
                gmtTxt.setText("GMT" + time[0]);
                dateTxt.setText(weekDay + dateInfo);

                SpannableString dateTxtSpan = new SpannableString(dateTxt.getText().toString());
                // The span lengths match the prefixes: 5 for "LOCAL", 3 for "GMT", and the first 3
                // characters of the date.
                dateTxtSpan.setSpan(new RelativeSizeSpan(0.8f), 0, 3, 0);
                dateTxt.setText(dateTxtSpan);
                dateCaptureTxt.setText(dateTxtSpan);

                SpannableString localSpan = new SpannableString(localTxt.getText().toString());
                localSpan.setSpan(new RelativeSizeSpan(0.8f), 0, 5, 0);
                localTxt.setText(localSpan);
                localCaptureTxt.setText(localSpan);

                SpannableString gmtSpan = new SpannableString(gmtTxt.getText().toString());
                gmtSpan.setSpan(new RelativeSizeSpan(0.8f), 0, 3, 0);
                gmtTxt.setText(gmtSpan);
                gmtCaptureTxt.setText(gmtSpan);

                // The repost is the last step of a successful run; onPause removes it and onResume
                // posts it again.
                currentTimeHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    /**
     * Reverse-geocodes on a background pool thread and returns a single display string; params[0]
     * is latitude and params[1] longitude.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {
            // The default result covers an empty or null geocoder answer, and the same string is
            // returned when the lookup throws an IOException.
            String strAdd = "Sorry no results found";
            if (!context.methods.isOnline()) {
                strAdd = "No Internet Connection";
                return strAdd;
            }
            try {
                // Only the best match is requested.
                List<Address> listAddresses = geocoder.getFromLocation(params[0], params[1], 1);
                if (null != listAddresses) {
                    int lengthAddresses = listAddresses.size();
                    if (lengthAddresses > 0) {
                        String tmpAddress = "";
                        Address returnedAddress = listAddresses.get(0);

                        String firstAddressLine = returnedAddress.getAddressLine(0);
                        String adminArea = returnedAddress.getAdminArea();
                        String locality = returnedAddress.getLocality();
                        String country = returnedAddress.getCountryName();
                        String postalCode = returnedAddress.getPostalCode();

                        // The first address line is used unless it is empty or exactly "Unnamed
                        // Road", in which case the address is built from its parts.
                        if (firstAddressLine != null && firstAddressLine.length() > 0 && !firstAddressLine.contentEquals("Unnamed Road")) {
                            tmpAddress = firstAddressLine;
                            strAdd = tmpAddress;
                        } else {
                            // Admin area, locality, country and postal code are joined with ", "
                            // where present, and the trailing separator is cut off. Parts "North",
                            // "Town" and "123" give "North, Town, 123"; with no parts the default
                            // message stays.
                            if (adminArea != null && adminArea.length() > 0) {
                                tmpAddress += "" + adminArea;
                                tmpAddress += ", ";
                            }
                            if (locality != null && locality.length() > 0) {
                                tmpAddress += locality;
                                tmpAddress += ", ";
                            }
                            if (country != null && country.length() > 0) {
                                tmpAddress += country;
                                tmpAddress += ", ";
                            }
                            if (postalCode != null && postalCode.length() > 0) {
                                tmpAddress += postalCode;
                                tmpAddress += ", ";
                            }
                            if (tmpAddress.length() > 0) {
                                strAdd = tmpAddress.substring(0, tmpAddress.length() - 2);
                            }
                        }

                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return strAdd;
        }

        @Override
        protected void onPostExecute(String strAdd) {
            super.onPostExecute(strAdd);
            // Removes any "Unnamed Road" fragment left in a line that contains more than that
            // phrase.
            strAdd = strAdd.replace("Unnamed Road, ", "").replace("Unnamed Road,", "").replace("Unnamed Road", "");
            // Re-enables lookups on the main thread once a result is shown, so the next location
            // fix can start another.
            loadAddress = true;
            if (addressTxt != null) {
                addressTxt.setText(strAdd);
            }
            if (captureAddressTxt != null) {
                captureAddressTxt.setText(strAdd);
            }
        }
    }


    /**
     * Handles the activity's messages: unit or coordinate-type changes redraw from the cached
     * location or visibility, and GetWhetherDone stores the new visibility and allows the next
     * weather request. Other messages are ignored.
     */
    Observer<TaskInfo> taskInfoObserver = info -> {
        try {
            switch (info.liveDataMsg) {
                case CoordinateTypeChanged:
                    if (savedLocation != null) {
                        updateCoordinate(savedLocation);
                    }
                    break;
                case AltitudeUnitChanged:
                    if (savedLocation != null) {
                        updateAltitude(savedLocation);
                    }
                    break;
                case VisibilityUnitChanged:
                    setWeather(savedVisibility);
                    break;
                case GetWhetherDone:
                    loadWeather = true;
                    // The message data is cast to Integer, so the weather result must carry the
                    // visibility as an Integer.
                    savedVisibility = (Integer) info.data;
                    setWeather(savedVisibility);
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    };

    //-----------------------------------------------------
    private void capturePhoto() {
        try {
            // Without write permission the capture stops here while the permission request is
            // shown; the user has to tap capture again once it is granted.
            if (checkPermissionsForCapture()) {
                if (getCamera() == null) {
                    return;
                }

                // In continuous-picture mode the camera is already focusing, so the shot is taken
                // at once; in other modes one focus pass runs first and the picture is taken
                // whether focus succeeded or not.
                if (getCamera().getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    takePicture();
                } else {
                    getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(final boolean success, final Camera camera) {
                            takePicture();
                        }
                    });
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    private boolean checkPermissionsForCapture() {
        boolean isCameraAvailable = true;
        try {
            // Asks for WRITE_EXTERNAL_STORAGE with request code 100 and returns false while it is
            // missing; if the check itself throws, the default true is returned.
            int writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                int REQUEST_EXTERNAL_STORAGE = 100;
                String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,};
                ActivityCompat.requestPermissions(context, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                isCameraAvailable = false;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

        return isCameraAvailable;
    }

    private void takePicture() {
        try {
            String directoryName = getString(R.string.geo_camera_folder_name);
            // The millisecond timestamp names the file, and makeSnap later writes the composite to
            // the same directory and name.
            String fileName = System.currentTimeMillis() + ".jpg";
            // The GPU view saves the filtered frame rotated by screenDegree and passes the
            // resulting bitmap to makeSnap.
            mGPUImageView.saveToPictures(directoryName, fileName, screenDegree, 1, bitmap -> makeSnap(directoryName, fileName, bitmap));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void makeSnap(final String directoryName, final String fileName, Bitmap rotatedBitmap) {
        try {
            // The captured frame is shown in cameraShotImg, which sits under the overlay copies in
            // the capture layout.
            cameraShotImg.setVisibility(View.VISIBLE);
            cameraShotImg.setImageBitmap(rotatedBitmap);
            // The compass strip and both leveler views are custom-drawn, so they are rendered to
            // bitmaps and placed in the capture layout; a null bitmap leaves the old image in
            // place.
            final Bitmap capturedCompassBitmap = context.methods.loadBitmapFromView(compassView);
            if (capturedCompassBitmap != null) {
                captureCompassImg.setImageBitmap(capturedCompassBitmap);
            }
            final Bitmap capturedRollerLeftBitmap = context.methods.loadBitmapFromView(rollerViewLeft);
            if (capturedRollerLeftBitmap != null) {
                captureRollerViewLeftImg.setImageBitmap(capturedRollerLeftBitmap);
            }

            final Bitmap capturedRollerRightBitmap = context.methods.loadBitmapFromView(rollerViewRight);
            if (capturedRollerRightBitmap != null) {
                captureRollerViewRightImg.setImageBitmap(capturedRollerRightBitmap);
            }

            // The map snapshot arrives asynchronously, and the description dialog and the save
            // both wait for it so the composite contains the current map.
            googleMap.snapshot(bitmap -> {
                captureMapViewImg.setImageBitmap(bitmap);

                // Nothing is saved unless the dialog reports update; an empty or null description
                // hides its text view so it leaves no blank line in the image.
                context.commonUtility.showDescriptionDialog((update, descriptionText) -> {
                    if (update) {
                        if (descriptionText == null || descriptionText.equals("")) {
                            captureDescriptionTxt.setVisibility(View.GONE);
                        } else {
                            captureDescriptionTxt.setVisibility(View.VISIBLE);
                            captureDescriptionTxt.setText(descriptionText);
                        }
                        // Renders the whole hidden capture layout, which holds the photo, the
                        // overlays, the map and the description, into one bitmap.
                        Bitmap capturedBitmap = captureView(captureMainLyt);

                        // The file goes to the shared Pictures folder under the app's directory
                        // name; mkdirs creates that directory on the first save.
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        File file = new File(path, directoryName + "/" + fileName);
                        try {
                            file.getParentFile().mkdirs();
                            FileOutputStream stream = new FileOutputStream(file);
                            try {
                                // JPEG at quality 100; the stream is closed in the finally block
                                // even if compress or flush throws.
                                capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        } catch (Exception e) {
                            // On a write failure the method stops before the photo is registered
                            // or the thumbnail changed.
                            NVApplication.firebaseCrashlytics.recordException(e);
                            return;
                        }

                        // The file manager records the photo, then the gallery thumbnail reloads
                        // it with the flash animation.
                        context.fileManager.addPhoto(file);
                        displayImage(true);

                        ContentValues image = new ContentValues();
                        image.put(MediaStore.Images.Media.TITLE, "GPSGeoCamera");
                        image.put(MediaStore.Images.Media.DESCRIPTION, "GPSGeoCamera");
                        image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                        // The bucket id is the hash of the lower-cased full path, and _data points
                        // MediaStore at the file just written so other apps can see it.
                        image.put("bucket_id", file.toString().toLowerCase(Locale.US).hashCode());
                        image.put("bucket_display_name", file.getName().toLowerCase(Locale.US));
                        image.put("_data", file.getAbsolutePath());

                        // After the MediaStore insert, a GalleryUpdated message tells other
                        // screens to reload their photo lists.
                        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                        context.scheduleTask(Enums.LiveDataMsg.GalleryUpdated, null);
                    }
                });
            });

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Rounds a ratio down to a power of two, for example 5.7 becomes 5 and then 4; ratios below 1
     * give 0, which is turned into 1.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        return k == 0 ? 1 : k;
    }

    public Bitmap captureView(View v) {
        Bitmap b = null;
        try {
            // The bitmap takes the view's current laid-out size; a view with zero width or height
            // makes createBitmap throw, and the recorded exception leaves null as the result.
            b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return b;
    }


    private void getAddress(Location l) {
        if (l == null) {
            return;
        }
        if (loadAddress) {
            // The flag is cleared before the task starts so later fixes are skipped until
            // onPostExecute sets it again.
            loadAddress = false;
            // The thread-pool executor lets the lookup run beside other AsyncTasks instead of
            // queuing behind them.
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, l.getLatitude(), l.getLongitude());
        }
    }

}
