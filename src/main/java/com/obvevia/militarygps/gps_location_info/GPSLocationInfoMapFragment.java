/*
 * Shows a map whose camera center is read out in seven coordinate formats, with a reverse-geocoded
 * address and a scale distance, next to the device's speed, altitude, accuracy, clock and compass
 * heading; saved pins can be dropped, named and removed. The map arrives asynchronously in
 * onMapReady, and until then mMap is null, so most actions call getMap, which asks for it again,
 * and stop there. Network and GPS fixes go to update for the readouts and to centerMap for the
 * first fix; each camera-idle event drives getAddress, updateLocation and calcDistance in turn.
 * onResume loads pins from the database, applies the format settings and starts the compass, the
 * one-second clock and location updates, and onPause stops all three. Each marker's title holds
 * its index in arrPins, and the info window, rename and remove paths parse it back.
 */
package com.obvevia.militarygps.gps_location_info;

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
import android.text.Spanned;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import com.obvevia.militarygps.gps_location_info.models.PinInfo;
import com.obvevia.militarygps.gps_location_info.utilities.Compass;
import com.obvevia.militarygps.gps_location_info.utilities.CustomTypefaceSpan;
import com.obvevia.militarygps.gps_location_info.utilities.GPSLocationInfoAppManager;
import com.obvevia.militarygps.gps_location_info.utilities.GridView;
import com.obvevia.militarygps.gps_location_info.utilities.UnitConverter;
import com.obvevia.militarygps.world_gps_coordinates.utilities.CoordinateConverter;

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
 * onMapReady registers this fragment only as the camera-idle listener, so of the four camera
 * callbacks only onCameraIdle is wired to the map by the code shown; the other three just log.
 */
