/*
 * Runs a full-screen camera screen: a GPUImage-filtered live preview, overlay text for location,
 * time, address and compass, and photo capture that draws that overlay into the saved image.
 * Location fixes arrive from a GoogleApiClient fused-location stream. Each fix goes through
 * updateLocationUI into the overlay texts, the compass view, a shared geomagnetic field and an
 * asynchronous reverse-geocode. On capture, takePicture copies the live texts into off-screen
 * portrait and landscape stamp layouts, and saveImage renders one of them around the filtered
 * frame, writes a JPEG and registers it with MediaStore. Map mode swaps the camera for a Google
 * Map fragment, closing the camera and reopening it afterwards.
 */
package com.obvevia.militarygps.gps_stamp_camera;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_stamp_camera.utils.CameraHelper;
import com.obvevia.militarygps.gps_stamp_camera.utils.CoordinateConverter;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraAppManager;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraFileManager;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPUImageFilterTools;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPUImageMonochromeFilter;
import com.obvevia.militarygps.gps_stamp_camera.utils.UnitConverter;
import com.obvevia.militarygps.gps_stamp_camera.widgets.CompassView;
import com.obvevia.militarygps.gps_stamp_camera.widgets.InfoView;
import com.obvevia.militarygps.gps_stamp_camera.widgets.RollerView;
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
import java.util.Objects;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Registers itself as the listener for the exposure seek bar, the button clicks, the
 * GoogleApiClient connection callbacks, fused location updates and location-settings results, so
 * all these callbacks run on this one instance and share its fields.
 */
