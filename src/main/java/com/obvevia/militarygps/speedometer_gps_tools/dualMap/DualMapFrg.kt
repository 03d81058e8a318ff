/*
 * Shows a map in the top half of the screen and a street-level panorama in the bottom half, and
 * keeps the two in step. Each time the map camera comes to rest, its center becomes the panorama
 * position and is sent to the host activity for an address, which comes back through the LiveData
 * observer and fills the address line. Location fixes, compass sensors and a one-second clock feed
 * the overlay text, while the buttons zoom, switch map type, toggle a grid, drop pins, share a
 * text message and open dialog fragments. The map center, the last fix and the pin sets are shared
 * fields that several handlers read. Lifecycle order matters: the host is captured on attach,
 * views are bound once in onCreateView, the map and panorama are requested in onViewCreated, and
 * sensors, the clock and the observer start in onResume.
 */
package com.obvevia.militarygps.speedometer_gps_tools.dualMap

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback
import com.google.android.gms.maps.StreetViewPanorama
import com.google.android.gms.maps.StreetViewPanoramaView
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.StreetViewPanoramaCamera
import com.google.android.gms.maps.model.StreetViewPanoramaLocation
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.obvevia.militarygps.R
import com.obvevia.militarygps.speedometer_gps_tools.LocationProvider
import com.obvevia.militarygps.speedometer_gps_tools.SpeedometerMainActivity
import com.obvevia.militarygps.speedometer_gps_tools.common.CoordinateConverter
import com.obvevia.militarygps.speedometer_gps_tools.common.Enums
import com.obvevia.militarygps.speedometer_gps_tools.droppedPinInfo.DroppedPinInfoFrg
import com.obvevia.militarygps.speedometer_gps_tools.locationInfo.LocationInfoFrg
import com.obvevia.militarygps.speedometer_gps_tools.library.LibraryFrg
import com.obvevia.militarygps.speedometer_gps_tools.model.PinInfo
import com.obvevia.militarygps.speedometer_gps_tools.model.PinsInfo
import com.obvevia.militarygps.speedometer_gps_tools.model.TaskInfo
import com.obvevia.militarygps.speedometer_gps_tools.settings.SettingsDualMapFrg
import com.obvevia.militarygps.speedometer_gps_tools.utils.Compass
import com.obvevia.militarygps.speedometer_gps_tools.utils.CompassMagnetic
import com.obvevia.militarygps.speedometer_gps_tools.utils.SpeedometerAppManager
import com.obvevia.militarygps.speedometer_gps_tools.utils.UnitConverter

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.Locale

/**
 * Implements the map, panorama, click, touch and marker callback interfaces itself, so every
 * listener registration passes this fragment and one method per interface handles that event for
 * both halves.
 */
