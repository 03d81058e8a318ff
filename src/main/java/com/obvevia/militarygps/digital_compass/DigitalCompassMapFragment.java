/*
 * Runs a map screen that combines a Google map with a compass overlay, a live clock, readouts of
 * the device's own fix, and pins that are saved to a database. onCreateView wires the views and
 * asks for the map asynchronously; onMapReady stores mMap, installs the info-window adapter and
 * draws the pins. onResume reloads the pins, applies the date and time settings, starts the
 * compass and a one-second clock, and registers location listeners; onPause stops all three.
 * Location fixes feed the accuracy, speed and altitude labels and center the map once. Each camera
 * idle records the center in targetLocation, which drives the address lookup, the seven coordinate
 * labels and the scale distance. Many actions check mMap first and, when it is null, only request
 * the map again and return.
 */
package com.obvevia.militarygps.digital_compass;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.digital_compass.models.DigitalCompassPinInfo;
import com.obvevia.militarygps.digital_compass.utils.CompassMagneticLocation;
import com.obvevia.militarygps.digital_compass.utils.CoordinateConverter;
import com.obvevia.militarygps.digital_compass.utils.CustomTypefaceSpan;
import com.obvevia.militarygps.digital_compass.utils.DigitalCompassAppManager;
import com.obvevia.militarygps.digital_compass.utils.GridViewLocation;
import com.obvevia.militarygps.gps_stamp_camera.utils.UnitConverter;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment itself is the map-ready callback and, through onMapReady, the camera idle listener;
 * the other camera callbacks only write log lines.
 */
public class DigitalCompassMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener {

    /**
     * Matched in onActivityResult to recognise the place-search result. The location permission
     * request also passes 777, but onRequestPermissionsResult does not look at the code.
     */
    private final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 777;

    /**
     * Drives the compass arrow image, the azimuth label and the heading label. It is started in
     * onResume and stopped in onPause.
     */
    private CompassMagneticLocation compass;
    /**
     * The clock labels are rewritten on every tick of timerRunnable through updateTimes.
     */
    private TextView localTimeTextView;
    private TextView gmtTimeTextView;
    private TextView dateTextView;

    private TextView txtHeading;
    private TextView azimuthTextView;
    private TextView lblAlt;
    private TextView accurTxt;
    private TextView lblSpeed;
    private TextView lblAddress;
    private RelativeLayout layAddress;
    /**
     * Page indicators for the two-page pager; onPageSelected keeps exactly one of them selected.
     */
    private View dot1;
    private View dot2;
    /**
     * Pin action sheet: a click on a pin's info window fades it in, and a tap on the sheet fades
     * it out and hides it.
     */
    private View laySheet;
    /**
     * Shown or hidden together with txtHeading and the two cross-hair views, following showCompass
     * in the shared manager.
     */
    private View layCompass;
    private ImageButton btnArrow;
    private ImageView btnCompass;
    private View viewVertical;
    private View viewHorizontal;
    private GridViewLocation gridView;

    /**
     * Seven coordinate labels for the camera center, one format each. They are filled in this
     * order by updateLocation and read back in the same order by prepareText for sharing.
     */
    private TextView txtCoord1;
    private TextView txtCoord2;
    private TextView txtCoord3;
    private TextView txtCoord4;
    private TextView txtCoord5;
    private TextView txtCoord6;
    private TextView txtCoord7;

    /**
     * Visible only while the 3D button is selected.
     */
    private ImageView imgTarget;
    private TextView txtDistance;
    private ImageView btn3D;

