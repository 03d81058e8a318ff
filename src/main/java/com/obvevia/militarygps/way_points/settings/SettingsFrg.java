/*
 * Shows the app's display settings and writes the user's choices back to the host activity's
 * configSettings. Each choice is one of several tappable layouts grouped as units, north
 * reference, date format, time format, screen, pointer colour and coordinate format. onCreateView
 * inflates and wires the views once. onResume applies the saved choices on its first run, and on
 * every run it refreshes the sample date and time labels and the sample coordinates. onClick
 * switches the highlight, saves the new value and, for some groups, calls scheduleTask so other
 * parts of the app update. The "from tab" and "current" fields hold the highlighted view of each
 * group, and the click handlers compare against them to skip taps on the entry already selected.
 */
package com.obvevia.militarygps.way_points.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.way_points.WayPointsPrepareActivity;
import com.obvevia.militarygps.way_points.common.Enums;
import com.obvevia.militarygps.way_points.model.TaskInfo;
import com.obvevia.militarygps.world_gps_coordinates.utilities.CoordinateConverter;

/**
 * Each tappable layout uses this fragment as its click listener, so onClick tells them apart by
 * view id.
 */
public class SettingsFrg extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach, and read by nearly every method for resources, configSettings, methods and
     * scheduleTask. If the host is not a WayPointsPrepareActivity it stays null, and each later
     * method records the resulting exception instead of updating the screen.
     */
    private WayPointsPrepareActivity context;
    /**
     * Kept across onCreateView calls so the layout is inflated and its listeners are wired only
     * once per fragment instance.
     */
    private View rootView;
    /**
     * The highlighted tab of each two-option group, or null before setSettings runs. The *TabAnim
     * methods reverse this view's transition and then replace it with the new view.
     */
    private LinearLayout unitsFromTab, compassFromTab, dateFromTab, timeFromTab, screenFromTab;
    private LinearLayout metricLyt, imperialLyt, trueLyt, magneticLyt, dateMonthDayLyt, dateDayMonthLyt,
            time24HourLyt, time12HourLyt, screenOnLyt, screenOffLyt, yellowPointerLyt,
            greenPointerLyt, redPointerLyt, bluePointerLyt, decMinsLyt, degMinSecsLyt, decMinsSecsLyt,
            decDegsLyt, decDegsMicroLyt, utmLyt, mgrsLyt, removeAds;
    /**
     * The highlighted pointer and coordinate-format layouts. setPointerLytBck and
     * setCoordinateLytBck restyle them back to unselected before replacing them.
     */
    private LinearLayout currentPointerLyt, currentCoordinateLyt;
    private Button dateMonthDayBtn, dateDayMonthBtn, time24HourBtn, time12HourBtn;
    private TextView decDegsTxt, decDegsMicroTxt, decMinsTxt, degMinSecsTxt, decMinsSecsTxt,
            utmTxt, mgrsTxt;
    /**
     * Value labels that setLocation fills with the current position in each coordinate format.
     */
    private TextView decDegsVal, decDegsMicroVal, decMinsVal, degMinSecsVal, decMinsSecsVal,
            utmVal, mgrsVal;
    private LocationManager locationManager;
    /**
     * The label of the selected coordinate format, which setCoordinateLytBck turns from green to
     * blue when another format is chosen.
     */
    private TextView currentCoordinateTxt;
    /**
     * Besides holding the observed data, a non-null value marks that onResume has already
     * registered the observer and applied the saved settings.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            // Every method below assumes this cast succeeded. On a ClassCastException the
            // exception is recorded and the fragment keeps running with a null context.
            this.context = (WayPointsPrepareActivity) context;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Registered once in onResume against the task info the activity exposes.
     */
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {

        }
    };

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Runs only on the first resume of this fragment instance, so the observer is not
            // registered twice. The saved settings are highlighted only then, not again on each
            // return to the screen.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                // The activity is the lifecycle owner, so this observation follows the activity's
                // lifecycle rather than the fragment's view.
                taskInfoChanged.observe(context, taskInfoObserver);
                setSettings();
            }
            // Refreshed on every resume so the sample date, time and position labels show current
            // values.
            setTimeInfo();
            getLocation();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a second call the cached view is returned as is, keeping its listeners and the
        // highlight state held in the fields.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.way_points_fragment_settings, container, false);
                removeAds = rootView.findViewById(R.id.settingsRemoveAdsLyt);
                removeAds.setOnClickListener(this);
                // When the purchase flag is set, the remove-ads row is hidden and cannot be
                // tapped.
                if(context.configSettings.getAppPurchase()){
                    removeAds.setVisibility(View.GONE);
                }
                metricLyt = rootView.findViewById(R.id.settingsMetric);
                imperialLyt = rootView.findViewById(R.id.settingsImperial);
                trueLyt = rootView.findViewById(R.id.settingsTrue);
                magneticLyt = rootView.findViewById(R.id.settingsMagnetic);
                dateMonthDayLyt = rootView.findViewById(R.id.settingsDateMonthDayLyt);
                dateDayMonthLyt = rootView.findViewById(R.id.settingsDateDayMonthLyt);
                dateMonthDayBtn = rootView.findViewById(R.id.settingsDateMonthDayBtn);
                dateDayMonthBtn = rootView.findViewById(R.id.settingsDateDayMonthBtn);
                time24HourLyt = rootView.findViewById(R.id.settingsTime24HourLyt);
                time12HourLyt = rootView.findViewById(R.id.settingsTime12HourLyt);
                time24HourBtn = rootView.findViewById(R.id.settingsTime24HourBtn);
                time12HourBtn = rootView.findViewById(R.id.settingsTime12HourBtn);
                screenOnLyt = rootView.findViewById(R.id.settingsScreenOnLyt);
                screenOffLyt = rootView.findViewById(R.id.settingsScreenOffLyt);
                yellowPointerLyt = rootView.findViewById(R.id.settingsYellowPointerLyt);
                greenPointerLyt = rootView.findViewById(R.id.settingsGreenPointerLyt);
                redPointerLyt = rootView.findViewById(R.id.settingsRedPointerLyt);
                bluePointerLyt = rootView.findViewById(R.id.settingsBluePointerLyt);
                decDegsLyt = rootView.findViewById(R.id.settingsDecDegsLyt);
                decDegsMicroLyt = rootView.findViewById(R.id.settingsDecDegsMicroLyt);
                decMinsLyt = rootView.findViewById(R.id.settingsDecMinsLyt);
                degMinSecsLyt = rootView.findViewById(R.id.settingsDegMinSecsLyt);
                decMinsSecsLyt = rootView.findViewById(R.id.settingsDecMinsSecsLyt);
                utmLyt = rootView.findViewById(R.id.settingsUTMLyt);
                mgrsLyt = rootView.findViewById(R.id.settingsMGRSLyt);

                decDegsTxt = rootView.findViewById(R.id.settingsDecDegsTxt);
                decDegsMicroTxt = rootView.findViewById(R.id.settingsDecDegsMicroTxt);
                decMinsTxt = rootView.findViewById(R.id.settingsDecMinsTxt);
                degMinSecsTxt = rootView.findViewById(R.id.settingsDegMinSecsTxt);
                decMinsSecsTxt = rootView.findViewById(R.id.settingsDecMinsSecsTxt);
                utmTxt = rootView.findViewById(R.id.settingsUTMTxt);
                mgrsTxt = rootView.findViewById(R.id.settingsMGRSTxt);

                decDegsVal = rootView.findViewById(R.id.settingsDecDegsValue);
                decDegsMicroVal = rootView.findViewById(R.id.settingsDecDegsMicroValue);
                decMinsVal = rootView.findViewById(R.id.settingsDecMinsValue);
                degMinSecsVal = rootView.findViewById(R.id.settingsDegMinSecsValue);
                decMinsSecsVal = rootView.findViewById(R.id.settingsDecMinsSecsValue);
                utmVal = rootView.findViewById(R.id.settingsUtmValue);
                mgrsVal = rootView.findViewById(R.id.settingsMgrsValue);

                metricLyt.setOnClickListener(this);
                imperialLyt.setOnClickListener(this);
                trueLyt.setOnClickListener(this);
                magneticLyt.setOnClickListener(this);
                dateMonthDayLyt.setOnClickListener(this);
                dateDayMonthLyt.setOnClickListener(this);
                time24HourLyt.setOnClickListener(this);
                time12HourLyt.setOnClickListener(this);
                screenOnLyt.setOnClickListener(this);
                screenOffLyt.setOnClickListener(this);
                yellowPointerLyt.setOnClickListener(this);
                greenPointerLyt.setOnClickListener(this);
                redPointerLyt.setOnClickListener(this);
                bluePointerLyt.setOnClickListener(this);
                decDegsLyt.setOnClickListener(this);
                decDegsMicroLyt.setOnClickListener(this);
                decMinsLyt.setOnClickListener(this);
                degMinSecsLyt.setOnClickListener(this);
                decMinsSecsLyt.setOnClickListener(this);
                utmLyt.setOnClickListener(this);
                mgrsLyt.setOnClickListener(this);

                // Obtained here, before onResume first calls getLocation, which depends on it.
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }

        return rootView;
    }

    /**
     * Each two-option group compares the stored string with one resource string, and any other
     * value selects the second option. For example, a stored unit that is not exactly the metric
     * string highlights imperial.
     */
    private void setSettings() {
        try {
            // With unitsFromTab still null on this first run, unitsTabAnim only starts the new
            // tab's transition and has no old tab to reverse.
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.metric))) {
                unitsTabAnim(metricLyt);
            } else {
                unitsTabAnim(imperialLyt);
            }
            if (context.configSettings.getNorth().equals(context.getResources().getString(R.string.trueNorth))) {
                compassTabAnim(trueLyt);
            } else {
                compassTabAnim(magneticLyt);
            }
            if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.monthDayDate))) {
                dateTabAnim(dateMonthDayLyt);
            } else {
                dateTabAnim(dateDayMonthLyt);
            }
            if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.hour24Time))) {
                timeTabAnim(time24HourLyt);
            } else {
                timeTabAnim(time12HourLyt);
            }
            if (context.configSettings.getScreen()) {
                screenTabAnim(screenOnLyt);
            } else {
                screenTabAnim(screenOffLyt);
            }
            // Pointer indexes 0 to 3 must match the values written by setPointerType in onClick.
            // Any other value highlights nothing and leaves currentPointerLyt null.
            int type = context.configSettings.getPointerType();
            if (type == 0) {
                // Only the background is set here. The other pointer layouts keep whatever
                // background the layout file gave them.
                yellowPointerLyt.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_selected_pointer_bck));
                currentPointerLyt = yellowPointerLyt;
            } else if (type == 1) {
                greenPointerLyt.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_selected_pointer_bck));
                currentPointerLyt = greenPointerLyt;
            } else if (type == 2) {
                redPointerLyt.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_selected_pointer_bck));
                currentPointerLyt = redPointerLyt;
            } else if (type == 3) {
                bluePointerLyt.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_selected_pointer_bck));
                currentPointerLyt = bluePointerLyt;
            }
            // Coordinate format indexes 0 to 6 must match setCoordinateFormat in onClick, in the
            // same order. Any other value leaves currentCoordinateLyt and currentCoordinateTxt
            // null.
            type = context.configSettings.getCoordinateFormat();
            if (type == 0) {
                decDegsLyt.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_coordinate_bck));
                // The selected format is shown by the coordinate background plus a green label.
                // setCoordinateLytBck later undoes this with a null background and a blue label.
                decDegsTxt.setTextColor(context.getResources().getColor(R.color.green));
                currentCoordinateLyt = decDegsLyt;
                currentCoordinateTxt = decDegsTxt;
            } else if (type == 1) {
                decDegsMicroLyt.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_coordinate_bck));
                decDegsMicroTxt.setTextColor(context.getResources().getColor(R.color.green));
                currentCoordinateLyt = decDegsMicroLyt;
                currentCoordinateTxt = decDegsMicroTxt;
            } else if (type == 2) {
                decMinsLyt.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_coordinate_bck));
                decMinsTxt.setTextColor(context.getResources().getColor(R.color.green));
                currentCoordinateLyt = decMinsLyt;
                currentCoordinateTxt = decMinsTxt;
            } else if (type == 3) {
                degMinSecsLyt.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_coordinate_bck));
                degMinSecsTxt.setTextColor(context.getResources().getColor(R.color.green));
                currentCoordinateLyt = degMinSecsLyt;
                currentCoordinateTxt = degMinSecsTxt;
            } else if (type == 4) {
                decMinsSecsLyt.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_coordinate_bck));
                decMinsSecsTxt.setTextColor(context.getResources().getColor(R.color.green));
                currentCoordinateLyt = decMinsSecsLyt;
                currentCoordinateTxt = decMinsSecsTxt;
            } else if (type == 5) {
                utmLyt.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_coordinate_bck));
                utmTxt.setTextColor(context.getResources().getColor(R.color.green));
                currentCoordinateLyt = utmLyt;
                currentCoordinateTxt = utmTxt;
            } else if (type == 6) {
                mgrsLyt.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_coordinate_bck));
                mgrsTxt.setTextColor(context.getResources().getColor(R.color.green));
                currentCoordinateLyt = mgrsLyt;
                currentCoordinateTxt = mgrsTxt;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Both helper arrays must have at least two entries. Index 0 fills the month-day and 24-hour
     * buttons, and index 1 fills the day-month and 12-hour buttons.
     */
    private void setTimeInfo() {
        try {
            // Both arrays are read before any button text is set. If either array is too short,
            // the exception is recorded and none of the four buttons change.
            String[] dayInfo = context.methods.getDayInfo();
            String dayInfo1 = dayInfo[0];
            String dayInfo2 = dayInfo[1];
            String[] hourInfo = context.methods.getHourInfo();
            String hourInfo1 = hourInfo[0];
            String hourInfo2 = hourInfo[1];
            dateMonthDayBtn.setText(dayInfo1);
            dateDayMonthBtn.setText(dayInfo2);
            time24HourBtn.setText(hourInfo1);
            time12HourBtn.setText(hourInfo2);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void getLocation() {
        try {
            // Without fine location permission nothing is read, and the value labels keep their
            // previous text.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // Show whichever last known fix is newer
                long gps = 0;
                long network = 0;
                if (locationGps != null)
                    gps = locationGps.getTime();
                if (locationNetwork != null)
                    network = locationNetwork.getTime();
                // Example: GPS fix at 1000 ms and network fix at 900 ms gives 100 > 0, so the GPS
                // fix is used. With no GPS fix, 0 - 900 < 0, so the network fix is used.
                if (gps - network > 0)
                    setLocation(locationGps);
                else
                    setLocation(locationNetwork);

            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void setLocation(Location location) {
        // A null location changes nothing on screen.
        if(location == null)
            return;
        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // Truncates to six decimal places. Math.floor rounds toward negative infinity, so
            // 40.7484405 becomes 40.74844 and -73.9857125 becomes -73.985713.
            latitude = Math.floor(latitude * 1E6) / 1E6;
            longitude = Math.floor(longitude * 1E6) / 1E6;
            // Latitude and longitude are joined by four spaces. In the calls below, the boolean is
            // true for the latitude argument and false for the longitude argument.
            String txtDecDegs = CoordinateConverter.decDegs(latitude) + "\u0020" + "\u0020" + "\u0020" + "\u0020" + CoordinateConverter.decDegs(longitude);
            String txtDecDegsMicro = CoordinateConverter.decDegsMicro(latitude, true) + "\u0020" + "\u0020" + "\u0020" + "\u0020" + CoordinateConverter.decDegsMicro(longitude, false);
            String txtDecMins = CoordinateConverter.decMins(latitude, true) + "\u0020" + "\u0020" + "\u0020" + "\u0020" + CoordinateConverter.decMins(longitude, false);
            String txtDegMinSecs = CoordinateConverter.degMinSecs(latitude, true) + "\u0020" + "\u0020" + "\u0020" + "\u0020" + CoordinateConverter.degMinSecs(longitude, false);
            String txtDecMinSecs = CoordinateConverter.decMinSecs(latitude, true) + "\u0020" + "\u0020" + "\u0020" + "\u0020" + CoordinateConverter.decMinSecs(longitude, false);
            // UTM and MGRS each take both coordinates in one call and produce one string, not two
            // joined parts.
            String txtUtmVal = CoordinateConverter.utmFromLatLon(latitude, longitude);
            String txtMgrsVal = CoordinateConverter.mgrsFromLatLon(latitude, longitude);
            // All seven strings are built before any label is set. If a converter throws, the
            // exception is recorded and every label keeps its old text.
            decDegsVal.setText(txtDecDegs);
            decDegsMicroVal.setText(txtDecDegsMicro);
            decMinsVal.setText(txtDecMins);
            degMinSecsVal.setText(txtDegMinSecs);
            decMinsSecsVal.setText(txtDecMinSecs);
            utmVal.setText(txtUtmVal);
            mgrsVal.setText(txtMgrsVal);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        try {
            // Disabled before handling so quick repeat taps on the same view are ignored. The
            // finally block always re-enables it, including when the handler throws.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.settingsMetric:
                    // Tapping the already-highlighted option exits early, so nothing is saved or
                    // broadcast and the transition is not restarted.
                    if (unitsFromTab == metricLyt) {
                        break;
                    }
                    // Each case animates first, then saves the value, then calls scheduleTask for
                    // listeners elsewhere. Only units, screen, pointer and coordinate changes are
                    // broadcast; north, date and time changes are only saved.
                    unitsTabAnim(metricLyt);
                    context.configSettings.setUnit(context.getResources().getString(R.string.metric));
                    context.scheduleTask(Enums.LiveDataMsg.UpdateUnits, null);
                    break;
                case R.id.settingsImperial:
                    if (unitsFromTab == imperialLyt) {
                        break;
                    }
                    unitsTabAnim(imperialLyt);
                    context.configSettings.setUnit(context.getResources().getString(R.string.imperial));
                    context.scheduleTask(Enums.LiveDataMsg.UpdateUnits, null);
                    break;
                case R.id.settingsTrue:
                    if (compassFromTab == trueLyt) {
                        break;
                    }
                    compassTabAnim(trueLyt);
                    context.configSettings.setNorth(context.getResources().getString(R.string.trueNorth));
                    break;
                case R.id.settingsMagnetic:
                    if (compassFromTab == magneticLyt) {
                        break;
                    }
                    compassTabAnim(magneticLyt);
                    context.configSettings.setNorth(context.getResources().getString(R.string.magneticNorth));
                    break;
                case R.id.settingsDateMonthDayLyt:
                    if (dateFromTab == dateMonthDayLyt) {
                        break;
                    }
                    dateTabAnim(dateMonthDayLyt);
                    context.configSettings.setDateFormat(context.getResources().getString(R.string.monthDayDate));
                    break;
                case R.id.settingsDateDayMonthLyt:
                    if (dateFromTab == dateDayMonthLyt) {
                        break;
                    }
                    dateTabAnim(dateDayMonthLyt);
                    context.configSettings.setDateFormat(context.getResources().getString(R.string.dayMonthDate));
                    break;
                case R.id.settingsTime24HourLyt:
                    if (timeFromTab == time24HourLyt) {
                        break;
                    }
                    timeTabAnim(time24HourLyt);
                    context.configSettings.setTimeFormat(context.getResources().getString(R.string.hour24Time));
                    break;
                case R.id.settingsTime12HourLyt:
                    if (timeFromTab == time12HourLyt) {
                        break;
                    }
                    timeTabAnim(time12HourLyt);
                    context.configSettings.setTimeFormat(context.getResources().getString(R.string.hour12Time));
                    break;
                case R.id.settingsScreenOnLyt:
                    if (screenFromTab == screenOnLyt) {
                        break;
                    }
                    screenTabAnim(screenOnLyt);
                    // The screen setting is stored as a boolean rather than a resource string, and
                    // setSettings reads it the same way.
                    context.configSettings.setScreen(true);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateScreenTimeOut, null);
                    break;
                case R.id.settingsScreenOffLyt:
                    if (screenFromTab == screenOffLyt) {
                        break;
                    }
                    screenTabAnim(screenOffLyt);
                    context.configSettings.setScreen(false);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateScreenTimeOut, null);
                    break;
                case R.id.settingsYellowPointerLyt:
                    if (currentPointerLyt == yellowPointerLyt) {
                        break;
                    }
                    setPointerLytBck(yellowPointerLyt);
                    // The integers 0 to 3 passed here are the same indexes setSettings maps back
                    // to the yellow, green, red and blue layouts.
                    context.configSettings.setPointerType(0);
                    context.scheduleTask(Enums.LiveDataMsg.UpdatePinColor, null);
                    break;
                case R.id.settingsGreenPointerLyt:
                    if (currentPointerLyt == greenPointerLyt) {
                        break;
                    }
                    setPointerLytBck(greenPointerLyt);
                    context.configSettings.setPointerType(1);
                    context.scheduleTask(Enums.LiveDataMsg.UpdatePinColor, null);
                    break;
                case R.id.settingsRedPointerLyt:
                    if (currentPointerLyt == redPointerLyt) {
                        break;
                    }
                    setPointerLytBck(redPointerLyt);
                    context.configSettings.setPointerType(2);
                    context.scheduleTask(Enums.LiveDataMsg.UpdatePinColor, null);
                    break;
                case R.id.settingsBluePointerLyt:
                    if (currentPointerLyt == bluePointerLyt) {
                        break;
                    }
                    setPointerLytBck(bluePointerLyt);
                    context.configSettings.setPointerType(3);
                    context.scheduleTask(Enums.LiveDataMsg.UpdatePinColor, null);
                    break;
                case R.id.settingsDecDegsLyt:
                    if (currentCoordinateLyt == decDegsLyt) {
                        break;
                    }
                    setCoordinateLytBck(decDegsLyt, decDegsTxt);
                    // The integers 0 to 6 follow the same order as the branches in setSettings.
                    // Changing either side alone would highlight the wrong format on the next
                    // launch.
                    context.configSettings.setCoordinateFormat(0);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat, null);
                    break;
                case R.id.settingsDecDegsMicroLyt:
                    if (currentCoordinateLyt == decDegsMicroLyt) {
                        break;
                    }
                    setCoordinateLytBck(decDegsMicroLyt, decDegsMicroTxt);
                    context.configSettings.setCoordinateFormat(1);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat, null);
                    break;
                case R.id.settingsDecMinsLyt:
                    if (currentCoordinateLyt == decMinsLyt) {
                        break;
                    }
                    setCoordinateLytBck(decMinsLyt, decMinsTxt);
                    context.configSettings.setCoordinateFormat(2);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat, null);
                    break;
                case R.id.settingsDegMinSecsLyt:
                    if (currentCoordinateLyt == degMinSecsLyt) {
                        break;
                    }
                    setCoordinateLytBck(degMinSecsLyt, degMinSecsTxt);
                    context.configSettings.setCoordinateFormat(3);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat, null);
                    break;
                case R.id.settingsDecMinsSecsLyt:
                    if (currentCoordinateLyt == decMinsSecsLyt) {
                        break;
                    }
                    setCoordinateLytBck(decMinsSecsLyt, decMinsSecsTxt);
                    context.configSettings.setCoordinateFormat(4);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat, null);
                    break;
                case R.id.settingsUTMLyt:
                    if (currentCoordinateLyt == utmLyt) {
                        break;
                    }
                    setCoordinateLytBck(utmLyt, utmTxt);
                    context.configSettings.setCoordinateFormat(5);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat, null);
                    break;
                case R.id.settingsMGRSLyt:
                    if (currentCoordinateLyt == mgrsLyt) {
                        break;
                    }
                    setCoordinateLytBck(mgrsLyt, mgrsTxt);
                    context.configSettings.setCoordinateFormat(6);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat, null);
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            // Re-enable the view shortly after to ignore rapid repeated taps
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }

    }

    /**
     * Each tab's background must be a TransitionDrawable. The new tab fades in over 200 ms, and
     * the previous tab snaps back at once with a zero duration.
     */
    private void unitsTabAnim(final LinearLayout toTabView) {
        try {
            ((TransitionDrawable) toTabView.getBackground()).startTransition(200);
            if (unitsFromTab != null)
                ((TransitionDrawable) unitsFromTab.getBackground()).reverseTransition(0);
            // Updated only after both transitions succeed, so the field always names the tab whose
            // transition was started last.
            unitsFromTab = toTabView;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Works the same way as unitsTabAnim but for the north-reference tabs, tracked in
     * compassFromTab.
     */
    private void compassTabAnim(final LinearLayout toTabView) {
        try {
            ((TransitionDrawable) toTabView.getBackground()).startTransition(200);
            if (compassFromTab != null)
                ((TransitionDrawable) compassFromTab.getBackground()).reverseTransition(0);
            compassFromTab = toTabView;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Works the same way as unitsTabAnim but for the date-format tabs, tracked in dateFromTab.
     */
    private void dateTabAnim(final LinearLayout toTabView) {
        try {
            ((TransitionDrawable) toTabView.getBackground()).startTransition(200);
            if (dateFromTab != null)
                ((TransitionDrawable) dateFromTab.getBackground()).reverseTransition(0);
            dateFromTab = toTabView;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Works the same way as unitsTabAnim but for the time-format tabs, tracked in timeFromTab.
     */
    private void timeTabAnim(final LinearLayout toTabView) {
        try {
            ((TransitionDrawable) toTabView.getBackground()).startTransition(200);
            if (timeFromTab != null)
                ((TransitionDrawable) timeFromTab.getBackground()).reverseTransition(0);
            timeFromTab = toTabView;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Works the same way as unitsTabAnim but for the screen tabs, tracked in screenFromTab.
     */
    private void screenTabAnim(final LinearLayout toTabView) {
        try {
            ((TransitionDrawable) toTabView.getBackground()).startTransition(200);
            if (screenFromTab != null)
                ((TransitionDrawable) screenFromTab.getBackground()).reverseTransition(0);
            screenFromTab = toTabView;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Highlights the chosen pointer and sets the previous one to the gray box. This depends on
     * setSettings having set currentPointerLyt. If it is null, the new background is already applied
     * when the call throws, and currentPointerLyt is not updated.
     */
    private void setPointerLytBck(LinearLayout parent) {
        try {
            // The new layout is highlighted before the old one is greyed, so the pair never both
            // appear unselected.
            parent.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_selected_pointer_bck));
            // The unselected look here is the gray box drawable. setSettings does not set this
            // drawable on the non-selected pointers.
            currentPointerLyt.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_gray));
            currentPointerLyt = parent;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The selected coordinate format gets the bordered background and green label, and the
     * previous one loses its background and gets a blue label. The new view is styled before the
     * old one is cleared, so if currentCoordinateLyt or currentCoordinateTxt is null the throw
     * leaves both fields unchanged.
     */
    private void setCoordinateLytBck(LinearLayout parent, TextView txtView) {
        try {
            parent.setBackground(context.getResources().getDrawable(R.drawable.way_points_box_layout_coordinate_bck));
            txtView.setTextColor(context.getResources().getColor(R.color.green));
            // Clearing the background with null removes the border entirely rather than switching
            // to a gray drawable as the pointer group does.
            currentCoordinateLyt.setBackground(null);
            currentCoordinateTxt.setTextColor(context.getResources().getColor(R.color.blue));
            currentCoordinateLyt = parent;
            // Both fields change together, so the layout and label of one format are always
            // restyled as a pair on the next change.
            currentCoordinateTxt = txtView;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

}
