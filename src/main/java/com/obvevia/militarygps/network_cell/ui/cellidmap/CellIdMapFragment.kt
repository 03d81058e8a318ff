/*
 * Shows cell towers on a Google map around a chosen point and lets the user inspect, search for
 * and share a single cell. A device fix, a place chosen through autocomplete, a camera move or a
 * cell search leads to a call to setTowersByLocation. The view model answers through LiveData
 * observed in observData, and setTowersList and setMarkers then redraw the map from that answer.
 * Markers carry their CellClusterItem in the tag, so onMarkerClick and onMapClick can swap icons
 * and fill or clear the info panel through setCellInfoFromMarker. The compass, the clock loop and
 * location updates are started and stopped with the fragment lifecycle.
 */
package com.obvevia.militarygps.network_cell.ui.cellidmap

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.obvevia.militarygps.R
import com.obvevia.militarygps.network_cell.models.CellClusterItem
import com.obvevia.militarygps.network_cell.utils.CompassMagnetic
import com.obvevia.militarygps.network_cell.utils.Helper
import com.obvevia.militarygps.network_cell.utils.getGMTTime
import com.obvevia.militarygps.network_cell.utils.getMCCFromCountryLatLon
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

/**
 * The fragment itself implements the map's marker, click, camera and location callbacks, so
 * onMapReady registers this instance through setMapListeners and location() registers it with
 * LocationManager. Three coordinate pairs are kept apart: myLocation is the latest device fix,
 * requestLocation is the centre of the last tower request made from a fix, place, camera move or
 * search, and currentLocation is updated on each fix and at each camera idle.
 */