    /**
     * These patterns are only starting values, because onResume applies the user's settings again
     * on every resume. onResume also puts gmtTimeFormat and dateFormatMarker on UTC, while
     * timeFormat, dateFormat and dayOfWeekFormat keep the device's default zone.
     */
    private final SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);
    private final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE", Locale.US);
    /**
     * The weekday abbreviation comes directly before the numeric date with no separator, so the
     * first three characters are the weekday. The info window relies on this for its font span.
     */
    private final SimpleDateFormat dateFormatMarker = new SimpleDateFormat("EEEMM.dd.yyyy", Locale.US);

    /**
     * Created again by each startTimer call; stopTimer removes the runnable from whichever handler
     * was created last.
     */
    private Handler handler;
    /**
     * Set to false when the user denies the permission. The next requestLocationUpdates call sets
     * it back to true and returns without asking, so exactly one request after a denial is
     * skipped, such as the one from the resume that follows the permission dialog.
     */
    private boolean locationPermisiionAllowed = true;
    /**
     * Starts false and is only ever set to true, so the first non-null fix from either provider
     * centers the map once per fragment instance; later fixes only refresh the readouts.
     */
    private boolean isMapCentered = false;
    /**
     * Set when a search result is applied. The next getAddress call clears it and skips the
     * geocoder, so the place's own address stays in lblAddress instead of being replaced by a
     * reverse lookup of the same spot.
     */
    private boolean fromPlace = false;

    /**
     * Self-rescheduling clock tick. The next run is posted 1000 ms after the current one finishes,
     * and stopTimer ends the chain by removing pending posts.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                updateTimes();
                // updateTimes catches its own exceptions, so a failed update still reaches this
                // line and the clock keeps ticking.
                handler.postDelayed(this, 1000L);

            } catch (Exception e) {

                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    private LocationManager locationManager;
    private Location currentLocation;
    /**
     * The network and GPS listeners share the same body, and both write currentLocation, so
     * whichever provider reported last supplies the position used by SMS and centering.
     */
    private LocationListener networkLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            try {

                currentLocation = location;

                // Only the first fix centers the camera; after that the user's own panning is not
                // overridden by new fixes.
                if (currentLocation != null && !isMapCentered) {

                    isMapCentered = true;
                    centerMap();
                }

                // Runs for every fix, centered or not; update ignores a null location.
                update(location);

            } catch (Exception e) {

                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {


        }

        @Override
        public void onProviderEnabled(String s) {


        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Same handling as the network listener, registered for the GPS provider only when that
     * provider is enabled.
     */
    private LocationListener gpsLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            try {

                currentLocation = location;

                if (currentLocation != null && !isMapCentered) {

                    isMapCentered = true;
                    centerMap();
                }

                update(location);

            } catch (Exception e) {

                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {


        }

        @Override
        public void onProviderEnabled(String s) {


        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };


    /**
     * Null until onMapReady, or the getMapAsync callback in reloadPins, sets it. Actions that find
     * it null call getMap and return without doing their work, so the user has to repeat them once
     * the map exists.
     */
    private GoogleMap mMap;

    /**
     * Camera center as of the last camera idle. It stays null until the first idle, and
     * updateLocation, getAddress and dropPin all read it.
     */
    private LatLng targetLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.digital_compass_map_fragment, container, false);
        try {
            // A failure here is only printed; the map is still requested below.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Must run before the compass is configured, because the compass receives azimuthTextView
        // and txtHeading, which findViews assigns.
        findViews(view);
        initListeners(view);

        compass = new CompassMagneticLocation(getActivity());
        compass.setArrowImageView((ImageView) view.findViewById(R.id.compassImageView));
        compass.setAzimuthTextView(azimuthTextView);
        compass.setHeadingTextView(txtHeading);

        // Uses the device locale. GetAddressTask calls it on a background thread.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        // The map is a child fragment of this layout. getMapAsync calls onMapReady later, once the
        // map can be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);

        // Applies the stored compass choice at creation using the same rules as the btnCompass
        // toggle. INVISIBLE keeps the hidden views' space in the layout.
        btnCompass.setSelected(DigitalCompassAppManager.getInstance().showCompass);
        layCompass.setVisibility(DigitalCompassAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        txtHeading.setVisibility(DigitalCompassAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        viewVertical.setVisibility(DigitalCompassAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        viewHorizontal.setVisibility(DigitalCompassAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    /**
     * Looks up every view field from the inflated layout. If any lookup throws, the exception is
     * recorded and the fields after it stay null.
     */
    private void findViews(View root) {

        try {

            laySheet = root.findViewById(R.id.laySheet);
            layCompass = root.findViewById(R.id.layCompass);

            btnCompass = root.findViewById(R.id.btnCompass);
            txtHeading = root.findViewById(R.id.txtHeading);
            viewVertical = root.findViewById(R.id.viewVertical);
            viewHorizontal = root.findViewById(R.id.viewHorizontal);

            localTimeTextView = root.findViewById(R.id.localTimeTextView);
            gmtTimeTextView = root.findViewById(R.id.gmtTimeTextView);
            dateTextView = root.findViewById(R.id.dateTextView);
            azimuthTextView = root.findViewById(R.id.azimuthTextView);

            lblAlt = root.findViewById(R.id.lblAlt);
            accurTxt = root.findViewById(R.id.accurTxt);
            lblSpeed = root.findViewById(R.id.lblSpeed);
            txtDistance = root.findViewById(R.id.txtDistance);
            layAddress = root.findViewById(R.id.layAddress);
            lblAddress = root.findViewById(R.id.lblAddress);
            btnArrow = root.findViewById(R.id.btnArrow);
            dot1 = root.findViewById(R.id.dot1);
            dot2 = root.findViewById(R.id.dot2);
            // Matches the pager's starting page 0 before any page-change callback has run.
            dot1.setSelected(true);

            gridView = root.findViewById(R.id.gridView);

            imgTarget = root.findViewById(R.id.imgTarget);
            btn3D = root.findViewById(R.id.btn3D);

            txtCoord1 = root.findViewById(R.id.txtCoord1);
            txtCoord2 = root.findViewById(R.id.txtCoord2);
            txtCoord3 = root.findViewById(R.id.txtCoord3);
            txtCoord4 = root.findViewById(R.id.txtCoord4);
            txtCoord5 = root.findViewById(R.id.txtCoord5);
            txtCoord6 = root.findViewById(R.id.txtCoord6);
            txtCoord7 = root.findViewById(R.id.txtCoord7);

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void initListeners(View root) {

        try {
            // The adapter hands back the two page views that already exist in this layout instead
            // of inflating new ones. An offscreen limit of 2 keeps both pages attached.
            WizardPagerAdapter adapter = new WizardPagerAdapter();
            ViewPager pager = root.findViewById(R.id.pager);
            pager.setAdapter(adapter);
            pager.setOffscreenPageLimit(2);

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPix) {

                }

                @Override
                public void onPageSelected(int position) {

                    dot1.setSelected(position == 0 ? true : false);
                    dot2.setSelected(position == 1 ? true : false);


                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Fades the sheet to alpha 0 and then makes it INVISIBLE. showNameDialog and removePin
            // close the sheet by calling performClick on it, which goes through this same
            // listener.
            laySheet.setOnClickListener(v -> {

                ObjectAnimator animation = ObjectAnimator.ofFloat(laySheet, "alpha", 0f);
                animation.start();

                animation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        laySheet.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            });

            root.findViewById(R.id.btnRename).setOnClickListener(v -> {

                showNameDialog();
            });

            root.findViewById(R.id.btnRemovePin).setOnClickListener(v -> {

                removePin();
            });

            root.findViewById(R.id.btnDropPin).setOnClickListener(v -> {

                dropPin();
            });

            root.findViewById(R.id.btnGrid).setOnClickListener(v -> {

                // The grid flag lives in the shared manager, so onResume can apply it again and it
                // lasts beyond this view.
                DigitalCompassAppManager.getInstance().showGrid = !DigitalCompassAppManager.getInstance().showGrid;
                gridView.showGrid(DigitalCompassAppManager.getInstance().showGrid);
            });

            btnCompass.setOnClickListener(v -> {

                // Flips the shared showCompass flag and then updates the button and all four
                // compass views from the new value.
                DigitalCompassAppManager.getInstance().showCompass = !DigitalCompassAppManager.getInstance().showCompass;
                btnCompass.setSelected(DigitalCompassAppManager.getInstance().showCompass);
                layCompass.setVisibility(DigitalCompassAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);

                txtHeading.setVisibility(DigitalCompassAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
                viewVertical.setVisibility(DigitalCompassAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
                viewHorizontal.setVisibility(DigitalCompassAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
            });

            // Runs once, after the first layout, when the widths are known. It removes itself so
            // that later layouts do not shift the panel again.
            btnArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        btnArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        btnArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // Moves the address panel left so that only the arrow end stays on screen.
                    // Example: panel at x 0, 600 px wide, arrow 80 px wide gives x = 0 - 600 + 80
                    // + 10 = -510, which leaves 90 px visible.
                    layAddress.setX(layAddress.getX() - layAddress.getWidth() + btnArrow.getWidth() + 10.0f);
                }
            });
            btnArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Selected slides the panel right by the same offset used in the layout
                    // listener. Unselected slides it back. Both moves target fixed positions
                    // measured from the layout left edge, over 500 ms.
                    btnArrow.setSelected(!btnArrow.isSelected());
                    if (btnArrow.isSelected()) {
                        layAddress.animate().x(layAddress.getLeft()).setDuration(500);
                    } else {
                        layAddress.animate().x(layAddress.getLeft() - layAddress.getWidth() + btnArrow.getWidth() + 10.0f).setDuration(500);
                    }
                }
            });

            root.findViewById(R.id.btnLib).setOnClickListener(v -> {

                // Opens the pin library. Changes made there show up on return, because onResume
                // reloads the pins from the database.
                startActivity(new Intent(getActivity(), DigitalCompassLibraryActivity.class));
            });


            root.findViewById(R.id.smsButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Without a fix, falls back to the map's my-location layer. If that is
                        // also null, the dereference below throws and the outer catch prints it,
                        // so no SMS is sent.
                        if (currentLocation == null) {

                            if (mMap == null) {

                                getMap();
                                return;
                            }

                            currentLocation = mMap.getMyLocation();
                        }

                        // Uses the device position, not the camera center. %f in Locale.US gives
                        // six decimals with a dot, for example 12.5 becomes "12.500000".
                        String latitude = String.format(Locale.US, "%f", currentLocation.getLatitude()).replace(",", ".");
                        String longitude = String.format(Locale.US, "%f", currentLocation.getLongitude()).replace(",", ".");
                        String mapLink = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", latitude, longitude);

                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        // Asks for an SMS composer with the link prefilled in sms_body. If no
                        // activity handles the intent, startActivity throws and the user sees a
                        // toast instead.
                        sendIntent.setType("vnd.android-dir/mms-sms");
                        sendIntent.putExtra("sms_body", mapLink);


                        try {
                            startActivity(sendIntent);
                        } catch (Exception ex) {
                            Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            root.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Builds the text from the labels on screen, so the shared position is the
                    // camera center, unlike the SMS button, which sends the device position.
                    String mapData = prepareText();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, mapData);
                    startActivity(Intent.createChooser(sendIntent, "Share Location"));
                }
            });

            root.findViewById(R.id.mapModeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Moves to the next map type in a fixed four-step cycle.
                    changeMapType();
                }
            });

            root.findViewById(R.id.myLocationButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((DigitalCompassPrepareActivity) getActivity()).checkSettingsForLocationServices();
                    centerMap();
                }
            });

            root.findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        if (mMap == null) {

                            getMap();
                            return;
                        }


                        // Zooms by one level with the default camera animation.
                        mMap.animateCamera(CameraUpdateFactory.zoomIn());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            root.findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        if (mMap == null) {

                            getMap();
                            return;
                        }


                        mMap.animateCamera(CameraUpdateFactory.zoomOut());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            root.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    clickSearch();
                }
            });

            btn3D.setOnClickListener(v -> {

                if (mMap == null) {

                    getMap();
                    return;
                }

                // 3D on shows the target marker, switches the grid to its 3D mode and tilts the
                // camera around the current center. 3D off keeps the center but sets zoom 15 and
                // tilt 0.
                btn3D.setSelected(!btn3D.isSelected());
                imgTarget.setVisibility(btn3D.isSelected() ? View.VISIBLE : View.GONE);
                gridView.showin3D(btn3D.isSelected());

                if (btn3D.isSelected()) {
                    goto3D(mMap.getCameraPosition().target);
                } else {
                    CameraPosition newCamPos = new CameraPosition.Builder()
                            .target(mMap.getCameraPosition().target)
                            .zoom(15)
                            .tilt(0)
                            .build();


                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamPos));
                }
            });

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Switches to the normal map type and animates to zoom 17 with a 67.5 degree tilt. The map
     * type is not restored when 3D is turned off. Tilt gestures are disabled in onMapReady, so
     * within this file tilt is set only here.
     */
    private void goto3D(LatLng latLng) {
        try {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            CameraPosition newCamPos = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(17)
                    .tilt(67.5f)
                    .build();


            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamPos));
        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Opens the full-screen Places autocomplete and asks for every Place.Field. The chosen place
     * comes back through onActivityResult under PLACE_AUTOCOMPLETE_REQUEST_CODE.
     */
    private void clickSearch() {
        try {
            List<Place.Field> fields = new ArrayList<>(Arrays.asList(Place.Field.values()));
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                    .build(getActivity());

            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {

                if (resultCode == Activity.RESULT_OK) {

                    try {
                        // fromPlace is set before the camera moves, so the camera idle that this
                        // animation causes keeps the place's address in lblAddress. The camera
                        // moves to the place at the current zoom level.
                        Place place = Autocomplete.getPlaceFromIntent(data);
                        fromPlace = true;
                        lblAddress.setText(place.getAddress());

                        if (mMap == null) {

                            // If the map is not ready, the address is shown but the camera does
                            // not move, and fromPlace stays set until the next camera idle
                            // consumes it.
                            getMap();
                            return;
                        }
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), mMap.getCameraPosition().zoom));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Resume order matters: the pins are reloaded from the database so that edits made in the
     * library appear; the formats are set before startTimer so the first tick uses the current
     * settings; and locationManager is fetched before requestLocationUpdates uses it.
     */
    @Override
    public void onResume() {

        try {


            super.onResume();


            gridView.showGrid(DigitalCompassAppManager.getInstance().showGrid);

            // Loads every saved pin. A pin's position in this list becomes its marker title and
            // its lookup key.
            arrPins = new Select().from(DigitalCompassPinInfo.class).execute();

            if (mMap != null)
                reloadPins(true);

            // Type 0 means month first and 24-hour time. Any other value means day first and
            // 12-hour time with an AM/PM marker.
            dateFormatMarker.applyPattern(DigitalCompassAppManager.getInstance().dateFormatType == 0 ? "EEEMM.dd.yyyy" : "EEEdd.MM.yyyy");
            dateFormatMarker.setTimeZone(TimeZone.getTimeZone("UTC"));

            dateFormat.applyPattern(DigitalCompassAppManager.getInstance().dateFormatType == 0 ? "MM.dd.yyyy" : "dd.MM.yyyy");
            timeFormat.applyPattern(DigitalCompassAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
            gmtTimeFormat.applyPattern(DigitalCompassAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
            gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            compass.start();
            startTimer();


            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            requestLocationUpdates();


        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Stops the clock, the compass and the location updates so that none of them keep running
     * while the fragment is not visible.
     */
    @Override
    public void onPause() {

        try {

            stopTimer();
            compass.stop();

            cancelLocationUpdates();

            super.onPause();

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Builds the share text: the address, a blank line, seven label and value pairs, a blank line,
     * and, when the map exists, a link to the camera center. If an exception occurs partway, the
     * text built so far is returned.
     */
    private String prepareText() {

        String body = lblAddress.getText() + "\n\n";

        try {
            body += "Dec Degs\n";
            body += txtCoord1.getText() + "\n";

            body += "Dec Degs Micro\n";
            body += txtCoord2.getText() + "\n";

            body += "Dec Mins\n";
            body += txtCoord3.getText() + "\n";

            body += "Deg Min Secs\n";
            body += txtCoord4.getText() + "\n";

            body += "Dec Mins Secs\n";
            body += txtCoord5.getText() + "\n";

            body += "UTM\n";
            body += txtCoord6.getText() + "\n";

            body += "MGRS,USNG\n";
            body += txtCoord7.getText() + "\n\n";

            if (mMap != null) {

                LatLng latLng = mMap.getCameraPosition().target;
                String latitude = String.format(Locale.US, "%f", latLng.latitude).replace(",", ".");
                String longitude = String.format(Locale.US, "%f", latLng.longitude).replace(",", ".");
                String mapLink = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", latitude, longitude);

                body += mapLink;
            }

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }


        return body;

    }

    /**
     * Centers on currentLocation, or on the map's my-location fix when there is none. If both are
     * null, the dereference throws, the exception is recorded and the camera does not move. In 3D
     * mode it keeps the tilted view at zoom 17; otherwise it uses zoom 15.
     */
    private void centerMap() {

        if (mMap == null) {

            getMap();
            return;
        }

        try {

            if (currentLocation == null) {

                currentLocation = mMap.getMyLocation();
            }

            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            if (btn3D.isSelected())
                goto3D(latLng);
            else
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Registers both providers if they are enabled, seeds currentLocation from the last GPS fix
     * and turns on the map's my-location layer.
     */
    private void requestLocationUpdates() {

        try {

            if (!locationPermisiionAllowed) {

                locationPermisiionAllowed = true;
                return;
            }

            // The check passes if either fine or coarse location is granted, but the request below
            // asks only for fine location.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                requestPermissions(permissions, 777);
                return;
            }

            try {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);

                // Replaces any earlier fix, with null if GPS has none. This seed does not center
                // the map or refresh the readouts; only the listeners do that.
                currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            } catch (Exception e) {
                e.printStackTrace();
            }


            if (mMap == null) {

                getMap();
                return;
            }

            // Reached only when the permission is held and the map exists.
            mMap.setMyLocationEnabled(true);

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void cancelLocationUpdates() {

        try {

            // Skips removal when neither location permission is granted.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            locationManager.removeUpdates(gpsLocationListener);
            locationManager.removeUpdates(networkLocationListener);
        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void startTimer() {

        try {

            // A Handler created on the main thread posts to the main looper, and post without a
            // delay makes the first tick run straight away.
            handler = new Handler();
            handler.post(timerRunnable);

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void stopTimer() {

        try {

            handler.removeCallbacks(timerRunnable);

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Formats one Date object for all three labels so that they agree. The weekday is uppercased
     * and joined directly to the date. The local and GMT times get "LOCAL" and "GMT" prefixes with
     * no space.
     */
    private void updateTimes() {

        try {

            Date date = new Date();
            dateTextView.setText(String.format("%s%s", dayOfWeekFormat.format(date).toUpperCase(Locale.US), dateFormat.format(date)));
            localTimeTextView.setText(String.format("LOCAL%s", timeFormat.format(date)));
            gmtTimeTextView.setText(String.format("GMT%s", gmtTimeFormat.format(date)));

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Refreshes the magnetic field model and the accuracy, speed and altitude labels from one fix.
     */
    private void update(Location location) {

        if (location == null) {
            return;
        }


        try {

            // Stores a field model for this fix's position and altitude at the current time in the
            // shared manager.
            DigitalCompassAppManager.getInstance().geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());

            double accuracy = location.getAccuracy();
            double alt = location.getAltitude();
            double speed = location.getSpeed();

            // Metric shows meters and km/h; otherwise the values are converted to feet and mph.
            // Units are marked with the letters M and F and the words KMH and MPH.
            if (DigitalCompassAppManager.getInstance().isMetric) {
                accurTxt.setText(String.format(Locale.US, "+/- %.1fM", accuracy));
                lblSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToKmh(speed)), "KMH"));
                lblAlt.setText(getSpannableString(String.format(Locale.US, "%.1f", alt), "M"));
            } else {

                accurTxt.setText(String.format(Locale.US, "+/- %.1fF", UnitConverter.meterToFeet(accuracy)));
                lblSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToMph(speed)), "MPH"));
                lblAlt.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.meterToFeet(alt)), "F"));
            }

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Joins the number and the unit and shrinks only the unit to 75 %. For example, "12.5" plus
     * "M" gives "12.5M" with the span covering indexes 4 to 5.
     */
    private SpannableString getSpannableString(String first, String second) {

        SpannableString spannableString = new SpannableString(first + second);
        spannableString.setSpan(new RelativeSizeSpan(0.75f), first.length(), first.length() + second.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Writes the camera center in seven formats. Latitude and longitude are joined by three
     * spaces, except for degrees-minutes-seconds, which uses two. The boolean passed to the
     * converters is true for latitude and false for longitude.
     */
    private void updateLocation() {

        try {

            if (targetLocation == null)
                return;


            double latitude = targetLocation.latitude;
            double longitude = targetLocation.longitude;

            // Dec Degs
            txtCoord1.setText(String.format("%s   %s", CoordinateConverter.decDegs(latitude), CoordinateConverter.decDegs(longitude)));

            // Dec Degs micro
            txtCoord2.setText(String.format("%s   %s", CoordinateConverter.decDegsMicro(latitude, true), CoordinateConverter.decDegsMicro(longitude, false)));

            // Dec Mins
            txtCoord3.setText(String.format("%s   %s", CoordinateConverter.decMins(latitude, true), CoordinateConverter.decMins(longitude, false)));

            // Deg Min Sec
            txtCoord4.setText(String.format("%s  %s", CoordinateConverter.degMinSecs(latitude, true), CoordinateConverter.degMinSecs(longitude, false)));

            // Dec Min Sec
            txtCoord5.setText(String.format("%s   %s", CoordinateConverter.decMinSecs(latitude, true), CoordinateConverter.decMinSecs(longitude, false)));

            // UTM
            txtCoord6.setText(CoordinateConverter.utmFromLatLon(latitude, longitude));

            // MGRS
            txtCoord7.setText(CoordinateConverter.mgrsFromLatLon(latitude, longitude));

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Stores the map, sets its gestures, installs the info-window adapter and draws the pins. All
     * of this happens before the permission check, so pins appear even when location is denied;
     * the my-location layer is turned on only when a permission is held.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        try {

            mMap = googleMap;

            mMap.setOnCameraIdleListener(this);
            mMap.getUiSettings().setCompassEnabled(true);
            mMap.getUiSettings().setRotateGesturesEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            // With tilt gestures off, goto3D is the only way the camera gets tilted.
            mMap.getUiSettings().setTiltGesturesEnabled(false);

            setOnInfoWindowClickListener();

            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            mMap.setMyLocationEnabled(true);
        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Asks again for the map asynchronously and returns at once; onMapReady fills mMap later. The
     * getActivity check avoids touching the child fragment manager when the fragment is detached.
     */
    private void getMap() {

        try {

            if (getActivity() != null) {

                SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

                mapFragment.getMapAsync(this);
            }
        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Only the first result is checked. A grant asks the host to check the location settings and
     * then registers for updates; a denial sets the flag that makes the next request skip itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                locationPermisiionAllowed = true;
                ((DigitalCompassPrepareActivity) getActivity()).checkSettingsForLocationServices();
                requestLocationUpdates();

            } else {

                locationPermisiionAllowed = false;

            }

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Only logs why the camera started moving; it changes no state.
     */
    @Override
    public void onCameraMoveStarted(int i) {

        try {
            if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                Log.d("CompassMap", "The user gestured on the map.");
            } else if (i == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                Log.d("CompassMap", "The user tapped something on the map.");
            } else if (i == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                Log.d("CompassMap", "The app moved the camera.");
            }

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onCameraMove() {

        Log.d("CompassMap", "The camera is moving");
    }

    @Override
    public void onCameraMoveCanceled() {

        Log.d("CompassMap", "Camera movement canceled.");
    }

    /**
     * Runs when the camera stops. targetLocation has to be set first, because getAddress and
     * updateLocation both read it.
     */
    @Override
    public void onCameraIdle() {

        try {

            if (mMap == null) {

                getMap();
                return;
            }

            LatLng latLng = mMap.getCameraPosition().target;

            targetLocation = latLng;
            getAddress();
            updateLocation();
            calcDistance();


        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Shows the ground length of one fifth of the visible width, measured along the latitude of
     * the visible center. Example, metric: 2500 m across gives 500 and "500 m". When the imperial
     * figure is under one whole mile, it is shown in whole feet.
     */
    private void calcDistance() {

        try {

            if (mMap == null) {

                getMap();
                return;
            }

            VisibleRegion vr = mMap.getProjection().getVisibleRegion();

            double left = vr.latLngBounds.southwest.longitude;
            double top = vr.latLngBounds.northeast.latitude;
            double right = vr.latLngBounds.northeast.longitude;
            double bottom = vr.latLngBounds.southwest.latitude;

            Location locationLeft = new Location("left");
            locationLeft.setLatitude(vr.latLngBounds.getCenter().latitude);
            locationLeft.setLongitude(left);

            Location locationRight = new Location("right");
            locationRight.setLatitude(vr.latLngBounds.getCenter().latitude);
            locationRight.setLongitude(right);

            float maxDis = 5;
            // Dividing by maxDis gives the length of one fifth of the screen, which suits a scale
            // bar drawn at that size.
            float distance = locationLeft.distanceTo(locationRight) / maxDis;

            if (!DigitalCompassAppManager.getInstance().isMetric) {
                double mi = UnitConverter.meterToMiles(distance);
                if (((int) mi) > 0) {
                    txtDistance.setText(String.format("%s miles", stringDistance(mi)));
                } else {
                    txtDistance.setText(String.format(Locale.US, "%d ft", (int) UnitConverter.meterToFeet(distance)));
                }
            } else {
                // Up to 1000 m the value is shown as whole meters. Above that it is shown in km
                // with at most two decimals, so 1000 shows as "1000 m".
                if (distance <= 1000)
                    txtDistance.setText(String.format(Locale.US, "%d m", ((int) distance)));
                else
                    txtDistance.setText(String.format("%s km", stringDistance(UnitConverter.meterToKm(distance))));
            }

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Formats with at most two decimals, rounding up, with no grouping. For example, 1.2345
     * becomes "1.24". The default locale decides the decimal separator, so it may be a comma.
     */
    private String stringDistance(double dis) {

        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setRoundingMode(RoundingMode.UP);
        formatter.setGroupingUsed(false);

        return formatter.format(dis);
    }

    private void changeMapType() {

        try {

            if (mMap == null) {

                getMap();
                return;
            }

            // The cycle runs NORMAL, then HYBRID, then SATELLITE, then TERRAIN, then back to
            // NORMAL. Any other type, such as NONE, is left unchanged.
            int type = mMap.getMapType();

            switch (type) {

                case GoogleMap.MAP_TYPE_NORMAL:
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;

                case GoogleMap.MAP_TYPE_SATELLITE:
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;

                case GoogleMap.MAP_TYPE_TERRAIN:
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;

                case GoogleMap.MAP_TYPE_HYBRID:
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
            }
        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Allows at most one geocoder task at a time. Camera idles during a lookup start no new one;
     * they are noted and the latest target is looked up when the task ends. onPostExecute sets
     * this back to true.
     */
    private boolean loadAddress = true;
    /**
     * Set when a camera idle arrives while a lookup is running. Several such idles collapse into
     * this one flag, and when the task ends only the newest targetLocation is looked up.
     */
    private boolean addressPending = false;
    /**
     * Built in onCreateView and used only inside GetAddressTask.
     */
    private Geocoder geocoder;

    /**
     * The place-search skip is checked before the busy flag, so consuming fromPlace neither starts
     * a task nor marks one as pending.
     */
    private void getAddress() {

        try {

            if (fromPlace) {

                fromPlace = false;
                return;
            }

            if (loadAddress) {
                loadAddress = false;

                // Runs on the shared thread pool, so lookups are not queued behind other
                // AsyncTasks. The two doubles are boxed as the task's parameters.
                new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetLocation.latitude, targetLocation.longitude);
            } else {
                addressPending = true;
            }
        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Counts as online when an active network is connected or connecting. It is called from the
     * background task.
     */
    public boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnectedOrConnecting())
            return false;
        return true;
    }

    /**
     * Reverse geocodes one coordinate pair off the main thread. It delivers the result in
     * onPostExecute on the main thread, where the busy flag is released.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {

            if (!isOnline())
                return "No Internet Connection";

            // Stays the result if the geocoder throws an IOException.
            String addressText = "Sorry no results found";
            try {

                List<Address> listAddresses = geocoder.getFromLocation(params[0], params[1], 1);
                if (listAddresses == null || listAddresses.size() == 0) {
                    return "Sorry no results found";
                }

                Address address = listAddresses.get(0);
                String tmpAddressLine = address.getAddressLine(0);
                String adminArea = address.getAdminArea();
                String locality = address.getLocality();
                String country = address.getCountryName();
                String postalCode = address.getPostalCode();

                // Prefers the first address line unless it is empty or exactly "Unnamed Road".
                // Otherwise it joins the admin area, locality, country and postal code.
                if (tmpAddressLine != null && tmpAddressLine.length() > 0 && !tmpAddressLine.contentEquals("Unnamed Road")) {
                    return tmpAddressLine;
                }

                addressText = "";
                if (adminArea != null && adminArea.length() > 0) {
                    addressText += adminArea;
                    addressText += ", ";
                }

                if (locality != null && locality.length() > 0) {
                    addressText += locality;
                    addressText += ", ";
                }

                if (country != null && country.length() > 0) {
                    addressText += country;
                    addressText += ", ";
                }

                if (postalCode != null && postalCode.length() > 0) {
                    addressText += postalCode;
                    addressText += ", ";
                }

                // Each part added a trailing ", ", so the last two characters are cut. For
                // example, admin area "A" and country "C" give "A, C, " and then "A, C". If no
                // part was present, the no-result text is used.
                if (addressText.length() > 0) {
                    addressText = addressText.substring(0, addressText.length() - 2);
                } else {
                    addressText = "Sorry no results found";
                }

            } catch (IOException e) {

                NVApplication.firebaseCrashlytics.recordException(e);
            }

            return addressText;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                // The order of these three calls matters. For "Unnamed Road, X", the first call
                // leaves "X"; doing the bare replacement first would leave ", X".
                result = result.replace("Unnamed Road, ", "");
                result = result.replace("Unnamed Road,", "");
                result = result.replace("Unnamed Road", "");
                // The busy flag is released before the pending check so that the getAddress call
                // below can start a new task.
                loadAddress = true;
                if (addressPending) {
                    addressPending = false;
                    // When a newer center is waiting, this result is dropped and the label is not
                    // updated until that newer lookup finishes.
                    getAddress();
                    return;
                }
                if (lblAddress != null)
                    lblAddress.setText(result);
            } catch (Exception e) {

                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    }

    /**
     * Serves two pages that already exist in the fragment's layout. instantiateItem only finds
     * them through getView and does not add them to the container, and destroyItem does nothing,
     * so both pages stay in place.
     */
    class WizardPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            return 2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            int id = 0;
            switch (position) {

                case 0:
                    id = R.id.page1;
                    break;

                case 1:
                    id = R.id.page2;
                    break;
            }

            return getView().findViewById(id);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {


        }
    }

    /**
     * Saves a pin at the current camera center with the address shown on screen, adds it to
     * arrPins and redraws. After the redraw, currentMarker is the new pin, so the name dialog
     * opens for it. If targetLocation is still null, the exception is recorded and no pin is
     * saved.
     */
    private void dropPin() {

        try {

            if (mMap == null)
                return;

            DigitalCompassPinInfo pinInfo = new DigitalCompassPinInfo();
            pinInfo.lat = targetLocation.latitude;
            pinInfo.lng = targetLocation.longitude;
            pinInfo.address = lblAddress.getText().toString();
            pinInfo.date = System.currentTimeMillis();
            pinInfo.name = "";
            // The pin is saved to the database before it is added to the list, so the list and the
            // stored rows stay in step.
            pinInfo.save();

            arrPins.add(pinInfo);

            reloadPins(false);
            showNameDialog();
        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Installs the custom info window, draws the pins, and lets a click on a pin's info window
     * select that marker and fade in the action sheet.
     */
    private void setOnInfoWindowClickListener() {

        try {

            mMap.setInfoWindowAdapter(adapter);
            reloadPins(true);

            // on info click
            mMap.setOnInfoWindowClickListener(marker -> {

                try {
                    currentMarker = marker;

                    laySheet.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(laySheet, "alpha", 1f).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Closes the sheet, then opens a non-cancelable dialog with the pin's current name. OK saves
     * the new name and shows the info window again so that it displays the new name. If
     * currentMarker is null or the fragment is detached, nothing happens.
     */
    private void showNameDialog() {

        try {
            if (currentMarker == null || getActivity() == null)
                return;

            laySheet.performClick();
            // The marker title holds the pin's index in arrPins, as set by the last reloadPins
            // call.
            int index = Integer.parseInt(currentMarker.getTitle());
            DigitalCompassPinInfo pinInfo = arrPins.get(index);

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            final EditText edittext = new EditText(getActivity());
            edittext.setText(pinInfo.name);
            alert.setMessage("Enter Name");
            alert.setView(edittext);


            alert.setPositiveButton("OK", (dialog, whichButton) -> {

                pinInfo.name = edittext.getText().toString();
                pinInfo.save();
                currentMarker.showInfoWindow();
            });

            alert.setNegativeButton("Cancel", null);

            alert.setCancelable(false);
            alert.show();

            // Simulate a click to bring up the keyboard so we can move the cursor
            new Handler().postDelayed(() -> {

                edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                // The delay lets the dialog appear before the synthetic tap at the field's
                // top-left corner. The cursor is then placed after the existing name.
                edittext.setSelection(edittext.getText().length());
            }, 300);
        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Deletes the selected pin from the database and from the list, then redraws. The redraw
     * renumbers the titles from 0, so for pins a, b and c, removing index 1 leaves a and c with
     * titles 0 and 1.
     */
    private void removePin() {

        try {
            if (currentMarker == null)
                return;

            laySheet.performClick();
            int index = Integer.parseInt(currentMarker.getTitle());

            // An index at or past the list end deletes nothing, but the pins are still redrawn.
            if (index < arrPins.size()) {
                DigitalCompassPinInfo pinInfo = arrPins.get(index);
                pinInfo.delete();
                arrPins.remove(index);
            }

            reloadPins(true);
        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Set by an info-window click and by every reloadPins pass, which leaves it on the last pin
     * drawn.
     */
    private Marker currentMarker;
    /**
     * Null until onResume loads it. A pin's index here is also the title of its marker.
     */
    private List<DigitalCompassPinInfo> arrPins;

    /**
     * Clears the map and adds one marker per pin, titled with its index. When fromRemove is false,
     * it also opens the last pin's info window and moves the camera to that pin at the current
     * zoom.
     */
    private void reloadPins(final boolean fromRemove) {

        try {

            // When the map or the list is missing, it fetches the map and runs again from the
            // callback instead of drawing now.
            if (mMap == null || arrPins == null) {

                if (getActivity() == null)
                    return;

                SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

                mapFragment.getMapAsync(map -> {

                    mMap = map;
                    reloadPins(fromRemove);
                });
                return;
            }


            // clear removes every marker, so after a redraw the markers match arrPins exactly and
            // the title indexes are rebuilt.
            mMap.clear();

            // With no pins, the map is left empty and currentMarker keeps its earlier value.
            if (arrPins.isEmpty())
                return;

            LatLng latLng = null;
            for (int i = 0; i < arrPins.size(); i++) {
                DigitalCompassPinInfo pinInfo = arrPins.get(i);
                latLng = new LatLng(pinInfo.lat, pinInfo.lng);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.digital_compass_img_pin));
                markerOptions.position(latLng);
                // The adapter, showNameDialog and removePin read this title back with
                // Integer.parseInt.
                markerOptions.title(String.valueOf(i));
                currentMarker = mMap.addMarker(markerOptions);
            }

            // After the loop, latLng and currentMarker refer to the last pin in the list, which is
            // the newly dropped one when called from dropPin.
            if (!fromRemove) {

                currentMarker.showInfoWindow();
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom));
            }

        } catch (Exception e) {

            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Draws the whole info window for a pin: name, uppercased address, and the pin's time and
     * date.
     */
    private GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(final Marker marker) {
            try {
                // The title is used as the index into arrPins.
                int index = Integer.parseInt(marker.getTitle());
                DigitalCompassPinInfo pinInfo = arrPins.get(index);
                View v = getLayoutInflater().inflate(R.layout.digital_compass_info_window, null);
                ((TextView) v.findViewById(R.id.txtName)).setText(pinInfo.name);
                ((TextView) v.findViewById(R.id.txtAddress)).setText(pinInfo.address.toUpperCase(Locale.US));

                Date date = new Date(pinInfo.date);
                // First line is "GMT" plus the pin time in gmtTimeFormat. The second line is the
                // date in dateFormatMarker. Both are in UTC and follow the current settings, not
                // the settings in force when the pin was saved. The spans 0..3 cover the "GMT"
                // prefix and the weekday.
                SpannableString gmtText= new SpannableString("GMT" + gmtTimeFormat.format(date) + "\n");
                gmtText.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(getActivity(), R.font.arial)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString dateText = new SpannableString(dateFormatMarker.format(date).toUpperCase(Locale.US));
                dateText.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(getActivity(), R.font.arial)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView) v.findViewById(R.id.txtDateTime)).setText(TextUtils.concat(gmtText, dateText));
                return v;
            } catch (Exception e) {

                NVApplication.firebaseCrashlytics.recordException(e);
            }

            // Returning null from both methods makes the map fall back to its default info window.
            return null;

        }

        @Override
        public View getInfoContents(final Marker marker) {
            // Not used while getInfoWindow returns a view.
            return null;
        }
    };
}
