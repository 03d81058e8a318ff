/*
 * A zoomable, full-screen camera viewer with colour-tint effects, exposure and saturation sliders,
 * grid and compass overlays, a sun and moon direction overlay, a rise/transit/set times panel, and
 * photo and video capture. Camera frames go from CameraLoader into a GPUImageView whose filter
 * chain (scale, exposure, saturation, an optional monochrome tint, then a movie writer) is rebuilt
 * whenever the effect changes; zoom and exposure are also pushed to the camera's own parameters.
 * onResume builds the view, opens the camera, applies the stored effect and starts the sensors,
 * the focus poll, the compass and a location fetch. onPause undoes these and saves the settings,
 * so the filter fields and the camera are only usable between the two. Shakes and taps set a
 * pending-focus flag that a 500 ms timer turns into a camera autofocus, while compass and location
 * updates re-aim the sun and moon markers.
 */
package com.obvevia.militarygps.binoculars;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.binoculars.utils.BinocularsFileManager;
import com.obvevia.militarygps.binoculars.utils.CameraLoader;
import com.obvevia.militarygps.binoculars.utils.GPUImageMonochromeFilter;
import com.obvevia.militarygps.binoculars.utils.UserDefaults;
import com.obvevia.militarygps.binoculars.utils.Utilities;
import com.obvevia.militarygps.binoculars.widgets.Compass;
import com.obvevia.militarygps.binoculars.widgets.MyProgressBar;
import com.obvevia.militarygps.binoculars.widgets.Typefaces;
import com.obvevia.militarygps.binoculars.widgets.VerticalSeekBar;
import com.obvevia.militarygps.common.SensorCompass;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The activity itself is the click, accelerometer and compass listener. Its three activity-level
 * SeekBar callbacks at the end stay empty, because each slider is given its own anonymous listener
 * in onCreate.
 */
public class BinocularsMainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, SensorEventListener, Compass.OnCompassAzimuthChanged, Compass.OnCompassAccuracyChanged {

    /**
     * DEG_TO_RAD and RAD_TO_DEG are π/180 and 180/π. Location degrees go into the sun-moon
     * calculator as radians, and its elevations and azimuths come back to degrees through them.
     */
    public static final double DEG_TO_RAD = 0.017453292519943295;
    /**
     * MIN_EXP..MAX_EXP (-1.5 to 1.5) and MIN_SAT..MAX_SAT (0 to 2) bound the values given to the
     * exposure and saturation filters. The sliders map their 0-100 progress linearly onto these
     * ranges, and exposureTo and saturationTo clamp to them.
     */
    private static final float MAX_EXP = 1.5f;
    private static final float MAX_SAT = 2.0f;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private static final float MIN_EXP = -1.5f;
    private static final float MIN_SAT = 0.0f;
    public static final double RAD_TO_DEG = 57.29577951308232;
    /**
     * Upper bound for currentZoom; the lower bound is 1. Whatever part of this exceeds the
     * camera's largest hardware zoom ratio is made up by scaling in the GPU transform filter.
     */
    private static final float TOTAL_ZOOM = 45.0f;
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");

    /**
     * Separate request codes tell onRequestPermissionsResult whether a location grant should
     * toggle the sun/moon overlay (101) or the info panel (102). Capture and record use the
     * literal codes 100 and 200.
     */
    private final int LOCATION_REQUEST_CODE = 101;
    private final int INFO_LOCATION_REQUEST_CODE = 102;


    private RelativeLayout layRoot;

    /**
     * Recreated as the last filter of every chain by the set*Filter methods, so a recording
     * receives frames after every other filter. Each rebuild replaces the instance this field
     * points to.
     */
    private GPUImageMovieWriter mMovieWriter;
    private GPUImageView mGPUImageView;

    private CameraLoader cameraLoader;
    /**
     * These fields point at the filters inside the current chain and are replaced on every
     * rebuild. exposureTo and saturationTo dereference them, so those calls only work after a
     * set*Filter has run.
     */
    private GPUImageTransformFilter scaleFilter;
    private GPUImageExposureFilter exposureFilter;
    private GPUImageSaturationFilter saturationFilter;

    /**
     * Effect index 0-3. It selects the lit lamp in updateLights and the chain built in
     * updateEffect.
     */
    private int currentEffect;
    private boolean autoFocusEnabled, eclipseEnabled, sunMoonEnabled, gridEnabled, videoMode;
    /**
     * currentZoom is the requested total magnification. currentScale is the part applied as GPU
     * scaling on top of the camera's hardware zoom. eclipseSize is a percentage of screen width
     * and eclipseOpacity an alpha from 0 to 1. onCreate overwrites all of these initial values
     * with the stored settings.
     */
    private float currentZoom = 1, currentScale = 1, currentExp = 0, currentSat = 0, eclipseSize = 50, eclipseOpacity = 1;
    private int screenWidth, screenHeight;

    private ImageView imgGallery, imgFocus, sunImageView, moonImageView, imgAnim;
    private TextView txtZoom, imageProcessingTextView, pleaseWaitTextView;
    private ToggleButton focusButton, photoModeButton, videoModeButton;

    //For Binocular lights
    private ImageView[] lightsImageViews = new ImageView[4];
    /**
     * Drawable ids held parallel to lightsImageViews and indexed by effect number.
     */
    private int[] offLights = new int[4];
    private int[] onLights = new int[4];

    private ImageView btnSwitchCamera, flashImageView, photoButton, videoButton;
    private View viewAnim, btnEffect, gridLayout, eclipseLayout, eclipseView, zoomButtons, processingLayout, infoLayout;
    private Button gridButton, eclipseButton, sunMoonButton, infoButton;
    private TextView videosTextView, photosTextView;

    //Dynamic filter sliders (exposure, saturation)
    private VerticalSeekBar exposureSeekBar, saturationSeekBar;

    /**
     * Set while a camera switch animation and the delayed switch are pending, so a second tap is
     * ignored until the switch runnable clears it.
     */
    private boolean isFlipping; //used for animation
    private boolean isFlashOn;
    /**
     * hasFlash is read once in onCreate from the system feature list and gates the flash button.
     */
    private boolean isRecording, hasFlash;


    private File recordFile;

    /**
     * Always one of 0, 90, 180 or 270 as snapped by the orientation listener. It is passed to the
     * movie writer and to saveToPictures as the output rotation.
     */
    private int screenDegree = 0;
    /**
     * duration counts seconds of the current recording and is reset by stopVideoTimer. lastCapture
     * holds the wall-clock time of the last capture request.
     */
    private long lastCapture, duration = 0;

    /**
     * needFocus is raised by shakes and taps and cleared only when autoFocus actually starts a
     * camera autofocus. infoButtonPressed mirrors whether infoLayout is shown.
     */
    private boolean needFocus, infoButtonPressed;
    /**
     * timer is the 500 ms focus poll, created in startTimer and nulled in stopTimer so that it can
     * be restarted. timerVideo lives for the whole activity and runs one tTask per recording;
     * onDestroy cancels it.
     */
    private Timer timer, timerVideo;
    private TimerTask tTask;

