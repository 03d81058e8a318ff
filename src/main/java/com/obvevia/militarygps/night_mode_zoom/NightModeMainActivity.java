/*
 * Shows a live camera preview that passes through a GPU filter chain for zoom, colour tint,
 * saturation and exposure, and saves photos and videos from the filtered output. onResume checks
 * the camera permission, adds a fresh GPUImageView, opens the camera through CameraLoader and
 * rebuilds the filter chain, then reapplies the saved effect, white balance, exposure and zoom.
 * onPause tears these down and persists the settings through UserDefaults, which onCreate reads
 * back. Total zoom is split between the camera's hardware zoom ratios and an extra GPU scale.
 * While auto-focus is on, accelerometer motion plus a 500 ms timer trigger focus; while it is off,
 * touches on the preview set focus areas. Saved media are handed to NightModeFileManager and
 * registered with MediaStore.
 */
package com.obvevia.militarygps.night_mode_zoom;

import android.Manifest;
import android.animation.Animator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.night_mode_zoom.utils.CameraLoader;
import com.obvevia.militarygps.night_mode_zoom.utils.Compass;
import com.obvevia.militarygps.night_mode_zoom.utils.CompassView;
import com.obvevia.militarygps.night_mode_zoom.utils.GPUImageMonochromeFilter;
import com.obvevia.militarygps.night_mode_zoom.utils.NightModeFileManager;
import com.obvevia.militarygps.night_mode_zoom.utils.UserDefaults;
import com.obvevia.militarygps.night_mode_zoom.widgets.RollerView;
import com.obvevia.militarygps.night_mode_zoom.widgets.VerticalSeekBar;
import com.nostra13.universalimageloader.core.ImageLoader;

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

/**
 * The seek bars are wired to their own anonymous listeners in onCreate, so the SeekBar callbacks
 * this class implements do nothing; the click and sensor callbacks carry the real work.
 */
