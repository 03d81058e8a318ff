/*
 * Shows a Google map and a Street View panorama in two resizable halves of one screen and keeps
 * them on the same spot. Whenever the map camera comes to rest, the visible center goes to the
 * panorama and to the host activity for an address lookup. The host StreetViewPrepareActivity
 * supplies settings and helper methods, and also acts as a LiveData hub: this fragment posts tasks
 * through scheduleTask and reacts to the replies in taskInfoObserver. Map camera callbacks keep
 * centerLatLang, the scale label and a shared direction arrow current. The buttons then use those
 * values to drop pins, build an SMS text or open info dialogs. A Navigate message switches to a
 * navigation mode, which replaces the normal controls with a bar for one saved pin group until the
 * user goes back to the library.
 */
package com.obvevia.militarygps.street_view.dualMap;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.street_view.CompassMagnetic;
import com.obvevia.militarygps.street_view.LocationProvider;
import com.obvevia.militarygps.street_view.StreetViewPrepareActivity;
import com.obvevia.militarygps.street_view.common.Enums;
import com.obvevia.militarygps.speedometer_gps_tools.droppedPinInfo.DroppedPinInfoFrg;
import com.obvevia.militarygps.street_view.library.LibraryFrg;
import com.obvevia.militarygps.speedometer_gps_tools.locationInfo.LocationInfoFrg;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinInfo;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinsInfo;
import com.obvevia.militarygps.speedometer_gps_tools.model.TaskInfo;
import com.obvevia.militarygps.speedometer_gps_tools.settings.SettingsDualMapFrg;
import com.obvevia.militarygps.world_gps_coordinates.utilities.CoordinateConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The fragment registers itself for every map, panorama, click and touch callback it handles, so
 * all those callbacks share the fields below.
 */