    // Touching the preview closes the info layout, or focuses on the touched area when auto focus is off
    private View.OnTouchListener focusTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // While the info panel is open, a touch only closes it and never starts a focus.
                if (infoLayout.getVisibility() == View.VISIBLE) {
                    infoButtonPressed = false;
                    updateInfoButton();
                    return false;
                }
                // Touch focus applies only when the auto-focus toggle is off; with it on,
                // refocusing is driven by shakes in onSensorChanged.
                if (!autoFocusEnabled) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float x = event.getX();
                    float y = event.getY();
                    // The focus rectangle is centred on the touch in view coordinates, touch major
                    // wide and touch minor high. For example, x=500, y=300, major 40 and minor 20
                    // give (480,290,520,310). The raw screen point is used separately to place the
                    // focus marker.
                    float halfMajor = event.getTouchMajor() / 2.0f;
                    float halfMinor = event.getTouchMinor() / 2.0f;
                    Rect touchRect = new Rect((int) (x - halfMajor), (int) (y - halfMinor),
                            (int) (x + halfMajor), (int) (y + halfMinor));
                    touchFocus(touchRect, new Point((int) rawX, (int) rawY));
                }
            }
            // Returning false leaves the event for the view's own handling.
            return false;
        }
    };

    private SensorManager mSensorManager;
    private Sensor mAccel;
    /**
     * The previous accelerometer sample. mInitialized makes the first sample seed these values, so
     * the first delta is zero rather than a jump from 0.
     */
    private float mLastX = 0.00f, mLastY = 0.00f, mLastZ = 0.00f;
    private boolean mInitialized;
    /**
     * Time of the most recent needFocus call. The focus poll waits until 1000 ms have passed since
     * this stamp.
     */
    private long lastNeedFocus;
    private MyProgressBar myProgressBar;
    private OrientationEventListener myOrientationEventListener;

    private Compass compass;
    private Location lastKnownLocation;
    private FusedLocationProviderClient mFusedLocationClient;



    private View layInfo;
    private TextView txtInfo;
    private TextView txtDuration;


    //calibrate layout
    private View calibrateLayout;
    /**
     * Latest magnetic sensor accuracy. It starts at 3, which is SENSOR_STATUS_ACCURACY_HIGH, so
     * the calibrate hint stays hidden until the compass reports something lower.
     */
    private int magneticAccuracy = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.binoculars_activity_main);

        layRoot = findViewById(R.id.layRoot);

        // Must run after setContentView, because it looks up and resizes the top and bottom bars
        // and several overlays.
        initScreenSize();

        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtZoom = findViewById(R.id.txtZoom);

        imageProcessingTextView = findViewById(R.id.imageProcessingTextView);
        pleaseWaitTextView = findViewById(R.id.pleaseWaitTextView);

        focusButton = findViewById(R.id.focusButton);
        btnEffect = findViewById(R.id.btnEffect);
        gridButton = findViewById(R.id.gridButton);
        eclipseButton = findViewById(R.id.eclipseButton);
        sunMoonButton = findViewById(R.id.sunMoonButton);
        infoButton = findViewById(R.id.infoButton);
        photoModeButton = findViewById(R.id.photoModeButton);
        videoModeButton = findViewById(R.id.videoModeButton);
        gridLayout = findViewById(R.id.gridLayout);
        eclipseLayout = findViewById(R.id.eclipseLayout);
        eclipseView = findViewById(R.id.eclipseView);
        zoomButtons = findViewById(R.id.zoomButtons);

        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        imgFocus = findViewById(R.id.imgFocus);
        flashImageView = findViewById(R.id.flashImageView);
        photoButton = findViewById(R.id.photoButton);
        videoButton = findViewById(R.id.videoButton);
        imgGallery = findViewById(R.id.imgGallery);
        imgAnim = findViewById(R.id.imgAnim);
        sunImageView = findViewById(R.id.sunImageView);
        moonImageView = findViewById(R.id.moonImageView);
        processingLayout = findViewById(R.id.processingLayout);
        videosTextView = findViewById(R.id.videosTextView);
        photosTextView = findViewById(R.id.photosTextView);
        myProgressBar = findViewById(R.id.myProgressBar);

        infoLayout = findViewById(R.id.infoLayout);

        calibrateLayout = findViewById(R.id.calibrateLayout);

        //Lights
        lightsImageViews[0] = findViewById(R.id.standardLight);
        lightsImageViews[1] = findViewById(R.id.redLight);
        lightsImageViews[2] = findViewById(R.id.greenLight);
        lightsImageViews[3] = findViewById(R.id.yellowLight);

        //Populating arrays for look up below
        offLights[0] = R.drawable.binoculars_standard_light_off;
        offLights[1] = R.drawable.binoculars_red_light_off;
        offLights[2] = R.drawable.binoculars_green_light_off;
        offLights[3] = R.drawable.binoculars_yellow_light_off;

        onLights[0] = R.drawable.binoculars_standard_light_on;
        onLights[1] = R.drawable.binoculars_red_light_on;
        onLights[2] = R.drawable.binoculars_green_light_on;
        onLights[3] = R.drawable.binoculars_yellow_light_on;

        imageProcessingTextView.setTypeface(Typefaces.get(this, "Digital.ttf"));
        pleaseWaitTextView.setTypeface(Typefaces.get(this, "Digital.ttf"));

        //Registering click listeners
        focusButton.setOnClickListener(this);
        btnEffect.setOnClickListener(this);
        gridButton.setOnClickListener(this);
        eclipseButton.setOnClickListener(this);
        sunMoonButton.setOnClickListener(this);
        photoModeButton.setOnClickListener(this);
        videoModeButton.setOnClickListener(this);

        flashImageView.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        findViewById(R.id.discardButton).setOnClickListener(this);

        // The plus and minus buttons use touchListener rather than clicks, so holding one repeats
        // the change with a growing step.
        findViewById(R.id.radiusPlusButton).setOnTouchListener(touchListener);
        findViewById(R.id.radiusMinusButton).setOnTouchListener(touchListener);
        findViewById(R.id.opacityPlusButton).setOnTouchListener(touchListener);
        findViewById(R.id.opacityMinusButton).setOnTouchListener(touchListener);

        findViewById(R.id.plusZoomButton).setOnTouchListener(touchListener);
        findViewById(R.id.minusZoomButton).setOnTouchListener(touchListener);

        // The bottom bar and the GPUImageView (attached in initGpuImageView) share
        // focusTouchListener, so tapping either one can close the info panel or focus.
        findViewById(R.id.bottomLayout).setOnTouchListener(focusTouchListener);

        findViewById(R.id.closeCalibrateButton).setOnClickListener(view ->{
            calibrateLayout.setVisibility(View.GONE);
        });

        //For shake to focus
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is only looked up here. The listener is registered in onResume and
        // unregistered in onPause.
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        cameraLoader = new CameraLoader(this);

        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        // With fewer than two cameras the switch button stays in the layout but is hidden.
        if (cameraLoader.NumberOfCameras < 2) {
            //Means device doesnt support 2 cameras, hide switch cameras button
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }


        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int degrees) {
                // Snaps raw degrees to the nearest quarter turn, for example 44 to 0, 100 to 90,
                // 200 to 180 and 315 or 350 to 0. ORIENTATION_UNKNOWN keeps the previous value.
                if (degrees == ORIENTATION_UNKNOWN) return;

                if (degrees >= 315 || degrees < 45) {
                    screenDegree = 0;
                } else if (degrees >= 45 && degrees < 135) {
                    screenDegree = 90;
                } else if (degrees >= 135 && degrees < 225) {
                    screenDegree = 180;
                } else if (degrees >= 225 && degrees < 315) {
                    screenDegree = 270;
                }
            }
        };

        // Checked once; the flash button shows a toast instead of toggling when this is false.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Created once per activity. Each recording schedules its own per-second task on it
        // through startVideoTimer.
        timerVideo = new Timer();

        exposureSeekBar = findViewById(R.id.exposureSeekBar);
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress events that arrive before onResume has built a chain are ignored.
                // Progress 50 gives -1.5 + 3 × 0.5 = 0, and 100 gives 1.5.
                if (exposureFilter != null) {
                    currentExp = MIN_EXP + ((MAX_EXP - MIN_EXP) * ((progress / 100.0f)));
                    exposureTo(currentExp);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        saturationSeekBar = findViewById(R.id.saturationSeekBar);
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 25 gives 0 + 2 × 0.25 = 0.5, and 50 gives 1.0.
                if (saturationFilter != null) {
                    currentSat = MIN_SAT + ((MAX_SAT - MIN_SAT) * ((progress / 100.0f)));
                    saturationTo(currentSat);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // On every layout pass the sliders are set from the stored values. setProgress fires the
        // listeners above, which push the values back through exposureTo and saturationTo once
        // filters exist. Because progress is an integer, values round-trip with truncation:
        // exposure 0.37 becomes progress 62, which becomes 0.36.
        findViewById(R.id.bottomLayout).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateExposureSeekBar();
                updateSaturationSeekBar();
            }
        });

        // Stored settings are restored, with the defaults used when a key is absent. Saturation
        // defaults to 1 here, overriding the field initializer of 0.
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
        gridEnabled = UserDefaults.getBoolean(this, "gridEnabled", false);
        eclipseEnabled = UserDefaults.getBoolean(this, "eclipseEnabled", false);
        sunMoonEnabled = UserDefaults.getBoolean(this, "sunMoonEnabled", false);
        videoMode = UserDefaults.getBoolean(this, "videoMode", false);
        currentEffect = UserDefaults.getInt(this, "currentEffect", 0);
        currentExp = UserDefaults.getFloat(this, "currentExp", 0);
        currentSat = UserDefaults.getFloat(this, "currentSat", 1);
        eclipseSize = UserDefaults.getFloat(this, "eclipseSize", 50);
        eclipseOpacity = UserDefaults.getFloat(this, "eclipseOpacity", 0.8f);

        focusButton.setChecked(autoFocusEnabled);

        imgAnim.setVisibility(View.INVISIBLE);

        // Without both location permissions the sun/moon overlay starts off, even if it was stored
        // as on. Turning it back on goes through onSunMoonButtonClicked, which asks for the
        // permissions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            sunMoonEnabled = false;
        }

        updateGridView();
        updateEclipseLayout();
        updateSunMoonLayout();
        updateLights();
        updatePhotoVideoButtons();
        updateInfoButton();

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timerVideo is cancelled only here. onPause ends only the current recording task, through
        // stopRecording.
        if (timerVideo != null) timerVideo.cancel();
    }

    /**
     * Called from onPause. It writes the same keys that onCreate reads, and it lets the camera
     * loader save its own state, which onResume restores before reopening the camera.
     */
    private void saveUserDefaults() {
        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putBoolean(this, "gridEnabled", gridEnabled);
        UserDefaults.putBoolean(this, "eclipseEnabled", eclipseEnabled);
        UserDefaults.putBoolean(this, "sunMoonEnabled", sunMoonEnabled);
        UserDefaults.putBoolean(this, "videoMode", videoMode);
        UserDefaults.putInt(this, "currentEffect", currentEffect);
        UserDefaults.putFloat(this, "currentExp", currentExp);
        UserDefaults.putFloat(this, "currentSat", currentSat);
        UserDefaults.putFloat(this, "eclipseSize", eclipseSize);
        UserDefaults.putFloat(this, "eclipseOpacity", eclipseOpacity);

        cameraLoader.saveState(this);
    }

    private void updateExposureSeekBar() {
        // Inverse of the slider mapping, truncated to an int: currentExp 0 gives 50, -1.5 gives 0
        // and 1.5 gives 100.
        int progress = (int) ((currentExp - MIN_EXP) / (MAX_EXP - MIN_EXP) * 100);
        exposureSeekBar.setProgress(progress);
    }

    private void updateSaturationSeekBar() {
        // currentSat 1 gives (1 - 0) / 2 × 100 = 50.
        int progress = (int) ((currentSat - MIN_SAT) / (MAX_SAT - MIN_SAT) * 100);
        saturationSeekBar.setProgress(progress);
    }

    private void updateGridView() {


        // The grid, the horizon line, the compass dial and the compass text always share one
        // visibility.
        View horizontalGridView = findViewById(R.id.horizontalGrid);
        View compassView = findViewById(R.id.compassLayout);
        View compassTextView = findViewById(R.id.compassTextLayout);

        if (gridEnabled) {
            gridLayout.setVisibility(View.VISIBLE);
            horizontalGridView.setVisibility(View.VISIBLE);
            compassView.setVisibility(View.VISIBLE);
            compassTextView.setVisibility(View.VISIBLE);
        } else {
            gridLayout.setVisibility(View.INVISIBLE);
            horizontalGridView.setVisibility(View.INVISIBLE);
            compassView.setVisibility(View.INVISIBLE);
            compassTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The eclipse overlay and its radius, opacity and zoom button group are hidden with GONE, so
     * they take no layout space when off.
     */
    private void updateEclipseLayout() {
        if (eclipseEnabled) {
            eclipseLayout.setVisibility(View.VISIBLE);
            zoomButtons.setVisibility(View.VISIBLE);
        } else {
            eclipseLayout.setVisibility(View.GONE);
            zoomButtons.setVisibility(View.GONE);
        }
    }

    private void updateSunMoonLayout() {
        View sunMoonLayout = findViewById(R.id.sunMoonLayout);

        if (sunMoonEnabled) {
            sunMoonButton.setBackgroundResource(R.drawable.binoculars_sun_moon_on);
            sunMoonLayout.setVisibility(View.VISIBLE);
        } else {
            sunMoonButton.setBackgroundResource(R.drawable.binoculars_sun_moon_off);
            sunMoonLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void updateEclipseView() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) eclipseView.getLayoutParams();
        // The overlay is a square sized from screen width. With screenWidth 1080 and eclipseSize
        // 50 it is 540 × 540 px; a size of 0 collapses it.
        params.width = params.height = (int) (screenWidth * eclipseSize / 100);
        eclipseView.setLayoutParams(params);
        eclipseView.setAlpha(eclipseOpacity);
    }

    private void updateLights() {
        // Exactly one lamp is lit: the one whose index equals currentEffect.
        for (int i = 0; i < 4; i++) {
            if (currentEffect == i) {
                lightsImageViews[i].setImageResource(onLights[i]);
            } else {
                lightsImageViews[i].setImageResource(offLights[i]);
            }
        }
    }

    private void updatePhotoVideoButtons() {
        if (videoMode) {
            photoButton.setVisibility(View.INVISIBLE);
            videoButton.setVisibility(View.VISIBLE);
        } else {
            photoButton.setVisibility(View.VISIBLE);
            videoButton.setVisibility(View.INVISIBLE);
        }
        photoModeButton.setChecked(!videoMode);
        videoModeButton.setChecked(videoMode);
    }

    private void updateEffect() {
        // Only values 0-3 build a chain. onClick keeps currentEffect in that range with % 4, and
        // discard resets it to 0.
        switch (currentEffect) {
            case 0:
                setStandardFilter();
                break;
            case 1:
                setRedFilter();
                break;
            case 2:
                setGreenFilter();
                break;
            case 3:
                setYellowFilter();
                break;
        }
    }

    private void updateCalibrateLayout() {
        // The calibrate hint shows only when an overlay that uses the compass (grid or sun/moon)
        // is visible and magnetic accuracy is below HIGH.
        if (!gridEnabled && !sunMoonEnabled) {
            calibrateLayout.setVisibility(View.INVISIBLE);
        } else {
            if (magneticAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                calibrateLayout.setVisibility(View.INVISIBLE);
            } else {
                calibrateLayout.setVisibility(View.VISIBLE);
            }
        }
     }

    //Init GPUImageView
    void initGpuImageView(){
        // A new view is made on every resume, and onPause removes it again.
        mGPUImageView = new GPUImageView(this);
        // Index 0 places the preview beneath every other child of layRoot, so the bars and
        // overlays draw on top of it.
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        cameraLoader.setGpuImageView(mGPUImageView);
        mGPUImageView.setOnTouchListener(focusTouchListener);
    }

    private void setStandardFilter() {

        // The chain order is scale, exposure, saturation, and then the writer, so recordings
        // receive zoomed and adjusted frames. The new filters start neutral, and the zoomTo,
        // exposureTo and saturationTo calls at the end reapply the current values to them and to
        // the camera.
        List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);
        exposureFilter = new GPUImageExposureFilter(0.0f);
        filters.add(exposureFilter);
        saturationFilter = new GPUImageSaturationFilter(1.0f);
        filters.add(saturationFilter);
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);

        GPUImageFilterGroup group = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(group);

        zoomTo(currentZoom);
        exposureTo(currentExp);
        saturationTo(currentSat);
    }

    private void setRedFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();

        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        exposureFilter = new GPUImageExposureFilter(0.0f);
        filters.add(exposureFilter);


        saturationFilter = new GPUImageSaturationFilter(1.0f);
        filters.add(saturationFilter);


        // Each tinted chain differs from the standard one only by this monochrome filter and its
        // four-float argument, placed just before the writer.
        filters.add(new GPUImageMonochromeFilter(1.0f, new float[]{1.0f, 0.0f, 0.0f, 1.0f}));


        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);

        GPUImageFilterGroup group = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(group);

        zoomTo(currentZoom);
        exposureTo(currentExp);
        saturationTo(currentSat);
    }

    private void setGreenFilter() {
        List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();

        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        exposureFilter = new GPUImageExposureFilter(0.0f);
        filters.add(exposureFilter);


        saturationFilter = new GPUImageSaturationFilter(1.0f);
        filters.add(saturationFilter);


        filters.add(new GPUImageMonochromeFilter(1.0f, new float[]{0.396078431f, 1.0f, 0.0f, 1.0f}));


        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);

        GPUImageFilterGroup group = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(group);

        zoomTo(currentZoom);
        exposureTo(currentExp);
        saturationTo(currentSat);
    }

    private void setYellowFilter() {
        List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();

        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        exposureFilter = new GPUImageExposureFilter(0.0f);
        filters.add(exposureFilter);

        saturationFilter = new GPUImageSaturationFilter(1.0f);
        filters.add(saturationFilter);

        filters.add(new GPUImageMonochromeFilter(1.0f, new float[]{1.0f, 0.823529412f, 0.0f, 1.0f}));


        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);

        GPUImageFilterGroup group = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(group);

        zoomTo(currentZoom);
        exposureTo(currentExp);
        saturationTo(currentSat);
    }

    public void zoomTo(float value) {
        // Clamped to 1..TOTAL_ZOOM: 50 becomes 45 and 0.5 becomes 1.
        currentZoom = value;

        if (currentZoom > TOTAL_ZOOM)
            currentZoom = TOTAL_ZOOM;
        else if (currentZoom < 1)
            currentZoom = 1;

        // currentScale is first set to the whole zoom; updateZoom then decides how much of it goes
        // to camera hardware and how much to GPU scaling.
        currentScale = currentZoom;

        updateZoom();
    }

    public void exposureTo(float value) {
        currentExp = value;

        if (currentExp > MAX_EXP)
            currentExp = MAX_EXP;
        else if (currentExp < MIN_EXP)
            currentExp = MIN_EXP;

        // Exposure acts twice: on the GPU filter here, and as camera exposure compensation below.
        exposureFilter.setExposure(currentExp);

        //our exposure range is +1.5 to - 1.5, so we convert that to 100 percent scale
        int p = (int) (((currentExp - MIN_EXP) * 100) / (MAX_EXP - MIN_EXP));

        try {

            Camera.Parameters params = getCamera().getParameters();

            int minExposure = params.getMinExposureCompensation();
            int maxExposure = params.getMaxExposureCompensation();

            int currentExposure = params.getExposureCompensation();
            // The percentage maps onto the camera's compensation range. With min -12 and max 12, p
            // 75 gives 24 × 0.75 - 12 = 6 and p 0 gives -12. Math.abs keeps the span positive; the
            // two clamps below keep the result inside the range.
            int newExposure = (int) (Math.abs(maxExposure - minExposure) * (p / 100.0f) + minExposure);

            if (newExposure < minExposure) newExposure = minExposure;

            if (newExposure > maxExposure) newExposure = maxExposure;

            // Parameters are written back only when the compensation actually changes.
            if (currentExposure != newExposure) {
                params.setExposureCompensation(newExposure);
                try {
                    getCamera().setParameters(params);
                } catch (Exception r) {
                    r.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any failure, including a null camera when none is open, is caught here after the GPU
            // filter has already been updated.
            e.printStackTrace();
        }
    }

    public void saturationTo(float value) {
        currentSat = value;

        if (currentSat > MAX_SAT)
            currentSat = MAX_SAT;
        else if (currentSat < MIN_SAT)
            currentSat = MIN_SAT;

        // Saturation exists only in the GPU filter; no camera parameter is touched.
        saturationFilter.setSaturation(currentSat);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The torch is switched off while the camera is still held, before releaseCamera below.
        turnOffFlash();

        // Clearing isRecording here makes the stopRecording call below return at once. On this
        // path the writer is stopped without addVideo, the stats update or the media scan.
        if (isRecording) {
            isRecording = false;
            mMovieWriter.stopRecording();
        }

        mSensorManager.unregisterListener(this);
        stopTimer();
        stopRecording();

        // The camera is released before the view is paused and removed. onResume recreates both.
        cameraLoader.releaseCamera();

        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        }
        myOrientationEventListener.disable();

        saveUserDefaults();

        if (compass != null) {
            compass.stop();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Camera loader state is restored before the camera is opened.
        cameraLoader.restoreState(this);

        //Hide the touch focus image in case it was visible...
        imgFocus.setVisibility(View.GONE);

        // Without the camera permission, the activity hands over to the permissions screen and
        // finishes; nothing else in onResume runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, BinocularsPermissionsActivity.class));
            finish();
            return;
        }

        // If the view or camera fails here, the method returns after a toast, before the filters,
        // timers, sensors, compass and location are started.
        try {
            initGpuImageView();
            cameraLoader.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            return;
        }

        // Needs both the view and the open camera: it builds the chain and applies zoom, exposure
        // and saturation to them.
        updateEffect();

        startTimer();
        mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);
        displayImage(false);
        BinocularsFileManager.getInstance().initPhotosPaths();

        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }

        updateStats();

        // A fresh Compass is created on each resume and stopped in onPause. Its callbacks drive
        // the sun/moon markers and the calibrate hint.
        compass = new Compass(this);
        compass.setArrowImageView((ImageView)findViewById(R.id.compassImageView));
        compass.setOnCompassAzimuthChanged(this);
        compass.setOnCompassAccuracyChanged(this);
        compass.start();

        // The overlays are refreshed right away. Until a location arrives they show their waiting
        // text; the location callbacks refresh them again.
        requestLocation();
        updateSunAndMoon();
        updateCompassTexts();
        updateEclipseView();
        updateInfoLayout();
        updateCalibrateLayout();
    }


    private void displayImage(boolean anim) {

        // With no stored photo the thumbnail is cleared. Glide is skipped once the activity is
        // finishing.
        String uri = BinocularsFileManager.getInstance().getLastPhotoUri();
        if (uri == null) {
            imgGallery.setImageResource(android.R.color.transparent);
        } else {
            if (!isFinishing())
                Glide
                        .with(this)
                        .load(uri)
                        .into(imgGallery);
        }


        if (anim) {
            // viewAnim fades to full opacity over 200 ms and then snaps back to 0, giving a brief
            // white-out over the preview after a save.
            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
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
            }).start();
        }
    }

    private View touchedView;
    /**
     * step is the increment for the held button. It is reset to 0.01 on each press and grows by
     * 0.1 per repeat.
     */
    private float step = 0.1f;
    /**
     * Created during activity construction, so it posts to the main thread's looper, the same
     * thread the touch events arrive on.
     */
    private final Handler handler = new Handler();
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A press applies step 0.01 once, then posts touchRunnable straight away. Each run
            // adds 0.1 before applying, and repeats every 100 ms, so the increments go 0.01, 0.11,
            // 0.21, 0.31 and so on. Only ACTION_UP ends the repetition.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isPressed = true;
                    step = 0.01f;
                    touchedView(v);
                    handler.post(touchRunnable);
                    break;
                case MotionEvent.ACTION_UP:
                    isPressed = false;
                    break;
            }
            return false;
        }
    };

    private boolean isPressed = false;

    /**
     * The runnable reposts itself only while isPressed is true, so it stops at the first run after
     * the finger lifts.
     */
    private final Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPressed) {
                step = (float) (step + 0.1);
                touchedView(touchedView);
                handler.postDelayed(this, 100);
            }
        }
    };


    @Override
    public void onClick(final View view) {
        switch (view.getId()) {

            case R.id.btnSwitchCamera:
                // Ignored while a switch is already pending or when no camera is open.
                if (!isFlipping && getCamera() != null) {
                    isFlipping = true;
                    // The torch is switched off through the current camera before that camera is
                    // swapped out.
                    if (isFlashOn) {
                        turnOffFlash();
                    }

                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.binoculars_rotate_animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The switch runs 100 ms after the rotate animation ends. Zoom and
                            // slider positions are then reapplied, so the new camera gets the
                            // hardware zoom and, through the slider listeners, the exposure
                            // compensation.
                            btnSwitchCamera.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        cameraLoader.switchCamera();
                                        updateZoom();
                                        updateExposureSeekBar();
                                        updateSaturationSeekBar();
                                    } catch (Exception e) {
                                        Toast.makeText(BinocularsMainActivity.this, "Unable to open the camera", Toast.LENGTH_LONG).show();
                                    }
                                    // Cleared whether or not the switch succeeded, so the button
                                    // never stays locked.
                                    isFlipping = false;
                                }
                            }, 100);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    btnSwitchCamera.startAnimation(animation);
                }
                break;
            case R.id.focusButton:
                // The toggle only picks the focus trigger: shakes when on, taps when off.
                autoFocusEnabled = !autoFocusEnabled;
                focusButton.setChecked(autoFocusEnabled);
                break;
            case R.id.btnEffect:
                // The effect cannot change during recording, because each rebuild replaces
                // mMovieWriter and stopRecording stops whichever writer the field holds. The index
                // cycles 0, 1, 2, 3, 0.
                if (!isRecording) {
                    currentEffect = (currentEffect + 1) % 4;
                    updateLights();
                    updateEffect();
                }
                break;
            case R.id.gridButton:
                gridEnabled = !gridEnabled;
                updateGridView();
                updateCalibrateLayout();
                break;
            case R.id.eclipseButton:
                eclipseEnabled = !eclipseEnabled;
                updateEclipseLayout();
                break;
            case R.id.sunMoonButton:
                // The calibrate hint depends on the sun/moon flag. When permissions are still
                // missing, the flag only changes later in onRequestPermissionsResult.
                onSunMoonButtonClicked();
                updateCalibrateLayout();
                break;
            case R.id.discardButton:
                onDiscardClicked();
                break;
            case R.id.photoModeButton:
                // Leaving video mode ends any recording in progress.
                videoMode = false;
                stopRecording();
                updatePhotoVideoButtons();
                break;
            case R.id.videoModeButton:
                videoMode = true;
                updatePhotoVideoButtons();
                break;
            case R.id.flashImageView:

                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The local copy shadows the field; the turn methods below update the field
                // themselves.
                boolean isFlashOn = this.isFlashOn;
                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                break;
            case R.id.photoButton:
                // The camera loader is put into the matching photo or video mode before each
                // capture or record toggle.
                cameraLoader.changeToPhoto();
                capture();
                break;
            case R.id.videoButton:
                cameraLoader.changeToVideo();
                toggleRecording();
                break;
            case R.id.imgGallery:
                startActivity(new Intent(this, BinocularsGalleryActivity.class));
                break;
            case R.id.infoButton:
                infoButtonClicked();
                break;

        }
    }

    private void onDiscardClicked() {
        // Resets zoom, exposure, saturation and the effect to their defaults, with their sliders and
        // lamps, and rebuilds the untinted chain.
        currentZoom = 1;
        currentScale = 1;
        currentExp = 0;
        currentSat = 1;
        currentEffect = 0;
        updateExposureSeekBar();
        updateSaturationSeekBar();
        updateLights();
        // setStandardFilter pushes the reset values into the new filters and the camera through
        // zoomTo, exposureTo and saturationTo. Eclipse size, opacity, the flash and the overlay
        // toggles stay as they were.
        setStandardFilter();
    }

    private void infoButtonClicked() {

        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };

        // Toggling the info panel needs both location permissions. When either is missing, they
        // are requested and the toggle happens only on a grant under code 102.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, permissions, INFO_LOCATION_REQUEST_CODE);
        } else {
            infoButtonPressed = !infoButtonPressed;
            updateInfoButton();
        }
    }

    private void updateInfoButton(){
        if (infoButtonPressed) {
            infoButton.setBackgroundResource(R.drawable.binoculars_info_button_pressed);
            infoLayout.setVisibility(View.VISIBLE);
        } else {
            infoButton.setBackgroundResource(R.drawable.binoculars_info_button);
            infoLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void updateInfoLayout() {

        View tempView = findViewById(R.id.waitingForInfoLocationTextView);
        View timesLayout = findViewById(R.id.timesLayout);

        if (lastKnownLocation == null) {
            tempView.setVisibility(View.VISIBLE);
            timesLayout.setVisibility(View.INVISIBLE);
        } else {
            tempView.setVisibility(View.INVISIBLE);
            timesLayout.setVisibility(View.VISIBLE);

            // The calculator gets the current UTC date and time fields, plus longitude and
            // latitude in radians.
            DateTime utcDateTime = DateTime.now(DateTimeZone.UTC);
            int year = utcDateTime.getYear();
            int month = utcDateTime.getMonthOfYear();
            int day = utcDateTime.getDayOfMonth();
            int hour = utcDateTime.getHourOfDay();
            int minute = utcDateTime.getMinuteOfHour();
            int second = utcDateTime.getSecondOfMinute();


            double longitude = lastKnownLocation.getLongitude() * DEG_TO_RAD;
            double latitude = lastKnownLocation.getLatitude() * DEG_TO_RAD;
            // Any exception from the calculation or the date conversion is swallowed. The panel
            // has already switched to the times layout and keeps whatever texts it showed before.
            try {
                BinocularsSunMoonCalculator sunMoonCalculator = new BinocularsSunMoonCalculator(year, month, day, hour, minute, second, longitude, latitude);
                sunMoonCalculator.calcSunAndMoon();


                // Each event's time is returned as an int array, read by getDateTimeGmt as year,
                // month, day, hour, minute and second.
                int[] sunRiseTime = BinocularsSunMoonCalculator.getDate(sunMoonCalculator.sun.rise);
                int[] sunTransitTime = BinocularsSunMoonCalculator.getDate(sunMoonCalculator.sun.transit);
                int[] sunSetTime = BinocularsSunMoonCalculator.getDate(sunMoonCalculator.sun.set);
                int[] moonRiseTime = BinocularsSunMoonCalculator.getDate(sunMoonCalculator.moon.rise);
                int[] moonTransitTime = BinocularsSunMoonCalculator.getDate(sunMoonCalculator.moon.transit);
                int[] moonSetTime = BinocularsSunMoonCalculator.getDate(sunMoonCalculator.moon.set);


                TextView sunRiseLocTextView = findViewById(R.id.sunRiseLocTextView);
                TextView sunRiseGmtTextView = findViewById(R.id.sunRiseGmtTextView);
                TextView sunTopLocTextView = findViewById(R.id.sunTopLocTextView);
                TextView sunTopGmtTextView = findViewById(R.id.sunTopGmtTextView);
                TextView sunSetLocTextView = findViewById(R.id.sunSetLocTextView);
                TextView sunSetGmtTextView = findViewById(R.id.sunSetGmtTextView);

                TextView moonRiseLocTextView = findViewById(R.id.moonRiseLocTextView);
                TextView moonRiseGmtTextView = findViewById(R.id.moonRiseGmtTextView);
                TextView moonTopLocTextView = findViewById(R.id.moonTopLocTextView);
                TextView moonTopGmtTextView = findViewById(R.id.moonTopGmtTextView);
                TextView moonSetLocTextView = findViewById(R.id.moonSetLocTextView);
                TextView moonSetGmtTextView = findViewById(R.id.moonSetGmtTextView);

                DateTime sunRiseDateTimeGmt = getDateTimeGmt(sunRiseTime);
                DateTime sunRiseDateTime = getDateTimeLocal(sunRiseDateTimeGmt);
                sunRiseGmtTextView.setText(sunRiseDateTimeGmt.toString(TIME_FORMATTER) + " GMT");
                sunRiseLocTextView.setText(sunRiseDateTime.toString(TIME_FORMATTER) + " LOC");

                DateTime sunSetDateTimeGmt = getDateTimeGmt(sunSetTime);
                DateTime sunSetDateTime = getDateTimeLocal(sunSetDateTimeGmt);
                sunSetGmtTextView.setText(sunSetDateTimeGmt.toString(TIME_FORMATTER) + " GMT");
                sunSetLocTextView.setText(sunSetDateTime.toString(TIME_FORMATTER) + " LOC");

                DateTime sunTopDateTimeGmt = getDateTimeGmt(sunTransitTime);
                DateTime sunTopDateTime = getDateTimeLocal(sunTopDateTimeGmt);
                sunTopGmtTextView.setText(sunTopDateTimeGmt.toString(TIME_FORMATTER) + " GMT");
                sunTopLocTextView.setText(sunTopDateTime.toString(TIME_FORMATTER) + " LOC");

                DateTime moonRiseDateTimeGmt = getDateTimeGmt(moonRiseTime);
                DateTime moonRiseDateTime = getDateTimeLocal(moonRiseDateTimeGmt);
                moonRiseGmtTextView.setText(moonRiseDateTimeGmt.toString(TIME_FORMATTER) + " GMT");
                moonRiseLocTextView.setText(moonRiseDateTime.toString(TIME_FORMATTER) + " LOC");

                DateTime moonSetDateTimeGmt = getDateTimeGmt(moonSetTime);
                DateTime moonSetDateTime = getDateTimeLocal(moonSetDateTimeGmt);
                moonSetGmtTextView.setText(moonSetDateTimeGmt.toString(TIME_FORMATTER) + " GMT");
                moonSetLocTextView.setText(moonSetDateTime.toString(TIME_FORMATTER) + " LOC");

                DateTime moonTransitDateTimeGmt = getDateTimeGmt(moonTransitTime);
                DateTime moonTransitDateTime = getDateTimeLocal(moonTransitDateTimeGmt);
                moonTopGmtTextView.setText(moonTransitDateTimeGmt.toString(TIME_FORMATTER) + " GMT");
                moonTopLocTextView.setText(moonTransitDateTime.toString(TIME_FORMATTER) + " LOC");


            } catch (Exception e) {
            }
        }
    }


    /**
     * Builds the UTC instant from a six-field array. Joda-Time throws on out-of-range fields,
     * which updateInfoLayout's catch absorbs.
     */
    private DateTime getDateTimeGmt(int[] time) {
        return new DateTime(time[0], time[1], time[2], time[3], time[4], time[5], 0, DateTimeZone.UTC);
    }

    /**
     * The same instant re-expressed in the device's default time zone, which gives the LOC column.
     */
    private DateTime getDateTimeLocal(DateTime dateTimeGmt) {
        return new DateTime(dateTimeGmt.getMillis());
    }

    /**
     * Same permission flow as the info button, under code 101. The overlay flag flips immediately
     * only when both permissions are already held.
     */
    private void onSunMoonButtonClicked() {
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, permissions, LOCATION_REQUEST_CODE);
        } else {
            sunMoonEnabled = !sunMoonEnabled;
            updateSunMoonLayout();
        }
    }

    /**
     * Does nothing while the permissions are missing or once a location is known, so at most one
     * fix is fetched per activity instance.
     */
    private void requestLocation() {
        //Only request if permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (lastKnownLocation == null) {
                mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // With no cached location, a high-accuracy update stream is started. The
                        // first non-null result is stored, the callback removes itself, and both
                        // sun/moon views refresh.
                        if (location == null) {
                            LocationRequest mLocationRequest = new LocationRequest();
                            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            mLocationRequest.setInterval(1000);
                            mLocationRequest.setFastestInterval(5000);

                            LocationSettingsRequest.Builder builder = new LocationSettingsRequest
                                    .Builder();

                            builder.addLocationRequest(mLocationRequest);
                            LocationSettingsRequest mLocationSettingsRequest = builder.build();

                            SettingsClient settingsClient = LocationServices.getSettingsClient(BinocularsMainActivity.this);
                            // The settings check is only issued; its result is not observed here.
                            settingsClient.checkLocationSettings(mLocationSettingsRequest);

                            // Results are delivered on the looper of the thread running this
                            // success listener.
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest, new LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult locationResult) {

                                    if (locationResult != null) {
                                        List<Location> locationList = locationResult.getLocations();
                                        for (Location location : locationList) {
                                            if (location != null) {
                                                lastKnownLocation = location;
                                                FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(BinocularsMainActivity.this);
                                                client.removeLocationUpdates(this);
                                                updateSunAndMoon();
                                                updateInfoLayout();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }, Looper.myLooper());
                        } else {
                            lastKnownLocation = location;
                            updateSunAndMoon();
                            updateInfoLayout();
                        }
                    }
                })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d("MapDemoActivity", "Error trying to get last GPS location");
                                e.printStackTrace();
                            }
                        });
            }
        }
    }

    private void updateCompassTexts(){
        TextView azimuthTextView = findViewById(R.id.compassAzimuthTextView);
        TextView directionTextView = findViewById(R.id.compassDirectionTextView);

        // The azimuth is truncated, not rounded: 123.9 shows as "123°".
        azimuthTextView.setText(String.format("%d", (int)compass.getAzimuth()) + "°");
        directionTextView.setText(compass.getDirection());
    }

    private void updateSunAndMoon() {

        // The compass exists only after the first onResume, and a location callback can arrive
        // before it.
        if (compass == null) {
            return;
        }

        View tempView = findViewById(R.id.waitingForLocationTextView);

        if (lastKnownLocation == null) {
            tempView.setVisibility(View.VISIBLE);
        } else {
            tempView.setVisibility(View.INVISIBLE);
        }

        if (lastKnownLocation == null) {
            return;
        }

        DateTime utcDateTime = DateTime.now(DateTimeZone.UTC);
        int year = utcDateTime.getYear();
        int month = utcDateTime.getMonthOfYear();
        int day = utcDateTime.getDayOfMonth();
        int hour = utcDateTime.getHourOfDay();
        int minute = utcDateTime.getMinuteOfHour();
        int second = utcDateTime.getSecondOfMinute();


        double longitude = lastKnownLocation.getLongitude() * DEG_TO_RAD;
        double latitude = lastKnownLocation.getLatitude() * DEG_TO_RAD;
        BinocularsSunMoonCalculator sunMoonCalculator;
        try {
            sunMoonCalculator = new BinocularsSunMoonCalculator(year, month, day, hour, minute, second, longitude, latitude);
        } catch (Exception e) {
            return;
        }
        sunMoonCalculator.calcSunAndMoon();

        sunElevation = (float) (sunMoonCalculator.sun.elevation * RAD_TO_DEG);
        moonElevation = (float) (sunMoonCalculator.moon.elevation * RAD_TO_DEG);

        // Marker angles are relative to the device heading. With the compass at 90° and the sun's
        // azimuth at π rad (180°), sunAzimuth is -90 and the marker rotates to +90°.
        sunAzimuth = compass.getAzimuth() - (float) (sunMoonCalculator.sun.azimuth * RAD_TO_DEG);
        moonAzimuth = compass.getAzimuth() - (float) (sunMoonCalculator.moon.azimuth * RAD_TO_DEG);

        rotateSun();
        rotateMoon();
    }

    /**
     * sunAzimuth and moonAzimuth are the latest targets. The current* values remember the previous
     * target as the start point of the next animation. Elevations are in degrees.
     */
    private float sunAzimuth = 0, currentSunAzimuth = 0, sunElevation = 0;
    private float moonAzimuth = 0, currentMoonAzimuth = 0, moonElevation = 0;

    private void rotateSun() {
        // SensorCompass.shortWayFrom's result gives the start angle and -sunAzimuth the end.
        // fillAfter keeps the marker at the final angle after the 500 ms animation.
        float fromSun = SensorCompass.shortWayFrom(currentSunAzimuth, sunAzimuth);
        Animation rotation = new RotateAnimation(-fromSun, -sunAzimuth,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        currentSunAzimuth = sunAzimuth;
        rotation.setDuration(500);
        rotation.setRepeatCount(0);
        rotation.setFillAfter(true);

        // Below 1° of elevation the marker is dimmed to 0.6 alpha.
        if (sunElevation < 1) {
            sunImageView.setAlpha(0.6f);
        } else {
            sunImageView.setAlpha(1.0f);
        }

        sunImageView.startAnimation(rotation);
    }

    private void rotateMoon() {
        float fromMoon = SensorCompass.shortWayFrom(currentMoonAzimuth, moonAzimuth);
        Animation rotation = new RotateAnimation(-fromMoon, -moonAzimuth,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        currentMoonAzimuth = moonAzimuth;
        rotation.setDuration(500);
        rotation.setRepeatCount(0);
        rotation.setFillAfter(true);

        if (moonElevation < 1) {
            moonImageView.setAlpha(0.6f);
        } else {
            moonImageView.setAlpha(1.0f);
        }

        moonImageView.startAnimation(rotation);
    }

    /**
     * Records the held view for touchRunnable's repeats. With step 0.11, radius changes by 1.1
     * percentage points and opacity by 0.011. Radius clamps to 0..100 and opacity to 0..1; zoom is
     * clamped inside zoomTo.
     */
    private void touchedView(View view) {
        touchedView = view;
        switch (view.getId()) {

            case R.id.plusZoomButton:
                zoomTo(currentZoom + step);
                break;
            case R.id.minusZoomButton:
                zoomTo(currentZoom - step);
                break;
            case R.id.radiusMinusButton:
                eclipseSize -= 10 * step;
                if (eclipseSize < 0)
                    eclipseSize = 0;
                updateEclipseView();
                break;
            case R.id.radiusPlusButton:
                eclipseSize += 10 * step;
                if (eclipseSize > 100)
                    eclipseSize = 100;
                updateEclipseView();
                break;
            case R.id.opacityMinusButton:
                eclipseOpacity -= step/10;
                if (eclipseOpacity < 0)
                    eclipseOpacity = 0;
                updateEclipseView();
                break;
            case R.id.opacityPlusButton:
                eclipseOpacity += step/10;
                if (eclipseOpacity > 1)
                    eclipseOpacity = 1;
                updateEclipseView();
                break;
        }
    }

    /**
     * isFlashOn and the icon change only after setParameters succeeds, so on any failure,
     * including no open camera, the button keeps its old state.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            try {
                Camera.Parameters p = getCamera().getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(p);
                isFlashOn = true;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void turnOffFlash() {
        if (isFlashOn) {
            try {
                Camera.Parameters p = getCamera().getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(p);
                isFlashOn = false;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void toggleButtonImage() {
        if (isFlashOn) {
            flashImageView.setImageResource(R.drawable.binoculars_ic_flash_on);
        } else {
            flashImageView.setImageResource(R.drawable.binoculars_ic_flash);
        }
    }

    /**
     * Any earlier task is cancelled first. The first tick comes after 1000 ms and then every
     * second. duration is incremented on the timer thread and formatted on the UI thread.
     */
    void startVideoTimer() {
        if (tTask != null)
            tTask.cancel();

        tTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long mins = 0;
                            long secs = 0;
                            long hours = 0;

                            // For example, duration 3725 gives 1 hour, 2 minutes and 5 seconds,
                            // shown as "01:02:05"; 65 shows as "00:01:05".
                            hours = duration / 3600;
                            mins = (duration - hours * 3600) / 60;
                            secs = duration - (hours * 3600 + mins * 60);

                            String min = "";
                            String sec = "";
                            if (mins < 10) {
                                min = String.format("")
                                        .concat(String.format(Locale.US, "0%d", mins));
                            } else {
                                min = String.format("").concat(String.valueOf(mins));
                            }
                            if (secs < 10) {
                                sec = String.format("")
                                        .concat(String.format(Locale.US, "0%d", secs));
                            } else {
                                sec = String.format("").concat(String.valueOf(secs));
                            }

                            if (hours == 0) {
                                txtDuration.setText("00:" + min + ":" + sec);
                            } else {
                                txtDuration.setText((hours < 10 ? "0" + hours : String.valueOf(hours)) + ":" + min + ":" + sec);
                            }
                            // Each tick flips the recording indicator between visible and gone,
                            // making it blink once a second.
                            if (imgAnim.getVisibility() != View.VISIBLE) {
                                imgAnim.setVisibility(View.VISIBLE);
                            } else {
                                imgAnim.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (final Exception e) {
                    // If posting to the UI thread throws, the task cancels itself.
                    tTask.cancel();
                }
            }
        };
        timerVideo.schedule(tTask, 1000, 1000);
    }

    /**
     * Does nothing when no task is running. Otherwise it resets the display to 00:00:00 and leaves
     * the indicator visible; stopRecording hides it afterwards.
     */
    void stopVideoTimer() {
        if (tTask == null)
            return;

        duration = 0;
        txtDuration.setText("00:00:00");
        imgAnim.setVisibility(View.VISIBLE);
        tTask.cancel();
        tTask = null;
    }

    /**
     * Without storage permission a request goes out under code 100, and the capture is retried
     * 1000 ms after a grant.
     */
    private void capture() {
        if (!checkPermissionsForCapture()) {
            return;
        }

        if (getCamera() == null) {
            return;
        }

        lastCapture = System.currentTimeMillis();
        // During a recording the picture is taken at once, with no autofocus.
        if (isRecording) {
            takePicture();
        } else {
            try {
                String currentFocusMode = getCamera().getParameters().getFocusMode();

                // In continuous-picture mode the shot is immediate. Other modes autofocus first
                // and shoot whatever the result. Any exception, including a null focus mode,
                // shoots at once.
                if (currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {

                    takePicture();
                } else {

                    getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        public void onAutoFocus(final boolean success, final Camera camera) {
                            takePicture();
                        }
                    });
                }
            } catch (Exception e) {
                takePicture();
            }
        }
    }

    /**
     * Checks run in order: permissions (which may start a request under code 200), already
     * recording, and no camera. If the file cannot be created, a toast is shown and nothing
     * starts.
     */
    private void startRecording() {
        if (!checkPermissionsForRecord()) {
            return;
        }

        if (isRecording) {
            return;
        }

        if (getCamera() == null) {
            return;
        }

        recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO, 0);
        if (recordFile == null) {
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            return;
        }
        isRecording = true;

        // Records at full screen size with the snapped orientation. Gallery and camera switch are
        // disabled until stopRecording re-enables them.
        mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);
        imgGallery.setEnabled(false);
        btnSwitchCamera.setEnabled(false);
        startVideoTimer();
    }

    /**
     * Does nothing unless recording. The file is registered and counted, the thumbnail flashes at
     * once and is refreshed again 1000 ms later without animation, and the file is then sent to
     * the media scanner.
     */
    private void stopRecording() {

        if (!isRecording) return;

        isRecording = false;
        mMovieWriter.stopRecording();
        BinocularsFileManager.getInstance().addVideo(recordFile);
        updateStats();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                displayImage(false);
            }
        }, 1000);

        displayImage(true);
        stopVideoTimer();
        imgGallery.setEnabled(true);
        btnSwitchCamera.setEnabled(true);
        imgAnim.setVisibility(View.INVISIBLE);
        addToGallery(recordFile);
    }

    private void toggleRecording() {
        if (isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * The name comes from the current milliseconds. The listener's bitmap is written as a JPEG at
     * quality 100 to Pictures/<folder>/<name>.
     */
    private void takePicture() {

        final String folderName = getString(R.string.binoculars_folder_name);
        final String fileName = System.currentTimeMillis() + ".jpg";

        mGPUImageView.saveToPictures(folderName, fileName, screenDegree, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(Bitmap bitmap) {

                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File file = new File(picturesDir, folderName + "/" + fileName);
                try {
                    // Missing folders are created before the stream opens. An IOException returns
                    // before the photo is registered or counted.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // Registration, the stats, the thumbnail flash and the media scan happen only
                // after a successful write.
                BinocularsFileManager.getInstance().addPhoto(file);
                updateStats();
                displayImage(true);
                addToGallery(file);
            }
        });
    }

    /**
     * Asks the system media scanner to index the file; the completion callback does nothing, and
     * any exception is only logged.
     */
    private void addToGallery(File file) {

        try {
            MediaScannerConnection.scanFile(this,
                    new String[]{file.getAbsolutePath()}, null,
                    (s, uri) -> {
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The plural "S" is added only above one: 0 gives "0 PHOTO", 1 gives "1 PHOTO" and 2 gives "2
     * PHOTOS".
     */
    private void updateStats() {
        BinocularsFileManager fileManager = BinocularsFileManager.getInstance();

        String photoString = String.format("%d PHOTO", fileManager.getPhotosCount());
        String videoString = String.format("%d VIDEO", fileManager.getVideosCount());

        if (fileManager.getPhotosCount() > 1) {
            photoString += "S";
        }

        if (fileManager.getVideosCount() > 1) {
            videoString += "S";
        }

        photosTextView.setText(photoString);
        videosTextView.setText(videoString);
    }

    /**
     * Create a File for saving an image or video
     */
    private File getOutputMediaFile(int type, int w) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File algorithmsDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.binoculars_folder_name));
        // Create the storage directory if it does not exist
        if (!algorithmsDir.exists()) {
            // Returns null when the folder under Pictures cannot be created; startRecording
            // reports that with a toast.
            if (!algorithmsDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        // The name uses a yyyyMMdd_HHmmss timestamp, with w appended when nonzero. Image and video
        // types get IMG_…jpg or VID_…mp4; any other type returns null.
        if (w != 0) {
            timeStamp += w;
        }

        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(algorithmsDir.getPath() + File.separator +
                    "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(algorithmsDir.getPath() + File.separator +
                    "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    //region zoom related method
    public void zoomIn(float value) {
        // The argument is in hundredths: 50 adds 0.5. The result is clamped like zoomTo.
        currentZoom += value / 100;
        if (currentZoom > TOTAL_ZOOM)
            currentZoom = TOTAL_ZOOM;
        else if (currentZoom < 1)
            currentZoom = 1;

        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Splits currentZoom between the camera's hardware zoom index and a GPU scale, then updates
     * the label. Nothing happens when the camera reports zoom unsupported.
     */
    private void updateZoom() {

        try {
            Camera.Parameters p = getCamera().getParameters();
            if (p.isZoomSupported()) {
                List<Integer> list = p.getZoomRatios();

                // A missing or empty ratio list is treated as a single 1.0× ratio, which leaves
                // all magnification to the GPU scale.
                if (list == null || list.size() == 0) {
                    list = new ArrayList<>();
                    list.add(100);
                }

                int index = getCurrentZoomIndex(list);

                if (p.getZoom() != index) {
                    p.setZoom(index);
                    getCamera().setParameters(p);
                }

                // Below the top ratio the GPU scale is 1, so the preview shows the camera ratio at
                // that index. At the top index the rest is scaled: a largest ratio of 400 with
                // currentZoom 10 gives a scale of 10 / 4 = 2.5.
                if (index < list.size() - 1)
                    currentScale = 1;
                else {
                    float zoomOverOptical = list.get(index) / 100.0f;
                    currentScale = currentZoom / zoomOverOptical;
                }

                // A uniform scale matrix is built and handed to the transform filter at the front
                // of the chain.
                float[] mat = new float[16];
                Matrix.setIdentityM(mat, 0);
                Matrix.scaleM(mat, 0, currentScale, currentScale, currentScale);
                scaleFilter.setTransform3D(mat);

                // A leading space under 10× keeps the label the same length: " 2.500 X ZOOM" and
                // "12.500 X ZOOM".
                if (currentZoom < 10) {
                    txtZoom.setText(String.format(Locale.US, " %.3f X ZOOM", currentZoom));
                } else {
                    txtZoom.setText(String.format(Locale.US, "%.3f X ZOOM", currentZoom));
                }
            }
        } catch (Exception e) {

            // A null camera or a parameter failure lands here, leaving the filter scale and label
            // unchanged.
            e.printStackTrace();
        }
    }



    /**
     * Returns the first index i where ratio[i] ≤ zoom ≤ ratio[i+1], otherwise the last index; this
     * assumes ascending ratios. With [100,200,300,400], zoom 2.5 gives 1, 4.0 gives 2 because the
     * range 3.0-4.0 matches first, and 5.0 gives 3.
     */
    private int getCurrentZoomIndex(@NonNull List<Integer> zoomRatios) {
        for (int i = 0; i < zoomRatios.size() - 1; i++) {
            double a = zoomRatios.get(i) / 100.0;
            double b = zoomRatios.get(i + 1) / 100.0;

            if (a <= currentZoom && currentZoom <= b) {
                return i;
            }
        }
        return zoomRatios.size() - 1;
    }
    //endregion

    private Camera getCamera() {
        // Null when no camera is open. Callers either check for that or rely on their catch
        // blocks.
        return cameraLoader.getCamera();
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // The accelerometer's three axes, in m/s².
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }

        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);

        // A change above 0.5 on any axis between samples counts as a shake. For example, x moving
        // from 0.2 to 1.0 differs by 0.8 and requests focus, but only while auto focus is on.
        if (autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5)) {
            needFocus();
        }

        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Polls every 500 ms from the start. Each shake renews lastNeedFocus, so autofocus runs only
     * after about a second without shakes.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                long now = new Date().getTime();

                                if (needFocus && now - lastNeedFocus > 1000) {
                                    autoFocus();
                                }
                            }
                        });
                    } catch (Exception e) {
                        timer.cancel();
                    }
                }
            }, 0, 500);
        }
    }

    /**
     * Stopping the poll also hides the processing spinner it might have left showing.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            processingLayout.setVisibility(View.INVISIBLE);
            myProgressBar.stop();
        }
    }

    /**
     * Starts the progress animation and stamps the time the poll measures from.
     */
    private void needFocus() {
        needFocus = true;
        myProgressBar.start();
        lastNeedFocus = new Date().getTime();
    }

    /**
     * focusRunnable hides the focus marker. Both autoFocus and touchFocus post it 1000 ms after
     * showing a result, and touchFocus cancels it before drawing a new marker.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Only AUTO and MACRO modes start a camera autofocus. In any other mode needFocus stays set,
     * so the poll returns here every 500 ms and only hides the progress display.
     */
    private void autoFocus() {
        if (getCamera() != null) {
            try {
                String currentFocusMode = getCamera().getParameters().getFocusMode();

                if (currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        public void onAutoFocus(boolean success, Camera camera) {
                            processingLayout.setVisibility(View.INVISIBLE);
                            myProgressBar.stop();

                            imgFocus.setImageResource(success ? R.drawable.binoculars_focus_succeed : R.drawable.binoculars_focus_failed);
                            focusHandler.postDelayed(focusRunnable, 1000);
                        }
                    });

                    // Cleared as soon as the autofocus is issued, before its callback arrives.
                    needFocus = false;
                } else {
                    processingLayout.setVisibility(View.INVISIBLE);
                    myProgressBar.stop();
                }
            } catch (Exception e) {
                processingLayout.setVisibility(View.INVISIBLE);
                myProgressBar.stop();
                e.printStackTrace();
            }
        }

    }

    private void touchFocus(Rect tfocusRect, Point point) {
        if (getCamera() != null) {
            try {
                // A pending hide is cancelled so the new marker is not removed early.
                focusHandler.removeCallbacks(focusRunnable);
                imgFocus.setImageResource(R.drawable.binoculars_focus);
                Camera.Parameters params = getCamera().getParameters();
                // When the camera supports no focus areas nothing is set, but needFocus below
                // still runs.
                if (params.getMaxNumFocusAreas() != 0) {

                    Rect targetFocusRect = new Rect();
                    // View pixels map to the camera's -1000..1000 area space, with the
                    // multiplication done before the integer division. With a width of 1080, x 0
                    // maps to -1000, 540 to 0 and 1080 to 1000.
                    targetFocusRect.set(tfocusRect.left * 2000 / mGPUImageView.getWidth() - 1000, tfocusRect.top * 2000 / mGPUImageView.getHeight() - 1000,
                            tfocusRect.right * 2000 / mGPUImageView.getWidth() - 1000, tfocusRect.bottom * 2000 / mGPUImageView.getHeight() - 1000);

                    List<Camera.Area> focusList = new ArrayList<>();
                    // Weight 1000 is the highest a Camera.Area accepts.
                    Camera.Area focusAreaOjb = new Camera.Area(targetFocusRect, 1000);
                    focusList.add(focusAreaOjb);

                    // Forcing AUTO mode means the later autoFocus call will actually run the
                    // camera autofocus on this area.
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    params.setFocusAreas(focusList);
                    getCamera().setParameters(params);


                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Margins centre the marker on the raw touch point, using the marker's current
                    // measured size.
                    layoutParams.setMargins(point.x - imgFocus.getWidth() / 2, point.y - imgFocus.getHeight() / 2, 0, 0);

                    imgFocus.setVisibility(View.VISIBLE);
                    imgFocus.setLayoutParams(layoutParams);
                }

            } catch (Exception e) {
                e.printStackTrace();
                imgFocus.setImageResource(R.drawable.binoculars_focus_failed);
                focusHandler.postDelayed(focusRunnable, 1000);
            }

            // Runs after any attempt with a camera present. The poll then autofocuses once 1000 ms
            // pass without another request.
            needFocus();
        }
    }

    /**
     * Reads screen size, then scales the fixed-size top and bottom designs to fit the screen width
     * and shifts the overlays around them by the same factors.
     */
    public void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        int topLayoutWidth = getResources().getDimensionPixelSize(R.dimen.topLayoutWidth);
        int topLayoutHeight = getResources().getDimensionPixelSize(R.dimen.topLayoutHeight);

        FrameLayout topBar = findViewById(R.id.topBar);
        View topLayout = findViewById(R.id.topLayout);

        // For example, a 360 px design width on a 1080 px screen gives a scale of 3, and the top
        // bar's height becomes three times the design height.
        float scale = (float) screenWidth / topLayoutWidth;
        topLayout.setScaleX(scale);
        topLayout.setScaleY(scale);
        topBar.getLayoutParams().height = (int) (topLayoutHeight * scale);

        View temp = findViewById(R.id.processingLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) temp.getLayoutParams();
        params.topMargin = (int) (topLayoutHeight * scale + Utilities.dpToPx(10));
        temp.setLayoutParams(params);

        int bottomLayoutWidth = getResources().getDimensionPixelSize(R.dimen.bottomLayoutWidth);
        int bottomLayoutHeight = getResources().getDimensionPixelSize(R.dimen.bottomLayoutHeight);

        FrameLayout bottomBar = findViewById(R.id.bottomBar);
        View bottomLayout = findViewById(R.id.bottomLayout);

        scale = (float) screenWidth / bottomLayoutWidth;
        bottomLayout.setScaleX(scale);
        bottomLayout.setScaleY(scale);

        temp = findViewById(R.id.gridLayout);
        params = (RelativeLayout.LayoutParams) temp.getLayoutParams();
        params.bottomMargin = (int) (scale * Utilities.dpToPx(185.1f));
        temp.setLayoutParams(params);

        temp = findViewById(R.id.compassTextLayout);
        params = (RelativeLayout.LayoutParams) temp.getLayoutParams();
        // The margin is (scale - 1) × bottomLayoutHeight: with a height of 100 px and a scale of 3
        // it is 200 px.
        params.bottomMargin = (int) (scale * bottomLayoutHeight - bottomLayoutHeight);
        temp.setLayoutParams(params);

        temp = findViewById(R.id.infoLayout);
        params = (RelativeLayout.LayoutParams) temp.getLayoutParams();
        params.topMargin = (int) (scale * Utilities.dpToPx(30));
        temp.setLayoutParams(params);
    }



    /**
     * A denial here requests storage under code 100. onRequestPermissionsResult retries the
     * capture or shows the explanation.
     */
    private boolean checkPermissionsForCapture() {
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        }

        return true;
    }

    /**
     * Both storage and microphone are needed; the request uses code 200.
     */
    private boolean checkPermissionsForRecord() {
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        if (hasPermission) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 200);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermission = true;
        // Any single denial makes the result false. An empty grantResults array leaves it true.
        for (int gr : grantResults) {
            if (gr != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                break;
            }
        }

        switch (requestCode) {
            // The toggle is applied only on a grant, and the location is then requested for the
            // newly shown view.
            case INFO_LOCATION_REQUEST_CODE:
                if (hasPermission) {
                    infoButtonPressed = !infoButtonPressed;
                    updateInfoButton();
                    requestLocation();
                }
                break;
            case LOCATION_REQUEST_CODE:
                if (hasPermission) {
                    sunMoonEnabled = !sunMoonEnabled;
                    updateSunMoonLayout();
                    requestLocation();
                }
                break;
            // On a grant the action is retried after 1000 ms if the preview exists. On a denial,
            // layInfo explains the requirement.
            case 200:
                if (hasPermission) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (mGPUImageView != null) {
                                toggleRecording();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(this.getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 100:
                if (hasPermission) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (mGPUImageView != null) {
                                capture();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(this.getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides the explanation and opens the system app-details screen for this package.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * isBackClicked marks a first back press. runnableBackClick clears it 2000 ms later.
     */
    private boolean isBackClicked = false;
    private Handler handlerBackClick = new Handler();
    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };

    @Override()
    public void onBackPressed() {
        // With more than one back-stack entry, back closes layInfo, then the info panel, and only
        // then falls through to the default handling.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

            if (layInfo.getVisibility() == View.VISIBLE) {
                layInfo.setVisibility(View.GONE);
            } else {
                if (infoLayout.getVisibility() == View.VISIBLE){
                    infoButtonPressed = false;
                    updateInfoButton();
                } else {
                    super.onBackPressed();
                }
            }
        } else {

            // Otherwise a second press within 2000 ms of the first finishes the activity.
            if (!isBackClicked) {
                isBackClicked = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                handlerBackClick.postDelayed(runnableBackClick, 2000);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCompassAzimuthChanged(float azimuth) {
        // Heading changes recompute the markers and the compass texts only while the sun/moon
        // overlay is on.
        if (sunMoonEnabled){
            updateSunAndMoon();
            updateCompassTexts();
        }
    }

    @Override
    public void onCompassAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the magnetic sensor's accuracy is kept, since it alone decides whether the
        // calibrate hint shows.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
            magneticAccuracy = accuracy;
            updateCalibrateLayout();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