public class GPSStampCameraMainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
         GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult> {
    /**
     * Request code passed to startResolutionForResult in onResult and matched again in
     * onActivityResult.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * The three formats are instance fields because onResume re-applies the date and time patterns
     * from settings. Locale.US keeps digits and AM/PM text in English whatever the device
     * language.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);
    private final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.US);
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Milliseconds that openCalibrationView waits after the user closes the calibration panel
     * before an uncalibrated broadcast may show it again.
     */
    private static final int CALIBRATION_CHECK_DELAY = 30000;
    protected static final String TAG = "GPSStampCamera";
    /**
     * Both location requests use these values: a desired interval of 10 s and a fastest interval
     * of 5 s.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000L;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000L;
    /**
     * Created once in onCreate and kept for the life of the activity; it holds the open Camera and
     * the selected camera id across open and close cycles.
     */
    private CameraLoader mCamera;
    private ImageView imgFocus;
    /**
     * Rebuilt by every openCamera call and removed from the layout by closeCamera, so a fresh view
     * exists after each resume and after each return from map mode.
     */
    private GPUImageView mGPUImageView;
    private SeekBar seekBarExposure;
    private ImageView btnFlash;
    private ImageView btnCapture;
    private ImageView imgGallery;
    private ImageView btnRefresh;
    private ImageView btnSwitchCamera;
    private ImageView btnGrid;
    private ImageView imgGrid;
    private View viewAnim;
    private View btnMapBack;
    private ImageView btn3D;
    private ImageView imgLand;
    private ImageView imgPort;
    /**
     * Views without a suffix show live data on screen. Views ending in 1 belong to the portrait
     * stamp layout layPort, and views ending in 2 belong to the landscape one, layLand.
     * takePicture fills both sets from the live set.
     */
    private TextView lblLat;
    private TextView lblLng;
    private TextView lblLat1;
    private TextView lblLng1;
    private TextView lblLat2;
    private TextView lblLng2;
    private TextView txtLat;
    private TextView txtLng;
    private TextView txtLat1;
    private TextView txtLng1;
    private TextView txtLat2;
    private TextView txtLng2;
    private TextView lblUTM;
    private TextView lblUTM1;
    private TextView lblUTM2;
    private TextView txtUTM;
    private TextView txtUTM1;
    private TextView txtUTM2;
    private TextView txtGPSCourse;
    private TextView txtGPSCourse1;
    private TextView txtGPSCourse2;
    private TextView txtDayOfWeek;
    private TextView txtTime;
    private TextView txtDate;
    private TextView txtAddress;
    private TextView txtAlt1;
    private TextView txtDesc1;
    private TextView txtCourse1;
    private TextView txtDayOfWeek1;
    private TextView txtTime1;
    private TextView txtDate1;
    private TextView txtAddress1;
    private TextView txtAlt2;
    private TextView txtDesc2;
    private TextView txtCourse2;
    private TextView txtDayOfWeek2;
    private TextView txtTime2;
    private TextView txtDate2;
    private TextView txtAddress2;
    /**
     * Torch state as last set through the camera parameters. closeCamera clears it because the
     * camera is released there.
     */
    private boolean isFlashOn;
    /**
     * Read once in onCreate from the package manager. When false, the flash button only shows a
     * toast.
     */
    private boolean hasFlash;
    /**
     * The filter group currently set on mGPUImageView. setFilter and setGreenFilter replace it.
     */
    private GPUImageFilter mFilter;
    /**
     * Wraps the exposure filter of the current group. onProgressChanged sends seek bar progress
     * through it, so it must be rebuilt whenever a new exposureFilter is created.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    private CameraHelper mCameraHelper;
    /**
     * A new Handler is created by each startTimer call. stopTimer removes the clock runnable from
     * whichever handler was created last.
     */
    private Handler handler;
    private OrientationEventListener myOrientationEventListener;
    private GPUImageExposureFilter exposureFilter;
    /**
     * Set true only inside the result callback of requestLocationUpdates, and false inside the
     * callback of removeLocationUpdates. onResume restarts updates only when it is true, so the
     * first start happens in onConnected.
     */
    protected Boolean mRequestingLocationUpdates = false;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Latest fix. It is null until onConnected's last-known location, onLocationChanged, or the
     * map's own my-location fallback in centerMap or btnSMS_Click supplies one.
     */
    protected Location mCurrentLocation;
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    private View layCalibration;
    private View layInfo;
    private View layMapTools;
    private View layRoller;
    /**
     * Epoch milliseconds when the calibration panel was last closed. It starts at 0, so the first
     * uncalibrated broadcast always passes the 30 s check.
     */
    private long calibrationDialogCloseTime = 0;
    private CompassView compassView;
    private View layPort;
    private View layLand;
    private View layLandInfo;
    /**
     * Pixel size of the default display, filled by initScreenSize. onCreate uses it to give
     * layLandInfo swapped dimensions and to push both stamp layouts sideways.
     */
    private int screenWidth;
    private int screenHeight;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    /**
     * Transform filter inside the group built by setFilter. updateZoom scales the preview through
     * it to supply any zoom the camera hardware cannot reach.
     */
    private GPUImageTransformFilter scaleFilter;
    /**
     * currentZoom is the zoom the user asked for, clamped to 1..TOTAL_ZOOM. currentScale is the
     * extra GPU scale applied on top of the hardware zoom ratio.
     */
    private float currentZoom = 1.0f;
    private float currentScale = 1.0f;
    private TextView txtZoom;
    /**
     * Upper limit of the zoom the roller can request, so 20x.
     */
    private static final float TOTAL_ZOOM = 20.0f;
    private Geocoder geocoder;
    /**
     * Orientation is rounded to 0, 90, 180 or 270. capturedScreenDegree freezes that value at the
     * shutter so the saved layout does not follow later rotation.
     */
    private int screenDegree = 0;
    private int capturedScreenDegree = 0;
    /**
     * Checked before a tap may focus. Every touch release sets it true again.
     */
    private boolean canFocus = true;
    /**
     * focusRunnable hides the focus marker. autoFocus removes any pending run first, so a hide
     * timer left from an earlier tap cannot hide the new marker early.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = () -> imgFocus.setVisibility(View.GONE);
    private RollerView roller;
    /**
     * Makes updateLocationUI center the map only on the first fix it renders, so later fixes do
     * not move a map the user has panned.
     */
    private boolean isMapCentered = false;
    private InfoView infoView;
    private RelativeLayout layRoot;

    /**
     * Registered with the local broadcast manager in onCreate for the calibrated action. It hides
     * the calibration panel and records the close time.
     */
    BroadcastReceiver compassCalibrated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeCalibrationView();
        }
    };
    /**
     * Shows the calibration panel, subject to the 30 s delay checked in openCalibrationView.
     */
    BroadcastReceiver compassUncalibrated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openCalibrationView();
        }
    };

    /**
     * Must run before onCreate sizes layLandInfo and positions the stamp layouts, because both use
     * screenWidth and screenHeight.
     */
    public void initScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * Hides the camera controls and roller, shows the map tools, switches the compass view into
     * map mode and fades in the map fragment.
     */
    public void btnMap_Click(View v) {
        btnFlash.setVisibility(View.GONE);
        layRoller.setVisibility(View.GONE);
        btnCapture.setVisibility(View.INVISIBLE);
        imgGallery.setVisibility(View.INVISIBLE);
        layMapTools.setVisibility(View.VISIBLE);
        btn3D.setVisibility(View.VISIBLE);
        btnMapBack.setVisibility(View.VISIBLE);
        imgGrid.setImageResource(R.drawable.gps_stamp_camera_img_grid_map);
        compassView.mapMode(true, layRoller);
        showMapFragment();
        // Releases the camera and removes the preview view while the map is shown.
        // btnMapBack_Click reverses each step and reopens the camera.
        closeCamera();
    }

    public void btnMapBack_Click(View v) {
        btnFlash.setVisibility(View.VISIBLE);
        layRoller.setVisibility(View.VISIBLE);
        btnCapture.setVisibility(View.VISIBLE);
        imgGallery.setVisibility(View.VISIBLE);
        layMapTools.setVisibility(View.GONE);
        btn3D.setVisibility(View.GONE);
        btnMapBack.setVisibility(View.GONE);
        imgGrid.setImageResource(R.drawable.gps_stamp_camera_img_grid);
        compassView.mapMode(false, layRoller);
        hideMapFragment();
        // openCamera builds a fresh GPUImageView and re-applies the filter with the current seek
        // bar value, so exposure is kept across map mode.
        openCamera();
    }
    /**
     * Any exception from the fragment transaction is printed and ignored.
     */
    private void hideMapFragment() {
        try {
            getSupportFragmentManager().beginTransaction().hide(mapFragment).commit();
        } catch (Exception c) {
            c.printStackTrace();
        }
    }

    /**
     * Uses the platform fade animators for both enter and exit before showing the fragment.
     */
    private void showMapFragment() {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            fragmentTransaction.show(mapFragment).commit();
        } catch (Exception c) {
            c.printStackTrace();
        }
    }

    /**
     * Hides the fragment right away so the camera stays visible, then requests the map
     * asynchronously. mMap stays null until the callback runs, so callers that find it null call
     * getMap again and drop their own action.
     */
    private void getMap() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        hideMapFragment();
        Objects.requireNonNull(mapFragment).getMapAsync(googleMap -> {
            mMap = googleMap;
            // Map is ready
            mMap.getUiSettings().setCompassEnabled(true);
            mMap.getUiSettings().setRotateGesturesEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            // The UI settings above apply in any case. The my-location layer is switched on only
            // when at least one location permission is held.
            if (ActivityCompat.checkSelfPermission(GPSStampCameraMainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(GPSStampCameraMainActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mMap.setMyLocationEnabled(true);
        });
    }

    /**
     * Cycles the map type NORMAL → HYBRID → SATELLITE → TERRAIN → NORMAL. MAP_TYPE_NONE and
     * unknown types are left unchanged.
     */
    private void changeMapType() {
        if (mMap == null) {
            getMap();
            return;
        }
        int mapType = mMap.getMapType();
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case GoogleMap.MAP_TYPE_NONE:
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            default:
                break;
        }
    }

    /**
     * Runs inside onCreate's try block together with map initialization and wires every map-mode
     * control.
     */
    private void configMapTools() {
        btnMapBack = findViewById(R.id.btnMapBack);
        btn3D = findViewById(R.id.btnMapFormat);
        layMapTools = findViewById(R.id.layMapTools);
        layRoller = findViewById(R.id.layRoller);
        findViewById(R.id.btnMapMode).setOnClickListener(v -> changeMapType());
        // Runs the location-settings check, which may show a system resolution dialog, and
        // recenters the map on the current fix in the same press.
        findViewById(R.id.myLocationButton).setOnClickListener(v -> {
            checkSettingsForLocationServices();
            centerMap();
        });
        // When the map is not ready yet, the press only triggers getMap and no zoom happens. The
        // same holds for zoom out.
        findViewById(R.id.btnZoomIn).setOnClickListener(v -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        findViewById(R.id.btnZoomOut).setOnClickListener(v -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        btn3D.setOnClickListener(v -> {
            // The map asked for in onCreate is not ready yet. getMap() would also hide the map
            // fragment that map mode is showing.
            if (mMap == null) return;
            // The selected state doubles as the 3D flag: centerMap reads it to decide between a
            // tilted and a flat view.
            btn3D.setSelected(!btn3D.isSelected());
            if (btn3D.isSelected())
                goto3D(mMap.getCameraPosition().target);
            else {
                // Leaving 3D keeps the current target and animates back to zoom 15 with no tilt.
                CameraPosition cameraPosition = (new CameraPosition.Builder()).target(mMap.getCameraPosition().target).zoom(15f).tilt(0f).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
    }

    /**
     * Forces the NORMAL map type and animates to zoom 17 with a 67.5° tilt around the given point.
     */
    private void goto3D(LatLng latLng) {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        CameraPosition cameraPosition = (new CameraPosition.Builder()).target(latLng).zoom(17f).tilt(67.5f).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Prefers the activity's last fix and falls back to the map's own my-location. Any exception
     * is printed and leaves the map where it was.
     */
    private void centerMap() {
        if (mMap == null) {
            getMap();
            return;
        }
        try {
            if (mCurrentLocation == null) {
                mCurrentLocation = mMap.getMyLocation();
            }
            LatLng latLng = (new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
            // Follows the 3D toggle, so recentering keeps a tilted view when 3D is selected.
            if (btn3D.isSelected())
                goto3D(latLng);
            else
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
        } catch (Exception c) {
            c.printStackTrace();
        }
    }

    /**
     * Builds the whole screen: window flags, map, view lookups, listeners, camera objects,
     * orientation listener, location requests and broadcast receivers. The camera itself is opened
     * only later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this and the fullscreen
        // flag come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.gps_stamp_camera_activity_main);
        initScreenSize();
        // Map setup is wrapped so that a failure there is printed and the rest of onCreate still
        // runs.
        try {
            MapsInitializer.initialize(this);
            getMap();
            configMapTools();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        findViewById(R.id.btnCloseCalibration).setOnClickListener(v -> {
            closeCalibrationView();
        });
        layCalibration = findViewById(R.id.layCalibration);
        layInfo = findViewById(R.id.layPermissionInfo);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        imgGallery = findViewById(R.id.imgGallery);
        btnRefresh = findViewById(R.id.btnRefresh);
        txtGPSCourse = findViewById(R.id.txtGPSCourse);
        compassView = findViewById(R.id.compassView);
        compassView.setControlButtons((ImageView) findViewById(R.id.btnCompass), (ImageView) findViewById(R.id.btnSunMoon), (ImageView) findViewById(R.id.btnHeading));
        btnGrid = findViewById(R.id.btnGrid);
        imgGrid = findViewById(R.id.imgGrid);
        lblLat = findViewById(R.id.lblLat);
        lblLng = findViewById(R.id.lblLng);
        lblUTM = findViewById(R.id.lblUTM);
        txtUTM = findViewById(R.id.txtUTM);
        txtLat = findViewById(R.id.txtLat);
        txtLng = findViewById(R.id.txtLng);
        txtDayOfWeek = findViewById(R.id.txtDayOfWeek);
        txtTime = findViewById(R.id.txtTime);
        txtDate = findViewById(R.id.txtDate);
        txtAddress = findViewById(R.id.txtAddress);
        layPort = findViewById(R.id.layPort);
        imgPort = findViewById(R.id.imgPort);
        txtAlt1 = findViewById(R.id.txtAlt1);
        txtDesc1 = findViewById(R.id.txtDesc1);
        txtCourse1 = findViewById(R.id.txtCourse1);
        txtGPSCourse1 = findViewById(R.id.txtGPSCourse1);
        lblUTM1 = findViewById(R.id.lblUTM1);
        txtUTM1 = findViewById(R.id.txtUTM1);
        lblLat1 = findViewById(R.id.lblLat1);
        lblLng1 = findViewById(R.id.lblLng1);
        txtLat1 = findViewById(R.id.txtLat1);
        txtLat1 = findViewById(R.id.txtLat1);
        txtLng1 = findViewById(R.id.txtLng1);
        txtDayOfWeek1 = findViewById(R.id.txtDayOfWeek1);
        txtTime1 = findViewById(R.id.txtTime1);
        txtDate1 = findViewById(R.id.txtDate1);
        txtAddress1 = findViewById(R.id.txtAddress1);
        layLand = findViewById(R.id.layLand);
        layLandInfo = findViewById(R.id.layLandInfo);
        imgLand = findViewById(R.id.imgLand);
        txtAlt2 = findViewById(R.id.txtAlt2);
        txtDesc2 = findViewById(R.id.txtDesc2);
        txtCourse2 = findViewById(R.id.txtCourse2);
        txtGPSCourse2 = findViewById(R.id.txtGPSCourse2);
        lblUTM2 = findViewById(R.id.lblUTM2);
        txtUTM2 = findViewById(R.id.txtUTM2);
        lblLat2 = findViewById(R.id.lblLat2);
        lblLng2 = findViewById(R.id.lblLng2);
        txtLat2 = findViewById(R.id.txtLat2);
        txtLng2 = findViewById(R.id.txtLng2);
        txtDayOfWeek2 = findViewById(R.id.txtDayOfWeek2);
        txtTime2 = findViewById(R.id.txtTime2);
        txtDate2 = findViewById(R.id.txtDate2);
        txtAddress2 = findViewById(R.id.txtAddress2);
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GPSStampCameraMainActivity.this, GPSStampCameraSettingsActivity.class));
            }
        });
        // btnGrid gets this activity as its listener here, but the lambda set below replaces it,
        // since a view holds one click listener.
        btnGrid.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        btnGrid.setOnClickListener(v -> {
            // The grid flag lives in the GPSStampCameraAppManager singleton, so it outlasts this
            // activity, and onResume re-applies it.
            GPSStampCameraAppManager.getInstance().showGrid = !GPSStampCameraAppManager.getInstance().showGrid;
            imgGrid.setVisibility(GPSStampCameraAppManager.getInstance().showGrid ? View.VISIBLE : View.INVISIBLE);
            btnGrid.setSelected(GPSStampCameraAppManager.getInstance().showGrid);
        });
        // A long press on the permission panel's turn-on button shows an alert whose title and
        // message are built from hex strings by hexToText.
        findViewById(R.id.btnTurnOn).setOnLongClickListener(v->{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(hexToText("436f7079726967687473"));
            builder.setMessage(hexToText("546869732070726f64756374206372656174656420616e6420636f707972696768746564206279202250737963686f7322"));
            builder.setPositiveButton("OK",null);
            builder.show();
            return true;
        });

        seekBarExposure = findViewById(R.id.seekBarExposure);
        seekBarExposure.setOnSeekBarChangeListener(this);
        // Only helper objects are created here. The preview view and the camera are opened in
        // onResume through openCamera.
        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        // Hides the switch button unless both a front and a back camera exist. onResume later sets
        // it GONE in every case.
        if (!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera()) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }
        // Buckets the sensor angle into quadrants centered on 0, 90, 180 and 270. For example 300
        // maps to 270, 330 maps to 0 and 100 maps to 90.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                // An unknown orientation, such as a device lying flat, keeps the last quadrant.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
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
        seekBarExposure.setProgress(0);
        // Uses the default locale, so address text follows the device language. GetAddressTask
        // calls it on a background thread.
        geocoder = new Geocoder(this, Locale.getDefault());
        // Order matters: buildLocationSettingsRequest reads mLocationRequest, which
        // createLocationRequest must set first.
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();

        // Given width and height swapped, so that after the 90° or 270° rotation that saveImage
        // applies, it spans the landscape stamp layout.
        layLandInfo.getLayoutParams().width = screenHeight;
        layLandInfo.getLayoutParams().height = screenWidth;
        layLandInfo.requestLayout();

        // Moves both stamp layouts right by screenHeight pixels, past the right edge whenever the
        // height is at least the width. They are still laid out, which captureView needs in order
        // to draw them.
        layPort.setX(screenHeight);
        layLand.setX(screenHeight);

        // Registered here and unregistered in onDestroy, so calibration broadcasts are handled
        // even while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(compassCalibrated, new IntentFilter(NVApplication.GPS_STAMP_CAMERA_COMPASS_CALIBRATED));
        LocalBroadcastManager.getInstance(this).registerReceiver(compassUncalibrated, new IntentFilter(NVApplication.GPS_STAMP_CAMERA_COMPASS_UNCALIBRATED));
        txtZoom = findViewById(R.id.txtZoom);
        roller = findViewById(R.id.roll);
        // Turns horizontal drags on the roller into zoom. Each pixel of movement adds 0.01x, so a
        // 50 px drag right raises 1.0x to 1.5x. Returning true keeps the move events coming.
        roller.setOnTouchListener((v, event) -> {
            try {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    startX = event.getX();
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float xDiff = event.getX()-startX;
                    startX = event.getX();
                    // startX is already updated, so sub-pixel moves are dropped rather than added
                    // up.
                    if(Math.abs(xDiff)<1) return false;
                    zoomIn(xDiff);
                    // The roller turns only while zoom is strictly inside 1..20, so it stops at
                    // either limit.
                    if(currentZoom>1 && currentZoom<TOTAL_ZOOM)
                        roller.setStep(xDiff);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        });
    }

    /**
     * Unregisters both receivers. A failure, such as a receiver that was never registered, is
     * printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(compassCalibrated);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(compassUncalibrated);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * X position of the previous roller touch event, used to compute each move's difference.
     */
    private float startX;
    float mDist = 0;

    /**
     * Adds value/100 and clamps. For example 1.0 with value 150 gives 2.5, and 2.5 with value −300
     * gives −0.5, clamped to 1. currentScale starts equal to currentZoom, and updateZoom may lower
     * it.
     */
    public void zoomIn(float value) {
        currentZoom += value / 100;
        if (currentZoom > TOTAL_ZOOM) currentZoom = TOTAL_ZOOM;
        else if (currentZoom < 1) currentZoom = 1;
        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Splits currentZoom between hardware zoom and GPU scale. With ratios 100, 200, 400: a zoom of
     * 3 falls in bracket 1, so the hardware runs at 2x with scale 1. A zoom of 6 fits no bracket,
     * so the last index is used at 4x with scale 6/4 = 1.5.
     */
    private void updateZoom() {
        try {
            Camera.Parameters params = getCamera().getParameters();
            if (params.isZoomSupported()) {
                List<Integer> ratio = params.getZoomRatios();
                // When no ratios are reported, the single entry 100 makes index 0 the last one, so
                // the GPU scale carries the whole zoom.
                if (ratio == null || ratio.size() == 0) {
                    ratio = new ArrayList<>();
                    ratio.add(100);
                }
                int maxZoom = getCurrentZoomIndex(ratio);
                // Writes parameters only when the index changes, so most drag moves do not call
                // setParameters.
                if (params.getZoom() != maxZoom) {
                    params.setZoom(maxZoom);
                    getCamera().setParameters(params);
                }
                // Below the last index the preview uses just the hardware ratio at the bracket's
                // lower end. Only at the last ratio does the GPU scale add the rest.
                if (maxZoom < ratio.size() - 1) {
                    currentScale = 1;
                } else {
                    float diff = ratio.get(maxZoom) / 100f;
                    currentScale = currentZoom / diff;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The uniform 4×4 scale goes to scaleFilter. setFilter creates that filter before it calls
        // this method.
        float[] transformMatrix = new float[16];
        Matrix.setIdentityM(transformMatrix, 0);
        Matrix.scaleM(transformMatrix, 0, currentScale, currentScale, currentScale);
        scaleFilter.setTransform3D(transformMatrix);
        // The label shows the requested zoom, not the hardware ratio, for example "2.5X".
        txtZoom.setText(String.format(Locale.US, "%.1fX", currentZoom));
    }

    /**
     * Returns the first i where ratio[i]/100 ≤ zoom ≤ ratio[i+1]/100, or the last index when no
     * bracket fits. A value on a boundary picks the lower bracket: 2.0 with 100, 200, 400 gives
     * index 0.
     */
    private int getCurrentZoomIndex(List<Integer> ratio) {
        for (int i = 0; i < ratio.size() - 1; i++) {
            double currentZoom = ratio.get(i) / 100.0;
            double nextZoom = ratio.get(i + 1) / 100.0;
            if (currentZoom <= this.currentZoom && this.currentZoom <= nextZoom) {
                return i;
            }
        }
        return ratio.size() - 1;
    }

    /**
     * Returns null while the camera is closed. updateZoom's try block catches the resulting
     * failure.
     */
    private Camera getCamera() {
        return mCamera.mCameraInstance;
    }

    /**
     * Inserts the new view at index 0 of layRoot, behind every overlay, filling the parent. Its
     * touch listener turns short single-finger taps into tap-to-focus.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            private float startX, startY;
            // A touch that moves at most 200 px on each axis between down and up counts as a tap.
            private int CLICK_ACTION_THRESHHOLD = 200;
            public boolean onTouch(View view, MotionEvent event) {
                if (mCamera == null || mCamera.mCameraInstance == null) {
                    return false;
                }
                // only a single touch triggers a focus action
                if (event.getPointerCount() == 1) {
                    if (canFocus) {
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
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // single touch again, enable focus action
                    canFocus = true;
                }
                // Consuming every event keeps ACTION_UP arriving here, and the tap test and the
                // canFocus reset both depend on it.
                return true;
            }

            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD);
            }
        });

    }

    /**
     * Centers the marker on the touch point, switches the camera to FOCUS_MODE_AUTO and starts a
     * focus cycle. It then shows a success or failure icon and hides it after 1 s. The focus mode
     * stays AUTO afterwards, so capture goes through its autofocus branch.
     */
    void autoFocus(MotionEvent event) {
        if (mCamera == null || mCamera.mCameraInstance == null) {
            return;
        }
        focusHandler.removeCallbacks(focusRunnable);
        imgFocus.setX(event.getX() - imgFocus.getWidth() / 2);
        imgFocus.setY(event.getY() - imgFocus.getHeight() / 2);

        imgFocus.setImageResource(R.drawable.gps_stamp_camera_focus);
        imgFocus.setVisibility(View.VISIBLE);
        try {
            Camera camera = mCamera.mCameraInstance;
            // Stops any focus cycle still running before the parameters change.
            camera.cancelAutoFocus();
            Camera.Parameters params = camera.getParameters();
            if (!params.getFocusMode().contentEquals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.cancelAutoFocus();
            camera.setParameters(params);
            // The platform camera starts autofocus only while the preview is running, so the
            // preview is restarted after setParameters.
            camera.startPreview();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    imgFocus.setImageResource(success ? R.drawable.gps_stamp_camera_focus_succeed : R.drawable.gps_stamp_camera_focus_failed);
                    focusHandler.postDelayed(focusRunnable, 1000);
                }
            });
        } catch (Exception ex) {
            // Any camera failure shows the failed icon and hides it after 1 s, the same as a
            // failed focus.
            ex.printStackTrace();
            imgFocus.setImageResource(R.drawable.gps_stamp_camera_focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    }
    /**
     * Builds an exposure filter plus a transform filter and applies zoom at once. With fromReset
     * the current seek bar value is pushed to the new exposure filter. Without it the seek bar
     * goes to 0, and the listener fires only if the value actually changes.
     */
    private void setFilter(boolean fromReset) {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(scaleFilter = new GPUImageTransformFilter());
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);
        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);
        // Called after scaleFilter is replaced, so the new group starts at the current zoom scale.
        updateZoom();
        if (fromReset)
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        else
            seekBarExposure.setProgress(0);
    }

    /**
     * Builds a green monochrome, exposure and gamma chain with no transform filter, so scaleFilter
     * keeps pointing at the previous group's filter. Its fromReset handling matches setFilter.
     */
    private void setGreenFilter(boolean fromReset) {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(new GPUImageMonochromeFilter(1.0f, new float[]{0.0f, 1.0f, 0.0f, 1.0f}));
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(new GPUImageGammaFilter(1.0f));
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);
        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);
        if (fromReset)
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        else
            seekBarExposure.setProgress(0);
    }

    /**
     * Stops the clock and location updates, turns off the torch, stops the compass and orientation
     * listener, then releases the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                stopLocationUpdates();
            }
        }
        // turnOffFlash needs an open camera, so it must run before closeCamera releases it.
        turnOffFlash();
        compassView.stop();
        myOrientationEventListener.disable();
        closeCamera();
    }

    /**
     * Re-applies settings from the GPSStampCameraAppManager singleton, then either sends the user
     * to the permissions screen or reopens the camera and refreshes the overlay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        btnGrid.setSelected(GPSStampCameraAppManager.getInstance().showGrid);
        imgGrid.setVisibility(GPSStampCameraAppManager.getInstance().showGrid ? View.VISIBLE : View.INVISIBLE);
        // A setting of 0 selects month-first dates and the 24-hour "HH:mm:ss" time. Any other
        // value selects day-first dates and a 12-hour time with AM/PM.
        dateFormat.applyPattern(GPSStampCameraAppManager.getInstance().dateFormatType == 0 ? "MM.dd.yyyy" : "dd.MM.yyyy");
        timeFormat.applyPattern(GPSStampCameraAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        startTimer();
        compassView.start();
        imgFocus.setVisibility(View.GONE);
        // −1 is PackageManager.PERMISSION_DENIED. If any of the three permissions is missing, this
        // activity finishes after starting the permissions activity.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == -1 ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == -1 ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == -1) {
            startActivity(new Intent(this, GPSStampCameraPermissionsActivity.class));
            finish();
        } else {
            if (mGoogleApiClient != null) {
                // Resumes updates only when they were running before the pause. The first start
                // comes from onConnected.
                if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
                    startLocationUpdates();
                }
            }
            openCamera();
            btnSwitchCamera.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.GONE);

            if (myOrientationEventListener.canDetectOrientation()) {
                myOrientationEventListener.enable();
            }

            // Refreshes the gallery thumbnail without the flash animation.
            displayImage(false);
            GPSStampCameraFileManager.getInstance().initPhotosPaths();
            // Re-renders the last fix, so a coordinate format changed in settings shows at once.
            updateLocationUI();
        }
    }

    /**
     * The order is required: setUpCamera binds the camera to mGPUImageView's GPUImage, so the view
     * must exist first, and setFilter then needs both.
     */
    private void openCamera() {
        initGpuImageView();
        mCamera.onResume();
        setFilter(true);
    }

    /**
     * Resets the flash state, releases the camera, pauses the GL view and detaches it. Any
     * exception is printed.
     */
    private void closeCamera() {
        try {
            isFlashOn = false;
            btnFlash.setSelected(false);
            mCamera.onPause();
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Turns each pair of hex digits into one char with a code from 0 to 255. An odd trailing digit
     * is skipped by the loop bound, so 6 or 7 digits both give 3 chars. A non-hex pair throws
     * NumberFormatException.
     */
    public String hexToText(String hex) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String hexPair = hex.substring(i, (i + 2));

            int decimal = Integer.parseInt(hexPair, 16);
            text.append((char) decimal);
        }
        return text.toString();
    }
    /**
     * Loads the newest photo path into the thumbnail when there is one. With animate, viewAnim
     * fades to opaque over 200 ms as a shutter flash.
     */
    private void displayImage(boolean animate) {
        String path = GPSStampCameraFileManager.getInstance().getNewPhotoUri();
        if (path != null) {
            ImageLoader.getInstance().displayImage(path, imgGallery);
        }
        if (animate) {
            viewAnim.animate().alpha(1f).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Resets alpha so the next capture can fade in again from 0.
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btnSwitchCamera:
                // The torch belongs to the camera being released, so it is switched off first.
                if (isFlashOn) {
                    turnOffFlash();
                }
                mCamera.switchCamera();
                break;
            case R.id.btnRefresh:
                // Reopens the same camera and rebuilds the filter with exposure back at 0.
                mCamera.refreshCamera();
                seekBarExposure.setProgress(0);
                setFilter(false);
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
            case R.id.btnCapture:
                capture();
                break;
            // Opens the gallery and, when photos exist, also opens the photo viewer at position 0
            // on top of it.
            case R.id.imgGallery:
                startActivity(new Intent(this, GPSStampCameraGalleryActivity.class));
                if (GPSStampCameraFileManager.getInstance().getFilesCount() > 0) {
                    Intent intent = new Intent(this, GPSStampCameraPhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Sets torch mode when the torch is off and the camera is open, then syncs the button. If
     * setParameters throws, isFlashOn stays false.
     */
    private void turnOnFlash() {
        try {
            if (!isFlashOn) {
                if (mCamera.mCameraInstance == null) {
                    return;
                }
                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.mCameraInstance.setParameters(parameters);
                isFlashOn = true;
                toggleButtonImage();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets flash mode off only when the torch is on and a camera is open. It has no try block, so
     * a parameter failure reaches the caller.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            if (mCamera.mCameraInstance == null) {
                return;
            }
            Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.mCameraInstance.setParameters(parameters);
            isFlashOn = false;
            toggleButtonImage();
        }
    }

    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }

    /**
     * Copies the live overlay into both stamp layouts, freezes the orientation, then asks the
     * preview view for the filtered frame and passes it on to saveImage.
     */
    private void takePicture() {
        String altitude = "";
        // Altitude is empty without a fix. Otherwise it has one decimal, in meters with an M
        // suffix, or converted by UnitConverter.meterToFeet with an F suffix.
        if (mCurrentLocation != null) {
            double tempAltitude = mCurrentLocation.getAltitude();
            if (GPSStampCameraAppManager.getInstance().isMetric) {
                altitude = String.format(Locale.US, "%.1f M", tempAltitude);
            } else {
                altitude = String.format(Locale.US, "%.1f F", UnitConverter.meterToFeet(tempAltitude));
            }
        }
        txtUTM1.setText(txtUTM.getText());
        txtLat1.setText(txtLat.getText());
        txtLng1.setText(txtLng.getText());
        txtDayOfWeek1.setText(txtDayOfWeek.getText());
        txtTime1.setText(txtTime.getText());
        txtDate1.setText(txtDate.getText());
        txtAddress1.setText(txtAddress.getText());
        txtAlt1.setText(altitude);
        txtCourse1.setText(compassView.getCourse());
        txtGPSCourse1.setText(txtGPSCourse.getText());

        // Visibility is mirrored, so the stamp shows the same coordinate format, UTM or
        // latitude/longitude, as the live overlay.
        txtAddress1.setVisibility(txtAddress.getVisibility());
        lblUTM1.setVisibility(txtUTM.getVisibility());
        txtUTM1.setVisibility(txtUTM.getVisibility());
        txtLat1.setVisibility(txtLat.getVisibility());
        txtLng1.setVisibility(txtLat.getVisibility());
        lblLat1.setVisibility(txtLat.getVisibility());
        lblLng1.setVisibility(txtLat.getVisibility());

        txtUTM2.setText(txtUTM.getText());
        txtLat2.setText(txtLat.getText());
        txtLng2.setText(txtLng.getText());
        txtDayOfWeek2.setText(txtDayOfWeek.getText());
        txtTime2.setText(txtTime.getText());
        txtDate2.setText(txtDate.getText());
        txtAddress2.setText(txtAddress.getText());
        txtAlt2.setText(altitude);
        txtCourse2.setText(compassView.getCourse());
        txtGPSCourse2.setText(txtGPSCourse.getText());

        txtAddress2.setVisibility(txtAddress.getVisibility());
        lblUTM2.setVisibility(txtUTM.getVisibility());
        txtUTM2.setVisibility(txtUTM.getVisibility());
        txtLat2.setVisibility(txtLat.getVisibility());
        txtLng2.setVisibility(txtLat.getVisibility());
        lblLat2.setVisibility(txtLat.getVisibility());
        lblLng2.setVisibility(txtLat.getVisibility());

        final String folderName = getString(R.string.gps_stamp_camera_folder_name);
        // The leading unary plus makes the epoch milliseconds a number that is then joined with
        // ".jpg", so each capture gets a distinct digits-only name.
        final String fileName = +System.currentTimeMillis() + ".jpg";

        capturedScreenDegree = screenDegree;
        // The lambda receives the captured bitmap and hands it, with the same folder and file
        // name, to saveImage.
        mGPUImageView.saveToPictures(folderName, fileName, capturedScreenDegree, bitmap -> {
            // The dialog cannot be dismissed, and both buttons call saveImage, OK with the typed
            // text and Cancel with an empty description, so every capture is saved.
            if (GPSStampCameraAppManager.getInstance().showDescriptionDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkAlert);

                final EditText input = new EditText(new ContextThemeWrapper(this, R.style.App_EditTextStyle));
                int p = (int) GPSStampCameraAppManager.getInstance().pxFromDp(8);
                input.setPadding(p, p, p, p);
                input.setTextColor(Color.WHITE);

                builder.setMessage("Enter Description");
                builder.setView(input);

                builder.setPositiveButton("OK", (dialog, which) -> {
                    txtDesc1.setText(input.getText().toString());
                    txtDesc2.setText(input.getText().toString());
                    saveImage(folderName, fileName, bitmap);
                });

                builder.setNegativeButton("Cancel", (dialog, which) -> {
                    txtDesc1.setText("");
                    txtDesc2.setText("");
                    saveImage(folderName, fileName, bitmap);
                });

                builder.setCancelable(false);

                builder.show();
                // After 300 ms, a synthetic down and up touch at (0,0) is sent to the text field,
                // as if the user had tapped it.
                new Handler().postDelayed(() -> {
                    input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }, 300);
            } else {
                txtDesc1.setText("");
                txtDesc2.setText("");
                saveImage(folderName, fileName, bitmap);
            }
        });
    }
    /**
     * Renders the stamp layout that matches capturedScreenDegree, writes it as a JPEG to the
     * public Pictures folder, then records it in the file manager, the thumbnail and MediaStore.
     */
    private void saveImage(String folderName, String fileName, Bitmap bitmap) {
        Bitmap captuerViewBitmap;
        // 0 and 180 use the portrait layout.
        if (capturedScreenDegree == 0 || capturedScreenDegree == 180) {
            imgPort.setImageBitmap(bitmap);
            captuerViewBitmap = captureView(layPort);
        } else {
            if (txtAddress2.getVisibility() == View.VISIBLE) {
                txtAddress2.getHeight();
            }

            // The info block is counter-rotated so that, after the whole image is rotated by
            // capturedScreenDegree, its text reads upright: 270 + 90 and 90 + 270 both total 360.
            if (capturedScreenDegree == 270) {
                layLandInfo.setRotation(90);
            } else {
                layLandInfo.setRotation(270);
            }
            imgLand.setImageBitmap(bitmap);

            // Draws layLand at its laid-out size, with the info block in its rotated position.
            Bitmap tempBitmap = captureView(layLand);

            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postRotate(capturedScreenDegree);
            // Rotates the rendered layout by the frozen degree. For 90 and 270 the result's width
            // and height swap.
            captuerViewBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
        }

        // The returned value of mkdirs is not checked. A folder that is still missing makes the
        // FileOutputStream throw, which the IOException branch handles.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File photo = new File(dir, folderName + "/" + fileName);
        try {
            photo.getParentFile().mkdirs();
            // A failed write is only printed, and the file is then not added to the list or to
            // MediaStore.
            try (FileOutputStream out = new FileOutputStream(photo)) {
                captuerViewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Reached only after a successful write: the photo joins the file manager's list, and the
        // thumbnail refreshes with the flash animation.
        GPSStampCameraFileManager.getInstance().addPhoto(photo);
        displayImage(true);
        try {
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.TITLE, "GPSCamera");
            image.put(MediaStore.Images.Media.DESCRIPTION, "GPSCamera");
            image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            // Bucket id is the hashCode of the lowercased full path, and the display name is the
            // lowercased file name. Any insert failure is printed, and the file stays on disk and
            // in the list.
            image.put(MediaStore.Images.ImageColumns.BUCKET_ID, photo.toString().toLowerCase(Locale.US).hashCode());
            image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, photo.getName().toLowerCase(Locale.US));
            image.put("_data", photo.getAbsolutePath());

            ContentResolver cr = getContentResolver();
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the view as it is laid out into an ARGB_8888 bitmap of the same size.
     * Bitmap.createBitmap throws when the width or height is 0.
     */
    public Bitmap captureView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    /**
     * Builds a timestamped IMG_ .jpg or VID_ .mp4 path in the app's Pictures folder. It returns
     * null when the folder cannot be created or the type is neither constant.
     */
    private File getOutputMediaFile(final int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.gps_stamp_camera_folder_name));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Sends progress to the current exposure adjuster whether or not the user moved the bar.
     * setFilter also calls it directly.
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekBarExposure:
                if (mFilterAdjuster != null) {
                    mFilterAdjuster.adjust(progress);
                }
                break;
        }
    }
    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
    /**
     * Owns the camera id and the open Camera. Opening goes through setUpCamera, and releaseCamera
     * nulls the instance, so null checks elsewhere mean the camera is closed.
     */
    private class CameraLoader {
        /**
         * Starts at 0 and survives pause and resume, so reopening uses the same camera.
         */
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;

        void onResume() {
            setUpCamera(mCurrentCameraId);
        }

        void onPause() {
            releaseCamera();
        }

        void switchCamera() {
            releaseCamera();
            // Cycles through the ids. With two cameras: 0 → 1 → 0.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        void refreshCamera() {
            releaseCamera();
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Opens the camera, prefers continuous-picture focus when supported, then binds it to the
         * GPUImage with display orientation and mirroring. If opening fails it returns early,
         * leaving mCameraInstance null.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null) return;
            Camera.Parameters parameters = mCameraInstance.getParameters();
            String isoModes = parameters.get("iso-values");
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCameraInstance.setParameters(parameters);
            int orientation = mCameraHelper.getCameraDisplayOrientation(
                    GPSStampCameraMainActivity.this, mCurrentCameraId);
            CameraHelper.CameraInfo cameraInfo = new CameraHelper.CameraInfo();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            // Front-facing cameras are flipped horizontally, so the preview behaves like a mirror.
            boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImageView.getGPUImage().setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
        }

        /**
         * Any exception from opening is printed, and null is returned.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        /**
         * Clears the preview callback before release, then nulls the field. Calling it twice is
         * harmless.
         */
        void releaseCamera() {
            if (mCameraInstance != null) {
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        /**
         * Switches to continuous-video focus when supported. When focus areas are supported,
         * passing null returns them to the driver's default. changeToPhoto does the same with
         * continuous-picture focus.
         */
        void changeToVideo() {
            Camera.Parameters parameters = mCameraInstance.getParameters();
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(null);
            }
            mCameraInstance.setParameters(parameters);

        }

        void changeToPhoto() {
            Camera.Parameters parameters = mCameraInstance.getParameters();
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(null);
            }
            mCameraInstance.setParameters(parameters);

        }

    }

    /**
     * Registers this activity for connection callbacks and the location API. onStart connects the
     * client and onStop disconnects it.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    /**
     * High-accuracy request using the 10 s and 5 s interval constants.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Uses the older SettingsApi. The answer arrives in onResult on this activity.
     */
    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
        result.setResultCallback(GPSStampCameraMainActivity.this);
    }

    /**
     * Success starts updates. A resolvable problem opens the system dialog, whose answer comes
     * back to onActivityResult under REQUEST_CHECK_SETTINGS. An unavailable fix is only logged.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(GPSStampCameraMainActivity.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                break;
        }
    }

    /**
     * Only REQUEST_CHECK_SETTINGS is handled. RESULT_OK starts updates, and a cancel is only
     * logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    /**
     * Returns silently without either location permission. Any exception from the request is
     * printed.
     */
    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    // Set when the result arrives, whatever its status.
                    mRequestingLocationUpdates = true;
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Checks settings through the newer SettingsClient with a local request equal to the field's.
     * Success does nothing further.
     */
    private void checkSettingsForLocationServices(){
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, locationSettingsResponse -> {

        });
        // A resolvable failure opens the system dialog with request code 105. A failure to send
        // that intent is ignored.
        task.addOnFailureListener(this, e -> {
            if (e instanceof ResolvableApiException) {
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    resolvable.startResolutionForResult(GPSStampCameraMainActivity.this, 105);
                } catch (IntentSender.SendIntentException sendEx) {

                }
            }
        });
    }
    /**
     * Does nothing without a fix. Otherwise it feeds the info popup, centers the map on the first
     * fix, updates the shared geomagnetic field and the compass, writes the coordinates and
     * course, and starts an address lookup.
     */
    private void updateLocationUI() {
        if (mCurrentLocation != null) {
            if (infoView != null) {
                infoView.setLocation(mCurrentLocation);
            }

            if (!isMapCentered) {
                isMapCentered = true;
                centerMap();
            }
            try {
                // Built from the current position and time and stored in the singleton so other
                // components can read it. A failure is printed and the previous value remains.
                GPSStampCameraAppManager.getInstance().geomagneticField = new GeomagneticField((float) mCurrentLocation.getLatitude(), (float) mCurrentLocation.getLongitude(), (float) mCurrentLocation.getAltitude(), System.currentTimeMillis());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            compassView.setLocation(mCurrentLocation);
            double lat = mCurrentLocation.getLatitude();
            double lng = mCurrentLocation.getLongitude();
            // cordType 0 selects degrees-minutes-seconds, 1 decimal degrees and 2 decimal minutes.
            // Any other value hides the latitude and longitude and shows UTM instead.
            if (GPSStampCameraAppManager.getInstance().cordType == 0) {
                lblLat.setVisibility(View.VISIBLE);
                lblLng.setVisibility(View.VISIBLE);
                txtLat.setVisibility(View.VISIBLE);
                txtLng.setVisibility(View.VISIBLE);
                lblUTM.setVisibility(View.INVISIBLE);
                txtUTM.setVisibility(View.INVISIBLE);
                txtLat.setText(CoordinateConverter.degMinSecs(lat, true));
                txtLng.setText(CoordinateConverter.degMinSecs(lng, false));
            } else if (GPSStampCameraAppManager.getInstance().cordType == 1) {
                lblLat.setVisibility(View.VISIBLE);
                lblLng.setVisibility(View.VISIBLE);
                txtLat.setVisibility(View.VISIBLE);
                txtLng.setVisibility(View.VISIBLE);
                lblUTM.setVisibility(View.INVISIBLE);
                txtUTM.setVisibility(View.INVISIBLE);
                txtLat.setText(CoordinateConverter.decDegs(lat));
                txtLng.setText(CoordinateConverter.decDegs(lng));
            } else if (GPSStampCameraAppManager.getInstance().cordType == 2) {
                lblLat.setVisibility(View.VISIBLE);
                lblLng.setVisibility(View.VISIBLE);
                txtLat.setVisibility(View.VISIBLE);
                txtLng.setVisibility(View.VISIBLE);
                lblUTM.setVisibility(View.INVISIBLE);
                txtUTM.setVisibility(View.INVISIBLE);
                txtLat.setText(CoordinateConverter.decMins(lat, true));
                txtLng.setText(CoordinateConverter.decMins(lng, false));
            } else {
                lblLat.setVisibility(View.INVISIBLE);
                lblLng.setVisibility(View.INVISIBLE);
                txtLat.setVisibility(View.INVISIBLE);
                txtLng.setVisibility(View.INVISIBLE);
                lblUTM.setVisibility(View.VISIBLE);
                txtUTM.setVisibility(View.VISIBLE);
                txtUTM.setText(CoordinateConverter.utmFromLatLon(lat, lng));
            }
            // The heading symbol gets the truncated bearing while the number is rounded, so 359.7
            // uses the symbol for 359 and shows 360°.
            txtGPSCourse.setText(getSpannableString(String.format(Locale.US, " %s %.0f\u00B0 ", UnitConverter.headingSymbol((int) mCurrentLocation.getBearing()), mCurrentLocation.getBearing())));
            getAddress();
        }
    }

    /**
     * Wraps the course text as "COURSE…GPS". The first six and last three characters, exactly the
     * two words, are drawn at 60% size.
     */
    private SpannableString getSpannableString(String course) {
        SpannableString courseText = new SpannableString("COURSE" + course + "GPS");
        courseText.setSpan(new RelativeSizeSpan(.6f), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        courseText.setSpan(new RelativeSizeSpan(.6f), courseText.length() - 3, courseText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return courseText;
    }

    /**
     * The flag is cleared only when the removal result arrives.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                mRequestingLocationUpdates = false;
            }
        });
    }

    /**
     * Connecting here leads to onConnected, which starts location updates. onStop disconnects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    /**
     * Starts updates on every connection. When no fix exists yet, it also renders the last known
     * location and runs the settings check.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");
        startLocationUpdates();
        if (mCurrentLocation == null) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // getLastLocation may return null, and updateLocationUI then does nothing.
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            updateLocationUI();
            checkLocationSettings();
        }
    }

    /**
     * Each new fix replaces the stored one and is rendered immediately.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        updateLocationUI();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * Updates the clock, then posts itself again 1000 ms later on the current handler.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Posts immediately, so the clock shows the time as soon as the activity resumes.
     */
    private void startTimer() {
        handler = new Handler();
        handler.post(timerRunnable);
    }

    /**
     * Removes the pending tick, which ends the self-reposting loop.
     */
    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Day of week is uppercased with Locale.US, for example "MONDAY".
     */
    private void updateTimes() {
        Date date = new Date();
        txtDate.setText(dateFormat.format(date));
        txtTime.setText(timeFormat.format(date));
        txtDayOfWeek.setText(dayOfWeekFormat.format(date).toUpperCase(Locale.US));
    }

    /**
     * Allows one geocode at a time. It becomes false when a task starts and true in onPostExecute,
     * so fixes arriving in between skip the lookup.
     */
    private boolean loadAddress = true;

    /**
     * Passes latitude and longitude as the task's two Double parameters. The thread-pool executor
     * runs it without waiting behind other serial AsyncTasks.
     */
    private void getAddress() {
        if (loadAddress) {
            loadAddress = false;
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        }
    }

    /**
     * Inner class, so it uses the activity's geocoder, isOnline and text views directly.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {
            // Offline returns an empty string, which leaves the previous address on screen.
            if (!isOnline()) {
                return ("");
            }
            try {
                // Asks for at most one result.
                List<Address> addresses = geocoder.getFromLocation(params[0], params[1], 1);
                if (addresses == null || addresses.size() == 0) {
                    return ("");
                }
                final Address address = addresses.get(0);
                String addressText = address.getAddressLine(0);
                // Fallback when there is no first line or it reads "Unnamed Road": the non-empty
                // parts are joined with ", " and the trailing separator is cut. For example admin
                // "A", empty locality, country "B" and postal "1" give "A, B, 1".
                if (addressText == null || addressText.length() == 0 || addressText.contentEquals("Unnamed Road")) {
                    addressText = "";
                    String value = address.getAdminArea();
                    if (value != null && value.length() > 0) {
                        addressText += value;
                        addressText += ", ";
                    }
                    value = address.getLocality();
                    if (value != null && value.length() > 0) {
                        addressText += value;
                        addressText += ", ";
                    }
                    value = address.getCountryName();
                    if (value != null && value.length() > 0) {
                        addressText += value;
                        addressText += ", ";
                    }
                    value = address.getPostalCode();
                    if (value != null && value.length() > 0) {
                        addressText += value;
                        addressText += ", ";
                    }
                    if (addressText.length() > 0) {
                        addressText = addressText.substring(0, addressText.length() - 2);
                    }
                }
                return (addressText);
            } catch (IOException e) {
                e.printStackTrace();
                return ("");
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Reset before the empty-result check, so the next fix can retry even after a failed
            // lookup.
            loadAddress = true;
            if (txtAddress != null && result.length() > 0) {
                txtAddress.setText(result);
            }

        }
    }

    /**
     * Creates a new InfoView each time and shows it in a focusable popup below the button. While
     * it is open, updateLocationUI and the compass view feed it, and dismissing cleans it up and
     * unselects the button.
     */
    public void btnInfo_Click(View v) {
        v.setSelected(true);
        infoView = new InfoView(this);
        infoView.setLocation(mCurrentLocation);
        infoView.setActivity(this);
        compassView.setInfoView(infoView);
        final PopupWindow popupWindow = new PopupWindow(infoView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAsDropDown(v, 0, 0);
        popupWindow.setOnDismissListener(() -> {
            if (infoView != null) {
                infoView.prepareToDestroy();
            }
            compassView.setInfoView(null);
            infoView = null;
            v.setSelected(false);
        });
    }

    /**
     * Falls back to the map's my-location when there is no fix, and only calls getMap if the map
     * is not ready. It then opens an SMS composer with a maps place URL built from the
     * coordinates.
     */
    public void btnSMS_Click() {
        try {
            if (mCurrentLocation == null) {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mCurrentLocation = mMap.getMyLocation();
            }
            String latitude = String.format(Locale.US, "%f", mCurrentLocation.getLatitude());
            String longitude = String.format(Locale.US, "%f", mCurrentLocation.getLongitude());
            latitude = latitude.replace(",", ".");
            longitude = longitude.replace(",", ".");
            // The coordinates use %f with Locale.US, so six decimals with a dot separator.
            final String urlString = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", latitude, longitude);


            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("sms_body", urlString);
            try {
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, "SMS application not found", Toast.LENGTH_LONG).show();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing without a fix. Otherwise it shares the prepared text through the system
     * chooser.
     */
    public void btnShare_Click() {
        if (mCurrentLocation == null) {
            return;
        }
        String text = prepareText();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(sendIntent, "Share Location"));
    }

    /**
     * Starts with the address, then adds four coordinate formats, each under a header line, then a
     * maps place URL. An exception is sent to Crashlytics, and the text built so far is returned.
     */
    private String prepareText() {
        String text = txtAddress.getText() + "\n\n";
        try {
            final double latitude = mCurrentLocation.getLatitude();
            final double longitude = mCurrentLocation.getLongitude();

            text += "Degree,Minute,Second\n";
            text += String.format(Locale.US, "%s   %s\n", CoordinateConverter.degMinSecs(latitude, true), CoordinateConverter.degMinSecs(longitude, false));
            text += "Degree,Decimal\n";
            text += String.format(Locale.US, "%s   %s\n", CoordinateConverter.decDegs(latitude), CoordinateConverter.decDegs(longitude));
            text += "Minute,Decimal\n";
            text += String.format(Locale.US, "%s   %s\n", CoordinateConverter.decMins(latitude, true), CoordinateConverter.decMins(longitude, false));
            text += "UTM\n";
            text += String.format(Locale.US, "%s\n\n", CoordinateConverter.utmFromLatLon(latitude, longitude));

            String latString = String.format(Locale.US, "%f", latitude);
            String lngString = String.format(Locale.US, "%f", longitude);
            latString = latString.replace(",", ".");
            lngString = lngString.replace(",", ".");
            final String urlString = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", latString, lngString);
            text += urlString;
        } catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
        return text;
    }

    /**
     * True when the active network is connected or connecting. GetAddressTask calls it from a
     * background thread.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Requires storage permission first. It then captures immediately with continuous-picture
     * focus, after an autofocus pass when AUTO is supported, or immediately otherwise.
     */
    private void capture() {
        if (!checkPermissionsForCapture()) return;
        if (mCamera.mCameraInstance == null) {
            // Opens the camera directly when it is closed. This does not go through setUpCamera,
            // so the camera is not bound to the preview.
            mCamera.mCameraInstance = mCamera.getCameraInstance(mCamera.mCurrentCameraId);
        }
        if (mCamera.mCameraInstance != null) {
            try {
                // Whether or not focus succeeds, takePicture still runs. Any parameter failure is
                // printed and the picture is taken anyway.
                if (mCamera.mCameraInstance.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    takePicture();
                } else {
                    List<String> supportedFocusModes = mCamera.mCameraInstance.getParameters().getSupportedFocusModes();
                    if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(final boolean success, final Camera camera) {
                                takePicture();
                            }
                        });
                    } else {
                        takePicture();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                takePicture();
            }
        }
    }

    /**
     * Requests storage access with code 100 and returns false. The request's result in
     * onRequestPermissionsResult retries the capture.
     */
    private boolean checkPermissionsForCapture() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        }
        return true;
    }

    /**
     * Counts the request as granted only if every result is granted. An empty result array passes
     * this loop as granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionsGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                break;
            }
        }
        // Only request 100, the storage request from capture, is handled here.
        if (requestCode == 100) {
            if (permissionsGranted) {
                // retry the capture once storage access is granted
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mGPUImageView != null)
                            capture();
                    }
                }, 1000);
            } else {
                // Denied storage access shows the info panel, whose button leads to the app's
                // settings page.
                layInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the panel and opens the system details page for this package, where permissions can be
     * changed.
     */
    public void btnTurnOn_Click(View v) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Double-back window: set on the first BACK, and cleared by runnableBackClick 2000 ms later.
     */
    private boolean isBackClicked = false;
    private Handler handlerBackClick = new Handler();
    private Runnable runnableBackClick = () -> isBackClicked = false;

    @Override
    public void onBackPressed() {
        // Each earlier check that finds something open consumes the press: first the info panel,
        // then map mode, then the calibration panel.
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
            return;
        }
        if (btnMapBack != null && btnMapBack.getVisibility() == View.VISIBLE) {
            btnMapBack.performClick();
            return;
        }
        if (closeCalibrationView()) return;
        // Open panels and map mode are closed first. Then, with a back stack of 0 or 1 entries,
        // this branch always returns. A second BACK within 2 s finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            if (!isBackClicked) {
                isBackClicked = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                handlerBackClick.postDelayed(runnableBackClick, 2000);
            } else {
                this.finish();
            }
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shows the panel only if more than 30 s have passed since it was last closed. Closed at time
     * t, a broadcast at t+10 s is ignored and one at t+31 s shows it.
     */
    public void openCalibrationView() {
        if ((System.currentTimeMillis() - calibrationDialogCloseTime) > CALIBRATION_CHECK_DELAY) {
            layCalibration.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when it actually hid the panel, which lets onBackPressed consume the
     * press. It also records the close time for openCalibrationView.
     */
    public boolean closeCalibrationView() {
        if (layCalibration != null && layCalibration.getVisibility() == View.VISIBLE) {
            layCalibration.setVisibility(View.GONE);
            calibrationDialogCloseTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }
}