public class DualMapFrg extends Fragment implements OnMapReadyCallback,
        View.OnClickListener, View.OnTouchListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnCameraMoveListener, OnStreetViewPanoramaReadyCallback,
        GoogleMap.OnCameraIdleListener, StreetViewPanorama.OnStreetViewPanoramaChangeListener,
        GoogleMap.OnMarkerClickListener,
        StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener {
    /**
     * Set in onAttach by casting the host. Nearly every method reads settings, helpers or
     * scheduleTask through it, so this fragment works only inside that activity.
     */
    private StreetViewPrepareActivity context;
    /**
     * Cached after the first inflate, so onCreateView returns the same view tree on later calls
     * instead of inflating a new one.
     */
    private View rootView;
    private StreetViewPanoramaView streetView;
    /**
     * Null until onStreetViewPanoramaReady fires; onCameraIdle and navigate check it before use.
     */
    private StreetViewPanorama streetViewPanorama;
    /**
     * Null until onMapReady fires; most map actions return early while it is null.
     */
    private GoogleMap googleMap;
    private MapView mapView;
    private ImageView divider, compassImg;
    private RelativeLayout topHalfLyt, bottomHalfLyt;
    private LinearLayout searchLyt, zoomInLyt, zoomOutLyt, layerLyt, netLyt, moveLocationLyt, smsLyt, setPinLyt,
            horLine, verLineOne, verLineTwo, verLineThree, verLineFour, verLineFive, verLineSix, verLineSeven,
            verLineEight, verLineNine, verLineTen, verLineEleven, verLineTwelve, verLineThirteen, verLineFourteen,
            horLineLyt, verLineLyt, libraryLyt, settingsLyt, locationInfoLyt, navigatedPinLyt, navigatedBackLyt,
            navigatedPinInfoLyt;
    private ImageView radiusImg, libraryBookImg, libraryArrowImg, settingsImg;
    private TextView radiusTxt, locationInfo, streetViewVersion, noImageTxt, navigatedPinName;
    private ProgressBar progressBar;
    private Marker marker;
    private Geocoder geocoder;
    /**
     * Center of the map's visible bounds, refreshed on every camera move. The panorama, the
     * address lookup, dropped pins and the SMS location line all read it. It stays null until the
     * first camera move.
     */
    private LatLng centerLatLang;
    /**
     * Two components of the angle of the single direction arrow. The map part is the negated map
     * bearing and the street view part is the panorama bearing; the arrow is always drawn at their
     * sum.
     */
    private float currentBearingGoogleMap, currentBearingStreetView;
    /**
     * Last device fix, truncated to six decimals. Both values stay 0 until the first update, so
     * the map and panorama open at 0,0 if they become ready before a fix.
     */
    private double myLocationLat, myLocationLon;
    private LibraryFrg libraryFrg;
    private SettingsDualMapFrg settingsDualMapFrg;
    private LocationInfoFrg locationInfoFrg;
    /**
     * Last position passed to onCameraChange. It is replayed when the units setting changes so the
     * scale label is redrawn.
     */
    private CameraPosition savedCameraPosition;
    private Location savedLocation;
    private LocationProvider locationProvider;
    private CompassMagnetic compassMagnetic;
    private LinearLayout directionImg;
    private int deviceHeight;
    /**
     * True while navigation mode is active. It decides which marker dialog onMarkerClick opens and
     * which pin group that dialog gets.
     */
    private boolean isDroppedPinInfoLytVisible = false;
    /**
     * droppedPinsInfo collects pins dropped in normal mode and is replaced by an empty group when
     * pins are removed or navigation starts. navigatePinsInfo holds the group shown in navigation
     * mode.
     */
    private PinsInfo droppedPinsInfo = new PinsInfo(), navigatePinsInfo;
    /**
     * Request code for the place search activity, matched in onActivityResult so its result can be
     * told apart from others.
     */
    private int AUTOCOMPLETE_REQUEST_CODE = 777;
    /**
     * Besides holding the LiveData, a non-null value marks that the one-time setup in onResume has
     * already run.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    private DroppedPinInfoFrg droppedPinInfoFrg;

    /**
     * Keeps the host as a typed reference. If the host is another type, the cast throws; the
     * exception is caught and recorded, and context stays null.
     */
    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            this.context = (StreetViewPrepareActivity) context;

        } catch (Exception e) {
            // Each lifecycle and callback method in this class wraps its body the same way,
            // recording exceptions with Firebase Crashlytics instead of letting them propagate.
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // The one-time setup runs here because it needs the activity's window metrics and
            // LiveData. The observer is bound to the activity as lifecycle owner, so it follows
            // the activity's lifecycle rather than this fragment's view.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
                setPositionAndSizes();
                setVersion();
            }

            // The compass and location provider are created once, started on every resume, and
            // stopped in onPause and onStop.
            if (locationProvider == null) {
                locationProvider = new LocationProvider(context);
                locationProvider.setListener(getLocationProviderListener());
            }

            if (compassMagnetic == null) {
                compassMagnetic = new CompassMagnetic(context);
                compassMagnetic.setArrowImageView(compassImg);
            }

            if (geocoder == null)
                geocoder = new Geocoder(context, Locale.getDefault());

            compassMagnetic.start();
            locationProvider.start();
            // MapView and StreetViewPanoramaView must receive lifecycle calls from their owner, so
            // resume is forwarded to both of them.
            mapView.onResume();
            streetView.onResume();

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Stops the sensors and forwards pause to both map views; onStop stops the same two providers
     * again.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            compassMagnetic.stop();
            locationProvider.stop();
            mapView.onPause();
            streetView.onPause();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            compassMagnetic.stop();
            locationProvider.stop();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Forwards destroy to both map views. It is tied to the fragment's destruction, which matches
     * the view tree being cached for the fragment's whole life.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            mapView.onDestroy();
            streetView.onDestroy();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // The null checks stop the map and panorama from being set up twice when this runs
            // again on the cached rootView. onResume is forwarded at once, and the async calls
            // later deliver onMapReady and onStreetViewPanoramaReady.
            if (googleMap == null) {
                mapView = view.findViewById(R.id.dualMapMap);
                mapView.onCreate(savedInstanceState);
                mapView.onResume();
                mapView.getMapAsync(this);
            }

            if (streetViewPanorama == null) {
                streetView = view.findViewById(R.id.dualMapStreetView);
                streetView.onCreate(savedInstanceState);
                streetView.onResume();
                streetView.getStreetViewPanoramaAsync(this);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up and wired only on the first call. Every click id is handled in
        // onClick, and dragging the divider is handled in onTouch.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.street_view_fragment_dual_map, container, false);
                divider = rootView.findViewById(R.id.dualMapDivider);
                divider.setOnTouchListener(this);
                topHalfLyt = rootView.findViewById(R.id.dualMapTopHalfLyt);
                bottomHalfLyt = rootView.findViewById(R.id.dualMapBottomHalfLyt);
                searchLyt = rootView.findViewById(R.id.dualMapSearchLyt);
                zoomInLyt = rootView.findViewById(R.id.dualMapZoomInLyt);
                zoomOutLyt = rootView.findViewById(R.id.dualMapZoomOutLyt);
                layerLyt = rootView.findViewById(R.id.dualMapLayerLyt);
                netLyt = rootView.findViewById(R.id.dualMapNetLyt);
                moveLocationLyt = rootView.findViewById(R.id.dualMapMyLocationLyt);
                smsLyt = rootView.findViewById(R.id.dualMapSMSLyt);
                setPinLyt = rootView.findViewById(R.id.dualMapSetPinLyt);
                directionImg = rootView.findViewById(R.id.dualMapDirectionImg);
                searchLyt.setOnClickListener(this);
                zoomInLyt.setOnClickListener(this);
                zoomOutLyt.setOnClickListener(this);
                layerLyt.setOnClickListener(this);
                netLyt.setOnClickListener(this);
                moveLocationLyt.setOnClickListener(this);
                smsLyt.setOnClickListener(this);
                setPinLyt.setOnClickListener(this);
                horLineLyt = rootView.findViewById(R.id.dualMapHorLineLyt);
                horLine = rootView.findViewById(R.id.dualMapHorLine);
                verLineLyt = rootView.findViewById(R.id.dualMapVerLineLyt);
                verLineOne = rootView.findViewById(R.id.dualMapVerLineOne);
                verLineTwo = rootView.findViewById(R.id.dualMapVerLineTwo);
                verLineThree = rootView.findViewById(R.id.dualMapVerLineThree);
                verLineFour = rootView.findViewById(R.id.dualMapVerLineFour);
                verLineFive = rootView.findViewById(R.id.dualMapVerLineFive);
                verLineSix = rootView.findViewById(R.id.dualMapVerLineSix);
                verLineSeven = rootView.findViewById(R.id.dualMapVerLineSeven);
                verLineEight = rootView.findViewById(R.id.dualMapVerLineEight);
                verLineNine = rootView.findViewById(R.id.dualMapVerLineNine);
                verLineTen = rootView.findViewById(R.id.dualMapVerLineTen);
                verLineEleven = rootView.findViewById(R.id.dualMapVerLineEleven);
                verLineTwelve = rootView.findViewById(R.id.dualMapVerLineTwelve);
                verLineThirteen = rootView.findViewById(R.id.dualMapVerLineThirteen);
                verLineFourteen = rootView.findViewById(R.id.dualMapVerLineFourteen);
                radiusTxt = rootView.findViewById(R.id.dualMapRadiusTxt);
                radiusImg = rootView.findViewById(R.id.dualMapRadiusImg);
                locationInfo = rootView.findViewById(R.id.dualMapLocationInfo);
                streetViewVersion = rootView.findViewById(R.id.dualMapStreetViewVersion);
                libraryLyt = rootView.findViewById(R.id.dualMapLibraryLyt);
                settingsLyt = rootView.findViewById(R.id.dualMapSettingsLyt);
                locationInfoLyt = rootView.findViewById(R.id.dualMapLocationInfoLyt);
                compassImg = rootView.findViewById(R.id.dualMapCompass);
                noImageTxt = rootView.findViewById(R.id.dualMapNoImages);
                progressBar = rootView.findViewById(R.id.dualMapProgressBar);
                navigatedPinLyt = rootView.findViewById(R.id.dualMapNavigatedPinLyt);
                navigatedBackLyt = rootView.findViewById(R.id.dualMapNavigatedBackLyt);
                navigatedPinName = rootView.findViewById(R.id.dualMapNavigatedPinName);
                navigatedPinInfoLyt = rootView.findViewById(R.id.dualMapNavigatedPinInfoLyt);
                libraryBookImg = rootView.findViewById(R.id.dualMapLibraryBookImg);
                libraryArrowImg = rootView.findViewById(R.id.dualMapLibraryArrowImg);
                settingsImg = rootView.findViewById(R.id.dualMapSettingsImg);
                libraryLyt.setOnClickListener(this);
                settingsLyt.setOnClickListener(this);
                locationInfoLyt.setOnClickListener(this);
                navigatedBackLyt.setOnClickListener(this);
                navigatedPinInfoLyt.setOnClickListener(this);
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }

        return rootView;
    }

    /**
     * Gives the top half 45% of the display height and stores deviceHeight for the drag limits in
     * onTouch. Both halves get a negative margin equal to the divider thickness so they overlap
     * it. Example: on a 2000 px display the top half is 900 px and the divider margin is 4000 /
     * 170 = 23 px after integer division.
     */
    private void setPositionAndSizes() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int deviceWidth = displayMetrics.widthPixels;
            deviceHeight = displayMetrics.heightPixels;
            int topHalfHeight = deviceHeight * 45 / 100;
            int dividerHeight = deviceHeight * 2 / 170;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topHalfLyt.getLayoutParams();
            params.height = topHalfHeight;
            params.setMargins(0, 0, 0, -dividerHeight);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottomHalfLyt.getLayoutParams();
            params2.setMargins(0, -dividerHeight, 0, 0);

            // Size the radius image and the vertical grid lines once the horizontal line has been measured
            horLine.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself on the first pre-draw, so the sizing
                            // below runs only once, at a point where horLine already has a
                            // measured width.
                            if (horLine.getViewTreeObserver().isAlive())
                                horLine.getViewTreeObserver().removeOnPreDrawListener(this);
                            // The radius image is set to the horizontal line's width, and each of
                            // the fourteen vertical lines is set to a height equal to that width,
                            // so the vertical lines are as long as the horizontal line is wide.
                            int horLineWidth = horLine.getWidth();

                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) radiusImg.getLayoutParams();
                            params.width = horLineWidth;
                            radiusImg.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineOne.getLayoutParams();
                            params.height = horLineWidth;
                            verLineOne.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineTwo.getLayoutParams();
                            params.height = horLineWidth;
                            verLineTwo.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineThree.getLayoutParams();
                            params.height = horLineWidth;
                            verLineThree.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineFour.getLayoutParams();
                            params.height = horLineWidth;
                            verLineFour.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineFive.getLayoutParams();
                            params.height = horLineWidth;
                            verLineFive.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineSix.getLayoutParams();
                            params.height = horLineWidth;
                            verLineSix.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineSeven.getLayoutParams();
                            params.height = horLineWidth;
                            verLineSeven.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineEight.getLayoutParams();
                            params.height = horLineWidth;
                            verLineEight.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineNine.getLayoutParams();
                            params.height = horLineWidth;
                            verLineNine.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineTen.getLayoutParams();
                            params.height = horLineWidth;
                            verLineTen.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineEleven.getLayoutParams();
                            params.height = horLineWidth;
                            verLineEleven.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineTwelve.getLayoutParams();
                            params.height = horLineWidth;
                            verLineTwelve.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineThirteen.getLayoutParams();
                            params.height = horLineWidth;
                            verLineThirteen.setLayoutParams(params);

                            params = (LinearLayout.LayoutParams) verLineFourteen.getLayoutParams();
                            params.height = horLineWidth;
                            verLineFourteen.setLayoutParams(params);

                            // Returning true lets the current frame draw; the new layout params
                            // take effect on the following layout pass.
                            return true;
                        }
                    });

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Labels the street view with the month and year from the activity's helpers. If either value
     * is empty, the label is set to GONE and takes no space.
     */
    private void setVersion() {
        try {
            String month = context.methods.getMonth();
            String year = context.methods.getYear();

            if (month.equals("") || year.equals(""))
                streetViewVersion.setVisibility(View.GONE);
            else
                streetViewVersion.setText("Street View - " + month + " " + year);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Handles replies the activity posts to its shared TaskInfo LiveData. Messages meant for other
     * screens match no case and are ignored.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    // Reply to the address request sent in onCameraIdle; data that is not a String
                    // is ignored.
                    case GetAddressDualMapDone:
                        if (taskInfo.data instanceof String) {
                            String address = (String) taskInfo.data;
                            locationInfo.setText(address);
                        }
                        break;
                    // onCameraChange takes its numbers from the map's current projection, so
                    // passing the saved position simply recomputes the label in the new unit.
                    case UpdateUnits:
                        onCameraChange(savedCameraPosition);
                        break;
                    // Clears every marker and starts an empty dropped-pin group. If the map is not
                    // ready, the message is dropped and the existing group is kept.
                    case RemovePinsFromMap:
                        if (googleMap == null)
                            return;
                        googleMap.clear();
                        droppedPinsInfo = new PinsInfo();
                        break;
                    // Enters navigation mode for the pin group carried in the message; other data
                    // types are ignored.
                    case Navigate:
                        if (taskInfo.data instanceof PinsInfo) {
                            PinsInfo pinsInfo = (PinsInfo) taskInfo.data;
                            navigate(pinsInfo);
                        }
                        break;
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    /**
     * Listener handed to the location provider. It keeps the raw fix, used for altitude and the
     * info dialog, and a truncated copy, used for camera moves and the SMS link.
     */
    private LocationProvider.LocationProviderListener getLocationProviderListener() {
        return new LocationProvider.LocationProviderListener() {
            @Override
            public void onUpdateLocation(Location location) {
                try {
                    savedLocation = location;
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    // Math.floor truncates toward negative infinity at six decimals. For example,
                    // 12.3456789 becomes 12.345678, while -1.2345671 becomes -1.234568.
                    lat = Math.floor(lat * 1000000) / 1000000;
                    lon = Math.floor(lon * 1000000) / 1000000;
                    myLocationLat = lat;
                    myLocationLon = lon;
                } catch (Exception e) {
                    NVApplication.firebaseCrashlytics.recordException(e);
                }
            }
        };
    }

    /**
     * Stores the map, shows the my-location dot but turns off its built-in button and the map
     * toolbar, and registers this fragment for camera and marker events. It then animates to the
     * device fix at zoom 16. Recentering later is done by moveLocationLyt.
     */
    @Override
    public void onMapReady(GoogleMap mMap) {
        try {
            googleMap = mMap;

            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.setOnCameraChangeListener(this);
            googleMap.setOnCameraMoveListener(this);
            googleMap.setOnCameraIdleListener(this);
            googleMap.setOnMarkerClickListener(this);

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(myLocationLat, myLocationLon), 16f));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        try {
            savedCameraPosition = position;

            // The width is measured across the middle of the visible region, from the midpoint of
            // the right edge to the midpoint of the left edge, and the height from the midpoint of
            // the top edge to the midpoint of the bottom edge.
            VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
            LatLng farRight = visibleRegion.farRight;
            LatLng farLeft = visibleRegion.farLeft;
            LatLng nearRight = visibleRegion.nearRight;
            LatLng nearLeft = visibleRegion.nearLeft;

            // distanceBetween writes the distance in meters into element 0 of the array.
            float[] arr = new float[2];
            Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2,
                    (farRight.longitude + nearRight.longitude) / 2,
                    (farLeft.latitude + nearLeft.latitude) / 2,
                    (farLeft.longitude + nearLeft.longitude) / 2,
                    arr);

            float tmp[] = new float[2];
            Location.distanceBetween((farRight.latitude + farLeft.latitude) / 2,
                    (farRight.longitude + farLeft.longitude) / 2,
                    (nearRight.latitude + nearLeft.latitude) / 2,
                    (nearRight.longitude + nearLeft.longitude) / 2,
                    tmp);

            // Takes the larger of the two spans and divides it by five to get the length shown on
            // the scale label. Example: a width of 1000 m and a height of 1800 m give 1800 / 5 =
            // 360.0, shown as 360 M; in imperial, 360 × 3.28084 = 1181.1 is shown as 1181 FT.
            arr[0] = arr[0] > tmp[0] ? arr[0] : tmp[0];
            arr[0] /= 5f;

            String distance, unit;

            // Any unit setting other than metric or imperial falls through to yards.
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.metric))) {
                distance = String.valueOf(arr[0]);
                // Cutting at the decimal point drops the fraction without rounding, so 359.9 is
                // shown as 359.
                if (distance.contains("."))
                    distance = distance.substring(0, distance.indexOf("."));
                unit = "M";
            } else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.imperial))) {
                distance = String.valueOf(arr[0] * 3.28084);
                if (distance.contains("."))
                    distance = distance.substring(0, distance.indexOf("."));
                unit = "FT";
            } else {
                distance = String.valueOf(arr[0] * 1.09361);
                if (distance.contains("."))
                    distance = distance.substring(0, distance.indexOf("."));
                unit = "YD";
            }

            radiusTxt.setText(distance + " " + unit);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Runs on every frame of a camera move, so centerLatLang is current by the time onCameraIdle
     * fires. The arrow gets the negated map bearing so it turns against the map's rotation.
     */
    @Override
    public void onCameraMove() {
        try {
            setMapCenterLocation();
            rotateGoogleMapDirectionImg(-googleMap.getCameraPosition().bearing);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Stores the panorama, registers this fragment for its location and camera changes, and opens
     * it at the device fix, which is 0,0 if no fix has arrived yet.
     */
    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        try {
            streetViewPanorama = panorama;
            streetViewPanorama.setOnStreetViewPanoramaChangeListener(this);
            streetViewPanorama.setOnStreetViewPanoramaCameraChangeListener(this);
            streetViewPanorama.setPosition(new LatLng(myLocationLat, myLocationLon));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Uses the center of the bounding box around the visible region. When the map is tilted or
     * rotated, that box encloses the visible area rather than matching it.
     */
    private void setMapCenterLocation() {
        try {
            if (googleMap != null)
                centerLatLang = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        try {
            // Disabled briefly to block repeated taps
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.dualMapSearchLyt:
                    // Requests every place field. The chosen place comes back in onActivityResult
                    // under AUTOCOMPLETE_REQUEST_CODE.
                    List<Place.Field> fields = new ArrayList<>(Arrays.asList(Place.Field.values()));
                    Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                            .build(Objects.requireNonNull(getActivity()));
                    startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
                    break;
                case R.id.dualMapZoomInLyt:
                    mapZoomIn();
                    break;
                case R.id.dualMapZoomOutLyt:
                    mapZoomOut();
                    break;
                case R.id.dualMapLayerLyt:
                    changeLayer();
                    break;
                case R.id.dualMapNetLyt:
                    showOrHideNet();
                    break;
                case R.id.dualMapMyLocationLyt:
                    moveToMyLocation();
                    break;
                case R.id.dualMapSMSLyt:
                    // Sends the built text to the activity as an SMS task. The text is empty if
                    // building it threw.
                    String msg = prepareText();
                    context.scheduleTask(Enums.LiveDataMsg.SMS, msg);
                    break;
                case R.id.dualMapSetPinLyt:
                    dropPin();
                    break;
                case R.id.dualMapLibraryLyt:
                    libraryBookImg.setSelected(true);
                    libraryArrowImg.setSelected(true);
                    // The dialog fragments are created once and reused. They receive the button
                    // views whose images are marked selected here.
                    if (libraryFrg == null)
                        libraryFrg = new LibraryFrg(libraryLyt, libraryBookImg, libraryArrowImg);
                    libraryFrg.show(getFragmentManager(), "nav_library");
                    break;
                case R.id.dualMapSettingsLyt:
                    settingsImg.setSelected(true);
                    if (settingsDualMapFrg == null)
                        settingsDualMapFrg = new SettingsDualMapFrg(settingsLyt, settingsImg);
                    settingsDualMapFrg.show(getFragmentManager(), "nav_settings_dual_map");
                    break;
                case R.id.dualMapLocationInfoLyt:
                    // The info dialog needs a map center, a device fix and a ready panorama. If
                    // any of them is missing, the tap does nothing, but the finally block still
                    // re-enables the button.
                    if (centerLatLang == null || savedLocation == null || streetViewPanorama == null)
                        return;
                    if (locationInfoFrg == null)
                        locationInfoFrg = new LocationInfoFrg();
                    // Passes the current measured height of the top half along with the center,
                    // the fix and the dropped pins.
                    locationInfoFrg.setInfo(centerLatLang, savedLocation, topHalfLyt.getMeasuredHeight(),
                            locationInfoLyt, droppedPinsInfo);
                    locationInfoFrg.show(getFragmentManager(), "nav_location_info");
                    break;
                case R.id.dualMapNavigatedBackLyt:
                    // Leaves navigation mode before returning to the library, so later marker taps
                    // open the normal-mode dialog.
                    isDroppedPinInfoLytVisible = false;
                    goBackToLibrary();
                    break;
                case R.id.dualMapNavigatedPinInfoLyt:
                    if (droppedPinInfoFrg == null)
                        droppedPinInfoFrg = new DroppedPinInfoFrg();
                    droppedPinInfoFrg.setInfo(centerLatLang, navigatedPinInfoLyt);
                    droppedPinInfoFrg.show(getFragmentManager(), "nav_dropped_pin_info");
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            // Runs on every path, including the early return above, so each button is usable again
            // 200 ms after a tap. new Handler() binds to the calling thread's looper, which is the
            // main thread for clicks.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200L);
        }
    }

    /**
     * Animates one zoom level in from the current camera; the map clamps the value to its own zoom
     * range.
     */
    private void mapZoomIn() {
        try {
            if (googleMap == null)
                return;
            else
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom + 1f));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Animates one zoom level out from the current camera, clamped in the same way.
     */
    private void mapZoomOut() {
        try {
            if (googleMap == null)
                return;
            else
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom - 1f));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Cycles NORMAL, SATELLITE, TERRAIN, HYBRID and back to NORMAL. Any other map type matches no
     * branch and is left unchanged.
     */
    private void changeLayer() {
        try {
            if (googleMap == null)
                return;
            if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (googleMap.getMapType() ==
                    GoogleMap.MAP_TYPE_SATELLITE) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            } else if (googleMap.getMapType() ==
                    GoogleMap.MAP_TYPE_TERRAIN) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (googleMap.getMapType() ==
                    GoogleMap.MAP_TYPE_HYBRID) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void showOrHideNet() {
        try {
            // The grid is hidden only when both line layouts are visible; any other mix makes both
            // visible.
            if (verLineLyt.getVisibility() == View.VISIBLE &&
                    horLineLyt.getVisibility() == View.VISIBLE) {
                verLineLyt.setVisibility(View.GONE);
                horLineLyt.setVisibility(View.GONE);
            } else {
                verLineLyt.setVisibility(View.VISIBLE);
                horLineLyt.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Recenters at zoom 16 on the truncated device fix, which is 0,0 before the first location
     * update.
     */
    private void moveToMyLocation() {
        try {
            LatLng myLocation = new LatLng(myLocationLat, myLocationLon);
            if (googleMap == null)
                return;
            else
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        myLocation, 16f));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // Only a successful place search moves the map; canceled or failed results are
            // ignored. The move fires the camera callbacks, so the panorama and address follow the
            // new center.
            if (requestCode == AUTOCOMPLETE_REQUEST_CODE &&
                    resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                LatLng selectedLocation = place.getLatLng();
                moveToSelectedLocation(selectedLocation);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Animates to the chosen place at zoom 16, the same zoom used for the device position and
     * navigated pins.
     */
    private void moveToSelectedLocation(LatLng latLng) {
        try {
            if (googleMap == null)
                return;
            else
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        latLng, 16f));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Builds a multi-line SMS text with the address label, UTM location, GMT and local time, date,
     * altitude and a maps link. If any step throws, the exception is recorded and the empty
     * initial string is returned.
     */
    private String prepareText() {
        String msg = "";
        try {
            // The location line uses the map center in UTM, while the link at the end uses the
            // device fix.
            String utmCoordinate = CoordinateConverter.utmFromLatLon(centerLatLang.latitude, centerLatLang.longitude);
            double altitude = savedLocation.getAltitude();
            String dayInfo;
            String[] timeInfo;
            String altitudeTxt, altitudeUnit;

            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.metric))) {
                altitudeTxt = String.valueOf(altitude);
                altitudeUnit = "m";
            } else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.imperial))) {
                altitudeTxt = String.valueOf(altitude * 3.28084);
                altitudeUnit = "ft";
            } else {
                altitudeTxt = String.valueOf(altitude * 1.09362);
                altitudeUnit = "yd";
            }

            // Keeps one decimal without rounding, so 328.084 becomes 328.0 and 1234.56 becomes
            // 1234.5.
            if (altitudeTxt.contains("."))
                altitudeTxt = altitudeTxt.substring(0, altitudeTxt.indexOf(".") + 2);

            // The helpers return several formats. The date setting picks item 0 or 1 of the day
            // info. For time, the 24-hour setting takes items 0 and 2 as GMT and local; otherwise
            // items 1 and 3 are used.
            dayInfo = context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.monthDayDate))
                    ? context.methods.getDayInfoWithName()[0] : context.methods.getDayInfoWithName()[1];
            if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.hour24Time)))
                timeInfo = new String[]{context.methods.getTimeInfo()[0], context.methods.getTimeInfo()[2]};
            else
                timeInfo = new String[]{context.methods.getTimeInfo()[1], context.methods.getTimeInfo()[3]};

            // The first line is the current address label, which is empty while a lookup is
            // pending.
            msg = locationInfo.getText() + "\n";
            msg += "\n";
            msg += "Location: " + utmCoordinate + " UTM" + "\n";
            msg += "Time: " + "GMT " + timeInfo[0] + "  " + "Local " + timeInfo[1] + "\n";
            msg += "Date: " + dayInfo + "\n";
            msg += "Altitude: " + altitudeTxt + " " + altitudeUnit + "\n";
            msg += "\n";
            msg += "Google maps link:" + "\n";
            msg += "https://google.com/maps/place/" + myLocationLat + "," + myLocationLon;

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return msg;
    }

    /**
     * Drops a marker at the map center titled with the current address and records it in
     * droppedPinsInfo. It refuses while the address label is empty, which is the case from each
     * camera idle until the lookup reply arrives.
     */
    private void dropPin() {
        try {
            if (googleMap == null)
                return;

            if (locationInfo.getText().toString().equals("")) {
                context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Your address is not determined.");
                return;
            }

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(centerLatLang);
            markerOptions.draggable(false);
            markerOptions.title(locationInfo.getText().toString());
            // Scales the pin drawable to the width and height dimensions set in resources. The
            // final false turns off bilinear filtering.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.street_view_pin_icon);
            Bitmap b = bitmapDrawable.getBitmap();
            Bitmap smallMarker = Bitmap.createScaledBitmap(b, context.getResources().getDimensionPixelSize(R.dimen.pin_width_street_view),
                    context.getResources().getDimensionPixelSize(R.dimen.pin_height_street_view), false);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
            marker = googleMap.addMarker(markerOptions);
            marker.showInfoWindow();

            ArrayList<PinInfo> dropPins = new ArrayList<PinInfo>();
            PinInfo dropPin = new PinInfo();
            dropPin.lat = centerLatLang.latitude;
            dropPin.lng = centerLatLang.longitude;
            dropPin.address = locationInfo.getText().toString();
            dropPins.add(dropPin);
            // Appends the new pin, then overwrites the group's address with the newest pin's
            // address.
            droppedPinsInfo.dropPins.addAll(dropPins);
            droppedPinsInfo.address = locationInfo.getText().toString();

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Clears the navigated markers, reopens the library dialog and restores the normal controls.
     */
    private void goBackToLibrary() {
        try {
            googleMap.clear();
            libraryFrg.show(getFragmentManager(), "nav_library");
            showViews();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent paramMotionEvent) {
        try {
            // Raw Y is measured relative to the screen, so it is compared with the display height
            // and used directly as the new height of the top half.
            final int Y = (int) paramMotionEvent.getRawY();

            switch (paramMotionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    // While an earlier resize has not finished, moves are reported as unhandled.
                    if (!start)
                        return false;
                    // Keep the divider between 28% and 72% of the screen height
                    if (Y < deviceHeight * 28 / 100)
                        return true;
                    if (Y > deviceHeight * 72 / 100)
                        return true;
                    // With a 2000 px display, only Y values from 560 to 1440 resize the top half.
                    // A zero-length ValueAnimator still fires its start and end callbacks and
                    // applies the new height in one step. Its listener clears start during the
                    // run, so moves arriving meanwhile are skipped.
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(topHalfLyt.getMeasuredHeight(), Y);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            ViewGroup.LayoutParams params = topHalfLyt.getLayoutParams();
                            params.height = val;
                            topHalfLyt.setLayoutParams(params);
                        }
                    });
                    valueAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            start = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            start = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    valueAnimator.setDuration(0);
                    valueAnimator.start();
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        // Every event except a move during a running resize returns true, which keeps the
        // gesture's later events coming to the divider.
        return true;
    }

    /**
     * Gate for divider resizing: false while a height animation runs, true otherwise.
     */
    private boolean start = true;

    /**
     * Fires when the panorama finishes a position change and ends the loading state started in
     * onCameraIdle. A null location or null links is treated as having no imagery and shows the
     * no-image label.
     */
    @Override
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {

        if (progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.GONE);

        if (location == null || location.links == null)
            noImageTxt.setVisibility(View.VISIBLE);
        else
            noImageTxt.setVisibility(View.GONE);
    }

    @Override
    public void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera streetViewPanoramaCamera) {
        // Turns the arrow by the panorama bearing while keeping the map part of its angle.
        rotateStreetViewDirectionImg(streetViewPanoramaCamera.bearing);
    }

    /**
     * Runs once the map stops moving. It clears the address so dropPin refuses until fresh data
     * arrives, asks the activity to look up the center's address, and moves the panorama to the
     * center with the spinner shown.
     */
    @Override
    public void onCameraIdle() {
        try {
            this.locationInfo.setText("");

            // The reply message is sent with the request, so the activity posts the address back
            // under GetAddressDualMapDone, which the observer handles.
            Object[] obj = new Object[]{centerLatLang, Enums.LiveDataMsg.GetAddressDualMapDone};
            context.scheduleTask(Enums.LiveDataMsg.GetAddress, obj);

            if (streetViewPanorama != null) {

                if (noImageTxt.getVisibility() == View.VISIBLE)
                    noImageTxt.setVisibility(View.GONE);

                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);

                streetViewPanorama.setPosition(centerLatLang);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Opens the dialog for the active mode. Returning false keeps the map's default marker
     * behavior of showing the info window and centering on the marker.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (!isDroppedPinInfoLytVisible)
            context.commonUtility.showMarkerClickDialog(marker, droppedPinsInfo);
        else
            context.commonUtility.showDroppedMarkerClickDialog(marker, navigatePinsInfo);
        return false;
    }

    /**
     * Enters navigation mode: it hides the normal controls, replaces all markers with one per pin
     * in the group, and moves the camera to the last pin at zoom 16.
     */
    private void navigate(PinsInfo pinsInfo) {
        try {
            // The dropped-pin group is reset even when the map or panorama is not ready and the
            // method returns here.
            droppedPinsInfo = new PinsInfo();
            if (googleMap == null || streetViewPanorama == null)
                return;

            navigatePinsInfo = pinsInfo;
            isDroppedPinInfoLytVisible = true;
            hideViews();
            googleMap.clear();
            ArrayList<PinInfo> dropPins = pinsInfo.dropPins;

            for (int i = 0; i < dropPins.size(); i++) {
                PinInfo pinInfo = dropPins.get(i);
                LatLng latLng = new LatLng(pinInfo.lat, pinInfo.lng);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.draggable(false);
                markerOptions.title(pinInfo.address);
                BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.street_view_pin_icon);
                Bitmap b = bitmapDrawable.getBitmap();
                Bitmap smallMarker = Bitmap.createScaledBitmap(b, context.getResources().getDimensionPixelSize(R.dimen.pin_width_street_view),
                        context.getResources().getDimensionPixelSize(R.dimen.pin_height_street_view), false);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                marker = googleMap.addMarker(markerOptions);
                marker.showInfoWindow();

                // Only the last pin moves the camera, so the view ends on it.
                if (i == dropPins.size() - 1)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));

                // Sets the title bar from the group. An empty pin list leaves both the title and
                // the camera unchanged.
                setNavigatedPinInfo(pinsInfo);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Uses the group's name as the title. An unnamed group is titled with its date, taking item 0
     * or 1 of convertLongToDate according to the date setting.
     */
    private void setNavigatedPinInfo(PinsInfo pinsInfo) {
        try {
            if (pinsInfo.name == null) {
                if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.monthDayDate)))
                    navigatedPinName.setText(context.methods.convertLongToDate(pinsInfo.date)[0]);
                else
                    navigatedPinName.setText(context.methods.convertLongToDate(pinsInfo.date)[1]);
            } else
                navigatedPinName.setText(pinsInfo.name);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden controls keep their space and nearby views do
     * not move. showViews is the exact reverse.
     */
    private void hideViews() {
        try {
            libraryLyt.setVisibility(View.INVISIBLE);
            settingsLyt.setVisibility(View.INVISIBLE);
            locationInfoLyt.setVisibility(View.INVISIBLE);
            setPinLyt.setVisibility(View.INVISIBLE);
            searchLyt.setVisibility(View.INVISIBLE);
            smsLyt.setVisibility(View.INVISIBLE);
            streetViewVersion.setVisibility(View.INVISIBLE);
            locationInfo.setVisibility(View.INVISIBLE);
            navigatedPinLyt.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void showViews() {
        try {
            libraryLyt.setVisibility(View.VISIBLE);
            settingsLyt.setVisibility(View.VISIBLE);
            locationInfoLyt.setVisibility(View.VISIBLE);
            setPinLyt.setVisibility(View.VISIBLE);
            searchLyt.setVisibility(View.VISIBLE);
            smsLyt.setVisibility(View.VISIBLE);
            streetViewVersion.setVisibility(View.VISIBLE);
            locationInfo.setVisibility(View.VISIBLE);
            navigatedPinLyt.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Animates the arrow from its old combined angle to the new one while the map part stays
     * fixed, then stores the new panorama bearing. Example: a map bearing of 30 is stored as -30,
     * and a panorama turning from 80 to 90 rotates the arrow from 50 to 60 degrees.
     */
    private void rotateStreetViewDirectionImg(float nextBearing) {
        try {
            RotateAnimation rotateAnimation = new RotateAnimation(
                    currentBearingStreetView + currentBearingGoogleMap,
                    nextBearing + currentBearingGoogleMap,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f);
            rotateAnimation.setDuration(200);
            rotateAnimation.setRepeatCount(0);
            // fillAfter keeps the arrow at the end angle once the 200 ms animation ends, so the
            // next animation starts from where it stopped.
            rotateAnimation.setFillAfter(true);
            directionImg.startAnimation(rotateAnimation);
            currentBearingStreetView = nextBearing;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Counterpart for map rotation: the street view part stays fixed, the arrow animates between
     * the two sums, and the new map component is stored.
     */
    private void rotateGoogleMapDirectionImg(float nextBearing) {
        try {
            RotateAnimation rotateAnimation = new RotateAnimation(
                    currentBearingGoogleMap + currentBearingStreetView,
                    nextBearing + currentBearingStreetView,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f);
            rotateAnimation.setDuration(200);
            rotateAnimation.setRepeatCount(0);
            rotateAnimation.setFillAfter(true);
            directionImg.startAnimation(rotateAnimation);
            currentBearingGoogleMap = nextBearing;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
