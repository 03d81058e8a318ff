/*
 * Shows a live map screen with current speed, coordinates, street address, compass heading and the
 * width of the visible map area. The host activity drives it by pushing fixes through
 * updateLocation and by switching route recording with startTracking and stopTracking. Each fix
 * updates the speed label; while recording, update also draws polyline segments and a start pin
 * and reads the running track length from SpeedometerMainActivity. The GoogleMap arrives later
 * through onMapReady, so map calls either check mMap for null or sit inside try blocks. Unit
 * system and coordinate format live in the SpeedometerAppManager singleton, so they are shared
 * with the rest of the app.
 */
package com.obvevia.militarygps.speedometer_gps_tools

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.obvevia.militarygps.R
import com.obvevia.militarygps.speedometer_gps_tools.utils.Compass
import com.obvevia.militarygps.speedometer_gps_tools.utils.SpeedometerAppManager
import com.obvevia.militarygps.speedometer_gps_tools.utils.UnitConverter
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * Implements OnMapReadyCallback to receive the map, and OnCameraIdleListener so the scale label is
 * recomputed each time the camera stops moving.
 */
class SpeedometerMapFragment : Fragment(R.layout.speedometer_fragment_map_speed), OnMapReadyCallback,
    GoogleMap.OnCameraIdleListener {

    /**
     * All view references stay null until connectViews runs in onViewCreated; the public setters
     * dereference them with !!, so the host must call those only after the view is created.
     */
    private var txtSpeed: TextView? = null
    private var txtTrackDistance: TextView? = null
    private var txtTime: TextView? = null
    private var txtLat: TextView? = null
    private var txtLng: TextView? = null
    private var txtAddress: TextView? = null
    private var txtDistance: TextView? = null
    private var mapFragment: SupportMapFragment? = null
    /**
     * Null until onMapReady, or until the getMapAsync callback in mapTypeClicked, delivers the
     * map.
     */
    private var mMap: GoogleMap? = null
    private var btnMapType: TextView? = null
    private var geocoder: Geocoder? = null
    private var btnTracking: ImageView? = null
    private var txtMaxSpeed: TextView? = null
    private var txtAvgSpeed: TextView? = null
    /**
     * Last fix passed to updateLocation; several methods fill it from the map's my-location layer
     * when it is still null.
     */
    private var currentLocation: Location? = null
    private var btnCopyCoordinates: TextView? = null
    private var btnShareOpen: ImageView? = null
    private var share_layout: LinearLayout? = null


    /**
     * Cleared when the start pin is drawn, so one recording run gets one pin.
     */
    private var needToSetStartPoint = true
    /**
     * End point of the last drawn segment; null means the next recorded fix begins a new track
     * instead of joining the old one.
     */
    private var prevLatLng: LatLng? = null
    /**
     * Once true, updateLocation stops recentering on every fix, so the user can pan freely.
     */
    private var isMapCentered = false
    /**
     * Gate that allows only one GetAddressTask at a time: cleared when a task starts and set again
     * in onPostExecute.
     */
    private var loadAddress = true
    /**
     * Follow-camera toggle driven by btnTracking; separate from isTracking, which is set only by
     * the public API.
     */
    private var isTrackOn = false
    private var isTracking = false

    private fun connectViews(v: View) {
        txtSpeed = v.findViewById(R.id.txtSpeed)
        txtTrackDistance = v.findViewById(R.id.txtTrackDistance)
        txtTime = v.findViewById(R.id.txtTime)
        txtLat = v.findViewById(R.id.txtLat)
        txtLng = v.findViewById(R.id.txtLng)
        txtAddress = v.findViewById(R.id.txtAddress)
        txtDistance = v.findViewById(R.id.txtDistance)
        btnMapType = v.findViewById(R.id.btnMapType)
        btnTracking = v.findViewById(R.id.btnTracking)
        txtAvgSpeed = v.findViewById(R.id.txtAvgSpeed)
        txtMaxSpeed = v.findViewById(R.id.txtMaxSpeed)
        btnCopyCoordinates = v.findViewById(R.id.btnCopyCoordinates)
        btnShareOpen = v.findViewById(R.id.btnShareOpen)
        share_layout = v.findViewById(R.id.share_layout)
    }

    /**
     * Requires connectViews to have run first, because several listeners are attached through
     * fields dereferenced with !!.
     */
    private fun setListeners(v: View) {
        v.findViewById<View>(R.id.btnBack).setOnClickListener { requireActivity().onBackPressed() }

        v.findViewById<View>(R.id.btnPrevCord).setOnClickListener {
            // Cycles the format 0..2 backwards with wrap-around, e.g. 0 becomes -1 and then 2; the
            // value is saved before the labels are redrawn.
            SpeedometerAppManager.getInstance().cordType--
            if (SpeedometerAppManager.getInstance().cordType < 0) SpeedometerAppManager.getInstance().cordType =
                2
            SpeedometerAppManager.getInstance().save()
            updateLatLngLabels()
        }

        v.findViewById<View>(R.id.btnNextCord).setOnClickListener {
            // Forward cycle, e.g. 2 becomes 3 and wraps to 0.
            SpeedometerAppManager.getInstance().cordType++
            if (SpeedometerAppManager.getInstance().cordType > 2) SpeedometerAppManager.getInstance().cordType =
                0
            SpeedometerAppManager.getInstance().save()
            updateLatLngLabels()
        }

        v.findViewById<View>(R.id.btnZoomIn).setOnClickListener {
            try {
                if (mMap != null) {
                    mMap!!.animateCamera(
                        CameraUpdateFactory.zoomIn()
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        v.findViewById<View>(R.id.btnZoomOut).setOnClickListener {
            try {
                if (mMap != null) {
                    mMap!!.animateCamera(
                        CameraUpdateFactory.zoomOut()
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        v.findViewById<View>(R.id.btnCurrentLocation).setOnClickListener { centerMap() }

        v.findViewById<View>(R.id.btnTracking).setOnClickListener {
            // Calling update at once makes the camera jump to the current fix at zoom 18 without
            // waiting for the next fix.
            isTrackOn = !isTrackOn
            it.isSelected = isTrackOn
            update(currentLocation)
        }

        v.findViewById<View>(R.id.btnSMSYourLocation).setOnClickListener {
            try {
                // Falls back to the map's own fix; if the map or the fix is missing, the exception
                // is caught and nothing is sent.
                if (currentLocation == null) currentLocation = mMap!!.myLocation
                val coord =
                    String.format(
                        Locale.US, "http://www.google.com/maps/place/%f,%f",
                        currentLocation!!.latitude, currentLocation!!.longitude
                    )
                val sendIntent = Intent(Intent.ACTION_VIEW)
                // This MIME type opens an SMS composer with the Google Maps place link prefilled
                // through the sms_body extra; the inner try shows a toast when no app handles it.
                sendIntent.type = "vnd.android-dir/mms-sms"
                sendIntent.putExtra("sms_body", coord)
                try {
                    startActivity(sendIntent)
                } catch (ex: Exception) {
                    Toast.makeText(requireActivity(), "SMS application not found", Toast.LENGTH_LONG)
                        .show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        v.findViewById<View>(R.id.btnShare).setOnClickListener {
            try {
                if (currentLocation == null) currentLocation = mMap!!.myLocation
                val coord = String.format(
                    Locale.US,
                    "http://www.google.com/maps/place/%f,%f",
                    currentLocation!!.latitude,
                    currentLocation!!.longitude
                )
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, coord)
                // The chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(sendIntent, "Share Location"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        btnMapType!!.setOnClickListener { mapTypeClicked() }

        btnShareOpen!!.setOnClickListener {
            // Toggles the share panel between shown and gone.
            if (share_layout!!.visibility == View.VISIBLE) {
                share_layout!!.visibility = View.GONE
            } else {
                share_layout!!.visibility = View.VISIBLE
            }
        }


        btnCopyCoordinates!!.setOnClickListener { copyInfo() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // connectViews must run before setListeners, which reads the fields it fills.
        connectViews(view)
        setListeners(view)
        // The map is requested asynchronously; onMapReady stores it later, so nothing here may use
        // mMap.
        mapFragment = childFragmentManager.findFragmentById(R.id.map_speed) as SupportMapFragment
        mapFragment!!.getMapAsync(this)
        geocoder = Geocoder(requireActivity(), Locale.getDefault())

        // The compass is stopped in onPause and restarted in onResume, so it runs only while the
        // fragment is in the foreground.
        compass = Compass(requireActivity())
        compass!!.setArrowImageView(view.findViewById(R.id.imgCompass))
        compass!!.setAzimuthTextView(view.findViewById(R.id.txtHeading), true)
        compass!!.start()
    }

    private var compass: Compass? = null

    override fun onPause() {
        if (compass != null) compass!!.stop()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (compass != null) compass!!.start()
    }

    ////////////////// API ///////////////////
    fun startTracking() {
        // Only sets the flag and recenters; segments and the pin are drawn by update on later
        // fixes.
        isTracking = true
        centerMap()
    }

    fun stopTracking() {
        // Resetting prevLatLng and needToSetStartPoint makes the next run start a fresh track;
        // clear removes all drawn segments and the pin.
        isTracking = false
        prevLatLng = null
        needToSetStartPoint = true
        if (mMap != null) mMap!!.clear()
    }

    @SuppressLint("SetTextI18n")
    fun setTimeElapsed(time: String?) {
        txtTime!!.text = time
    }

    fun updateLocation(location: Location?) {
        // The fix is stored first because updateLatLngLabels and getAddress read currentLocation
        // rather than taking a parameter.
        currentLocation = location

        updateLatLngLabels()
        getAddress()
        update(location)

        // Recenters only until one centerMap call succeeds.
        if (!isMapCentered) centerMap()
    }

    ///////////////// Body ////////////////////
    @SuppressLint("SetTextI18n")
    private fun update(location: Location?) {
        // With a null fix nothing changes, neither the labels nor the track.
        if (location == null) return
        val latLng = LatLng(location.latitude, location.longitude)

        if (isTrackOn) {
            // Follow mode zooms to 18, closer than the 16 used by centerMap.
            if (mMap != null) mMap!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(latLng, 18f)
            )
        }

        if (SpeedometerAppManager.getInstance().isMetric) {
            // Speed comes in metres per second; e.g. if mpsToKmh returns 36.0 the label reads
            // "36.0KM/H", with the unit drawn smaller by getSpannableString.
            val speed = String.format(
                Locale.US,
                "%.1f",
                UnitConverter.mpsToKmh(
                    location.speed.toDouble()
                )
            )
            txtSpeed!!.text = getSpannableString(speed, "KM/H")
        } else {
            val speed = String.format(
                Locale.US,
                "%.1f",
                UnitConverter.mpsToMph(
                    location.speed.toDouble()
                )
            )
            txtSpeed!!.text = getSpannableString(speed, "MPH")
        }

        // Speed is shown whether or not a route is being recorded; the rest is recording only.
        if (!isTracking) return

        if (prevLatLng != null) {
            if (mMap != null) {
                // Identical positions are skipped, so no zero-length segments are added, and
                // prevLatLng only advances when a segment is drawn.
                if (prevLatLng!!.latitude != latLng.latitude || prevLatLng!!.longitude != latLng.longitude) {
                    mMap!!.addPolyline(
                        PolylineOptions()
                            .add(prevLatLng, latLng)
                            .width(6f)
                            .color(Color.BLUE)
                            .visible(true)
                    )
                    prevLatLng = latLng
                }
            }
        } else {
            // If the map is not ready yet, prevLatLng stays null, so the first fix after the map
            // arrives starts the track.
            if (mMap != null) {
                prevLatLng = latLng
                // needToSetStartPoint is set again by stopTracking, so the pin is placed once per
                // tracking run. A later startTracking after stopTracking has cleared the map
                // gets a new pin.
                if (needToSetStartPoint) {
                    needToSetStartPoint = false
                    mMap!!.addMarker(
                        MarkerOptions()
                            .title("Starting point")
                            .icon(
                                BitmapDescriptorFactory.fromBitmap(
                                    BitmapFactory.decodeResource(
                                        resources,
                                        R.drawable.speedometer_ic_pin
                                    )
                                )
                            )
                            .position(
                                LatLng(
                                    location.latitude,
                                    location.longitude
                                )
                            )
                    )
                }
            }
        }

        if (activity != null) {
            // The cast requires the host to be SpeedometerMainActivity; otherwise a
            // ClassCastException is thrown.
            val distance: Double =
                (requireActivity() as SpeedometerMainActivity).distanceInMeters

            if (SpeedometerAppManager.getInstance().isMetric) {
                // Two decimals rounded half-up by the formatter, e.g. a meterToKm result of 1.234
                // shows as "1.23KM".
                val trackDistance = String.format(Locale.US, "%.2f", UnitConverter.meterToKm(distance))
                txtTrackDistance!!.text = getSpannableString(trackDistance, "KM")
            } else {
                val trackDistance = String.format(Locale.US, "%.2f", UnitConverter.meterToMiles(distance))
                txtTrackDistance!!.text = getSpannableString(trackDistance, "MIL")
            }
        }
    }

    @SuppressLint("WrongConstant")
    private fun copyInfo() {
        try {
            val address = prepareText()
            val clipboard: ClipboardManager =
                requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("label", address)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(requireActivity(), "Copied", 0).show()
        } catch (e: Exception) {

        }
    }

    /**
     * Returns an empty string when no fix is available from either source, and copyInfo then
     * copies that empty text.
     */
    private fun prepareText(): String {
        var ret = ""
        try {
            if (currentLocation == null) currentLocation = mMap!!.myLocation
            ret =
                String.format(Locale.US, "http://www.google.com/maps/place/%f,%f", currentLocation!!.latitude, currentLocation!!.longitude)
        } catch (e: Exception) {
            return ""
        }
        return ret
    }

    @SuppressLint("SetTextI18n")
    private fun updateLatLngLabels() {
        // Labels may be requested before the views exist, e.g. from updateLocation, so this
        // returns early.
        if (txtLat == null || txtLng == null) return

        try {
            if (currentLocation == null) currentLocation = mMap!!.myLocation
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Placeholder shown when neither an update nor the map layer has supplied a fix.
        if (currentLocation == null) {
            txtLat!!.text = "--:--"
            txtLng!!.text = "--:--"
            return
        }

        // Format 0 is DMS, 1 is DMM, and 2 is decimal degrees with six decimals, e.g. 12.5 shows
        // as "12.500000°"; any other value leaves the labels as they were.
        when (SpeedometerAppManager.getInstance().cordType) {
            0 -> {
                txtLat!!.text =
                    UnitConverter.convertLatitudeToDMS(
                        currentLocation!!.latitude
                    )
                txtLng!!.text = UnitConverter.convertLongitudeToDMS(currentLocation!!.longitude)
            }
            1 -> {
                txtLat!!.text =
                    UnitConverter.convertCoordinateToDMM(currentLocation!!.latitude)
                txtLng!!.text =
                    UnitConverter.convertCoordinateToDMM(currentLocation!!.longitude)
            }
            2 -> {
                val latString = String.format(
                    Locale.US, "%f°", currentLocation!!.latitude
                )
                txtLat!!.text = latString
                val lngString = String.format(
                    Locale.US, "%f°",
                    currentLocation!!.longitude
                )
                txtLng!!.text = lngString
            }
        }
    }

    private fun centerMap() {
        try {
            // Zoom 16; isMapCentered is set only after animateCamera succeeds, so a failure here
            // is retried on the next updateLocation.
            if (currentLocation == null) currentLocation = mMap!!.myLocation
            val latitude =
                currentLocation!!.latitude
            val longitude =
                currentLocation!!.longitude

            val latLng = LatLng(latitude, longitude)
            mMap!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    latLng,
                    16f
                )
            )
            isMapCentered = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Writes the map object to the debug log.
        Log.d("testt", googleMap.toString())
        mMap = googleMap
        // The camera-idle listener drives the scale label through calcDistance.
        mMap!!.setOnCameraIdleListener(this)
        mMap!!.uiSettings.isCompassEnabled = true
        mMap!!.uiSettings.isRotateGesturesEnabled = true
        mMap!!.uiSettings.isMyLocationButtonEnabled = false
        // The my-location layer is enabled only if fine or coarse location permission is granted;
        // otherwise the method returns with the layer off.
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                activity!!, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        mMap!!.isMyLocationEnabled = true
    }


    override fun onCameraIdle() {
        calcDistance()
    }

    @SuppressLint("SetTextI18n")
    private fun calcDistance() {
        try {
            val visibleRegion = mMap!!.projection.visibleRegion

            // Both points share the centre latitude, so the result is a horizontal span and not
            // the diagonal of the bounds.
            val left: Location =
                visibleRegion.latLngBounds.southwest.longitude.let {
                    Location("left").apply {
                        latitude = visibleRegion.latLngBounds.center.latitude
                        longitude = visibleRegion.latLngBounds.southwest.longitude
                    }
                }

            val right: Location =
                visibleRegion.latLngBounds.northeast.longitude.let {
                    Location("right").apply {
                        latitude = visibleRegion.latLngBounds.center.latitude
                        longitude = visibleRegion.latLngBounds.northeast.longitude
                    }
                }

            val distanceInMeters = left.distanceTo(right)

            // Imperial mode shows miles when at least one whole mile is visible, otherwise feet;
            // e.g. 800 m is under one mile, so about 2624 feet is shown.
            if (!SpeedometerAppManager.getInstance().isMetric) {
                val distanceInMiles =
                    UnitConverter.meterToMiles(
                        distanceInMeters.toDouble()
                    )

                if (distanceInMiles.toInt() > 0) {
                    txtDistance!!.text = String.format("%s miles", stringDistance(distanceInMiles))
                } else {
                    val distanceInFeet =
                        UnitConverter.meterToFeet(
                            distanceInMeters.toDouble()
                        )
                    txtDistance!!.text = String.format("%d feet", distanceInFeet.toInt())
                }
            } else {
                // Metric mode shows truncated whole metres up to 1000 m, e.g. 999.8 m shows as
                // "999 m", and kilometres above that, e.g. 1500 m shows as "1.5 km".
                if (distanceInMeters <= 1000) {
                    txtDistance!!.text = String.format("%d m", distanceInMeters.toInt())
                } else {
                    val distanceInKm =
                        UnitConverter.meterToKm(
                            distanceInMeters.toDouble()
                        )
                    txtDistance!!.text = String.format("%s km", stringDistance(distanceInKm))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stringDistance(distance: Double): String {
        // Default-locale format with at most two decimals, always rounded up and without grouping,
        // e.g. 1.231 becomes "1.24" and 1.5 stays "1.5".
        val nfNumber: NumberFormat = NumberFormat.getNumberInstance()
        nfNumber.maximumFractionDigits = 2
        nfNumber.roundingMode = RoundingMode.UP
        nfNumber.isGroupingUsed = false
        return nfNumber.format(distance)
    }

    fun mapTypeClicked() {
        // If the map is not ready, this requests it, stores it and re-enters itself, so the first
        // tap still changes the type.
        if (mMap == null) {
            if (mapFragment == null) return
            mapFragment!!.getMapAsync { googleMap ->
                mMap = googleMap
                mapTypeClicked()
            }
            return
        }
        // Cycles Normal → Satellite → Hybrid → Terrain → Normal, labelling the button with the new
        // type; any other map type is left unchanged.
        when (mMap!!.mapType) {
            GoogleMap.MAP_TYPE_NORMAL -> {
                mMap!!.mapType =
                    GoogleMap.MAP_TYPE_SATELLITE
                btnMapType!!.text = "Satellite"
            }
            GoogleMap.MAP_TYPE_HYBRID -> {
                mMap!!.mapType =
                    GoogleMap.MAP_TYPE_TERRAIN
                btnMapType!!.text = "Terrain"
            }
            GoogleMap.MAP_TYPE_SATELLITE -> {
                mMap!!.mapType =
                    GoogleMap.MAP_TYPE_HYBRID
                btnMapType!!.text = "Hybrid"
            }
            GoogleMap.MAP_TYPE_TERRAIN -> {
                mMap!!.mapType =
                    GoogleMap.MAP_TYPE_NORMAL
                btnMapType!!.text = "Standard"
            }
        }
    }

    private fun getAddress() {
        if (currentLocation == null) return
        // A fix that arrives while a lookup is running gets no lookup of its own; the next fix
        // after onPostExecute does.
        if (loadAddress) {
            loadAddress = false
            // Latitude and longitude go in as varargs and are read back as args[0] and args[1].
            GetAddressTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, currentLocation!!.latitude, currentLocation!!.longitude
            )
        }
    }

    fun setTxtAvgSpeed(avgSpeed: String?) {
        txtAvgSpeed!!.text = avgSpeed
    }

    fun setTxtMaxSpeed(maxSpeed: String?) {
        txtMaxSpeed!!.text = maxSpeed
    }

    /**
     * Inner class, so it can read geocoder and write txtAddress of the enclosing fragment.
     */
    inner class GetAddressTask : AsyncTask<Double, Void, String>() {
        override fun doInBackground(vararg args: Double?): String {
            // Returning an empty string when offline lets onPostExecute keep any address already
            // shown.
            if (!isOnline()) return ""
            try {
                val listAddresses = geocoder!!.getFromLocation(
                    args[0]!!,
                    args[1]!!, 1
                )

                var address: String? = ""
                var city: String? = ""
                var state: String? = ""
                var zipCode: String? = ""
                var country: String? = ""

                if (listAddresses.size == 0) return ""

                val add = listAddresses[0];
                address = add.getAddressLine(0)
                state = add.adminArea
                city = add.locality
                country = add.countryName
                zipCode = add.postalCode

                var ret = ""
                // Uses the first full address line unless it is empty or exactly "Unnamed Road";
                // otherwise it joins state, city, country and postal code, e.g. "S, C, K, "
                // trimmed to "S, C, K".
                if (address != null && address.isNotEmpty() && !address.contentEquals("Unnamed Road"))
                    ret += address
                else {
                    if (state != null && state.isNotEmpty()) ret += state + ", ";
                    if (city != null && city.isNotEmpty()) ret += city + ", "
                    if (country != null && country.isNotEmpty()) ret += country + ", "
                    if (zipCode != null && zipCode.isNotEmpty()) ret += zipCode + ", "
                    if (ret.isNotEmpty()) ret = ret.substring(0, ret.length - 2)
                }
                return ret
            } catch (ignore: java.lang.Exception) {
                ignore.printStackTrace()
                return ""
            }
        }

        /**
         * Runs on the main thread. The three removals go from most to least specific, so "Unnamed
         * Road, X" becomes "X" with no leftover comma.
         */
        override fun onPostExecute(s: String) {
            super.onPostExecute(s)
            var ret = s;
            ret = ret.replace("Unnamed Road, ", "")
            ret = ret.replace("Unnamed Road,", "")
            ret = ret.replace("Unnamed Road", "")

            // Reopens the gate in getAddress for the next lookup.
            loadAddress = true
            if (txtAddress != null) {
                // An empty result keeps the previous address; the label is hidden only when it has
                // never shown any text.
                if (ret.isNotEmpty()) {
                    txtAddress!!.text = ret
                    txtAddress!!.visibility = View.VISIBLE
                } else if (txtAddress!!.text.isEmpty()) {
                    txtAddress!!.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Any exception, such as a null context, counts as offline.
     */
    fun isOnline(): Boolean {
        try {
            val connMgr =
                context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = connMgr.activeNetworkInfo
            return netInfo != null && netInfo.isConnectedOrConnecting
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * The unit part is drawn at 76% size; e.g. "36.0" plus "KM/H" puts the span over characters 4
     * to 8.
     */
    private fun getSpannableString(str: String, unit: String): SpannableString {
        val ss = SpannableString(str + unit)
        ss.setSpan(RelativeSizeSpan(0.76f), str.length, str.length + unit.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ss
    }
}