public class GPSLocationInfoMapFragment
        extends Fragment
        implements
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener
{
    /**
     * These two views are shown and hidden together with the compass layer, following the shared
     * showCompass setting.
     */
    private View viewHorizontal, viewVertical;
    /**
     * Pin action sheet: tapping a marker's info window fades it in to alpha 1, and tapping the
     * sheet itself fades it to alpha 0 and then hides it.
     */
    private View laySheet;
    /**
     * Page indicators for the two-page pager; onPageSelected keeps exactly one of them selected.
     */
    private View dot1, dot2;
    private View layCompass;
    private ImageView btnCompass;
    private ImageView imgTarget;

    private TextView txtHeading;
    private TextView localTimeTextView, gmtTimeTextView, dateTextView;
    private TextView azimuthTextView;
    private TextView accurTxt;
    private TextView lblAlt;
    private TextView lblSpeed;
    private TextView txtDistance;
    private RelativeLayout layAddress;
    private TextView lblAddress;
    private ImageButton btnArrow;
    private ImageView btn3D;
    private GridView gridView;

    /**
     * Filled by updateLocation from the camera target (decimal degrees, micro-degrees, decimal
     * minutes, DMS, decimal minute-seconds, UTM, MGRS), and read back as text by prepareText for
     * sharing.
     */
    private TextView txtCoord1, txtCoord2, txtCoord3, txtCoord4, txtCoord5, txtCoord6, txtCoord7;

    /**
     * onActivityResult acts on the place search only when it sees this code together with
     * RESULT_OK.
     */
    private final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 777;

    private Compass compass;
    /**
     * onResume replaces all these patterns from the settings, and gives gmtTimeFormat and
     * dateFormatMarker the UTC zone; the others keep the device's default zone. Locale.US keeps
     * day names and digits in English whatever the device language.
     */
    private final SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);
    private final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE", Locale.US);
    private final SimpleDateFormat dateFormatMarker = new SimpleDateFormat("EEEMM.dd.yyyy", Locale.US);
    /**
     * A new Handler is made by each startTimer; stopTimer removes the runnable from the current
     * one.
     */
    private Handler handler;
    private Geocoder geocoder;
    /**
     * Camera center captured at each camera-idle event; it stays null until the first one, and
     * updateLocation does nothing while it is null.
     */
    private LatLng targetLocation;

    private LocationManager locationManager;
    /**
     * Set to false after a denied permission request; requestLocationUpdates then skips one call
     * and sets it back to true, so the request that follows a denial does not prompt again at
     * once.
     */
    private boolean locationPermisiionAllowed = true;

    private GoogleMap mMap;
    private Location currentLocation;
    /**
     * Set once by the first fix that arrives after the map is ready, and never reset in this
     * class, so automatic centering happens only once per fragment instance.
     */
    private boolean isMapCentered = false;

    /**
     * Set when a search result fills the address label, so the camera-idle event that follows
     * skips one reverse geocode and keeps the place's own address.
     */
    private boolean fromPlace = false;

    /**
     * Runs once right away through post, then re-posts itself every 1000 ms on handler until
     * stopTimer removes it.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Both listeners write currentLocation, so the most recent fix from either provider is the one
     * that the SMS button and centerMap use.
     */
    private LocationListener networkLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            currentLocation = location;
            // Only the first non-null fix from either provider after the map is ready centers the
            // map. Later fixes update the readouts but leave the camera alone.
            if (currentLocation != null && !isMapCentered && mMap != null) {
                isMapCentered = true;
                centerMap();
            }
            // update returns early on null, so a null fix changes no readout.
            update(location);

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };

    /**
     * Same body as the network listener; whichever provider delivers the first usable fix is the
     * one that centers the map.
     */
    private LocationListener gpsLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            currentLocation = location;
            if (currentLocation != null && !isMapCentered && mMap != null) {
                isMapCentered = true;
                centerMap();
            }
            update(location);

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };

    /**
     * True while no reverse-geocode task is running; getAddress clears it when it starts a task
     * and onPostExecute sets it again.
     */
    private boolean loadAddress = true;
    /**
     * Records that a camera-idle event arrived while a task was running, so onPostExecute reruns
     * getAddress for the latest target.
     */
    private boolean addressPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gps_location_info_map_fragment, container, false);

        // Maps are initialized before the map fragment is used; a failure here is only logged.
        try { MapsInitializer.initialize(getActivity()); }
        catch (Exception e) { e.printStackTrace(); }

        findViews(view);
        initListeners(view);

        // The compass object draws the arrow image and writes the azimuth and heading texts by
        // itself once start is called in onResume.
        compass = new Compass(getActivity());
        compass.setArrowImageView(view.findViewById(R.id.compassImageView));
        compass.setAzimuthTextView(azimuthTextView);
        compass.setHeadingTextView(txtHeading);

        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        // The map is a child fragment declared in this layout; getMapAsync calls onMapReady later,
        // which is when mMap first becomes non-null.
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // The compass state is read from the shared manager, so the button and layers match the
        // last toggle even after the view is rebuilt.
        btnCompass.setSelected(GPSLocationInfoAppManager.getInstance().showCompass);
        layCompass.setVisibility(GPSLocationInfoAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);

        txtHeading.setVisibility(GPSLocationInfoAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        viewVertical.setVisibility(GPSLocationInfoAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        viewHorizontal.setVisibility(GPSLocationInfoAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);

        return view;
    }

    private void findViews(View view) {
        laySheet = view.findViewById(R.id.laySheet);
        layCompass = view.findViewById(R.id.layCompass);
        btnCompass = view.findViewById(R.id.btnCompass);
        txtHeading = view.findViewById(R.id.txtHeading);
        viewVertical = view.findViewById(R.id.viewVertical);
        viewHorizontal = view.findViewById(R.id.viewHorizontal);
        localTimeTextView = view.findViewById(R.id.localTimeTextView);
        gmtTimeTextView = view.findViewById(R.id.gmtTimeTextView);
        dateTextView = view.findViewById(R.id.dateTextView);
        azimuthTextView = view.findViewById(R.id.azimuthTextView);
        lblAlt = view.findViewById(R.id.lblAlt);
        accurTxt = view.findViewById(R.id.accurTxt);
        lblSpeed = view.findViewById(R.id.lblSpeed);
        txtDistance = view.findViewById(R.id.txtDistance);
        layAddress = view.findViewById(R.id.layAddress);
        lblAddress = view.findViewById(R.id.lblAddress);
        btnArrow = view.findViewById(R.id.btnArrow);
        dot1 = view.findViewById(R.id.dot1);
        dot2 = view.findViewById(R.id.dot2);
        // The pager opens on page 0, and onPageSelected only fires on a change, so the first dot
        // is selected by hand here.
        dot1.setSelected(true);
        gridView = view.findViewById(R.id.gridView);
        imgTarget = view.findViewById(R.id.imgTarget);
        btn3D = view.findViewById(R.id.btn3D);

        txtCoord1 = view.findViewById(R.id.txtCoord1);
        txtCoord2 = view.findViewById(R.id.txtCoord2);
        txtCoord3 = view.findViewById(R.id.txtCoord3);
        txtCoord4 = view.findViewById(R.id.txtCoord4);
        txtCoord5 = view.findViewById(R.id.txtCoord5);
        txtCoord6 = view.findViewById(R.id.txtCoord6);
        txtCoord7 = view.findViewById(R.id.txtCoord7);
    }

    /**
     * Every button first broadcasts SHOW_AD on the local broadcast manager and then does its own
     * action.
     */
    private void initListeners(View view) {
        WizardPagerAdapter adapter = new WizardPagerAdapter();
        ViewPager vpPager = view.findViewById(R.id.pager);
        vpPager.setAdapter(adapter);
        // With a limit of 2 both pages stay attached; the adapter's destroyItem does nothing
        // either way.
        vpPager.setOffscreenPageLimit(2);
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int i) {
                dot1.setSelected(i == 0);
                dot2.setSelected(i == 1);
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        laySheet.setOnClickListener(v -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            // Fades the sheet out and hides it at the end, so the invisible sheet no longer takes
            // taps over the map.
            ObjectAnimator animator = ObjectAnimator.ofFloat(laySheet, "alpha", 0.0f);
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                public void onAnimationEnd(Animator animation) {
                    laySheet.setVisibility(View.INVISIBLE);
                }

                public void onAnimationCancel(Animator animation) {}

                public void onAnimationRepeat(Animator animation) {}

                public void onAnimationStart(Animator animation) {}
            });
        });

        view.findViewById(R.id.btnRename).setOnClickListener(v -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            showNameDialog();
        });

        view.findViewById(R.id.btnRemovePin).setOnClickListener(v -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            removePin();
        });

        view.findViewById(R.id.btnDropPin).setOnClickListener(v -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            dropPin();
        });

        view.findViewById(R.id.btnGrid).setOnClickListener(v -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            // Flips the shared showGrid flag; onResume applies it again, so the choice survives
            // leaving and returning to the screen.
            GPSLocationInfoAppManager.getInstance().showGrid = !GPSLocationInfoAppManager.getInstance().showGrid;
            gridView.showGrid(GPSLocationInfoAppManager.getInstance().showGrid);
        });

        btnCompass.setOnClickListener(v -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            GPSLocationInfoAppManager.getInstance().showCompass = !GPSLocationInfoAppManager.getInstance().showCompass;
            btnCompass.setSelected(GPSLocationInfoAppManager.getInstance().showCompass);
            layCompass.setVisibility(GPSLocationInfoAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);

            txtHeading.setVisibility(GPSLocationInfoAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
            viewVertical.setVisibility(GPSLocationInfoAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
            viewHorizontal.setVisibility(GPSLocationInfoAppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        });

        // One-shot listener: after the first layout the widths are known, and the address panel is
        // moved left until only the arrow plus 10 px stays on screen. For example, a 400 px panel
        // with a 48 px arrow moves 342 px to the left.
        btnArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older releases only have the
                // older name removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    btnArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    btnArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // setX with the panel's resting position as the base leaves a translationX of
                // -width + arrow + 10, the same value that the collapse animation below targets,
                // so translation 0 always means expanded.
                layAddress.setX(layAddress.getX() - layAddress.getWidth() + btnArrow.getWidth() + 10);
            }
        });

        btnArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                // A selected arrow means the address panel is expanded.
                btnArrow.setSelected(!btnArrow.isSelected());
                if (btnArrow.isSelected()) {
                    // Animates to a fixed translation for each state, so a tap during a running
                    // slide still ends at the right place.
                    layAddress.animate().translationX(0).setDuration(500);
                } else {
                    // Collapses to the same offset as the first layout: 400 px panel and 48 px
                    // arrow give -342.
                    layAddress.animate().translationX(-layAddress.getWidth() + btnArrow.getWidth() + 10).setDuration(500);
                }
            }
        });

        view.findViewById(R.id.btnSettings).setOnClickListener(v -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            Intent intent = new Intent(getActivity(), GPSLocationInfoSettingsActivity.class);
            startActivity(intent);
        });

        view.findViewById(R.id.btnLib).setOnClickListener(v -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            Intent intent = new Intent(getActivity(), GPSLocationInfoLibraryActivity.class);
            startActivity(intent);
        });

        view.findViewById(R.id.smsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                    // Without a provider fix it falls back to the map's my-location dot; if the
                    // map isn't ready it only asks for it again and sends nothing. A null location
                    // from either source throws inside the try and is only logged.
                    if (currentLocation == null) {
                        if (mMap == null) {
                            getMap();
                            return;
                        }
                        currentLocation = mMap.getMyLocation();
                    }
                    String latitude = String.format(Locale.US, "%f", currentLocation.getLatitude()).replace(",", ".");
                    String longitude = String.format(Locale.US, "%f", currentLocation.getLongitude()).replace(",", ".");
                    // The link carries the device position, not the camera center, with %f giving
                    // six decimals.
                    String url = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", latitude, longitude);

                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);

                    // The mms-sms type with an sms_body extra opens a messaging app with the link
                    // already filled in; if no app accepts the intent, a toast is shown.
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    sendIntent.putExtra("sms_body", url);
                    try {
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                // The shared text is the address, all seven coordinate formats and a map link to
                // the camera center, built by prepareText.
                String shareBody = prepareText();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share Location"));
            }
        });

        view.findViewById(R.id.mapModeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                changeMapType();
            }
        });

        view.findViewById(R.id.myLocationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                ((GPSLocationInfoMainActivity)getActivity()).checkSettingsForLocationServices();
                // Asks the host activity to check that location services are on, then moves the
                // camera to the last known position.
                centerMap();
            }
        });

        view.findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                    if (mMap == null) {
                        getMap();
                        return;
                    }
                    mMap.animateCamera(CameraUpdateFactory.zoomIn());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        view.findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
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

        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                clickSearch();
            }
        });

        btn3D.setOnClickListener(v -> {
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            // Before the map is ready the tap only asks for it again, so the button state is not
            // toggled.
            if (mMap == null) {
                getMap();
                return;
            }
            btn3D.setSelected(!btn3D.isSelected());

            // The target image and the grid's 3D mode follow the button's selected state.
            imgTarget.setVisibility(btn3D.isSelected() ? View.VISIBLE : View.GONE);
            gridView.showin3D(btn3D.isSelected());

            if (btn3D.isSelected()) {
                goto3D(mMap.getCameraPosition().target);
            } else {
                // Leaving 3D goes back to a flat camera at zoom 15 over the current center.
                CameraPosition pos = new CameraPosition.Builder()
                        .target(mMap.getCameraPosition().target)  // Sets the center of the map to current position
                        .zoom(15)              // Sets the zoom
                        .tilt(0)               // Sets the tilt of the camera to 0 degrees
                        .build();              // Creates a CameraPosition from the builder
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
            }
        });
    }

    /**
     * Switches to the normal map type and animates to a tilted view of the given point. Tilt
     * gestures are off in onMapReady, so this and centerMap are the only places where the camera
     * gets a tilt.
     */
    private void goto3D(LatLng latLng) {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        CameraPosition pos = new CameraPosition.Builder()
                .target(latLng)  // Sets the center of the map to the given position
                .zoom(17)              // Sets the zoom
                .tilt(67.5f)               // Sets the tilt of the camera to 67.5 degrees
                .build();              // Creates a CameraPosition from the builder
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    private void clickSearch() {
        try {
            // All place fields are requested; the result comes back to onActivityResult under
            // PLACE_AUTOCOMPLETE_REQUEST_CODE.
            List<Place.Field> fields = new ArrayList<>(Arrays.asList(Place.Field.values()));
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                    .build(getActivity());
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only a successful place search. fromPlace is set before the camera moves, so the
     * idle event after the animation keeps the place's address instead of geocoding it again. The
     * current zoom is kept. If the map is not ready, the label is still set but the camera does
     * not move, and fromPlace stays set for the next idle event.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                Place place = Autocomplete.getPlaceFromIntent(data);
                fromPlace = true;
                lblAddress.setText(place.getAddress());
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), mMap.getCameraPosition().zoom));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        gridView.showGrid(GPSLocationInfoAppManager.getInstance().showGrid);

        // Every PinInfo row is read again on each resume, so arrPins matches the table whenever
        // the screen returns.
        arrPins = new Select().from(PinInfo.class).execute();
        // Without a map the pins are drawn later, from onMapReady through
        // setOnInfoWindowClickListener.
        if (mMap != null) {
            reloadPins(true);
        }
        // Type 0 means month first and any other value means day first; the time types switch
        // between 24-hour with seconds and 12-hour with AM/PM. Because they are applied on each
        // resume, a change made on the settings screen takes effect when the user comes back.
        dateFormatMarker.applyPattern(GPSLocationInfoAppManager.getInstance().dateFormatType == 0 ? "EEEMM.dd.yyyy" : "EEEdd.MM.yyyy");
        dateFormatMarker.setTimeZone(TimeZone.getTimeZone("UTC"));

        dateFormat.applyPattern(GPSLocationInfoAppManager.getInstance().dateFormatType == 0 ? "MM.dd.yyyy" : "dd.MM.yyyy");
        timeFormat.applyPattern(GPSLocationInfoAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.applyPattern(GPSLocationInfoAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        compass.start();
        startTimer();

        // The location manager must be set before requestLocationUpdates uses it, and
        // cancelLocationUpdates in onPause also relies on it.
        locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();
    }

    @Override
    public void onPause() {
        // Stops the clock, compass and location updates that onResume started, so nothing updates
        // views while the fragment is paused.
        stopTimer();
        compass.stop();
        cancelLocationUpdates();
        super.onPause();
    }

    /**
     * Builds the share text from what is on screen: the address label, each coordinate label under
     * its heading, and then a map link to the camera center when the map exists. An exception is
     * reported to the crash reporter, and the text built up to that point is returned.
     */
    private String prepareText() {
        String shareBody = lblAddress.getText() + "\n\n";

        try {
            shareBody += "Dec Degs\n";
            shareBody += txtCoord1.getText() + "\n";
            shareBody += "Dec Degs Micro\n";
            shareBody += txtCoord2.getText() + "\n";
            shareBody += "Dec Mins\n";
            shareBody += txtCoord3.getText() + "\n";
            shareBody += "Deg Min Secs\n";
            shareBody += txtCoord4.getText() + "\n";

            shareBody += "Dec Mins Secs\n";
            shareBody += txtCoord5.getText() + "\n";

            shareBody += "UTM\n";
            shareBody += txtCoord6.getText() + "\n";
            shareBody += "MGRS,USNG\n";
            shareBody += txtCoord7.getText() + "\n\n";

            if (mMap != null) {
                LatLng target = mMap.getCameraPosition().target;
                String latitude = String.format(Locale.US, "%f", target.latitude).replace(",", ".");
                String longitude = String.format(Locale.US, "%f", target.longitude).replace(",", ".");
                shareBody += String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", latitude, longitude);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

        return shareBody;
    }

    /**
     * Uses the provider fix, or else the map's my-location point. In 3D mode it reuses the tilted
     * view; otherwise it zooms to 15 flat. A missing location throws inside the try and is only
     * logged.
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

            if (btn3D.isSelected()) {
                goto3D(latLng);
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A denial recorded in onRequestPermissionsResult makes this call return once and re-arms the
     * flag for the next call.
     */
    private void requestLocationUpdates() {
        if (!locationPermisiionAllowed) {
            locationPermisiionAllowed = true;
            return;
        }

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asks only for fine location; the answer arrives in onRequestPermissionsResult, which
            // then calls this method again.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 777);
        } else {
            try {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // A minimum time and distance of 0 asks for every update the provider gives.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
                }

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
                }

                // The last known GPS fix is used as a starting position and may be null; the
                // listeners replace it as fixes arrive.
                currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without the map, it asks for it again; onMapReady then turns on the my-location
            // layer itself if permission is held.
            if (mMap == null) {
                getMap();
                return;
            }
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * The permission check mirrors the one in requestLocationUpdates; when no location permission
     * is held, the removal calls are skipped.
     */
    private void cancelLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(gpsLocationListener);
        locationManager.removeUpdates(networkLocationListener);
    }

    private void startTimer() {
        handler = new Handler();
        // post runs the first tick at once, so the clock texts fill without a one-second wait.
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Writes the day abbreviation in upper case straight before the date, with no separator, and
     * prefixes LOCAL and GMT with no space. For example, MON is followed directly by the formatted
     * date.
     */
    private void updateTimes() {
        Date currentDate = new Date();
        String localTime = timeFormat.format(currentDate);
        String gmtTime = gmtTimeFormat.format(currentDate);
        String dayOfWeek = dayOfWeekFormat.format(currentDate);
        String date = dateFormat.format(currentDate);
        dateTextView.setText(String.format("%s%s", dayOfWeek.toUpperCase(Locale.US), date));
        localTimeTextView.setText(String.format("LOCAL%s", localTime));
        gmtTimeTextView.setText(String.format("GMT%s", gmtTime));
    }

    /**
     * Recomputes the geomagnetic field for the fix's position and altitude at the current time,
     * storing it on the shared manager, then writes accuracy, speed and altitude in the chosen
     * units.
     */
    private void update(Location location) {
        if (location == null) return;

        GPSLocationInfoAppManager.getInstance().geomagneticField = new GeomagneticField(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) location.getAltitude(),
                System.currentTimeMillis()
        );

        double accur = location.getAccuracy();
        double alt = location.getAltitude();
        double speed = location.getSpeed();
        if (GPSLocationInfoAppManager.getInstance().isMetric) {
            // Metric accuracy stays in meters: 5 m shows as +/- 5.0M.
            accurTxt.setText(String.format(Locale.US, "+/- %.1fM", accur));
            // Speed from the fix is in meters per second; 10 m/s becomes 36.0 km/h.
            speed = UnitConverter.mpsToKmh(speed);
            lblSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", speed), "KMH"));
            lblAlt.setText(getSpannableString(String.format(Locale.US, "%.1f", alt), "M"));
        } else {
            // 5 m of accuracy shows as about +/- 16.4F.
            accurTxt.setText(String.format(Locale.US, "+/- %.1fF", UnitConverter.meterToFeet(accur)));
            // 10 m/s becomes about 22.4 mph.
            speed = UnitConverter.mpsToMph(speed);
            lblSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", speed), "MPH"));
            lblAlt.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.meterToFeet(alt)), "F"));
        }
    }

    /**
     * Puts the value and unit into one string and shrinks only the unit to 75 percent. For 36.0
     * and KMH the span covers characters 4 to 7.
     */
    private SpannableString getSpannableString(String value, String unit) {
        String txt = value + unit;
        SpannableString spannableString = new SpannableString(txt);
        spannableString.setSpan(new RelativeSizeSpan(0.75f), value.length(), (value + unit).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void updateLocation() {
        if (targetLocation == null) return;

        double lat = targetLocation.latitude;
        double lng = targetLocation.longitude;

        // Each label shows latitude then longitude; the converters get true with the latitude and
        // false with the longitude.
        txtCoord1.setText(String.format("%s   %s", CoordinateConverter.decDegs(lat), CoordinateConverter.decDegs(lng)));
        txtCoord2.setText(String.format("%s   %s", CoordinateConverter.decDegsMicro(lat, true), CoordinateConverter.decDegsMicro(lng, false)));
        txtCoord3.setText(String.format("%s   %s", CoordinateConverter.decMins(lat, true), CoordinateConverter.decMins(lng, false)));
        txtCoord4.setText(String.format("%s  %s", CoordinateConverter.degMinSecs(lat, true), CoordinateConverter.degMinSecs(lng, false)));
        txtCoord5.setText(String.format("%s   %s", CoordinateConverter.decMinSecs(lat, true), CoordinateConverter.decMinSecs(lng, false)));
        txtCoord6.setText(CoordinateConverter.utmFromLatLon(lat, lng));
        txtCoord7.setText(CoordinateConverter.mgrsFromLatLon(lat, lng));
    }

    /**
     * Ready map: compass and rotation on, built-in my-location button off in favor of this
     * screen's own button, tilt gestures off. Then the info window adapter and pins are set up,
     * and the my-location layer is turned on only if a location permission is held.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setOnCameraIdleListener(this);

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);

        setOnInfoWindowClickListener();

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    /**
     * Returns without the activity; otherwise each call queues another getMapAsync, so onMapReady
     * may run more than once and set everything up again.
     */
    private void getMap() {
        if (getActivity() == null) return;
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * The request code is not checked, and only the first grant result decides the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermisiionAllowed = true;
            ((GPSLocationInfoMainActivity)getActivity()).checkSettingsForLocationServices();
            // After a grant the updates are requested at once instead of waiting for the next
            // resume.
            requestLocationUpdates();
        } else {
            locationPermisiionAllowed = false;
        }
    }

    /**
     * The two pages are views that already exist in the fragment's layout. instantiateItem only
     * looks them up and does not add them to the container, and destroyItem does nothing, so both
     * pages stay in place for the life of the view.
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
        public void destroyItem(ViewGroup container, int position, Object object) {}

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // A position other than 0 or 1 would look up id 0; getCount keeps positions to 0 and
            // 1.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.page1;
                    break;
                case 1:
                    resId = R.id.page2;
                    break;
            }
            return getView().findViewById(resId);
        }
    }

    @Override
    public void onCameraMoveStarted(int i) {
        if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Log.d("MapLog", "The user gestured on the map.");
        } else if (i == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Log.d("MapLog", "The user tapped something on the map.");
        } else if (i == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            Log.d("MapLog", "The app moved the camera.");
        }
    }

    @Override
    public void onCameraMove() {
        Log.d("MapLog", "The camera is moving");
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.d("MapLog", "Camera movement canceled.");
    }

    /**
     * The camera target is stored first because getAddress, updateLocation and calcDistance all
     * read it or the same camera state.
     */
    @Override
    public void onCameraIdle() {
        if (mMap == null) {
            getMap();
            return;
        }

        targetLocation = mMap.getCameraPosition().target;
        getAddress();
        updateLocation();
        calcDistance();
    }

    /**
     * Measures the visible map width along its center latitude and shows a fifth of it as a scale.
     * For example, a 5200 m wide view gives 1040 m, shown as 1.04 km, while 5000 m gives 1000 m,
     * shown as 1000 m because the meter form is used up to 1000 inclusive.
     */
    private void calcDistance() {
        if (mMap == null) {
            getMap();
            return;
        }
        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

        double left = visibleRegion.latLngBounds.southwest.longitude;
        double top = visibleRegion.latLngBounds.northeast.latitude;
        double right = visibleRegion.latLngBounds.northeast.longitude;
        double bottom = visibleRegion.latLngBounds.southwest.latitude;

        Location locationLeft = new Location("left");
        locationLeft.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
        locationLeft.setLongitude(left);

        Location locationRight = new Location("right");
        locationRight.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
        locationRight.setLongitude(right);

        float distance = locationLeft.distanceTo(locationRight) / 5;

        if (!GPSLocationInfoAppManager.getInstance().isMetric) {
            double d = distance;
            double miles = UnitConverter.meterToMiles(d);
            // Below one whole mile the value is shown in feet: 1000 m is about 0.62 miles, so it
            // shows as 3280 ft.
            if ((int) miles > 0) {
                txtDistance.setText(String.format("%s miles", stringDistance(miles)));
            } else {
                txtDistance.setText(String.format(Locale.US, "%d ft", (int)UnitConverter.meterToFeet(d)));
            }
        } else {
            if (distance <= 1000) {
                txtDistance.setText(String.format(Locale.US, "%d m", (int)distance));
            } else {
                txtDistance.setText(String.format("%s km", stringDistance(UnitConverter.meterToKm(distance))));
            }
        }
    }

    /**
     * Formats with the device's default locale, so the decimal separator may be a comma. It uses
     * at most two decimals, always rounding up, so 1.041 becomes 1.05, and no grouping, so 1234.5
     * stays 1234.5.
     */
    private String stringDistance(double distance) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.UP);
        numberFormat.setGroupingUsed(false);
        return numberFormat.format(distance);
    }

    /**
     * Cycles normal, hybrid, satellite, terrain and back to normal; any other type falls through
     * the switch unchanged.
     */
    private void changeMapType() {
        if (mMap == null) {
            getMap();
            return;
        }
        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
    }

    private void getAddress() {
        // Consumes the flag set by a place search, so the place's address stays on the label for
        // exactly one idle event.
        if (fromPlace) {
            fromPlace = false;
            return;
        }
        // Only one reverse-geocode task runs at a time. onPostExecute sets loadAddress back to
        // true. Camera-idle events that arrive while a task is running are noted, and the latest
        // target is looked up when the task ends.
        if (loadAddress) {
            loadAddress = false;
            // The thread-pool executor lets the lookup run without waiting behind other
            // AsyncTasks; latitude and longitude go in as the two Double arguments.
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetLocation.latitude, targetLocation.longitude);
        } else {
            addressPending = true;
        }
    }

    /**
     * Returns a display string in every case, so onPostExecute always has text: an error message
     * when offline, when there is no result or on an IOException, and otherwise an address.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {
        @Override
        protected String doInBackground(Double... params) {
            if (!isOnline()) return "No Internet Connection";
            try {
                List<Address> addr = null;

                // Only the single best match is asked for.
                addr = geocoder.getFromLocation(params[0], params[1], 1);

                if (addr == null || addr.size() == 0) {
                    return "Sorry no results found";
                } else {
                    Address address = addr.get(0);
                    String add = "";
                    String addressLine = address.getAddressLine(0);
                    String adminArea = address.getAdminArea();
                    String locality = address.getLocality();
                    String country = address.getCountryName();
                    String code = address.getPostalCode();
                    // A full first address line is preferred unless it is just Unnamed Road;
                    // otherwise the address is built from area, locality, country and postal code,
                    // skipping empty parts.
                    if (addressLine != null && addressLine.length() > 0 && !addressLine.contentEquals("Unnamed Road")) return addressLine;
                    if (adminArea != null && adminArea.length() > 0) {
                        add += adminArea;
                        add += ", ";
                    }

                    if (locality != null && locality.length() > 0) {
                        add += locality;
                        add += ", ";
                    }

                    if (country != null && country.length() > 0) {
                        add += country;
                        add += ", ";
                    }

                    if (code != null && code.length() > 0) {
                        add += code;
                        add += ", ";
                    }
                    // Drops the trailing comma and space: parts X and Y build X, Y, which becomes
                    // X, Y. With no parts at all, the no-results message is used.
                    if (add.length() > 0) {
                        add = add.substring(0, add.length() - 2);
                    } else {
                        add = "Sorry no results found";
                    }

                    return add;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "Sorry no results found";
            }
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            // Removes Unnamed Road with a comma and space first, then with only a comma, then
            // alone, so each form leaves no stray separator.
            address = address.replace("Unnamed Road, ", "");
            address = address.replace("Unnamed Road,", "");
            address = address.replace("Unnamed Road", "");
            // Marks the task slot free before any rerun, so getAddress can start a new task. When
            // another idle event came in meanwhile, this result is dropped and only the latest
            // target's address reaches the label.
            loadAddress = true;
            if (addressPending) {
                addressPending = false;
                getAddress();
                return;
            }
            if (lblAddress != null) {
                lblAddress.setText(address);
            }
        }
    }

    public boolean isOnline() {
        // Uses the activity's context and counts a network that is still connecting as online.
        ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Loaded from the database in onResume; each marker's title is its index in this list, so the
     * order must stay in step with the markers that reloadPins draws.
     */
    private List<PinInfo> arrPins;

    /**
     * Saves a pin at the camera center with the current address label, the current time and an
     * empty name. reloadPins(false) then draws all pins, leaves currentMarker on the new one as
     * the last added, and opens its info window, so the name dialog renames the new pin.
     */
    private void dropPin() {
        if (mMap == null) return;

        PinInfo pinInfo = new PinInfo();
        pinInfo.lat = targetLocation.latitude;
        pinInfo.lng = targetLocation.longitude;
        pinInfo.address = lblAddress.getText().toString();
        pinInfo.date = System.currentTimeMillis();
        pinInfo.name = "";
        pinInfo.save();

        arrPins.add(pinInfo);
        reloadPins(false);
        showNameDialog();
    }

    /**
     * Set by reloadPins to the last marker it adds and by a tap on an info window; rename and
     * remove act on it.
     */
    private Marker currentMarker;

    /**
     * Draws the whole info window from the pin found through the marker's title: its name, its
     * address in upper case, and its saved time in GMT over its date. On any failure it logs and
     * returns null, which makes the map try getInfoContents, also null, and then show its default
     * window.
     */
    private GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(final Marker marker) {
            try {
                int index = Integer.parseInt(marker.getTitle());
                PinInfo pinInfo = arrPins.get(index);

                View infoWindow = getLayoutInflater().inflate(R.layout.gps_location_info_info_window, null);
                TextView name = infoWindow.findViewById(R.id.txtName);
                name.setText(pinInfo.name);
                TextView info = infoWindow.findViewById(R.id.txtAddress);
                info.setText(pinInfo.address.toUpperCase(Locale.US));

                Date date = new Date(pinInfo.date);
                SpannableString timeStr = new SpannableString("GMT" + gmtTimeFormat.format(date) + "\n");
                // The first three characters, GMT here and the three-letter day in the date line,
                // are set in the Arial font.
                timeStr.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(getActivity(), R.font.arial)), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString dateStr = new SpannableString(dateFormatMarker.format(date).toUpperCase(Locale.US));
                dateStr.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(getActivity(), R.font.arial)), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView dateTxt = infoWindow.findViewById(R.id.txtDateTime);
                dateTxt.setText(TextUtils.concat(timeStr, dateStr));

                return infoWindow;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public View getInfoContents(final Marker marker) {
            return null;
        }
    };

    /**
     * Sets the custom info window, draws the saved pins, and makes a tap on an info window pick
     * that marker and fade in the action sheet.
     */
    private void setOnInfoWindowClickListener() {
        mMap.setInfoWindowAdapter(adapter);
        reloadPins(true);
        mMap.setOnInfoWindowClickListener(marker -> {
            try {
                currentMarker = marker;
                laySheet.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(laySheet, "alpha", 1.0f).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void showNameDialog() {
        // Does nothing without a chosen marker or once the fragment has left its activity.
        if (currentMarker == null || getActivity() == null) return;
        // Closes the action sheet through its own click handler, which also fades it out.
        laySheet.performClick();
        final int index = Integer.parseInt(currentMarker.getTitle());
        final PinInfo pinInfo = arrPins.get(index);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        input.setText(pinInfo.name);
        builder.setMessage("Enter Name");
        builder.setView(input);
        builder.setPositiveButton("OK", (dialog, which) -> {
            pinInfo.name = input.getText().toString();
            // The name is saved to the database, and the info window is shown again so it draws
            // the new name.
            pinInfo.save();
            currentMarker.showInfoWindow();
        });
        builder.setNegativeButton("Cancel", null);
        // Not cancelable, so only OK or Cancel closes the dialog.
        builder.setCancelable(false);
        builder.show();

        // Simulate a tap so the field gets focus and the keyboard opens
        new Handler().postDelayed(() -> {
            // The 300 ms delay gives the dialog time to appear before the touch is sent; the
            // cursor is then put at the end of the current name.
            input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            input.setSelection(input.getText().length());
        }, 300);
    }

    /**
     * Deletes the pin behind the chosen marker from the database and from arrPins; an index past
     * the end of the list deletes nothing. reloadPins(true) then draws every marker again, so the
     * titles are renumbered to match the shortened list, and no info window is opened.
     */
    private void removePin() {
        if (currentMarker == null) {
            return;
        }
        laySheet.performClick();
        int index = Integer.parseInt(currentMarker.getTitle());
        if (index < arrPins.size()) {
            PinInfo pinInfo = arrPins.get(index);
            pinInfo.delete();
            arrPins.remove(index);
        }
        reloadPins(true);
    }

    /**
     * Without the map it fetches the map, keeps it and retries with the same flag. Otherwise it
     * clears every marker and adds one per pin, titled with its index. With remove false, it opens
     * the last pin's info window and moves the camera there at the current zoom.
     */
    private void reloadPins(final boolean remove) {
        if (mMap == null) {
            if (getActivity() == null) return;
            ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> {
                mMap = googleMap;
                reloadPins(remove);
            });
            return;
        }
        mMap.clear();
        // With no pins, currentMarker keeps whatever marker it referred to before, even though
        // clear has removed all markers from the map.
        if (arrPins.isEmpty()) return;
        LatLng latLng = null;
        for (int i = 0; i < arrPins.size(); i ++) {
            final PinInfo pinInfo = arrPins.get(i);
            latLng = new LatLng(pinInfo.lat, pinInfo.lng);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_location_info_img_pin));
            markerOptions.position(latLng);
            // The title holds the pin's index in arrPins
            markerOptions.title(String.valueOf(i));
            currentMarker = mMap.addMarker(markerOptions);
        }
        if (!remove) {
            currentMarker.showInfoWindow();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom));
        }
    }
}