class DualMapFrg : Fragment(), OnMapReadyCallback, View.OnClickListener, View.OnTouchListener,
    GoogleMap.OnCameraChangeListener, GoogleMap.OnCameraMoveListener, OnStreetViewPanoramaReadyCallback,
    GoogleMap.OnCameraIdleListener, StreetViewPanorama.OnStreetViewPanoramaChangeListener, GoogleMap.OnMarkerClickListener,
    StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener {

    /**
     * Set only when the asynchronous map request completes; handlers that use it check for null or
     * rely on their surrounding catch.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Set when the panorama request completes; location info and navigation do not run while it is
     * null.
     */
    private var streetViewPanorama: StreetViewPanorama? = null

    private var rootView: View? = null

    /**
     * Host activity captured on attach; it supplies the settings, the helper methods and
     * scheduleTask, which takes a message tag and its data.
     */
    private var mainActivity: SpeedometerMainActivity? = null
    private var settingsDualMapFrg: SettingsDualMapFrg? = null
    private var libraryFrg: LibraryFrg? = null
    private var droppedPinInfoFrg: DroppedPinInfoFrg? = null
    private var locationInfoFrg: LocationInfoFrg? = null

    private var mapView: SupportMapFragment? = null
    private var streetView: StreetViewPanoramaView? = null
    private var divider: ImageView? = null

    /**
     * Last camera position seen by onCameraChange, replayed when units change so that the scale
     * text is redone.
     */
    private var savedCameraPosition: CameraPosition? = null
    /**
     * Geographic center of the visible map region, refreshed on each camera move; dropped pins,
     * the message text, location info and each panorama move read it. It stays null until the
     * camera first moves.
     */
    private var centerLatLang: LatLng? = null
    private var geocoder: Geocoder? = null

    /**
     * Last fix truncated to six decimals; both stay 0.0 until the first fix arrives, so early
     * camera and panorama moves go to 0.0, 0.0.
     */
    private var myLocationLat = 0.0
    private var myLocationLon = 0.0

    private var horLineLyt: LinearLayout? = null
    private var verLineLyt: LinearLayout? = null
    private var txtTime: TextView? = null
    private var txtDate: TextView? = null
    private var txtSpeed: TextView? = null
    private var txtCourse2: TextView? = null
    private var txtAddress: TextView? = null
    private var searchLyt: LinearLayout? = null
    private var verLineOne: LinearLayout? = null
    private var verLineTwo: LinearLayout? = null
    private var verLineThree: LinearLayout? = null
    private var verLineFour: LinearLayout? = null
    private var verLineFive: LinearLayout? = null
    private var verLineSix: LinearLayout? = null
    private var verLineSeven: LinearLayout? = null
    private var verLineEight: LinearLayout? = null
    private var verLineNine: LinearLayout? = null
    private var verLineTen: LinearLayout? = null
    private var verLineEleven: LinearLayout? = null
    private var verLineTwelve: LinearLayout? = null
    private var verLineThirteen: LinearLayout? = null
    private var verLineFourteen: LinearLayout? = null
    private var horLine: LinearLayout? = null
    private var topHalfLyt: RelativeLayout? = null
    private var bottomHalfLyt: RelativeLayout? = null
    private var zoomOutLyt: LinearLayout? = null
    private var zoomInLyt: LinearLayout? = null
    private var layerLyt: LinearLayout? = null
    private var netLyt: LinearLayout? = null
    private var moveLocationLyt: LinearLayout? = null
    private var smsLyt: LinearLayout? = null
    private var setPinLyt: LinearLayout? = null
    private var radiusTxt: TextView? = null
    private var radiusImg: ImageView? = null
    private var libraryLyt: LinearLayout? = null
    private var settingsLyt: LinearLayout? = null
    private var locationInfoLyt: LinearLayout? = null
    private var directionImg: LinearLayout? = null
    private var compassImg: ImageView? = null
    /**
     * Writes the course text; CompassMagnetic separately turns the compass image.
     */
    private var compass: Compass? = null
    private var locationProvider: LocationProvider? = null
    private var compassMagnetic: CompassMagnetic? = null

    /**
     * Non-null once the observer is attached in onResume; it doubles as the flag that limits
     * registration and layout sizing to the first resume.
     */
    private var taskInfoChanged: LiveData<TaskInfo?>? = null

    private var txtAvgSpeed: TextView? = null
    private var txtMaxSpeed: TextView? = null
    private var txtAltitude: TextView? = null

    /**
     * Report panorama state: the spinner shows between a position request and its result, the text
     * shows when a spot has no linked imagery.
     */
    private var noImageTxt: TextView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Last bearings applied to the direction arrow from each half; the arrow shows their sum, so
     * each rotate method adds the other half's stored value.
     */
    private var currentBearingStreetView = 0f
    private var currentBearingGoogleMap = 0f

    private var savedLocation: Location? = null

    /**
     * Locale.US keeps digits and the month abbreviation the same whatever the device language.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val dateFormat = SimpleDateFormat("dd MMM. yyyy", Locale.US)

    /**
     * Screen height in pixels, set by setPositionAndSizes; the divider drag limits in onTouch are
     * percentages of it.
     */
    private var deviceHeight = 0

    private var navigatedPinLyt: LinearLayout? = null
    private var navigatedBackLyt: LinearLayout? = null
    private var navigatedPinName: TextView? = null
    private var navigatedPinInfoLyt: LinearLayout? = null

    /**
     * Pins dropped this session; replaced with an empty set when pins are removed or a navigation
     * starts.
     */
    private var droppedPinsInfo = PinsInfo()
    /**
     * Pin set currently drawn by navigate, handed to the marker dialog while navigation mode is
     * on.
     */
    private var navigatePinsInfo: PinsInfo? = null
    /**
     * Request code matched in onActivityResult to pick out the place search result.
     */
    private val AUTOCOMPLETE_REQUEST_CODE = 777

    private var libraryBookImg: ImageView? = null
    private var libraryArrowImg: ImageView? = null
    private var settingsImg: ImageView? = null

    /**
     * True while a navigated pin set is shown; it decides which marker dialog onMarkerClick opens.
     */
    private var isDroppedPinInfoLytVisible = false


    /**
     * The host must be SpeedometerMainActivity; if the cast throws, mainActivity stays null and
     * later !! uses fail inside their own catch blocks.
     */
    override fun onAttach(context: Context) {
        try {
            super.onAttach(context)
            mainActivity = context as SpeedometerMainActivity?
        } catch (e: Exception) {
        }
    }

    /**
     * Restarts the clock, both compasses and location updates on each resume. compass is built in
     * onViewCreated, which runs first, so it exists here on the normal path.
     */
    override fun onResume() {
        try {
            super.onResume()
            streetView?.onResume()
            startTimer()
            compass!!.start()

            // Only the first resume registers the observer, with the activity as lifecycle owner,
            // and sizes the layout; later resumes skip this because taskInfoChanged stays set.
            if (taskInfoChanged == null) {
                taskInfoChanged = mainActivity!!.taskInfoForObserve
                taskInfoChanged!!.observe(mainActivity!!, taskInfoObserver)
                setPositionAndSizes()
                setVersion()
            }

            // The provider, magnetic compass and geocoder are built once and reused; only start
            // and stop run on every resume and pause.
            if (locationProvider == null) {
                locationProvider = LocationProvider(mainActivity)
                locationProvider!!.setListener(locationProviderListener)
            }

            if (compassMagnetic == null) {
                compassMagnetic = CompassMagnetic(mainActivity)
                compassMagnetic!!.setArrowImageView(compassImg)
            }

            if (geocoder == null) {
                geocoder = Geocoder(mainActivity, Locale.getDefault())
            }

            // start runs after the lazy creation above, so the objects exist on the first resume
            // too.
            compassMagnetic!!.start()
            locationProvider!!.start()
        } catch (e: Exception) {
        }
    }

    /**
     * Stops what onResume started; stopTimer needs the handler that startTimer created.
     */
    override fun onPause() {
        try {
            super.onPause()
            streetView?.onPause()
            stopTimer()
            compass!!.stop()
            compassMagnetic!!.stop()
            locationProvider!!.stop()
        } catch (e: Exception) {
        }
    }

    /**
     * Stops the magnetic compass and location updates when the fragment leaves view.
     */
    override fun onStop() {
        try {
            super.onStop()
            compassMagnetic!!.stop()
            locationProvider!!.stop()
        } catch (e: Exception) {
        }
    }

    /**
     * The panorama view is a plain view, not a fragment, so it gets its lifecycle calls by hand:
     * it is created and resumed in onViewCreated, paused in onPause and destroyed here before the
     * fragment itself.
     */
    override fun onDestroy() {
        try {
            streetView?.onDestroy()
            super.onDestroy()
        } catch (e: Exception) {
        }
    }

    /**
     * The map is a child fragment found in the layout and loaded asynchronously; onMapReady
     * receives it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            if (null == googleMap) {
                val fragment = childFragmentManager.findFragmentById(R.id.dualMapMap)
                mapView = fragment as SupportMapFragment
                mapView!!.getMapAsync(this)
            }


            // onCreate with the saved state must come before getStreetViewPanoramaAsync; the ready
            // callback arrives in onStreetViewPanoramaReady.
            if (null == streetViewPanorama) {
                streetView = view.findViewById(R.id.dualMapStreetView)
                streetView!!.onCreate(savedInstanceState)
                streetView!!.onResume()
                streetView!!.getStreetViewPanoramaAsync(this)
            }
            // A new Compass is made each time the view is created; it writes the heading into the
            // course text view.
            compass = Compass(activity)
            compass!!.setAzimuthTextView(txtCourse2, true)
            compass!!.start()
        } catch (e: Exception) {
        }
    }

    /**
     * Inflates once and caches rootView, so a re-created view returns the same hierarchy and
     * bindings; if inflation throws, null is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.speedometer_fragment_dual_map, container, false)
                divider = rootView!!.findViewById(R.id.dualMapDivider)
                divider!!.setOnTouchListener(this)
                txtTime = rootView!!.findViewById(R.id.txtTime)
                txtDate = rootView!!.findViewById(R.id.txtDate)
                txtAddress = rootView!!.findViewById(R.id.txtAddress)
                txtSpeed = rootView!!.findViewById(R.id.txtSpeed)
                txtCourse2 = rootView!!.findViewById(R.id.txtCourse)
                topHalfLyt = rootView!!.findViewById(R.id.dualMapTopHalfLyt)
                bottomHalfLyt = rootView!!.findViewById(R.id.dualMapBottomHalfLyt)
                searchLyt = rootView!!.findViewById(R.id.dualMapSearchLyt)
                zoomInLyt = rootView!!.findViewById(R.id.dualMapZoomInLyt)
                zoomOutLyt = rootView!!.findViewById(R.id.dualMapZoomOutLyt)
                layerLyt = rootView!!.findViewById(R.id.dualMapLayerLyt)
                netLyt = rootView!!.findViewById(R.id.dualMapNetLyt)
                moveLocationLyt = rootView!!.findViewById(R.id.dualMapMyLocationLyt)
                smsLyt = rootView!!.findViewById(R.id.dualMapSMSLyt)
                setPinLyt = rootView!!.findViewById(R.id.dualMapSetPinLyt)
                directionImg = rootView!!.findViewById(R.id.dualMapDirectionImg)
                txtAvgSpeed = rootView!!.findViewById(R.id.txtAvgSpeed)
                txtMaxSpeed = rootView!!.findViewById(R.id.txtMaxSpeed)
                txtAltitude = rootView!!.findViewById(R.id.txtAltitude)
                // Every clickable control routes to onClick, which tells them apart by view id.
                searchLyt!!.setOnClickListener(this)
                zoomInLyt!!.setOnClickListener(this)
                zoomOutLyt!!.setOnClickListener(this)
                layerLyt!!.setOnClickListener(this)
                netLyt!!.setOnClickListener(this)
                moveLocationLyt!!.setOnClickListener(this)
                smsLyt!!.setOnClickListener(this)
                setPinLyt!!.setOnClickListener(this)
                // The grid lines and scale image bound here are resized later in
                // setPositionAndSizes.
                horLineLyt = rootView!!.findViewById(R.id.dualMapHorLineLyt)
                horLine = rootView!!.findViewById(R.id.dualMapHorLine)
                verLineLyt = rootView!!.findViewById(R.id.dualMapVerLineLyt)
                verLineOne = rootView!!.findViewById(R.id.dualMapVerLineOne)
                verLineTwo = rootView!!.findViewById(R.id.dualMapVerLineTwo)
                verLineThree = rootView!!.findViewById(R.id.dualMapVerLineThree)
                verLineFour = rootView!!.findViewById(R.id.dualMapVerLineFour)
                verLineFive = rootView!!.findViewById(R.id.dualMapVerLineFive)
                verLineSix = rootView!!.findViewById(R.id.dualMapVerLineSix)
                verLineSeven = rootView!!.findViewById(R.id.dualMapVerLineSeven)
                verLineEight = rootView!!.findViewById(R.id.dualMapVerLineEight)
                verLineNine = rootView!!.findViewById(R.id.dualMapVerLineNine)
                verLineTen = rootView!!.findViewById(R.id.dualMapVerLineTen)
                verLineEleven = rootView!!.findViewById(R.id.dualMapVerLineEleven)
                verLineTwelve = rootView!!.findViewById(R.id.dualMapVerLineTwelve)
                verLineThirteen = rootView!!.findViewById(R.id.dualMapVerLineThirteen)
                verLineFourteen = rootView!!.findViewById(R.id.dualMapVerLineFourteen)
                radiusTxt = rootView!!.findViewById(R.id.dualMapRadiusTxt)
                radiusImg = rootView!!.findViewById(R.id.dualMapRadiusImg)
                libraryLyt = rootView!!.findViewById(R.id.dualMapLibraryLyt)
                settingsLyt = rootView!!.findViewById(R.id.dualMapSettingsLyt)
                locationInfoLyt = rootView!!.findViewById(R.id.dualMapLocationInfoLyt)
                compassImg = rootView!!.findViewById(R.id.dualMapCompass)
                noImageTxt = rootView!!.findViewById(R.id.dualMapNoImages)
                progressBar = rootView!!.findViewById(R.id.dualMapProgressBar)
                navigatedPinLyt = rootView!!.findViewById(R.id.dualMapNavigatedPinLyt)
                navigatedBackLyt = rootView!!.findViewById(R.id.dualMapNavigatedBackLyt)
                navigatedPinName = rootView!!.findViewById(R.id.dualMapNavigatedPinName)
                navigatedPinInfoLyt = rootView!!.findViewById(R.id.dualMapNavigatedPinInfoLyt)
                libraryBookImg = rootView!!.findViewById(R.id.dualMapLibraryBookImg)
                libraryArrowImg = rootView!!.findViewById(R.id.dualMapLibraryArrowImg)
                settingsImg = rootView!!.findViewById(R.id.dualMapSettingsImg)
                libraryLyt!!.setOnClickListener(this)
                settingsLyt!!.setOnClickListener(this)
                locationInfoLyt!!.setOnClickListener(this)
                navigatedBackLyt!!.setOnClickListener(this)
                navigatedPinInfoLyt!!.setOnClickListener(this)
            } catch (e: Exception) {
            }
        }
        return rootView
    }

    /**
     * Sizes the two halves from the screen height. Example: with heightPixels 2000 the top half is
     * 2000*45/100 = 900 px and the overlap is 2000*2/170 = 23 px after integer division; the
     * overlap is applied as negative margins so the halves meet under the divider.
     */
    private fun setPositionAndSizes() {
        try {
            val metrics = DisplayMetrics()
            mainActivity!!.windowManager.defaultDisplay.getMetrics(metrics)
            val deviceWidth = metrics.widthPixels
            deviceHeight = metrics.heightPixels
            val yPositionTopHalf = deviceHeight * 45 / 100
            val dividerHeight = deviceHeight * 2 / 170
            (topHalfLyt!!.layoutParams as RelativeLayout.LayoutParams).apply {
                height = yPositionTopHalf
                setMargins(0, 0, 0, -dividerHeight)
            }
            (bottomHalfLyt!!.layoutParams as RelativeLayout.LayoutParams).apply {
                setMargins(0, -dividerHeight, 0, 0)
            }
            // View widths are known only after layout, so the grid is sized in a one-shot pre-draw
            // listener that removes itself on its first call.
            horLine!!.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (horLine!!.viewTreeObserver.isAlive) {
                        horLine!!.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    // Each vertical line gets a height equal to the horizontal line's width, and
                    // the scale image gets that width, so the grid covers a square as wide as the
                    // horizontal line.
                    val deviceWidth = horLine!!.width
                    (radiusImg!!.layoutParams as LinearLayout.LayoutParams).apply {
                        width = deviceWidth
                        radiusImg!!.layoutParams = this
                    }
                    (verLineOne!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineOne!!.layoutParams = this
                    }
                    (verLineTwo!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineTwo!!.layoutParams = this
                    }
                    (verLineThree!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineThree!!.layoutParams = this
                    }
                    (verLineFour!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineFour!!.layoutParams = this
                    }
                    (verLineFive!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineFive!!.layoutParams = this
                    }
                    (verLineSix!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineSix!!.layoutParams = this
                    }
                    (verLineSeven!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineSeven!!.layoutParams = this
                    }
                    (verLineEight!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineEight!!.layoutParams = this
                    }
                    (verLineNine!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineNine!!.layoutParams = this
                    }
                    (verLineTen!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineTen!!.layoutParams = this
                    }
                    (verLineEleven!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineEleven!!.layoutParams = this
                    }
                    (verLineTwelve!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineTwelve!!.layoutParams = this
                    }
                    (verLineThirteen!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineThirteen!!.layoutParams = this
                    }
                    (verLineFourteen!!.layoutParams as LinearLayout.LayoutParams).apply {
                        height = deviceWidth
                        verLineFourteen!!.layoutParams = this
                    }
                    // Returning true lets the current frame draw with the newly requested sizes.
                    return true
                }
            })
        } catch (e: Exception) {
        }
    }

    private fun setVersion() {
        try {
            val month = mainActivity!!.methods.month
            val year = mainActivity!!.methods.year
            if ("" != month && "" == year) {
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A getter, so each read builds a new listener; onResume reads it once, when the provider is
     * created.
     */
    private val locationProviderListener: LocationProvider.LocationProviderListener
        get() = LocationProvider.LocationProviderListener { location ->
            try {
                // The full fix is kept for its altitude in prepareText and for location info.
                savedLocation = location
                val lat = location.latitude
                val lon = location.longitude

                // Truncates toward negative infinity at six decimals: 12.3456789 becomes
                // 12.345678, while -12.3456789 becomes -12.345679.
                myLocationLat = Math.floor(lat * 1000000.0).div(1000000.0)
                myLocationLon = Math.floor(lon * 1000000.0).div(1000000.0)
            } catch (e: Exception) {
            }
        }

    /**
     * Prefixes "SPEED" and two spaces and shrinks those first seven characters to 80 %. Example:
     * "12.5 KM/H" becomes "SPEED  12.5 KM/H", with only the label reduced.
     */
    private fun getSpannableStringForSpeed(speed: String): SpannableString {
        val spannableString = SpannableString("SPEED " + " " + speed)
        spannableString.setSpan(RelativeSizeSpan(0.8f), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * Shows the device dot but hides the built-in location button and toolbar, since the layout
     * has its own controls; this fragment receives the camera and marker events.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            this.googleMap = googleMap
            googleMap.isMyLocationEnabled = true
            googleMap.uiSettings.isMyLocationButtonEnabled = false
            googleMap.uiSettings.isMapToolbarEnabled = false

            googleMap.setOnCameraChangeListener(this)
            googleMap.setOnCameraMoveListener(this)
            googleMap.setOnCameraIdleListener(this)
            googleMap.setOnMarkerClickListener(this)

            // Goes to the last truncated fix at zoom 16, or to 0.0, 0.0 when no fix has arrived
            // yet.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(myLocationLat, myLocationLon), 16f))

        } catch (e: Exception) {
        }
    }

    /**
     * Computes a scale for the overlay. The width is the distance between the midpoints of the
     * right and left edges of the visible region, and the height is the distance between the
     * midpoints of its top and bottom edges.
     */
    override fun onCameraChange(cameraPosition: CameraPosition) {
        try {
            savedCameraPosition = cameraPosition
            val visibleRegion = googleMap!!.projection.visibleRegion
            val farRight = visibleRegion.farRight
            val farLeft = visibleRegion.farLeft
            val nearRight = visibleRegion.nearRight
            val nearLeft = visibleRegion.nearLeft

            val distanceWidth = FloatArray(2)
            Location.distanceBetween(
                (farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2,
                (farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2, distanceWidth
            )

            val distanceHeight = FloatArray(2)
            Location.distanceBetween(
                (farRight.latitude + farLeft.latitude) / 2, (farRight.longitude + farLeft.longitude) / 2,
                (nearRight.latitude + nearLeft.latitude) / 2, (nearRight.longitude + nearLeft.longitude) / 2, distanceHeight
            )

            // One fifth of the longer side. Example: 1000 m wide and 2000 m high gives 400 m.
            val radius = if (distanceWidth[0] > distanceHeight[0]) {
                distanceWidth[0].div(5)
            } else {
                distanceHeight[0].div(5)
            }

            var distance: String
            var unit: String

            // The text is cut at the decimal point, not rounded: 400 m shows "400 M", imperial
            // 400*3.28084 = 1312.3 shows "1312 FT", and any other unit 400*1.09361 = 437.4 shows
            // "437 YD".
            if (mainActivity!!.configSettings.unit == mainActivity!!.resources.getString(R.string.metric)) {
                distance = radius.toString()
                if (distance.contains(".")) {
                    distance = distance.substring(0, distance.indexOf("."))
                }
                unit = "M"
            } else if (mainActivity!!.configSettings.unit == mainActivity!!.resources.getString(R.string.imperial)) {
                distance = (radius * 3.28084).toString()
                if (distance.contains(".")) {
                    distance = distance.substring(0, distance.indexOf("."))
                }
                unit = "FT"
            } else {
                distance = (radius * 1.09361).toString()
                if (distance.contains(".")) {
                    distance = distance.substring(0, distance.indexOf("."))
                }
                unit = "YD"
            }
            radiusTxt!!.text = "$distance $unit"
        } catch (e: Exception) {
        }
    }

    /**
     * Keeps centerLatLang current while the camera moves and turns the arrow against the map
     * bearing: a bearing of 30 passes -30.
     */
    override fun onCameraMove() {
        try {
            setMapCenterLocation()
            rotateGoogleMapDirectionImg(-googleMap!!.cameraPosition.bearing)
        } catch (e: Exception) {
        }
    }

    /**
     * Starts the panorama at the last fix; later positions come from onCameraIdle.
     */
    override fun onStreetViewPanoramaReady(streetPan: StreetViewPanorama) {
        try {
            streetViewPanorama = streetPan
            streetPan.setOnStreetViewPanoramaChangeListener(this)
            streetPan.setOnStreetViewPanoramaCameraChangeListener(this)
            streetPan.setPosition(LatLng(myLocationLat, myLocationLon))
        } catch (e: Exception) {
        }
    }

    /**
     * Uses the center of the visible bounds; while the map is not ready, the previous center is
     * kept.
     */
    private fun setMapCenterLocation() {
        try {
            if (null != googleMap) {
                val visibleRegion = googleMap!!.projection.visibleRegion
                centerLatLang = visibleRegion.latLngBounds.center
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Disables the tapped control and re-enables it 200 ms later in finally. finally also runs
     * after the early return in the location info branch or after an exception, so taps within
     * that window are ignored.
     */
    override fun onClick(v: View) {
        try {
            v.isEnabled = false
            when (v.id) {
                R.id.dualMapSearchLyt -> {
                    // Requests every Place.Field; the result arrives in onActivityResult under
                    // AUTOCOMPLETE_REQUEST_CODE.
                    val fields = Place.Field.values()
                    val fieldsList: List<Place.Field> = ArrayList(Arrays.asList(*fields))
                    val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fieldsList).build(activity!!)
                    startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
                }

                R.id.dualMapZoomInLyt -> {
                    mapZoomIn()
                }

                R.id.dualMapZoomOutLyt -> {
                    mapZoomOut()
                }

                R.id.dualMapLayerLyt -> {
                    changeLayer()
                }

                R.id.dualMapNetLyt -> {
                    showOrHideNet()
                }

                R.id.dualMapMyLocationLyt -> {
                    moveToMyLocation()
                }

                // The message text goes to the host activity with the SMS tag; an empty string is
                // sent if building it failed.
                R.id.dualMapSMSLyt -> {
                    val text = prepareText()
                    mainActivity!!.scheduleTask(Enums.LiveDataMsg.SMS, text)
                }

                R.id.dualMapSetPinLyt -> {
                    dropPin()
                }

                // The icons are marked selected before the dialog opens; the dialog fragment is
                // made once with these views and reused on later taps.
                R.id.dualMapLibraryLyt -> {
                    libraryBookImg!!.isSelected = true
                    libraryArrowImg!!.isSelected = true
                    if (libraryFrg == null) {
                        libraryFrg = LibraryFrg(libraryLyt, libraryBookImg, libraryArrowImg)
                    }
                    libraryFrg!!.show(fragmentManager!!, "nav_library")
                }

                // Same pattern as the library branch: the icon is selected, and the dialog is
                // built once and shown.
                R.id.dualMapSettingsLyt -> {
                    settingsImg!!.isSelected = true
                    if (settingsDualMapFrg == null) {
                        settingsDualMapFrg = SettingsDualMapFrg(settingsLyt, settingsImg)
                    }
                    settingsDualMapFrg!!.show(fragmentManager!!, "nav_settings_dual_map")
                }

                R.id.dualMapLocationInfoLyt -> {
                    // Location info needs a map center, a location fix and a ready panorama.
                    if (centerLatLang == null || savedLocation == null || streetViewPanorama == null) return
                    if (locationInfoFrg == null) {
                        locationInfoFrg = LocationInfoFrg()
                    }
                    // Passes the top half's current measured height along with the center, the fix
                    // and the session pins.
                    locationInfoFrg!!.setInfo(centerLatLang, savedLocation, topHalfLyt!!.measuredHeight, locationInfoLyt, droppedPinsInfo)
                    locationInfoFrg!!.show(fragmentManager!!, "nav_location_info")
                }

                // Leaves navigation mode, so marker taps open the session pin dialog again.
                R.id.dualMapNavigatedBackLyt -> {
                    isDroppedPinInfoLytVisible = false
                    goBackToLibrary()
                }

                // Shows the dialog for the current map center, which is still null if the camera
                // has not moved yet.
                R.id.dualMapNavigatedPinInfoLyt -> {
                    if (droppedPinInfoFrg == null) {
                        droppedPinInfoFrg = DroppedPinInfoFrg()
                    }
                    droppedPinInfoFrg!!.setInfo(centerLatLang, navigatedPinInfoLyt);
                    droppedPinInfoFrg!!.show(fragmentManager!!, "nav_dropped_pin_info")
                }
            }
        } catch (e: Exception) {
        } finally {
            Handler().postDelayed({ v.isEnabled = true }, 200L)
        }
    }

    /**
     * Steps the zoom by one level from the current camera zoom, animated; nothing happens before
     * the map is ready.
     */
    private fun mapZoomIn() {
        try {
            if (googleMap != null) {
                val currentZoom = googleMap!!.cameraPosition.zoom
                googleMap!!.animateCamera(CameraUpdateFactory.zoomTo(currentZoom + 1))
            }
        } catch (e: Exception) {
        }
    }

    private fun mapZoomOut() {
        try {
            if (googleMap != null) {
                val currentZoom = googleMap!!.cameraPosition.zoom
                googleMap!!.animateCamera(CameraUpdateFactory.zoomTo(currentZoom - 1))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Cycles normal, satellite, terrain, hybrid and back to normal; any other map type is left as
     * it is.
     */
    private fun changeLayer() {
        try {
            if (googleMap != null) {
                when (googleMap!!.mapType) {
                    GoogleMap.MAP_TYPE_NORMAL -> googleMap!!.mapType = GoogleMap.MAP_TYPE_SATELLITE
                    GoogleMap.MAP_TYPE_SATELLITE -> googleMap!!.mapType = GoogleMap.MAP_TYPE_TERRAIN
                    GoogleMap.MAP_TYPE_TERRAIN -> googleMap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                    GoogleMap.MAP_TYPE_HYBRID -> googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Hides both grids only when both are visible; any other state, such as only one visible,
     * shows both.
     */
    private fun showOrHideNet() {
        try {
            if (verLineLyt!!.visibility == View.VISIBLE) {
                if (horLineLyt!!.visibility == View.VISIBLE) {
                    verLineLyt!!.visibility = View.GONE
                    horLineLyt!!.visibility = View.GONE
                    return
                }
            }
            verLineLyt!!.visibility = View.VISIBLE
            horLineLyt!!.visibility = View.VISIBLE
        } catch (e: Exception) {
        }
    }

    /**
     * Uses the truncated fix, so with no fix yet the camera goes to 0.0, 0.0.
     */
    private fun moveToMyLocation() {
        try {
            val location = LatLng(myLocationLat, myLocationLon)
            if (googleMap != null) {
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16f))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Only a successful search result moves the camera; a cancelled search leaves it in place, and
     * a place without coordinates throws at the !! into the catch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    val location = place.latLng!!
                    moveToSelectedLocation(location)
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun moveToSelectedLocation(location: LatLng) {
        try {
            if (googleMap != null) {
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16f))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Builds the share text from the map center as UTM, the fix altitude, and the date and time
     * forms chosen in the settings. If any step before the text is joined throws, an empty string
     * is returned.
     */
    private fun prepareText(): String {
        var message = ""
        try {

            val utm = CoordinateConverter.utmFromLatLon(centerLatLang!!.latitude, centerLatLang!!.longitude)
            var altitude = savedLocation!!.altitude
            var altitudeUnit: String
            // Altitude is converted from metres: 100 m gives 328.084 ft or 109.362 yd.
            if (mainActivity!!.configSettings.unit == mainActivity!!.resources.getString(R.string.metric)) {
                altitudeUnit = "m"
            } else if (mainActivity!!.configSettings.unit == mainActivity!!.resources.getString(R.string.imperial)) {
                altitude *= 3.28084
                altitudeUnit = "ft"
            } else {
                altitude *= 1.09362
                altitudeUnit = "yd"
            }
            // Keeps one decimal by cutting, not rounding: 328.084 becomes "328.0" and 109.362
            // becomes "109.3".
            var alt = altitude.toString()
            if (alt.contains(".")) {
                alt = alt.substring(0, alt.indexOf(".") + 2)
            }

            var date = ""
            // The date format setting chooses entry 0 or 1 of dayInfoWithName.
            if (mainActivity!!.configSettings.dateFormat == mainActivity!!.resources.getString(R.string.monthDayDate)) {
                date = mainActivity!!.methods.dayInfoWithName[0]
            } else {
                date = mainActivity!!.methods.dayInfoWithName[1]
            }

            // For the 24-hour setting, entries 0 and 2 of timeInfo fill the GMT and Local fields;
            // otherwise entries 1 and 3 do.
            val time = arrayOfNulls<String>(2)
            if (mainActivity!!.configSettings.timeFormat == mainActivity!!.resources.getString(R.string.hour24Time)) {
                time[0] = mainActivity!!.methods.timeInfo[0]
                time[1] = mainActivity!!.methods.timeInfo[2]
            } else {
                time[0] = mainActivity!!.methods.timeInfo[1]
                time[1] = mainActivity!!.methods.timeInfo[3]
            }
            message = "$message\n"
            message += "Location: $utm UTM\n"
            message += "Time: GMT " + time[0] + "  " + "Local " + time[1] + "\n"
            message += "Date: $date\n"
            message += "Altitude: $alt $altitudeUnit\n"
            message += "\n"
            // The link uses the device's truncated fix, while the Location line uses the map
            // center.
            message += "Google maps link:\n"
            message += "https://google.com/maps/place/$myLocationLat,$myLocationLon"
        } catch (e: Exception) {
        }
        return message
    }

    /**
     * Clears every marker, reopens the library dialog and restores the controls that navigate hid.
     * libraryFrg must already exist from a library tap; otherwise this step throws and the views
     * are not restored.
     */
    private fun goBackToLibrary() {
        try {
            googleMap!!.clear()
            libraryFrg!!.show(fragmentManager!!, "nav_library")
            showViews()
        } catch (e: Exception) {
        }
    }

    /**
     * False while a resize animation is running; moves during that time are not handled.
     */
    private var start = true

    /**
     * Drags the divider: on each move, the top half's height follows the raw finger Y, bounded to
     * 28–72 % of deviceHeight. With deviceHeight 2000 the accepted range is 560 to 1440 px, and
     * outside it the move is consumed without a change. Until deviceHeight is set, both bounds are
     * 0, so every move is ignored.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        try {
            val pointerYPosition = event.rawY.toInt()
            val eventAction = event.action

            when (eventAction and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_MOVE -> {

                    if (!start) {
                        return false
                    }
                    if (pointerYPosition < deviceHeight * 28 / 100) {
                        return true
                    } else if (pointerYPosition > deviceHeight * 72 / 100) {
                        return true
                    }
                    // A zero-duration animator applies the new height in one update; its start and
                    // end callbacks toggle start.
                    val topHalfHeightAnim = ValueAnimator.ofInt(topHalfLyt!!.measuredHeight, pointerYPosition)
                    topHalfHeightAnim.addUpdateListener { animation ->
                        val value = animation.animatedValue as Int
                        val layoutParams = topHalfLyt!!.layoutParams
                        layoutParams.height = value
                        topHalfLyt!!.layoutParams = layoutParams
                    }

                    topHalfHeightAnim.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            start = false
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            start = true
                        }

                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    topHalfHeightAnim.setDuration(0)
                    topHalfHeightAnim.start()
                }
            }
        } catch (e: Exception) {
        }
        // Every touch event on the divider is consumed, including down and up, so the following
        // moves keep arriving here.
        return true
    }

    /**
     * A panorama change ends the spinner that onCameraIdle showed. A location without links, or a
     * null location, shows the no-images text.
     */
    override fun onStreetViewPanoramaChange(streetViewPanoramaLocation: StreetViewPanoramaLocation?) {
        if (progressBar!!.visibility == View.VISIBLE) {
            progressBar!!.visibility = View.GONE
        }
        if (streetViewPanoramaLocation?.links != null) {
            noImageTxt!!.visibility = View.GONE
        } else {
            noImageTxt!!.visibility = View.VISIBLE
        }
    }

    /**
     * Forwards the panorama camera bearing to the arrow.
     */
    override fun onStreetViewPanoramaCameraChange(streetViewPanoramaCamera: StreetViewPanoramaCamera) {
        rotateStreetViewDirectionImg(streetViewPanoramaCamera.bearing)
    }

    /**
     * When the map stops, the center is sent for an address lookup, and the panorama moves to the
     * same center with the spinner shown until onStreetViewPanoramaChange fires.
     */
    override fun onCameraIdle() {
        try {
            // The pair is the center and the tag for the reply, which the observer's
            // GetAddressDualMapDone branch handles.
            val `object`: Array<Any?> = arrayOfNulls(2)
            `object`[0] = centerLatLang
            `object`[1] = Enums.LiveDataMsg.GetAddressDualMapDone
            mainActivity!!.scheduleTask(Enums.LiveDataMsg.GetAddress, `object`)
            if (streetViewPanorama != null) {
                if (noImageTxt!!.visibility == View.VISIBLE) {
                    noImageTxt!!.visibility = View.GONE
                }
                if (progressBar!!.visibility == View.GONE) {
                    progressBar!!.visibility = View.VISIBLE
                }
                streetViewPanorama!!.setPosition(centerLatLang!!)
            }
        } catch (e: Exception) {
        }
    }


    /**
     * Opens the session pin dialog or, in navigation mode, the navigated set dialog. Returning
     * false also lets the map run its default marker behaviour.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (!isDroppedPinInfoLytVisible) {
            mainActivity!!.commonUtility.showMarkerClickDialog(marker, droppedPinsInfo)
        } else {
            mainActivity!!.commonUtility.showDroppedMarkerClickDialog(marker, navigatePinsInfo)
        }
        return false
    }

    /**
     * Receives messages from the host activity's LiveData; only the four listed message types act,
     * and all others are ignored.
     */
    var taskInfoObserver: Observer<TaskInfo?> = Observer { info ->
        try {
            when (info!!.liveDataMsg) {
                // Replays the last camera position to redraw the scale in the new unit; before any
                // camera change the !! throws and nothing is updated.
                Enums.LiveDataMsg.UpdateUnits -> {
                    onCameraChange(savedCameraPosition!!)
                }

                Enums.LiveDataMsg.Navigate -> {
                    if (info.data is PinsInfo) {
                        navigate(info.data as PinsInfo)
                    }
                }

                // Removes every marker from the map and forgets the session pins.
                Enums.LiveDataMsg.RemovePinsFromMap -> {
                    if (googleMap == null) {
                        return@Observer
                    }
                    googleMap!!.clear()
                    droppedPinsInfo = PinsInfo()
                }

                // Only a String result is used. An empty one keeps the previous address shown and
                // hides the line only if nothing was shown before.
                Enums.LiveDataMsg.GetAddressDualMapDone -> {
                    if (info.data == null) {
                        return@Observer
                    }
                    if (info.data !is String) {
                        return@Observer
                    }
                    val fullAddress = info.data as String?
                    if (txtAddress == null) {
                        return@Observer
                    }
                    if (fullAddress!!.isNotEmpty()) {
                        txtAddress!!.text = fullAddress
                        txtAddress!!.visibility = View.VISIBLE
                    } else {
                        if (txtAddress!!.text.isEmpty()) {
                            txtAddress!!.visibility = View.GONE
                        }
                    }
                }

                else -> {}
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Enters navigation mode. Session pins are discarded first, even when the map or panorama is
     * not ready and the method returns early.
     */
    private fun navigate(navigatePinsInfo: PinsInfo) {
        try {
            droppedPinsInfo = PinsInfo()
            if (googleMap == null) {
                return
            }
            if (streetViewPanorama == null) {
                return
            }
            this.navigatePinsInfo = navigatePinsInfo
            isDroppedPinInfoLytVisible = true

            // Hides the normal controls, shows the navigation header, and draws one marker per pin
            // with the scaled pin icon and its address as title.
            hideViews()
            googleMap!!.clear()
            val pinInfoArrayList: ArrayList<PinInfo> = navigatePinsInfo.dropPins
            var i = 0
            // length is the last index, so the loop covers 0 to size-1. With an empty list nothing
            // is drawn, the camera stays put and the header keeps its old text.
            val length = pinInfoArrayList.size - 1
            while (i <= length) {
                val info: PinInfo = pinInfoArrayList.get(i)
                val position = LatLng(info.lat, info.lng)
                val markerOption = MarkerOptions()
                markerOption.position(position)
                markerOption.draggable(false)
                markerOption.title(info.address)

                val drawable: Drawable = resources.getDrawable(R.drawable.speedometer_pin_icon)
                val b = (drawable as BitmapDrawable).bitmap
                val w =  mainActivity!!.resources.getDimensionPixelSize(R.dimen.pin_width)
                val h =  mainActivity!!.resources.getDimensionPixelSize(R.dimen.pin_height)
                val resizedBitmap = Bitmap.createScaledBitmap(b,w, h, false)

                markerOption.icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap))

                marker = googleMap!!.addMarker(markerOption)
                marker!!.showInfoWindow()
                // Only the last pin centers the camera, at zoom 16.
                if (i == pinInfoArrayList.size - 1) {
                    googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16f))
                }
                setNavigatedPinInfo(navigatePinsInfo)
                i++
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Last marker added, by navigate or by dropPin; its info window is opened right after it is
     * added.
     */
    private var marker: Marker? = null

    /**
     * The header shows the set's name or, when there is none, its date from convertLongToDate,
     * using entry 0 or 1 according to the date format setting.
     */
    private fun setNavigatedPinInfo(navigatePinsInfo: PinsInfo) {
        try {
            if (navigatePinsInfo.name == null) {
                var date = ""
                if (mainActivity!!.configSettings.dateFormat == mainActivity!!.resources.getString(R.string.monthDayDate)) {
                    date = mainActivity!!.methods.convertLongToDate(navigatePinsInfo.date)[0]
                    navigatedPinName!!.text = date
                } else {
                    date = mainActivity!!.methods.convertLongToDate(navigatePinsInfo.date)[1]
                    navigatedPinName!!.text = date
                }
            } else {
                navigatedPinName!!.text = navigatePinsInfo.name
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The controls go INVISIBLE, so they keep their space in the layout, and the navigation header
     * becomes visible; showViews reverses each of these settings.
     */
    private fun hideViews() {
        try {
            libraryLyt!!.visibility = View.INVISIBLE
            settingsLyt!!.visibility = View.INVISIBLE
            locationInfoLyt!!.visibility = View.INVISIBLE
            setPinLyt!!.visibility = View.INVISIBLE
            searchLyt!!.visibility = View.INVISIBLE
            smsLyt!!.visibility = View.INVISIBLE
            navigatedPinLyt!!.visibility = View.VISIBLE
        } catch (e: Exception) {
        }
    }

    private fun showViews() {
        try {
            libraryLyt!!.visibility = View.VISIBLE
            settingsLyt!!.visibility = View.VISIBLE
            locationInfoLyt!!.visibility = View.VISIBLE
            setPinLyt!!.visibility = View.VISIBLE
            searchLyt!!.visibility = View.VISIBLE
            smsLyt!!.visibility = View.VISIBLE
            navigatedPinLyt!!.visibility = View.INVISIBLE
        } catch (e: Exception) {
        }
    }

    /**
     * The arrow shows the sum of both bearings. Example: with the map bearing stored as -30 and
     * the panorama turning from 0 to 90, the arrow animates from -30 to 60 over 200 ms and stays
     * there through fillAfter.
     */
    private fun rotateStreetViewDirectionImg(bearing: Float) {
        try {
            val displayBearing: Float = currentBearingStreetView + currentBearingGoogleMap
            val rotateAnimation = RotateAnimation(displayBearing, bearing + currentBearingGoogleMap, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotateAnimation.duration = 200
            rotateAnimation.repeatCount = 0
            rotateAnimation.fillAfter = true
            directionImg!!.startAnimation(rotateAnimation)
            currentBearingStreetView = bearing
        } catch (e: Exception) {
        }
    }

    /**
     * Mirror of rotateStreetViewDirectionImg with the roles swapped; each method stores only its
     * own bearing after starting the animation.
     */
    private fun rotateGoogleMapDirectionImg(bearing: Float) {
        try {
            val displayBearing: Float = currentBearingGoogleMap + currentBearingStreetView
            val rotateAnimation = RotateAnimation(displayBearing, bearing + currentBearingStreetView, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotateAnimation.duration = 200
            rotateAnimation.repeatCount = 0
            rotateAnimation.fillAfter = true
            directionImg!!.startAnimation(rotateAnimation)
            currentBearingGoogleMap = bearing
        } catch (e: Exception) {
        }
    }

    /**
     * These public setters assume the views are bound; if called before onCreateView they throw,
     * since they have no catch.
     */
    fun setTxtAvgSpeed(speed: String?) {
        txtAvgSpeed!!.setText(speed)
    }

    fun setTxtMaxSpeed(maxSpeed: String?) {
        txtMaxSpeed!!.setText(maxSpeed)
    }

    fun setTxtAltitude(altitude: String?) {
        txtAltitude!!.setText(altitude)
    }

    /**
     * Converts with UnitConverter according to the app-wide metric flag and formats one decimal
     * with a US decimal point, so a converted 12.34 shows "12.3 KM/H" after the SPEED label.
     */
    fun setTxtSpeed(speed: Double) {
        if (SpeedometerAppManager.getInstance().isMetric) {
            val speedKmh = UnitConverter.mpsToKmh(speed)
            val speedText = String.format(Locale.US, "%.1f KM/H", speedKmh)
            txtSpeed!!.setText(getSpannableStringForSpeed(speedText))
        } else {
            val speedMph = UnitConverter.mpsToMph(speed)
            val speedText = String.format(Locale.US, "%.1f MPH", speedMph)
            txtSpeed!!.setText(getSpannableStringForSpeed(speedText))
        }
    }

    /**
     * Created by startTimer on each resume; stopTimer needs it.
     */
    private var handler: Handler? = null

    /**
     * Posts the first tick at once; each tick then reposts itself one second later until stopTimer
     * removes it.
     */
    private fun startTimer() {
        handler = Handler()
        handler!!.post(timerRunnable)
    }

    private fun stopTimer() {
        handler!!.removeCallbacks(timerRunnable)
    }

    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            updateTimes()
            handler!!.postDelayed(this, 1000)
        }
    }

    /**
     * Shows the time as hours, minutes and seconds in 24-hour form, and the date as day, short
     * month with a dot, and four-digit year.
     */
    private fun updateTimes() {
        val currentDate = Date()

        txtDate!!.text = dateFormat.format(currentDate)
        txtTime!!.text = timeFormat.format(currentDate)
    }

    /**
     * Drops a pin at the map center, titled with the address currently shown; it needs the map, a
     * shown address and centerLatLang.
     */
    private fun dropPin() {
        try {
            if (googleMap == null) {
                return
            }
            // A pin is dropped only while an address is shown.
            val address = txtAddress!!.text.toString()
            if (address == "") {
                mainActivity!!.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Your address is not determined.")
                return
            }
            val markerOption = MarkerOptions()
            markerOption.position(centerLatLang!!)
            markerOption.draggable(false)
            markerOption.title(address)
            // The pin drawable must be a bitmap drawable for the cast; it is scaled to the
            // pin_width and pin_height dimensions.
            val b = (resources.getDrawable(R.drawable.speedometer_pin_icon) as BitmapDrawable).bitmap
            val w = mainActivity!!.resources.getDimensionPixelSize(R.dimen.pin_width)
            val h = mainActivity!!.resources.getDimensionPixelSize(R.dimen.pin_height)
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(b, w, h, false)))
            marker = googleMap!!.addMarker(markerOption)
            marker!!.showInfoWindow()

            // Pins gather for the session; the set's address is the latest one.
            val dropPin = PinInfo()
            // The stored entry uses the same center as the marker above, so the marker and the
            // session record match.
            dropPin.lat = centerLatLang!!.latitude
            dropPin.lng = centerLatLang!!.longitude
            dropPin.address = address
            droppedPinsInfo.dropPins.add(dropPin)
            droppedPinsInfo.address = address
        } catch (e: Exception) {
        }
    }

}