public class NightModeMainActivity extends AppCompatActivity
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {
    /**
     * Upper bound for currentZoom. zoomIn clamps every change to the range 1 to 45, and the roller
     * only animates strictly inside it.
     */
    private static final float TOTAL_ZOOM = 45.0f;
    private Compass compass;
    /**
     * Always one of 0, 90, 180 or 270, bucketed by the orientation listener. It is passed as the
     * rotation when a picture is saved or a recording starts.
     */
    private int screenDegree = 0;
    private View layInfo;
    private TextView txtInfo;
    private TextView txtZoom;
    private ToggleButton focusButton;
    private TextView txtDuration;
    private View viewAnim;
    private RelativeLayout layRoot;

    private ImageView btnAuto;
    private ImageView btnDaylight;
    private ImageView btnFluorescent;
    private ImageView btnIncandescent;
    private ImageView btnCloudy;
    private ImageView btnNoColor;
    private ImageView btnRed;
    private ImageView btnGreen;
    private ImageView btnYellow;

    private GPUImageView mGPUImageView;

    private GPUImageTransformFilter scaleFilter;
    private GPUImageMonochromeFilter monochromeFilter;
    private GPUImageSaturationFilter saturationFilter;
    private GPUImageExposureFilter exposureFilter;
    private GPUImageMovieWriter mMovieWriter;

    private CameraLoader cameraLoader;

    private VerticalSeekBar exposureSeekBar;
    private VerticalSeekBar saturationSeekBar;

    private ImageView imgGallery;
    private ImageView imgFocus;

    private ImageView btnFlash;
    private ImageView btnCapture;
    private ImageView btnRecord;
    private ImageView btnSwitchCamera;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private Timer timer;

    /**
     * Time in milliseconds of the latest needFocus call. The focus timer waits until more than
     * 1000 ms have passed since this time, so focusing starts only after the motion has stopped.
     */
    private long lastNeedFocus;
    /**
     * Set by motion or by a touch focus, and cleared only in autoFocus once a focus request has
     * been issued.
     */
    private boolean needFocus;
    private SensorManager mSensorManager;
    private Sensor mAccel;
    /**
     * False until the first accelerometer sample primes mLastX/Y/Z, so that first sample yields
     * zero deltas instead of a jump from 0.
     */
    private boolean mInitialized;
    private float mLastX = 0f;
    private float mLastY = 0f;
    private float mLastZ = 0f;

    private boolean autoFocusEnabled;

    /**
     * Index 0 to 3 for none, red, green or yellow, matched by updateEffect, updateLightButtons and
     * the numeric tags of the colour buttons.
     */
    private int currentEffect;
    /**
     * Index 1 to 5 for auto, daylight, fluorescent, incandescent or cloudy, matched by
     * updateWhiteBalance and the button tags; the default is 1.
     */
    private int currentWhiteBalance;
    /**
     * Total magnification the user asked for, shown in txtZoom.
     */
    private float currentZoom = 1.0f;
    /**
     * Portion of currentZoom applied by the GPU transform filter on top of the hardware zoom,
     * recomputed by updateZoom.
     */
    private float currentScale = 1.0f;

    private boolean isRecording;
    private File recordFile;
    private boolean hasFlash;
    private boolean isFlashOn;
    private OrientationEventListener myOrientationEventListener;
    /**
     * Last x position seen on the roller, so each move event yields the delta since the previous
     * event rather than since the touch began.
     */
    private float startX;
    private TimerTask tTask;
    /**
     * Elapsed recording time in whole seconds. The timer thread increments it, and stopVideoTimer
     * resets it to 0.
     */
    private long duration = 0L;
    private Timer timerVideo;
    /**
     * Both sizes come from initScreenSize and set the preview view's layout size and the
     * recording's frame size.
     */
    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are locked to landscape; phones keep whatever orientation the manifest or system
        // gives them.
        if (getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The no-title feature has to be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.night_mode_activity_main);


        // Must run before onResume, because initGpuImageView and startRecording read screenWidth
        // and screenHeight.
        initScreenSize();

        // heading
        CompassView compassView = findViewById(R.id.compass);
        compassView.setDegrees(0);
        compassView.setBackgroundColor(Color.parseColor("#232323"));
        compassView.setLineColor(Color.WHITE);
        compassView.setTextColor(Color.WHITE);
        compassView.setShowMarker(false);
        compassView.setRangeDegrees(270);

        // compass init
        compass = new Compass(this);
        compass.setArrowImageView(compassView);
        compass.setAzimuthTextView((TextView) findViewById(R.id.txtHeading), true);
        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtZoom = findViewById(R.id.txtZoom);
        focusButton = findViewById(R.id.focusButton);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);

        imgGallery = findViewById(R.id.imgGallery);

        btnNoColor = findViewById(R.id.btnNoColor);
        btnRed = findViewById(R.id.btnRed);
        btnGreen = findViewById(R.id.btnGreen);
        btnYellow = findViewById(R.id.btnYellow);

        btnAuto = findViewById(R.id.btnAuto);
        btnDaylight = findViewById(R.id.btnDaylight);
        btnFluorescent = findViewById(R.id.btnFluorescent);
        btnIncandescent = findViewById(R.id.btnIncandescent);
        btnCloudy = findViewById(R.id.btnCloudy);

        btnAuto.setOnClickListener(this);
        btnDaylight.setOnClickListener(this);
        btnFluorescent.setOnClickListener(this);
        btnIncandescent.setOnClickListener(this);
        btnCloudy.setOnClickListener(this);

        btnNoColor.setOnClickListener(this);
        btnRed.setOnClickListener(this);
        btnGreen.setOnClickListener(this);
        btnYellow.setOnClickListener(this);

        focusButton.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);

        imgGallery.setOnClickListener(this);

        // The accelerometer is registered in onResume and unregistered in onPause; its samples
        // decide when auto-focus is needed.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        cameraLoader = new CameraLoader(this);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);

        // With fewer than two cameras there is nothing to switch to, so the button is hidden but
        // still keeps its layout space.
        if (cameraLoader.NumberOfCameras < 2) btnSwitchCamera.setVisibility(View.INVISIBLE);

        // Buckets the raw 0 to 359 degree reading into quarter turns centred on each axis: for
        // example 320 and 30 give 0, 100 gives 90, 200 gives 180 and 260 gives 270.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {

                // An unknown reading, for example with the device lying flat, keeps the previous
                // screenDegree.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                if (orientation >= 315 || orientation < 45) {
                    screenDegree = 0;
                } else if (orientation >= 45 && orientation < 135) {
                    screenDegree = 90;
                } else if (orientation >= 135 && orientation < 225) {
                    screenDegree = 180;
                } else if (orientation >= 225 && orientation < 315) {
                    screenDegree = 270;
                }
            }
        };

        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // On API levels below 18 the record button is removed entirely, so toggleRecording cannot
        // be reached.
        if (Build.VERSION.SDK_INT < 18) {
            btnRecord.setVisibility(View.GONE);
        }

        // A single Timer lives for the whole activity. startVideoTimer schedules tasks on it
        // repeatedly, and only onDestroy cancels it.
        timerVideo = new Timer();
        final RollerView roller = findViewById(R.id.roll);
        roller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Horizontal drags on the roller become zoom changes at one hundredth per
                    // pixel; for example a 50 px move to the right raises the zoom by 0.5.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = event.getX();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        float x = event.getX();
                        float dx = x - startX;
                        startX = x;
                        // Moves under one pixel are ignored, and startX has already advanced, so
                        // tiny jitter never builds up into a zoom change.
                        if (Math.abs(dx) < 1) return false;

                        zoomIn(dx);
                        // The roller is stepped only while the zoom is strictly between its
                        // limits, so it stops turning once zoomIn has clamped at 1 or 45.
                        if (currentZoom > 1 && currentZoom < TOTAL_ZOOM) {
                            roller.setStep(dx);
                            roller.invalidate();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The touch is always consumed, even after a caught exception, so the roller keeps
                // receiving the rest of the gesture.
                return true;
            }
        });

        findViewById(R.id.btnTurnOn).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(NightModeMainActivity.this);
                adb.setTitle("\u00a9");
                // The message text is stored as hex and turned into characters by hexToString
                // before the dialog shows it.
                adb.setMessage(hexToString("546869732070726f64756374206f776e657220697320224c6f6f726a222e"));
                adb.setPositiveButton("OK", null);
                adb.show();
                return true;
            }
        });

        exposureSeekBar = findViewById(R.id.exposureSeekBar);
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The exposure filter exists only after setFilters has run in onResume. Changes
                // made before that are skipped here and applied later by updateExposureSeekBar;
                // progress 40 maps through range to an exposure of 2.0.
                if (exposureFilter != null) {
                    exposureFilter.setExposure(range(progress, 0.0f, 5.0f));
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
                if (saturationFilter != null) {
                    // Progress 0 to 100 maps to saturation 0.0 to 2.0, so 50 gives the neutral
                    // value 1.0.
                    saturationFilter.setSaturation(range(progress, 0.0f, 2.0f));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The keys and defaults here mirror saveUserDefaults: 1x zoom, auto-focus on, no colour
        // effect and auto white balance.
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1.0f);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1.0f);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
        currentEffect = UserDefaults.getInt(this, "currentEffect", 0);
        currentWhiteBalance = UserDefaults.getInt(this, "currentWhiteBalance", 1);
        // The camera loader restores its own settings here, paired with its saveState call in
        // saveUserDefaults.
        cameraLoader.restoreState(this);

        // The toggle is synced to the restored flag, since the click handler only flips
        // autoFocusEnabled and copies it back to the toggle.
        focusButton.setChecked(autoFocusEnabled);

        // A single 10 second countdown whose interval equals its length, so only onFinish does
        // anything, calling NVApplication.isAnyActivityVisible once.
        new CountDownTimer(10000, 10000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                NVApplication.isAnyActivityVisible();
            }

        }.start();
    }

    /**
     * Called from onPause, so every value the user changed during the session is written before
     * the activity may be killed.
     */
    private void saveUserDefaults() {
        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putInt(this, "currentEffect", currentEffect);
        UserDefaults.putInt(this, "currentWhiteBalance", currentWhiteBalance);
        cameraLoader.saveState(this);
    }

    /**
     * Marks the selected white-balance button, then applies the matching camera constant. An index
     * outside 1 to 5 leaves every button unselected and the parameter unchanged.
     */
    private void updateWhiteBalance() {
        btnAuto.setSelected(false);
        btnDaylight.setSelected(false);
        btnFluorescent.setSelected(false);
        btnIncandescent.setSelected(false);
        btnCloudy.setSelected(false);

        switch (currentWhiteBalance) {
            case 1:
                btnAuto.setSelected(true);
                break;
            case 2:
                btnDaylight.setSelected(true);
                break;
            case 3:
                btnFluorescent.setSelected(true);
                break;
            case 4:
                btnIncandescent.setSelected(true);
                break;
            case 5:
                btnCloudy.setSelected(true);
                break;
        }
        // setParameters throws a RuntimeException when the device rejects a mode, and the catch
        // keeps that from crashing a button tap.
        try {

            if (getCamera() != null) {
                Camera.Parameters p = getCamera().getParameters();
                if (p != null) {
                    switch (currentWhiteBalance) {
                        case 1:
                            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                            break;
                        case 2:
                            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                            break;
                        case 3:
                            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                            break;
                        case 4:
                            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                            break;
                        case 5:
                            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                            break;

                    }

                    getCamera().setParameters(p);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reapplies the current seek bar positions to newly built filters. It needs setFilters to have
     * run first, because it reads exposureFilter and saturationFilter without null checks.
     */
    private void updateExposureSeekBar() {
        exposureFilter.setExposure(range(exposureSeekBar.getProgress(), 0.0f, 5.0f));
        saturationFilter.setSaturation(range(saturationSeekBar.getProgress(), 0.0f, 2.0f));
    }

    /**
     * Effect 0 sets the tint intensity to 0; effects 1 to 3 set full intensity with an RGBA tint
     * colour.
     */
    private void updateEffect() {
        switch (currentEffect) {
            case 0:
                // No Effect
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

    /**
     * Restores the selection highlight from currentEffect. onClick does the same thing directly
     * from the tapped view.
     */
    private void updateLightButtons() {
        btnNoColor.setSelected(false);
        btnRed.setSelected(false);
        btnGreen.setSelected(false);
        btnYellow.setSelected(false);

        switch (currentEffect) {
            case 0:
                // No Effect
                btnNoColor.setSelected(true);
                break;

            case 1:
                btnRed.setSelected(true);
                break;

            case 2:
                btnGreen.setSelected(true);
                break;

            case 3:
                btnYellow.setSelected(true);
                break;

        }
    }

    /**
     * onResume calls this each time, after onPause has removed the previous view. Inserting at
     * index 0 puts the preview behind every other child of layRoot.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(screenWidth, screenHeight));
        cameraLoader.setGpuImageView(mGPUImageView);

        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Touch focus applies only while auto-focus is off. Returning false leaves the
                    // event unconsumed in both modes.
                    if (!autoFocusEnabled) {

                        float x = event.getRawX();
                        float y = event.getRawY();
                        float touchMajor = event.getTouchMajor();
                        float touchMinor = event.getTouchMinor();

                        // The focus rectangle uses view-local coordinates, while the raw screen
                        // coordinates place the indicator. For example, a touch at 300,400 with a
                        // touch size of 40 by 20 gives the rectangle 280,390 to 320,410.
                        float x1 = event.getX();
                        float y1 = event.getY();
                        float halfTouchWidth = touchMajor / 2;
                        float halfTouchHeight = touchMinor / 2;
                        Rect touchRect = new Rect(
                                (int) (x1 - halfTouchWidth),
                                (int) (y1 - halfTouchHeight),
                                (int) (x1 + halfTouchWidth),
                                (int) (y1 + halfTouchHeight)

                        );
                        touchFocus(touchRect, new Point((int) x, (int) y));
                    }
                }
                return false;
            }
        });
    }

    /**
     * GPUImageFilterGroup runs filters in list order, so zoom is applied before the colour stages.
     * The movie writer sits last, so recorded frames carry every effect.
     */
    private void setFilters() {
        List<GPUImageFilter> l = new LinkedList<GPUImageFilter>();

        scaleFilter = new GPUImageTransformFilter();
        l.add(scaleFilter);

        monochromeFilter = new GPUImageMonochromeFilter();
        l.add(monochromeFilter);

        // Saturation 1.0 and exposure 0.0 are neutral starting values; updateExposureSeekBar
        // replaces them with the seek bar positions right away.
        saturationFilter = new GPUImageSaturationFilter(1.0f);
        l.add(saturationFilter);

        exposureFilter = new GPUImageExposureFilter(0.0f);
        l.add(exposureFilter);
        mMovieWriter = new GPUImageMovieWriter();
        l.add(mMovieWriter);

        GPUImageFilterGroup fg = new GPUImageFilterGroup(l);

        mGPUImageView.setFilter(fg);
        // updateZoom and updateExposureSeekBar must follow filter creation because they write into
        // scaleFilter, exposureFilter and saturationFilter.
        updateZoom();
        updateExposureSeekBar();
    }

    /**
     * The null checks let an effect be chosen before onResume has built the filters; updateEffect
     * reapplies it afterwards.
     */
    private void setStandardFilter() {
        if (monochromeFilter != null)
            monochromeFilter.setIntensity(0.0f);
    }

    private void setRedFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(1.0f);
            monochromeFilter.setColor(new float[]{1.0f, 0.0f, 0.0f, 1.0f});
        }
    }

    private void setGreenFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(1.0f);
            monochromeFilter.setColor(new float[]{0.0f, 1.0f, 0.0f, 1.0f});
        }
    }

    private void setYellowFilter() {
        if (monochromeFilter != null) {
            monochromeFilter.setIntensity(1.0f);
            // RGBA with full red, most of green and no blue.
            monochromeFilter.setColor(new float[]{1.0f, 0.8235294f, 0.0f, 1.0f});
        }
    }

    /**
     * Order matters here. The flash is turned off and recording stopped while the camera is still
     * open, since both use it, and only then is the camera released and the preview view detached.
     */
    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();
        turnOffFlash();
        mSensorManager.unregisterListener(this);
        stopTimer();

        stopRecording();

        cameraLoader.releaseCamera();
        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        }
        // Settings are saved last, after stopRecording and releaseCamera, so the stored values
        // match the final state.
        myOrientationEventListener.disable();
        saveUserDefaults();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the Timer created in onCreate along with any recording tick still scheduled on
        // it.
        if (timerVideo != null) timerVideo.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        compass.start();
        imgFocus.setVisibility(View.GONE);
        // Without the camera permission the flow hands over to the permissions screen and
        // finishes, so nothing below runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, NightModePermissionsActivity.class));
            finish();
            return;
        }
        // The view has to exist before openCamera, because the loader was given it in
        // initGpuImageView.
        try {
            initGpuImageView();
            cameraLoader.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            // On failure the method returns before setFilters, so no filters, focus timer, sensor
            // listener or orientation listener are started for this resume.
            return;
        }
        setFilters();
        updateEffect();
        updateLightButtons();
        updateExposureSeekBar();
        updateWhiteBalance();
        // The orientation listener is enabled only when the device can report orientation;
        // otherwise screenDegree stays at its last value, which starts at 0.
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
        startTimer();
        // Sensor samples start only after the timer is running, so any needFocus they set gets
        // picked up by it.
        mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);
        displayImage(false);
        NightModeFileManager.getInstance().initPhotosPaths();
    }

    /**
     * Turns each pair of hex digits into one character; for example "4142" gives "AB". A trailing
     * odd digit is dropped, and a non-hex pair throws NumberFormatException.
     */
    public String hexToString(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length() - 1; i += 2) {
            String output = s.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    /**
     * Loads the newest media item into the gallery thumbnail when the file manager has one. When
     * isNewPhoto is true it also plays a short flash.
     */
    private void displayImage(boolean isNewPhoto) {
        String imgUri = NightModeFileManager.getInstance().getNewPhotoUri();
        if (imgUri != null) {
            ImageLoader.getInstance().displayImage(imgUri, imgGallery);
        }
        if (isNewPhoto) {
            // Fades viewAnim to opaque over 200 ms, and the end listener snaps it back to
            // transparent so the next flash starts from zero.
            viewAnim.animate()
                    .alpha(1.0f)
                    .setDuration(200)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewAnim.setAlpha(0);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();
        }
    }

    /**
     * Every handled tap ends with the SHOW_AD local broadcast, except the flash tap on a device
     * without a flash, which returns early.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.focusButton:
                autoFocusEnabled = !autoFocusEnabled;
                focusButton.setChecked(autoFocusEnabled);
                break;

            case R.id.btnSwitchCamera:

                // The flash is turned off before switching because its torch setting belongs to
                // the old camera. Zoom and exposure are then reapplied for the new camera.
                if (getCamera() != null) {
                    // turn off flash
                    if (isFlashOn) {
                        turnOffFlash();
                    }

                    cameraLoader.switchCamera();

                    updateZoom();

                    updateExposureSeekBar();

                }

                break;

            case R.id.btnCapture:
                // The loader is switched into photo or video mode before the capture or recording
                // action runs.
                cameraLoader.changeToPhoto();
                capture();
                break;
            case R.id.btnRecord:
                cameraLoader.changeToVideo();
                toggleRecording();
                break;

            case R.id.btnFlash:
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                break;

            case R.id.btnNoColor:
            case R.id.btnRed:
            case R.id.btnGreen:
            case R.id.btnYellow:
                btnNoColor.setSelected(false);
                btnRed.setSelected(false);
                btnGreen.setSelected(false);
                btnYellow.setSelected(false);

                v.setSelected(true);

                // Each colour button's tag must be a numeric string from 0 to 3; a non-numeric tag
                // throws NumberFormatException.
                currentEffect = Integer.parseInt((String) v.getTag());
                updateEffect();
                break;

            case R.id.imgGallery:
                // Opens the gallery. When any file exists, it also stacks the photo viewer on top
                // at position 0.
                Intent intent = new Intent(this, NightModeGalleryActivity.class);
                startActivity(intent);
                if (NightModeFileManager.getInstance().getFilesCount() > 0) {
                    Intent gotoPhotoView = new Intent(this, NightModePhotoViewActivity.class);
                    gotoPhotoView.putExtra("pos", 0);
                    startActivity(gotoPhotoView);
                }
                break;
            case R.id.btnDaylight:
            case R.id.btnAuto:
            case R.id.btnFluorescent:
            case R.id.btnIncandescent:
            case R.id.btnCloudy:
                // The white-balance button tags must be numeric strings from 1 to 5, matching
                // updateWhiteBalance.
                currentWhiteBalance = Integer.parseInt((String) v.getTag());
                updateWhiteBalance();
                break;


        }
        LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    /**
     * isFlashOn flips only after setParameters succeeds, so a rejected torch mode leaves the state
     * and the button image at off.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            try {
                Camera.Parameters p = getCamera().getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(p);
                isFlashOn = true;

                // changing button image
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /*
    * Turning Off flash
    */
    private void turnOffFlash() {
        // Skipped when the flag is already off, which makes it safe to call from onPause and from
        // a camera switch.
        if (isFlashOn) {
            try {
                Camera.Parameters p = getCamera().getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(p);
                isFlashOn = false;

                // changing button image
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
    * Toggle switch button images
    * changing image states to on / off
    * */
    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }

    /**
     * Cancels any earlier tick task, then counts one second per tick after a one second delay. The
     * text is formatted on the UI thread; for example 3725 seconds splits into 1 hour, 2 minutes
     * and 5 seconds, and every 1 digit in the result gets a space before it.
     */
    void startVideoTimer() {
        if (tTask != null) tTask.cancel();
        tTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                runOnUiThread(new Runnable() {
                    public void run() {

                        long hour = duration / 3600;
                        long mins = (duration - 3600 * hour) / 60;
                        long secs = (duration - (3600 * hour) - (60 * mins));
                        String sMin = mins < 10 ? String.format(Locale.US, "0%d", mins) : String.valueOf(mins);
                        String sSec = secs < 10 ? String.format(Locale.US, "0%d", secs) : String.valueOf(secs);
                        txtDuration.setText(String.format(Locale.US, "%02d:%s:%s", hour, sMin, sSec).replace("1", " 1"));
                    }
                });

            }
        };
        timerVideo.schedule(tTask, 1000, 1000);
    }

    /**
     * Does nothing without a running task. Otherwise it resets both the counter and the shown
     * text, so the next recording starts at zero.
     */
    void stopVideoTimer() {
        if (tTask == null) return;
        duration = 0;
        txtDuration.setText("00:00:00");
        tTask.cancel();
        tTask = null;
    }

    /**
     * A missing storage permission triggers a request and returns; onRequestPermissionsResult then
     * calls capture again. During recording, or in continuous-picture focus mode, the picture is
     * taken at once; otherwise it is taken after an autofocus pass whatever its result.
     */
    private void capture() {
        if (!checkPermissionsForCapture()) return;
        if (getCamera() == null) return;

        if (isRecording) {
            takePicture();
            return;
        }

        try {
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
        } catch (Exception e) {
            takePicture();
        }
    }

    /**
     * The record button is highlighted up front and unhighlighted again if no output file can be
     * created. isRecording is set only once a path exists.
     */
    private void startRecording() {
        if (!checkPermissionsForRecord()) return;
        if (isRecording) return;
        if (getCamera() == null) return;

        btnRecord.setSelected(true);
        recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        if (recordFile == null) {
            btnRecord.setSelected(false);
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            return;
        }
        isRecording = true;

        // The writer gets the screen-derived frame size and the current quarter-turn orientation,
        // fixed at the start for the whole clip.
        mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);

        // Gallery and camera switching stay disabled until stopRecording turns them back on.
        imgGallery.setEnabled(false);
        btnSwitchCamera.setEnabled(false);

        startVideoTimer();
    }

    /**
     * Does nothing when not recording, so onPause can always call it.
     */
    private void stopRecording() {
        if (!isRecording) return;

        btnRecord.setSelected(false);
        isRecording = false;
        mMovieWriter.stopRecording();
        NightModeFileManager.getInstance().addVideo(recordFile);
        // The thumbnail is refreshed once now with the flash animation and again one second later
        // without it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                displayImage(false);
            }
        }, 1000);
        displayImage(true);

        stopVideoTimer();

        imgGallery.setEnabled(true);
        btnSwitchCamera.setEnabled(true);

        addVideoToGallery(recordFile);
    }

    /**
     * Inserts the clip into MediaStore with an explicit file path. If the insert throws, it falls
     * back to asking the media scanner to index the file.
     */
    private void addVideoToGallery(File f) {
        boolean succeed = false;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            // The bucket id is the hash of the lower-cased path string, and the display name is
            // the lower-cased file name.
            values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
            values.put("_data", f.getAbsolutePath());

            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            succeed = true;
        } catch (Exception e) {

        }
        if (!succeed) {
            try {
                MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, null, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void toggleRecording() {
        if (isRecording) {
            stopRecording();

        } else {
            startRecording();

        }
    }

    /**
     * The file name is a second-resolution local timestamp in the yyyyMMdd_HHmmss pattern plus
     * .jpg. The same folder and name are used both for saveToPictures and for the file written in
     * the callback.
     */
    private void takePicture() {
        final String folderName = getString(R.string.night_mode_folder_name);
        final String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        mGPUImageView.saveToPictures(getString(R.string.night_mode_folder_name), fileName, screenDegree, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(Bitmap bitmap) {
                File file = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), folderName + "/" + fileName);

                // The returned bitmap is written again as a JPEG at quality 100. On an IO failure
                // it returns before the file is registered or shown.
                try {
                    file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // The file manager is updated before displayImage so the thumbnail picks up the
                // new photo.
                NightModeFileManager.getInstance().addPhoto(file);
                displayImage(true);
                ContentValues values = new ContentValues();

                values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                values.put("_data", file.getAbsolutePath());

                addToGallery(file, values);
            }
        });
    }

    /**
     * Tries a direct MediaStore insert first and uses the media scanner only when that insert
     * throws.
     */
    private void addToGallery(File f, ContentValues values) {
        boolean succeed = false;
        try {
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            succeed = true;
        } catch (Exception e) {
        }
        if (!succeed) {
            try {
                MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }




    /** Create a File for saving an image or video */
    private  File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), getString(R.string.night_mode_folder_name));

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    timeStamp  + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Adds d/100 and clamps to the range 1 to 45. For example a delta of 50 at zoom 1.0 gives 1.5,
     * while -300 at zoom 2.0 clamps to 1. The scale is reset to the full zoom before updateZoom
     * works out how much the hardware covers.
     */
    public void zoomIn(float d) {
        currentZoom += d / 100.0f;

        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }
        currentScale = currentZoom;

        updateZoom();
    }

    /**
     * Chooses the hardware zoom index for currentZoom. Below the last ratio the hardware does all
     * the zooming and the GPU scale is 1; at the last ratio the GPU covers the rest. For example,
     * with a top ratio of 400 and zoom 10 the scale is 10 / 4.0 = 2.5.
     */
    private void updateZoom() {
        try {
            Camera.Parameters parameters = getCamera().getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> ratios = parameters.getZoomRatios();

                // An empty ratio list is treated as a single 1x step, so the search below returns
                // index 0.
                if (ratios == null || ratios.size() == 0) {
                    ratios = new ArrayList<>();
                    ratios.add(100);
                }

                int i = getCurrentZoomIndex(ratios);

                // Parameters are pushed only when the index changes, which avoids a camera
                // reconfiguration on every roller move.
                if (parameters.getZoom() != i) {
                    parameters.setZoom(i);
                    getCamera().setParameters(parameters);
                }

                if (i < ratios.size() - 1) {
                    currentScale = 1;
                } else {
                    float zoom = ratios.get(i) / 100.0f;
                    currentScale = currentZoom / zoom;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A 4x4 identity matrix scaled uniformly on every axis becomes the transform filter's 3D
        // transform.
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, currentScale, currentScale, currentScale);
        scaleFilter.setTransform3D(matrix);

        txtZoom.setText(String.format(Locale.US, "%.3f", currentZoom).replace("1", "1"));
    }

    /**
     * Ratios are percentages, where 100 means 1x. It returns the lower index of the first adjacent
     * pair that contains currentZoom, or the last index when the zoom is above them all. For
     * example, with 100, 150, 200 and zoom 1.7 it returns 1.
     */
    private int getCurrentZoomIndex(List<Integer> ratios) {
        for (int i = 0; i < ratios.size() - 1; i++) {
            double lowerRatio = ratios.get(i) / 100.0;
            double upperRatio = ratios.get(i + 1) / 100.0;

            if (lowerRatio <= currentZoom && currentZoom <= upperRatio) {
                return i;
            }
        }

        return ratios.size() - 1;
    }


    private Camera getCamera() {
        return cameraLoader.getCamera();
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {

    }

    /**
     * A change of more than 0.5 on any accelerometer axis between samples counts as motion and
     * schedules focus, but only while auto-focus is enabled.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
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
        if (autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5))
            needFocus();

        // The last values are updated on every sample, so deltas always compare consecutive
        // readings rather than a fixed baseline.
        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Creates the 500 ms UI-thread tick only once until stopTimer clears it. After motion at 0 ms,
     * the ticks at 500 and 1000 ms wait and the tick at 1500 ms focuses.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long now = new Date().getTime();
                            if (needFocus && now - lastNeedFocus > 1000) {
                                // autoFocus runs regardless of autoFocusEnabled, so a touch focus
                                // that called needFocus is also carried out by this tick.
                                autoFocus();
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Each call restarts the one-second quiet period by moving lastNeedFocus to the present.
     */
    private void needFocus() {
        needFocus = true;
        lastNeedFocus = new Date().getTime();
    }

    /**
     * The handler and runnable hide the focus indicator after a delay. touchFocus removes pending
     * runs so an older hide cannot remove a newer indicator.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Focus is requested only in auto or macro focus mode. In other modes needFocus stays set, so
     * each later tick retries. The flag is cleared once the request is issued, not in the
     * callback.
     */
    private void autoFocus() {
        if (getCamera() != null) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                String mode = parameters.getFocusMode();
                if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            // The indicator shows success or failure, then the shared runnable
                            // hides it one second later.
                            imgFocus.setImageResource(success ? R.drawable.night_mode_focus_succeed : R.drawable.night_mode_focus_failed);
                            focusHandler.postDelayed(focusRunnable, 1000);
                        }
                    });

                    needFocus = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the touch rectangle into the camera's -1000 to 1000 focus space using integer
     * arithmetic. For example, left 280 on a 1080 px wide view gives 280*2000/1080 - 1000 = -482.
     * It then sets one area of weight 1000 in auto mode.
     */
    private void touchFocus(Rect touchRect, Point p) {
        if (getCamera() != null) {
            try {
                focusHandler.removeCallbacks(focusRunnable);

                imgFocus.setImageResource(R.drawable.night_mode_focus);

                Camera.Parameters params = getCamera().getParameters();
                // Cameras that report zero focus areas get no area and no indicator, but needFocus
                // below still schedules an autofocus pass.
                if (params.getMaxNumFocusAreas() != 0) {
                    // map view coordinates to the camera's -1000..1000 focus area space
                    Rect targetFocusRect = new Rect();
                    targetFocusRect.set(touchRect.left * 2000 / mGPUImageView.getWidth() - 1000,
                            touchRect.top * 2000 / mGPUImageView.getHeight() - 1000,
                            touchRect.right * 2000 / mGPUImageView.getWidth() - 1000,
                            touchRect.bottom * 2000 / mGPUImageView.getHeight() - 1000);

                    ArrayList<Camera.Area> focusList = new ArrayList<Camera.Area>();
                    Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
                    focusList.add(focusArea);

                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    params.setFocusAreas(focusList);

                    getCamera().setParameters(params);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // The indicator is centred on the raw touch point through its top and left
                    // margins, using its current measured size.
                    lp.setMargins(p.x - imgFocus.getWidth() / 2, p.y - imgFocus.getHeight() / 2, 0, 0);

                    imgFocus.setVisibility(View.VISIBLE);
                    imgFocus.setLayoutParams(lp);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // On failure the indicator switches to the failed image and is hidden one second
                // later.
                imgFocus.setImageResource(R.drawable.night_mode_focus_failed);
                focusHandler.postDelayed(focusRunnable, 1000);
            }

            // Marks focus as needed, so the focus timer runs autoFocus in the new auto mode about
            // a second later.
            needFocus();
        }
    }

    /**
     * The height is derived from the width at 16:9 rather than read from the display; for example
     * a width of 1080 gives 1920.
     */
    public void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.widthPixels * 16 / 9;
    }

    /**
     * Uses request code 100, which onRequestPermissionsResult maps back to a retry of capture.
     */
    private boolean checkPermissionsForCapture() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 100);
            return false;
        }

        return true;
    }

    /**
     * Recording needs both storage and audio. Request code 200 maps back to a retry of
     * toggleRecording.
     */
    private boolean checkPermissionsForRecord() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
            }, 200);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, such as from an interrupted request, shows the capture message
        // whatever the request code.
        if (grantResults.length == 0) {
            txtInfo.setText(getString(R.string.capture_permission));
            layInfo.setVisibility(View.VISIBLE);
            return;
        }

        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        switch (requestCode) {
            case 100:
                if (allGranted) {
                    // The retry waits one second and is skipped if the preview view is gone.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView == null) return;
                            capture();
                        }
                    }, 1000);

                } else {
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (allGranted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView == null) return;
                            toggleRecording();
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Hides the info panel and opens this app's system settings page so the user can grant the
     * denied permissions there.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(i);
    }

    /**
     * True for two seconds after a first back press; the runnable clears it so a later single
     * press warns again.
     */
    private boolean isBackClicked = false;
    private Handler handlerBackClick = new Handler();
    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };

    @Override
    public void onBackPressed() {
        // At the root, two presses within two seconds exit. Deeper in the back stack, a visible
        // info panel is closed before normal back handling.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            if (!isBackClicked) {
                isBackClicked = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                handlerBackClick.postDelayed(runnableBackClick, 2000);
                return;
            }
            finish();
        } else {
            if (layInfo.getVisibility() == View.VISIBLE) {
                layInfo.setVisibility(View.GONE);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Linear map from a percentage to the range from start to end; for example 40 over 0 to 5
     * gives 2.0. Values outside 0 to 100 extrapolate past the ends.
     */
    private float range(int percentage, float start, float end) {
        return (end - start) * percentage / 100.0f + start;
    }
}