class CellIdMapFragment : Fragment(), OnMapReadyCallback, LocationListener, GoogleMap.OnMarkerClickListener,
    View.OnClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener,
    GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener {

    /**
     * Request code that requestPermissions sends with its location permission request.
     */
    private val LOCATION_PERMISSION_REQUEST_CODE = 100
    /**
     * Tags the place-autocomplete launch in mapSerach so that onActivityResult can pick out its
     * result.
     */
    private val AUTOCOMPLETE_REQUEST_CODE = 777
    private lateinit var cellTowerViewModel: CellIdMapViewModel
    /**
     * Holds the last non-empty tower list from the view model; an empty answer leaves both this
     * list and the drawn markers unchanged.
     */
    private var towersList: List<CellClusterItem> = listOf()
    /**
     * Holds the tower markers of the current drawing and is rebuilt by setMarkers; the "My
     * location" marker is not added here, so setMarkersVisibility never hides it.
     */
    private val markersList = ArrayList<Marker>()
    private var googleMap: GoogleMap? = null
    /**
     * Zoom threshold. At or above it onCameraIdle shows the towers and may refetch them, and below
     * it the tower markers are hidden; jumps to the device location use at least this zoom.
     */
    private var myCurrentZoomLevel: Float = 18f
    /**
     * Zoom at the last camera idle, reused when the camera is recentred so that a recentre keeps
     * the zoom the user chose.
     */
    private var changedZoomLevel: Float = 18f
    /**
     * Radius sent with each tower request. onCameraIdle compares half of it with a distance in
     * metres, so with 1000 a drift of more than 500 m triggers a refetch.
     */
    private var radius = 1000
    private var currentLocationLat: Double? = null
    private var currentLocationLon: Double? = null
    /**
     * Centre of the latest tower request. setMarkers animates the camera here with a non-null
     * assertion, so this must be set before any tower list is drawn.
     */
    private var requestLocationLat: Double? = null
    private var requestLocationLon: Double? = null
    private var myLocationLat: Double? = null
    private var myLocationLon: Double? = null
    private var isRulerVisible = true
    /**
     * Cleared by the first location fix, which then centres the map and loads towers once.
     */
    private var isFirstTime = true
    /**
     * When true the ruler shows the metric text; when false it shows the imperial text.
     */
    private var isMetricImperial = true
    /**
     * Tells apart the two MAP_TYPE_NORMAL steps of the cycle in mapTypeChange: styled when true
     * and unstyled when false.
     */
    private var isMapWithStyle = true
    /**
     * Ruler texts from getScale for both units, kept so the metric and imperial buttons can switch
     * units without measuring the map again.
     */
    private var unitMetricStr = ""
    private var unitImperialStr = ""
    /**
     * Marker currently drawn with a selected icon. onMarkerClick and onMapClick restore its normal
     * icon before dropping it.
     */
    private var choosenMarker: Marker? = null
    /**
     * Cell to draw with a selected icon the next time setMarkers runs. A search or a marker click
     * sets it, and a map click clears it.
     */
    private var searchedCell: CellClusterItem? = null
    /**
     * Country code sent with tower requests. It is 0 until the first fix resolves it through
     * getAddress, and onStart and mapMyCurrentLocation send whatever value it holds.
     */
    private var mcc: Int = 0
    /**
     * Set when markers were hidden because the camera went below the zoom threshold, so the next
     * idle at threshold zoom shows them again without a new request.
     */
    private var isLoadNewTowers: Boolean = false
    private var compassMagnetic: CompassMagnetic? = null
    /**
     * Text sent by shareInfo; setCellInfoFromMarker rebuilds it for the last displayed cell.
     */
    private var shareText = ""
    /**
     * One-shot flag. After a search, the next setMarkers call that draws the searched cell makes
     * that marker choosenMarker and clears the flag.
     */
    private var isSearchedTower = false
    /**
     * Activity-private preferences that hold the last fix as the strings lat and lon;
     * onLocationChanged writes them and onStart reads them.
     */
    private lateinit var sharedPref: SharedPreferences
    lateinit var mapFragment: SupportMapFragment
    /**
     * Main-looper handler that drives the clock runnable. It is created in onViewCreated, before
     * onResume first posts to it.
     */
    lateinit var mainHandler: Handler
    private lateinit var locationManager: LocationManager
    private lateinit var tel: TelephonyManager

    // Updates the time text views every second
    val runnable: Runnable = object : Runnable {
        // Reads three strings from getGMTTime and reposts itself every 1000 ms on mainHandler.
        // onResume starts the loop and onPause removes it, so the loop runs only between those two
        // calls.
        override fun run() {
            val gmtTime = getGMTTime()
            view!!.findViewById<TextView>(R.id.cell_id_map_locale_txt).setText(gmtTime[0])
            view!!.findViewById<TextView>(R.id.cell_id_map_gmt_txt).setText(gmtTime[1])
            view!!.findViewById<TextView>(R.id.cell_id_map_date_txt).setText(gmtTime[2])
            mainHandler.postDelayed(this, 1000)
        }
    }

    // Shows a zoom hint once the 3 second countdown finishes
    private val timerToast: CountDownTimer = object: CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}

        // Runs only when the three seconds pass without a cancel. onCameraIdle starts the timer
        // below the zoom threshold and cancels it once the zoom reaches the threshold, and onPause
        // also cancels it.
        override fun onFinish() {
            Toast.makeText(requireContext(), "Please zoom to see the com towers!", Toast.LENGTH_SHORT).show()
        }
    }

    // onCreateView() --------------------------------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so its LiveData
        // outlives a recreated view for as long as the fragment lives.
        cellTowerViewModel = ViewModelProviders.of(this).get(CellIdMapViewModel::class.java)
        return inflater.inflate(R.layout.network_cell_fragment_cell_id_map, container, false)
    }

    // onViewCreated() ---------------------------------------------------------------------------------
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Permissions are requested up front. The map and location setup below runs right away,
        // and location() returns without registering when neither location permission is granted
        // yet.
        Helper.requestAllPermissions(requireActivity())
        tel = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // The map arrives asynchronously in onMapReady, so googleMap stays null until then; the
        // callbacks that assert it non-null are only registered from onMapReady.
        mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // setListenersInViews uses requireView, which works here because the view has already been
        // created.
        setListenersInViews()
        location()

        mainHandler = Handler(Looper.getMainLooper())

        // When there is no activity, the elvis return skips the rest of the setup, including the
        // search toggle.
        sharedPref = activity?.getPreferences(Context.MODE_PRIVATE) ?: return

        val cellSerachToggleBtn = view.findViewById<ToggleButton>(R.id.cell_id_map_open_search_btn)

        // A checked toggle shows the search panel, and an unchecked one removes it from the layout
        // with GONE.
        cellSerachToggleBtn.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                requireView().findViewById<ConstraintLayout>(R.id.cell_id_map_search_layout).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.cell_id_map_search_layout).visibility = View.GONE
            }
        }

    }

    // onActivityCreated() ---------------------------------------------------------------------------------
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The observers need viewLifecycleOwner, which exists by now because the view is created
        // before this callback.
        observData()

        // The compass is built once per fragment instance and bound to the compass image; later
        // lifecycle calls only start and stop it.
        if (compassMagnetic == null) {
            compassMagnetic = CompassMagnetic(requireContext())
            compassMagnetic!!.setArrowImageView(requireView().findViewById(R.id.compassImg))
        }
        compassMagnetic!!.start()
    }

    //  onStart()------------------------------------------------------------------------
    override fun onStart() {
        // compassMagnetic is created in onActivityCreated, which runs before onStart, so the
        // non-null assertion holds on the first start.
        compassMagnetic!!.start()
        // The sentinel marks a missing preference. A tower request for the saved fix is made only
        // when both saved coordinates differ from it.
        val defaultValue = "defaultName"
        val locatioLat = sharedPref.getString("lat", defaultValue)
        val locatioLon = sharedPref.getString("lon", defaultValue)

        if (locatioLat != defaultValue && locatioLon != defaultValue) {
            if (locatioLat != null && locatioLon != null) {
                requestLocationLat = locatioLat.toDouble()
                requestLocationLon = locatioLon.toDouble()
                // onLocationChanged is the only place that assigns mcc, so on a first start this
                // request still carries 0.
                setTowersByLocation(mcc, requestLocationLat!!, requestLocationLon!!, radius)
            }
        }
        super.onStart()
    }

    // onResume() ------------------------------------------------------------------------
    override fun onResume() {
        compassMagnetic!!.start()
        mainHandler.post(runnable)
        // Updates are requested again on every resume because onPause and onStop remove them.
        location()
        super.onResume()
    }

    // onStop() ------------------------------------------------------------------------
    override fun onStop() {
        compassMagnetic!!.stop()
        locationManager.removeUpdates(this)
        super.onStop()
    }

    // onPause() ------------------------------------------------------------------------
    override fun onPause() {
        compassMagnetic!!.stop()
        mainHandler.removeCallbacks(runnable)
        // Cancelling here keeps the zoom hint from appearing after the fragment leaves the
        // foreground.
        timerToast.cancel()
        locationManager.removeUpdates(this)
        super.onPause()
    }

    // observData() ---------------------------------------------------------------------------------
    private fun observData() {
        // Only a non-empty list replaces towersList. choosenMarker is dropped because setMarkers
        // clears the map, which removes the old marker object from it.
        cellTowerViewModel.towersList.observe(viewLifecycleOwner, Observer { t ->
            if (t!!.size > 0) {
                towersList = t
                choosenMarker = null
                setTowersList(towersList)
            }
        })
        // A search answer recentres on its first result. That result becomes the request point and
        // searchedCell, so setMarkers highlights it, the form is emptied, and the towers around it
        // are fetched with its own mcc. isSearchedTower is set last, so the next redraw makes the
        // highlighted marker choosenMarker.
        cellTowerViewModel.cellSearchResult.observe(viewLifecycleOwner, Observer { t ->
            if (t!!.size > 0) {
                requestLocationLat = t[0].lat
                requestLocationLon = t[0].lon
                setTowersList(t)
                searchedCell = t[0]
                // moveCamera jumps without animation, using the zoom from the last camera idle.
                googleMap!!.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(t[0].lat!!, t[0].lon!!),
                        changedZoomLevel
                    )
                )
                requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_mcc_edittext).setText("")
                requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_mnc_edittext).setText("")
                requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_lac_edittext).setText("")
                requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_cellid_edittext).setText("")
                setTowersByLocation(t[0].mcc!!, t[0].lat!!, t[0].lon!!, radius)
                isSearchedTower = true
            } else {
                // An empty result list means no match, and the map and its markers are left as
                // they are.
                Toast.makeText(requireContext(), "Cell not found!", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // Listeners of views -------------------------------------------------------------------------------
    fun setListenersInViews() {
        // Every button routes to onClick, which dispatches on the view id.
        requireView().findViewById<ImageButton>(R.id.cell_id_map_map_search_btn).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.cell_id_map_map_ruler_btn).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.cell_id_map_map_type_btn).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.cell_id_map_map_in_btn).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.cell_id_map_map_out_btn).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.cell_id_map_map_curr_location_btn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.cell_id_map_search_layout_search_btn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.cell_id_map_metric_btn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.cell_id_map_imperial_btn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.cell_id_map_share_btn).setOnClickListener(this)

    }

    // Location -----------------------------------------------
    private fun location() {
        // Initialize the location manager and request location updates
        locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Updates are requested only if fine or coarse location is granted. With neither, the
        // method returns and no fix arrives until a later call finds a permission.
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        // Both the GPS and the network provider feed onLocationChanged with 0 ms and 0 m minimums,
        // so fixes from either provider arrive as fast as the provider produces them.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            0L,
            0f, this
        )
        locationManager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER,
            0L,
            0f, this
        )
    }

    /**
     * Pass-through to the view model. The answer comes back through towersList in observData, not
     * as a return value.
     */
    fun setTowersByLocation(mcc: Int, lat: Double, lon: Double, radius: Int) {
        cellTowerViewModel.getTowersByLoaction(mcc, lat, lon, radius)
    }

    /**
     * The answer arrives through cellSearchResult in observData.
     */
    fun shearchCell(mcc: Int, net: Int, area: Int, cell: Int) {
        cellTowerViewModel.cellSearch(mcc, net, area, cell)
    }

    // onClick() ----------------------------------------------------------------------------------------
    override fun onClick(currentView: View) {
        when (currentView.id) {
            R.id.cell_id_map_map_ruler_btn -> {
                mapRuler()
            }
            R.id.cell_id_map_map_search_btn -> {
                mapSerach()
            }
            R.id.cell_id_map_map_type_btn -> {
                mapTypeChange()
            }
            R.id.cell_id_map_map_in_btn -> {
                mapZoonIn()
            }
            R.id.cell_id_map_map_out_btn -> {
                mapZoomOut()
            }
            R.id.cell_id_map_map_curr_location_btn -> {
                mapMyCurrentLocation()
            }
            R.id.cell_id_map_search_layout_search_btn -> {
                searchCurrentCell()
            }
            R.id.cell_id_map_metric_btn -> {
                metricChecked()
            }
            R.id.cell_id_map_imperial_btn -> {
                imperialChecked()
            }
            R.id.cell_id_map_share_btn -> {
                shareInfo()
            }
        }
    }

    /**
     * Shares the text that setCellInfoFromMarker last built, through the system chooser.
     */
    fun shareInfo() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        startActivity(Intent.createChooser(shareIntent, "Share via"))
    }

    /**
     * Only swaps the button colours and shows the metric text already computed; getScale keeps
     * both texts current at each camera idle.
     */
    fun metricChecked() {
        isMetricImperial = true
        requireView().findViewById<Button>(R.id.cell_id_map_metric_btn)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        requireView().findViewById<Button>(R.id.cell_id_map_imperial_btn)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.textColor))
        requireView().findViewById<TextView>(R.id.cell_id_map_unit_txt).setText(unitMetricStr)
    }

    fun imperialChecked() {
        isMetricImperial = false
        requireView().findViewById<Button>(R.id.cell_id_map_metric_btn)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.textColor))
        requireView().findViewById<Button>(R.id.cell_id_map_imperial_btn)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        requireView().findViewById<TextView>(R.id.cell_id_map_unit_txt).setText(unitImperialStr)
    }

    /**
     * All four fields must be non-empty. Each field is then read again and parsed with toInt, so
     * each must hold a decimal integer within Int range.
     */
    fun searchCurrentCell() {
        var editTextMcc = requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_mcc_edittext).text.toString()
        var editTextMnc = requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_mnc_edittext).text.toString()
        var editTextLac = requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_lac_edittext).text.toString()
        var editTextCellId = requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_cellid_edittext).text.toString()

        if (editTextMcc == "" || editTextMnc == "" || editTextLac == "" || editTextCellId == "") {
            Toast.makeText(requireContext(), "Please fill all fildes!", Toast.LENGTH_SHORT).show()
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.cell_id_map_search_layout).visibility = View.GONE
            // Hides the keyboard using the window token of the fragment's view before the search
            // is sent.
            val imm: InputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0)
            val mcc = requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_mcc_edittext).text.toString()
                .toInt()
            val mnc = requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_mnc_edittext).text.toString()
                .toInt()
            val lac = requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_lac_edittext).text.toString()
                .toInt()
            val cellId = requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_cellid_edittext).text.toString()
                .toInt()
            shearchCell(mcc, mnc, lac, cellId)
        }

    }

    /**
     * Place.Field.values() asks the autocomplete widget for every place field, although
     * onActivityResult reads only latLng.
     */
    fun mapSerach() {
        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        val fields = Place.Field.values().toList()

        // Start the autocomplete intent.
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
            .build(requireActivity())
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed autocomplete results are ignored. The chosen place becomes the
        // request point, and getAddress looks up the mcc for its country before the towers are
        // fetched.
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val place = Autocomplete.getPlaceFromIntent(data!!)
            requestLocationLat = place.latLng!!.latitude
            requestLocationLon = place.latLng!!.longitude
            val address = getAddress(requestLocationLat!!, requestLocationLon!!)
            setTowersByLocation(address, requestLocationLat!!, requestLocationLon!!, radius)
            isLoadNewTowers = false
        }
    }

    /**
     * Toggles the ruler image and its unit text together; isRulerVisible mirrors their visibility.
     */
    fun mapRuler() {
        if (isRulerVisible) {
            isRulerVisible = false
            requireView().findViewById<ImageView>(R.id.cell_id_map_ruler_iw).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.cell_id_map_unit_txt).visibility = View.INVISIBLE
        } else {
            isRulerVisible = true
            requireView().findViewById<ImageView>(R.id.cell_id_map_ruler_iw).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.cell_id_map_unit_txt).visibility = View.VISIBLE
        }
    }
    
    /**
     * Cycles through styled normal, plain normal, satellite, terrain, hybrid and back to styled
     * normal. Both normal steps share MAP_TYPE_NORMAL, so isMapWithStyle tells them apart. A map
     * type outside these four leaves the map as it is.
     */
    fun mapTypeChange() {
        googleMap?.let {
            when (it.mapType) {
                GoogleMap.MAP_TYPE_NORMAL -> {
                    if (isMapWithStyle) {
                        isMapWithStyle = false
                        googleMap!!.setMapStyle(null)
                        googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    } else {
                        googleMap!!.mapType =
                            GoogleMap.MAP_TYPE_SATELLITE
                    }
                }
                GoogleMap.MAP_TYPE_SATELLITE -> {
                    googleMap!!.mapType = GoogleMap.MAP_TYPE_TERRAIN
                }
                GoogleMap.MAP_TYPE_TERRAIN -> {
                    googleMap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                }
                GoogleMap.MAP_TYPE_HYBRID -> {
                    googleMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireActivity(), R.raw.network_cell_map_style))
                    googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    isMapWithStyle = true
                }
            }
        }
    }

    /**
     * Steps one zoom level up from the current camera zoom; onCameraIdle then applies the
     * threshold rules to the new zoom.
     */
    fun mapZoonIn() {
        googleMap?.let {
            googleMap!!.animateCamera(
                CameraUpdateFactory.zoomTo(
                    it.cameraPosition.zoom + 1f
                )
            )
        }
    }

    /**
     * Steps one level down. For example, going from 18 to 17 makes the next onCameraIdle hide the
     * tower markers and start the hint timer.
     */
    fun mapZoomOut() {
        googleMap?.let {
            googleMap!!.animateCamera(
                CameraUpdateFactory.zoomTo(
                    it.cameraPosition.zoom - 1f
                )
            )
        }
    }
    
    /**
     * Needs a device fix and a ready map. It fetches towers around the fix and recentres at the
     * last idle zoom, raised to 18 if lower: 15 becomes 18, while 20 stays 20.
     */
    fun mapMyCurrentLocation() {
        if (myLocationLat != null && myLocationLon != null && googleMap != null) {
            val currentLocation = LatLng(myLocationLat!!, myLocationLon!!)
            setTowersByLocation(mcc, myLocationLat!!, myLocationLon!!, radius)
            if (changedZoomLevel < myCurrentZoomLevel) {
                changedZoomLevel = myCurrentZoomLevel
            }
            googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, changedZoomLevel))
        }
    }

    //check if required permissions are granted
    private fun checkPermissions(): Boolean {
        return (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(
            requireContext(),
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(
            requireContext(),
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED);
    }

    //request required permissions
    private fun requestPermissions() {
        ActivityCompat.requestPermissions(
            requireActivity(),
            arrayOf(
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ),
            LOCATION_PERMISSION_REQUEST_CODE
        );
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == Helper.ALL_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                requestCode != Helper.READ_STATE_PERMISSION_REQUEST_CODE) {
                if (requestCode == Helper.LOCATION_PERMISSION_REQUEST_CODE) {
                    if (myLocationLat != null && myLocationLon != null) {
                        if (isFirstTime) {
                            isFirstTime = false
                        }
                        isFirstTime = false
                        showMyLocation(LatLng(myLocationLat!!, myLocationLon!!), myCurrentZoomLevel)
                        requestLocationLat = myLocationLat!!
                        requestLocationLon = myLocationLon!!
                        setTowersByLocation(mcc, requestLocationLat!!, requestLocationLon!!, radius)

                    }
                } else if (requestCode == Helper.ALL_PERMISSIONS_REQUEST_CODE) {

                }
            }
        }
    }
    
    /**
     * Redraws everything. It clears the map and markersList, adds the "My location" marker when
     * there is a fix, animates to the request point, then adds one tower marker per item. A
     * missing map or an empty list returns before anything is cleared.
     */
    fun setMarkers(towers: List<CellClusterItem>) {
        if (googleMap == null || towers.size == 0) {
            return
        }
        googleMap!!.clear()
        markersList.clear()
        if (myLocationLat != null && myLocationLon != null) {
            googleMap!!.addMarker(
                MarkerOptions().position(
                    LatLng(
                        myLocationLat!!,
                        myLocationLon!!
                    )
                ).title("My location")
                    .icon(
                        BitmapDescriptorFactory.fromResource(
                            R.drawable.network_cell_current_loc
                        )
                    )
            )
        }

        showMyLocation(LatLng(requestLocationLat!!, requestLocationLon!!), changedZoomLevel)

        for (i in 0..towers.size - 1) {
            var markerIcon = R.drawable.network_cell_none_marker
            val cellLat = towers.get(i).lat!!
            val cellLon = towers.get(i).lon!!
            val cellLocation = LatLng(cellLat, cellLon)
            // A tower counts as the searched one when its cell, lat and area match searchedCell.
            // Its radio string then picks the selected icon, and an unknown radio gets the plain
            // none marker.
            if (searchedCell != null && searchedCell!!.cell == towers.get(i).cell && searchedCell!!.lat == towers.get(i).lat && searchedCell!!.area == towers.get(
                    i
                ).area
            ) {
                markerIcon = when (towers.get(i).radio) {
                    "GSM" -> R.drawable.network_cell_selected_g_marker
                    "CDMA" -> R.drawable.network_cell_selected_c_marker
                    "LTE" -> R.drawable.network_cell_selected_l_marker
                    "UMTS" -> R.drawable.network_cell_selected_u_marker
                    else -> R.drawable.network_cell_none_marker
                }
                // The matching cell refills the info panel after setTowersList has blanked it, so
                // a redraw keeps the selected cell's details on screen.
                setCellInfoFromMarker(towers.get(i))
                val marker = googleMap!!.addMarker(
                    MarkerOptions().position(cellLocation)
                        .title(markerIcon.toString())
                        .icon(
                            BitmapDescriptorFactory.fromResource(
                                markerIcon
                            )
                        )
                )
                // The tag carries the tower item so onMarkerClick can read it back; the "My
                // location" marker has no tag, which is how the two are told apart.
                marker!!.tag = towers.get(i)
                markersList.add(marker)
                // Consumes the one-shot flag set by the search observer, so only the first redraw
                // after a search makes this marker choosenMarker.
                if (isSearchedTower) {
                    isSearchedTower = false
                    choosenMarker = marker!!
                }
            } else {
                // Every other tower gets the unselected icon for its radio type.
                markerIcon = when (towers.get(i).radio) {
                    "GSM" -> R.drawable.network_cell_g_marker
                    "CDMA" -> R.drawable.network_cell_c_marker
                    "LTE" -> R.drawable.network_cell_l_marker
                    "UMTS" -> R.drawable.network_cell_u_marker
                    else -> R.drawable.network_cell_none_marker
                }
                val marker = googleMap!!.addMarker(
                    MarkerOptions().position(cellLocation)
                        .title(markerIcon.toString())
                        .icon(
                            BitmapDescriptorFactory.fromResource(
                                markerIcon
                            )
                        )
                )
                marker!!.tag = towers.get(i)
                markersList.add(marker)
            }
        }

    }

    /**
     * Animates rather than jumps, and does nothing while the map is null.
     */
    fun showMyLocation(myLocation: LatLng, zoomLevel: Float) {
        googleMap?.let {
            it.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel))
        }
    }

    /**
     * Applies the raw style resource, which matches the styled-normal state that isMapWithStyle
     * starts in, then registers the map callbacks.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        googleMap.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(
                requireActivity(),
                R.raw.network_cell_map_style
            )
        )
        setMapListeners()
    }

    /**
     * Every fix updates myLocation and currentLocation and overwrites the saved lat and lon;
     * commit writes the preferences synchronously.
     */
    override fun onLocationChanged(location: Location) {
        myLocationLat = location.latitude
        myLocationLon = location.longitude

        if (sharedPref.getString("lat", "a") != "a") {
            if (location.latitude != sharedPref.getString("lat", "a")!!.toDouble() &&
                location.longitude != sharedPref.getString("lon", "a")!!.toDouble()) {

            }
        }

        with(sharedPref.edit()) {
            putString("lat", location.latitude.toString())
            putString("lon", location.longitude.toString())
            commit()
        }

        currentLocationLat = myLocationLat
        currentLocationLon = myLocationLon
        // Only the first fix centres the view. It becomes the request point, its country decides
        // mcc for later requests, towers are fetched, and the camera zooms to at least 18.
        if (isFirstTime) {
            isFirstTime = false
            requestLocationLat = myLocationLat
            requestLocationLon = myLocationLon
            mcc = getAddress(requestLocationLat!!, requestLocationLon!!)
            setTowersByLocation(mcc, requestLocationLat!!, requestLocationLon!!, radius)
            if (changedZoomLevel < myCurrentZoomLevel) {
                changedZoomLevel = myCurrentZoomLevel
            }
            showMyLocation(LatLng(location.latitude, location.longitude), changedZoomLevel)
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    /**
     * Deselects the previous marker by restoring its radio icon, then selects the clicked one.
     * Returning false for an untagged marker such as "My location" leaves the click to the map's
     * default handling; returning true for a tower suppresses that handling.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (choosenMarker != null && choosenMarker != marker ) {
            val markerIcon = when ((choosenMarker!!.tag as? CellClusterItem)?.radio) {
                "GSM" -> R.drawable.network_cell_g_marker
                "CDMA" -> R.drawable.network_cell_c_marker
                "LTE" -> R.drawable.network_cell_l_marker
                "UMTS" -> R.drawable.network_cell_u_marker
                else -> R.drawable.network_cell_none_marker
            }
            choosenMarker!!.setIcon(BitmapDescriptorFactory.fromResource(markerIcon))
            choosenMarker = null
        }
        val item = marker.tag as? CellClusterItem ?: return false
        setCellInfoFromMarker(item)
        val cellLocation = item.lat?.let {
            item.lon?.let { lon ->
                LatLng(
                    it,
                    lon
                )
            }
        }
        // cellLocation is null when the item lacks lat or lon, so tower items must carry both
        // coordinates.
        showMyLocation(cellLocation!!, changedZoomLevel)
        // searchedCell is set so that the next setMarkers redraw keeps this tower highlighted.
        searchedCell = item
        val markerIcon = when (item.radio) {
            "GSM" -> R.drawable.network_cell_selected_g_marker
            "CDMA" -> R.drawable.network_cell_selected_c_marker
            "LTE" -> R.drawable.network_cell_selected_l_marker
            "UMTS" -> R.drawable.network_cell_selected_u_marker
            else -> R.drawable.network_cell_none_marker
        }
        marker.setIcon(BitmapDescriptorFactory.fromResource(markerIcon))
        choosenMarker = marker
        return true
    }

    override fun onInfoWindowClick(marker: Marker) {
    }

    /**
     * Runs after every camera settle. It refreshes the ruler, then compares the camera target with
     * the last request point. Example with radius 1000 at zoom 18: a target 600 m away is past 500
     * m and triggers a new request around it, while one 300 m away only re-shows markers hidden
     * earlier. At zoom 17 the markers are hidden instead.
     */
    override fun onCameraIdle() {
        currentLocationLat = googleMap!!.getCameraPosition().target.latitude
        currentLocationLon = googleMap!!.getCameraPosition().target.longitude
        getScale()

        // Without a request point the distance stays 0, so this idle makes no new request.
        var distanceByMeter: Double = 0.0
        if (requestLocationLat != null && requestLocationLon != null) {
            // distance returns kilometres for the unit K, and the product turns them into metres.
            distanceByMeter = distance(
                currentLocationLat!!,
                currentLocationLon!!,
                requestLocationLat!!,
                requestLocationLon!!,
                "K"
            ) * 1000 // meters
        }
        // Stored so that later recentres reuse the user's zoom.
        changedZoomLevel = googleMap!!.cameraPosition.zoom
        if (googleMap!!.cameraPosition.zoom >= myCurrentZoomLevel) {
            timerToast.cancel()

            if (distanceByMeter > radius * 0.5) {
                requestLocationLat = googleMap!!.getCameraPosition().target.latitude
                requestLocationLon = googleMap!!.getCameraPosition().target.longitude
                val address = getAddress(requestLocationLat!!, requestLocationLon!!)
                setTowersByLocation(address, requestLocationLat!!, requestLocationLon!!, radius)
                isLoadNewTowers = false
            } else {
                if (isLoadNewTowers) {
                    isLoadNewTowers = false
                    setMarkersVisibility(true)
                }
            }
        } else {
            // isLoadNewTowers records the hiding, so coming back to the threshold shows the
            // markers again.
            setMarkersVisibility(false)
            isLoadNewTowers = true
            timerToast.start()

        }

    }

    /**
     * Clears the selection. It hides the info panel and share button, shows the hint text, forgets
     * searchedCell and restores the highlighted marker's normal icon.
     */
    override fun onMapClick(latLng: LatLng) {
        requireView().findViewById<ConstraintLayout>(R.id.cell_id_map_current_cell_layout).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.cell_id_map_cell_logo_iw).setImageResource(R.drawable.network_cell_none_marker)
        requireView().findViewById<ImageView>(R.id.cell_id_map_selected_iw).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.cell_id_map_push_on_txt).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.cell_id_map_share_btn).visibility = View.INVISIBLE
        searchedCell = null
        if (choosenMarker != null) {
            val markerIcon = when ((choosenMarker!!.tag as? CellClusterItem)?.radio) {
                "GSM" -> R.drawable.network_cell_g_marker
                "CDMA" -> R.drawable.network_cell_c_marker
                "LTE" -> R.drawable.network_cell_l_marker
                "UMTS" -> R.drawable.network_cell_u_marker
                else -> R.drawable.network_cell_none_marker
            }
            choosenMarker!!.setIcon(BitmapDescriptorFactory.fromResource(markerIcon))
            choosenMarker = null
        }
    }

    override fun onCameraMoveStarted(reason: Int) {

    }

    override fun onCameraMove() {

    }

    /**
     * Measures the visible map between the midpoints of its left and right edges and of its top
     * and bottom edges, and writes the ruler text in both units.
     */
    fun getScale() {
        val visibleRegion: VisibleRegion = googleMap!!.projection.visibleRegion
        val farRight = visibleRegion.farRight
        val farLeft = visibleRegion.farLeft
        val nearRight = visibleRegion.nearRight
        val nearLeft = visibleRegion.nearLeft
        var distanceWidth = FloatArray(2)
        val middleRightLat = (farRight.latitude + nearRight.latitude) / 2
        val middleRightLon = (farRight.longitude + nearRight.longitude) / 2
        val middleLeftLat = (farLeft.latitude + nearLeft.latitude) / 2
        val middleLeftLon = (farLeft.longitude + nearLeft.longitude) / 2
        // distanceBetween writes the distance in metres into index 0, which is the only index read
        // here.
        Location.distanceBetween(
            middleRightLat, middleRightLon,
            middleLeftLat, middleLeftLon, distanceWidth
        )
        var distanceHeight = FloatArray(2)
        val topMiddleLat = (farRight.latitude + farLeft.latitude) / 2
        val topMiddleLon = (farRight.longitude + farLeft.longitude) / 2
        val bottomMiddleLat = (nearRight.latitude + nearLeft.latitude) / 2
        val bottomMiddleLon = (nearRight.longitude + nearLeft.longitude) / 2
        Location.distanceBetween(
            topMiddleLat, topMiddleLon,
            bottomMiddleLat, bottomMiddleLon, distanceHeight
        )
        // Example: a visible width of 2000 m and a height of 3500 m give 3500 / 5 = 700, shown as
        // 700M. At 3.28084 ft per metre that is 2296.588, shown as 2296Ft.
        val maxDistance =
            (if (distanceWidth[0] > distanceHeight[0]) distanceWidth[0] else distanceHeight[0]) / 5
        unitMetricStr = maxDistance.toString()
        // Digits after the decimal point are cut off, not rounded. So 999.9 shows as 999M, exactly
        // 1000 stays 1000M, and 1200 shows as 1Km because the integer division drops the
        // remainder.
        if (unitMetricStr.contains(".")) {
            val idx = unitMetricStr.indexOf(".")
            val strDis = unitMetricStr.substring(0, idx)
            if (strDis.toInt() > 1000) {
                unitMetricStr = strDis.toInt().div(1000).toString() + "Km"
            } else {
                unitMetricStr = strDis + "M"
            }
        }

        unitImperialStr = (maxDistance * 3.28084).toString()
        if (unitImperialStr.contains(".")) {
            val idx = unitImperialStr.indexOf(".")
            val strDis = unitImperialStr.substring(0, idx)
            // There are 5280 feet in a mile. Values up to 5280 stay in feet, and larger ones show
            // whole miles, so 7000 ft becomes 1Mi.
            if (strDis.toInt() > 5280) {
                unitImperialStr = strDis.toInt().div(5280).toString() + "Mi"
            } else {
                unitImperialStr = strDis + "Ft"
            }
        }

        if (isMetricImperial) {
            requireView().findViewById<TextView>(R.id.cell_id_map_unit_txt).setText(unitMetricStr)
        } else {
            requireView().findViewById<TextView>(R.id.cell_id_map_unit_txt).setText(unitImperialStr)
        }

    }

    private fun formatNumber(distance: Double): String {
        var suffix = "m";
        var newDistance = distance

        if (newDistance < 1) {
            suffix = "mm";
            newDistance *= 1000;
        } else if (newDistance > 1000) {
            suffix = "km";
            newDistance /= 1000;
        }
        return "%4.3f%s".format(newDistance, suffix);
    }

    /**
     * Registers this fragment for the camera idle, camera move, marker click, info window click
     * and map click callbacks.
     */
    private fun setMapListeners() {
        googleMap!!.setOnCameraIdleListener(this)
        googleMap!!.setOnMarkerClickListener(this)
        googleMap!!.setOnInfoWindowClickListener(this)
        googleMap!!.setOnMapClickListener(this)
        googleMap!!.setOnCameraIdleListener(this)
        googleMap!!.setOnCameraMoveListener(this)
        googleMap!!.setOnMapClickListener(this)
    }

    /**
     * Blanks the info panel before the redraw; setMarkers fills it again if the searched cell is
     * in the list.
     */
    private fun setTowersList(towers: List<CellClusterItem>) {

        requireView().findViewById<ConstraintLayout>(R.id.cell_id_map_current_cell_layout).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.cell_id_map_cell_logo_iw).setImageResource(R.drawable.network_cell_none_marker)
        requireView().findViewById<ImageView>(R.id.cell_id_map_selected_iw).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.cell_id_map_push_on_txt).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.cell_id_map_share_btn).visibility = View.INVISIBLE

        googleMap?.clear()
        setMarkers(towers)
    }

    /**
     * Fills the info panel from one tower and builds shareText from the same values. The
     * coordinates use %.6f with Locale.US, so the decimal separator is a dot whatever the device
     * locale.
     */
    fun setCellInfoFromMarker(cell: CellClusterItem) {
        requireView().findViewById<ConstraintLayout>(R.id.cell_id_map_current_cell_layout).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.cell_id_map_cell_logo_iw).setImageResource(R.drawable.network_cell_l_marker)
        requireView().findViewById<ImageView>(R.id.cell_id_map_selected_iw).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.cell_id_map_push_on_txt).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.cell_id_map_share_btn).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.cell_id_map_mcc_info_txt).setText(cell.mcc.toString())
        requireView().findViewById<TextView>(R.id.cell_id_map_mnc_info_txt).setText(cell.net.toString())
        requireView().findViewById<TextView>(R.id.cell_id_map_lac_info_txt).setText(cell.area.toString())
        requireView().findViewById<TextView>(R.id.cell_id_map_cid_info_txt).setText(cell.cell.toString())
        requireView().findViewById<TextView>(R.id.cell_id_map_cid_radiotype_txt).setText(cell.radio)
        requireView().findViewById<TextView>(R.id.cell_id_map_lat_info_txt).setText(String.format(Locale.US,"%.6f", cell.lat))
        requireView().findViewById<TextView>(R.id.cel_id_map_long_info_txt).setText(String.format(Locale.US,"%.6f", cell.lon))
        requireView().findViewById<TextView>(R.id.cell_id_map_range_info_txt).setText(cell.range.toString())
        requireView().findViewById<TextView>(R.id.cell_id_map_measurements_txt).setText(cell.samples.toString() + " measurements")
        // SimpleDateFormat.format accepts a Date or a Number of epoch milliseconds, so created
        // must be one of these or the call throws IllegalArgumentException.
        val dateFormat = SimpleDateFormat("y-LL-dd E HH:mm:ss Z")
        requireView().findViewById<TextView>(R.id.cell_id_map_created_info_txt).setText(dateFormat.format(cell.created))
        // Here an unknown radio type falls back to the LTE icon, while the map markers use the
        // none marker.
        val markerIcon = when (cell.radio) {
            "GSM" -> R.drawable.network_cell_g_marker
            "CDMA" -> R.drawable.network_cell_c_marker
            "LTE" -> R.drawable.network_cell_l_marker
            "UMTS" -> R.drawable.network_cell_u_marker
            else -> R.drawable.network_cell_l_marker
        }
        requireView().findViewById<ImageView>(R.id.cell_id_map_cell_logo_iw).setImageResource(markerIcon)
        requireView().findViewById<ImageView>(R.id.cell_id_map_selected_iw).visibility = View.VISIBLE
        var cellMccStr = cell.mcc.toString()
        var cellMncStr = cell.net.toString()
        var cellLacStr = cell.area.toString()
        var cellIdStr = cell.cell.toString()
        var radioTypeStr = cell.radio.toString()
        var latStr = String.format(Locale.US,"%.6f", cell.lat)
        var longStr = String.format(Locale.US,"%.6f", cell.lon)

        shareText = "MCC:" + cellMccStr + " MNC:" + cellMncStr + " LAC:" + cellLacStr + " CID:" + cellIdStr + " Radio Type:" + radioTypeStr + " Lat:" + latStr + " Long:" + longStr + " Range:" + cell.range + " " + cell.samples + " measurements Created:" + dateFormat.format(cell.created)
    }

    // distance() -------------------------------------------------------------------------------------
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double, unit: String): Double {
        return if ((lat1 == lat2) && (lon1 == lon2)) {
            0.0
        } else {
            // Spherical law of cosines. The central angle in degrees times 60 gives nautical
            // miles, and times 1.1515 gives statute miles; K converts to kilometres, N to nautical
            // miles, and any other unit returns miles. Example: two points one degree of latitude
            // apart on one meridian give acos(cos 1°) = 1°, which is 69.09 miles or 111.19 km.
            val theta = lon1 - lon2
            var dist = sin(Math.toRadians(lat1))
            dist = dist * sin(Math.toRadians(lat2))
            dist = dist + (cos(Math.toRadians(lat1))
                    * cos(
                Math.toRadians(
                    lat2
                )
            )
                    * cos(Math.toRadians(theta)))
            dist = acos(dist)
            dist = Math.toDegrees(dist)
            dist = dist * 60 * 1.1515
            if (unit == "K") {
                dist *= 1.609344
            } else if (unit == "N") {
                dist *= 0.8684
            }
            dist
        }
    }

    /**
     * Affects only the tower markers in markersList, so the "My location" marker stays visible.
     */
    private fun setMarkersVisibility(visibility: Boolean) {
        for (i in 0..markersList.size - 1) {
            markersList.get(i).setVisible(visibility)
        }
    }

    /**
     * Reverse-geocodes one result and maps its upper-cased country code through
     * getMCCFromCountryLatLon. Any exception, including a null or empty result list or a geocoder
     * failure, shows the message as a toast and returns the fixed fallback 283.
     */
    fun getAddress(lat: Double, lng: Double) : Int {
        val geocoder = Geocoder(requireContext(), Locale.getDefault())
        try {
            val address = geocoder.getFromLocation(lat, lng, 1)
            return getMCCFromCountryLatLon(address!![0].getCountryCode().uppercase(Locale.getDefault()))
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
            return 283
        }
    }

}
