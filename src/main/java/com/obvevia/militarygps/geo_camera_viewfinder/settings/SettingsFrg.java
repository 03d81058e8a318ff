/*
 * Drives a settings screen for the geo camera: it shows the current coordinates, the live date and
 * time in two formats each, and two-choice tabs for date, time, altitude, visibility and north,
 * plus a screen toggle. Choices are read from and written to the host activity's configSettings,
 * and altitude or visibility changes are also announced through scheduleTask. onResume registers
 * the task observer and location listener once, then starts location updates and a one-second
 * clock loop, which onPause stops. The last known location is kept so that coordinates can be
 * reformatted when the coordinate type changes elsewhere.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.settings;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraLocationProvider;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.obvevia.militarygps.geo_camera_viewfinder.model.Enums;
import com.obvevia.militarygps.geo_camera_viewfinder.model.TaskInfo;

public class SettingsFrg extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach; every settings read and write and every navigation call goes
     * through it, so it must be set before onResume runs.
     */
    private GeoCameraPrepareActivity context;
    /**
     * Inflated once and reused, so a second onCreateView returns the same view tree with its bound
     * listeners.
     */
    private View rootView;
    /**
     * Null until the first onResume; it acts as the flag that the observer is registered and the
     * initial settings have been applied.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    private GeoCameraLocationProvider locationProvider;

    //region Views

    private ImageView settingsImg;
    private LinearLayout coordinateLyt, sensorLyt;
    private TextView coordinatesTxt, coordinatesValue;
    private LinearLayout dateMonthDayLyt, dateDayMonthLyt, altitudeMeterLyt, altitudeFeetLyt, visibilityMeterLyt,
                        visibilityFeetLyt, trueNorthLyt, magneticNorthLyt, time24HourLyt, time12HourLyt;
    private TextView dateMonthDayTxt, dateDayMonthTxt, time24HourTxt, time12HourTxt;
    private RadioButton screenBtn;
    /**
     * Tab currently shown as selected in each pair, or null before the first selection; onClick
     * compares against these to ignore taps on the already selected tab.
     */
    private LinearLayout dateFromTab, timeFromTab, altitudeFromTab, visibilityFromTab, compassFromTab;

    //endregion

    //region Observers

    Observer taskInfoObserver = importedTaskInfo -> {

        // Only CoordinateTypeChanged is handled; other messages fall through the switch with no
        // effect.
        try{

            TaskInfo info = (TaskInfo) importedTaskInfo;

            switch (info.liveDataMsg) {
                // Reformats the last saved fix in the new coordinate type; if no fix has arrived
                // yet, setCoordinates returns at its null check and the text stays as it was.
                case CoordinateTypeChanged: setCoordinates(this.savedLocation); break;
            }

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    };

    //endregion

    //region Life Cycles

    @Override
    public void onAttach(Context context) {

        try{

            super.onAttach(context);
            // The cast requires GeoCameraPrepareActivity as host; any other activity throws here,
            // the error is logged and context stays null.
            this.context = (GeoCameraPrepareActivity) context;

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    @Override
    public void onResume() {

        try{

            super.onResume();

            // onResume runs on every return to the screen, so this guard keeps the observer from
            // being added twice. The activity, not the fragment, is the lifecycle owner, so the
            // observer follows the activity's lifecycle.
            if(taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
                // Runs after onCreateView, so the tab views it highlights already exist.
                setSettings();
            }

            if(locationProvider == null){
                // The provider is built once but started on every resume and stopped in onPause,
                // so updates flow only while the screen is visible.
                locationProvider = new GeoCameraLocationProvider(context);
                GeoCameraLocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();
                locationProvider.setListener(locationProviderListener);
            }

            locationProvider.start();

            // Starts the self-reposting clock loop; onPause removes it so that no tick runs
            // against a paused screen.
            currentTimeHandler.post(currentTimeRunnable);

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    @Override
    public void onPause() {

        try{

            super.onPause();

            locationProvider.stop();

            currentTimeHandler.removeCallbacks(currentTimeRunnable);

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    //endregion

    //region onCreateView

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try{

            // Builds the views only on the first call; later calls skip lookups and listener
            // binding and just return the cached view.
            if (rootView == null) {

                rootView = inflater.inflate(R.layout.geocamera_fragment_settings, container, false);

                settingsImg = rootView.findViewById(R.id.settingsSettingsImg);

                coordinateLyt = rootView.findViewById(R.id.settingsCoordinateLyt);
                sensorLyt = rootView.findViewById(R.id.settingsSensorLyt);
                coordinatesTxt = rootView.findViewById(R.id.settingsCoordinatesTxt);
                coordinatesValue = rootView.findViewById(R.id.settingsCoordinatesValue);

                dateMonthDayLyt = rootView.findViewById(R.id.settingsDateMonthDayLyt);
                dateDayMonthLyt = rootView.findViewById(R.id.settingsDateDayMonthLyt);
                dateMonthDayTxt = rootView.findViewById(R.id.settingsDateMonthDayTxt);
                dateDayMonthTxt = rootView.findViewById(R.id.settingsDateDayMonthTxt);

                altitudeMeterLyt = rootView.findViewById(R.id.settingsAltitudeMeterLyt);
                altitudeFeetLyt = rootView.findViewById(R.id.settingsAltitudeFeetLyt);

                visibilityMeterLyt = rootView.findViewById(R.id.settingsVisibilityMeterLyt);
                visibilityFeetLyt = rootView.findViewById(R.id.settingsVisibilityFeetLyt);

                trueNorthLyt = rootView.findViewById(R.id.settingsTrueNorthLyt);
                magneticNorthLyt = rootView.findViewById(R.id.settingsMagneticNorthLyt);

                screenBtn = rootView.findViewById(R.id.settingsScreenBtn);

                time24HourLyt = rootView.findViewById(R.id.settingsTime24HourLyt);
                time12HourLyt = rootView.findViewById(R.id.settingsTime12HourLyt);
                time24HourTxt = rootView.findViewById(R.id.settingsTime24HourTxt);
                time12HourTxt = rootView.findViewById(R.id.settingsTime12HourTxt);

                settingsImg.setOnClickListener(this);
                coordinateLyt.setOnClickListener(this);
                sensorLyt.setOnClickListener(this);
                dateMonthDayLyt.setOnClickListener(this);
                dateDayMonthLyt.setOnClickListener(this);
                time24HourLyt.setOnClickListener(this);
                time12HourLyt.setOnClickListener(this);
                altitudeMeterLyt.setOnClickListener(this);
                altitudeFeetLyt.setOnClickListener(this);
                visibilityMeterLyt.setOnClickListener(this);
                visibilityFeetLyt.setOnClickListener(this);
                trueNorthLyt.setOnClickListener(this);
                magneticNorthLyt.setOnClickListener(this);
                screenBtn.setOnClickListener(this);

            }

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }

        return rootView;

    }

    //endregion

    //region Settings

    private void setSettings(){

        try{

            // A stored value equal to the month-day string lights that tab; any other value lights
            // day-month. The following pairs use the same rule, so the second tab of each pair is
            // the fallback.
            if(context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.monthDayDate)))
                dateTabAnim(dateMonthDayLyt);
            else dateTabAnim(dateDayMonthLyt);

            if(context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.hour24Time)))
                timeTabAnim(time24HourLyt);
            else timeTabAnim(time12HourLyt);

            if(context.configSettings.getAltitudeUnit().equals(context.getResources().getString(R.string.meter)))
                altitudeTabAnim(altitudeMeterLyt);
            else altitudeTabAnim(altitudeFeetLyt);

            if(context.configSettings.getVisibilityUnit().equals(context.getResources().getString(R.string.meter)))
                visibilityTabAnim(visibilityMeterLyt);
            else visibilityTabAnim(visibilityFeetLyt);

            if(context.configSettings.getNorth().equals(context.getResources().getString(R.string.trueNorth)))
                compassTabAnim(trueNorthLyt);
            else compassTabAnim(magneticNorthLyt);

            // The stored flag is copied directly onto the button, so the button always starts out
            // matching configSettings.
            boolean screen = context.configSettings.getScreen();
            screenBtn.setChecked(screen);

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    //endregion

    //region Location

    private Location savedLocation;

    private GeoCameraLocationProvider.LocationProviderListener getLocationProviderListener(){
        return location -> {

            // Null fixes are dropped, so savedLocation keeps the last real location.
            if (location == null)
                return;

            try{

                // Saved before formatting so that a later coordinate type change can redraw it
                // without waiting for a new fix.
                savedLocation = location;

                setCoordinates(location);

            }catch (Exception e){
                NVApplication.firebaseCrashlytics.recordException(e);
            }

        };
    }

    private void setCoordinates(Location location){

        if(location == null) return;

        try{

            // The result is expected as a label at index 0 and a value at index 1; any other
            // length leaves both text views unchanged.
            String[] coordinateInfo = context.methods.getCorrectCoordinateType(location);
            if(coordinateInfo.length != 2) return;

            coordinatesTxt.setText(coordinateInfo[0]);
            coordinatesValue.setText(coordinateInfo[1]);

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    //endregion

    //region onClick

    @Override
    public void onClick(final View view) {

        try{

            // Disables the tapped view so that a quick second tap is ignored; the finally block
            // re-enables it 200 ms later.
            view.setEnabled(false);

            switch (view.getId()){

                case R.id.settingsSettingsImg: {
                    context.onBackPressed();
                    break;
                }

                case R.id.settingsCoordinateLyt: {
                    context.commitFragment("coordinatesFrg");
                    break;
                }

                case R.id.settingsSensorLyt: {
                    context.commitFragment("sensorFrg");
                    break;
                }

                case R.id.settingsDateMonthDayLyt: {
                    // This early return still passes through finally, so the view is re-enabled
                    // even though nothing changed.
                    if (dateFromTab == dateMonthDayLyt) return;
                    dateTabAnim(dateMonthDayLyt);
                    context.configSettings.setDateFormat(context.getResources().getString(R.string.monthDayDate));
                    break;
                }

                case R.id.settingsDateDayMonthLyt: {
                    if (dateFromTab == dateDayMonthLyt) return;
                    dateTabAnim(dateDayMonthLyt);
                    context.configSettings.setDateFormat(context.getResources().getString(R.string.dayMonthDate));
                    break;
                }

                case R.id.settingsTime24HourLyt: {
                    if (timeFromTab == time24HourLyt) return;
                    timeTabAnim(time24HourLyt);
                    context.configSettings.setTimeFormat(context.getResources().getString(R.string.hour24Time));
                    break;
                }

                case R.id.settingsTime12HourLyt: {
                    if (timeFromTab == time12HourLyt) return;
                    timeTabAnim(time12HourLyt);
                    context.configSettings.setTimeFormat(context.getResources().getString(R.string.hour12Time));
                    break;
                }

                case R.id.settingsAltitudeMeterLyt: {
                    if (altitudeFromTab == altitudeMeterLyt) return;
                    altitudeTabAnim(altitudeMeterLyt);
                    context.configSettings.setAltitudeUnit(context.getResources().getString(R.string.meter));
                    // Altitude changes are both persisted and announced with AltitudeUnitChanged;
                    // date, time and north choices are only persisted.
                    context.scheduleTask(Enums.LiveDataMsg.AltitudeUnitChanged, null);
                    break;
                }

                case R.id.settingsAltitudeFeetLyt: {
                    if (altitudeFromTab == altitudeFeetLyt) return;
                    altitudeTabAnim(altitudeFeetLyt);
                    context.configSettings.setAltitudeUnit(context.getResources().getString(R.string.feet));
                    context.scheduleTask(Enums.LiveDataMsg.AltitudeUnitChanged, null);
                    break;
                }

                case R.id.settingsVisibilityMeterLyt: {
                    if (visibilityFromTab == visibilityMeterLyt) return;
                    visibilityTabAnim(visibilityMeterLyt);
                    context.configSettings.setVisibilityUnit(context.getResources().getString(R.string.meter));
                    // Visibility changes are announced with their own message type,
                    // VisibilityUnitChanged, in addition to being persisted.
                    context.scheduleTask(Enums.LiveDataMsg.VisibilityUnitChanged, null);
                    break;
                }

                case R.id.settingsVisibilityFeetLyt: {
                    if (visibilityFromTab == visibilityFeetLyt) return;
                    visibilityTabAnim(visibilityFeetLyt);
                    context.configSettings.setVisibilityUnit(context.getResources().getString(R.string.feet));
                    context.scheduleTask(Enums.LiveDataMsg.VisibilityUnitChanged, null);
                    break;
                }

                case R.id.settingsTrueNorthLyt: {
                    if (compassFromTab == trueNorthLyt) return;
                    compassTabAnim(trueNorthLyt);
                    context.configSettings.setNorth(context.getResources().getString(R.string.trueNorth));
                    break;
                }

                case R.id.settingsMagneticNorthLyt: {
                    if (compassFromTab == magneticNorthLyt) return;
                    compassTabAnim(magneticNorthLyt);
                    context.configSettings.setNorth(context.getResources().getString(R.string.magneticNorth));
                    break;
                }

                case R.id.settingsScreenBtn: {
                    updateScreenState();
                    break;
                }

            }

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }finally {
            // Runs on every path, including the early returns and caught exceptions, so no view
            // stays disabled.
            new Handler().postDelayed(() -> view.setEnabled(true), 200);
        }

    }

    /**
     * Highlights the new date tab by running its TransitionDrawable forward over 200 ms and snaps
     * the old one back with a zero-length reverse. Both backgrounds must be TransitionDrawables;
     * otherwise the cast throws, the error is logged and dateFromTab keeps its old value.
     */
    private void dateTabAnim(final LinearLayout toTabView){

        try {

            TransitionDrawable trans = (TransitionDrawable) toTabView.getBackground();
            trans.startTransition(200);

            // On the first call, as from setSettings, there is no previous tab, so only the new
            // one is animated.
            if(dateFromTab != null) {
                TransitionDrawable transFrom = (TransitionDrawable) dateFromTab.getBackground();
                transFrom.reverseTransition(0);
            }

            // Recorded last, after both animations succeed, so the field matches what is actually
            // highlighted.
            dateFromTab = toTabView;

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    /**
     * Uses the same forward and reverse pattern as dateTabAnim, but for the 24-hour and 12-hour
     * pair, tracked in timeFromTab.
     */
    private void timeTabAnim(final LinearLayout toTabView){

        try {

            TransitionDrawable trans = (TransitionDrawable) toTabView.getBackground();
            trans.startTransition(200);

            if(timeFromTab != null) {
                TransitionDrawable transFrom = (TransitionDrawable) timeFromTab.getBackground();
                transFrom.reverseTransition(0);
            }

            timeFromTab = toTabView;

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    /**
     * Uses the same pattern for the meter and feet altitude tabs, tracked in altitudeFromTab.
     */
    private void altitudeTabAnim(final LinearLayout toTabView){

        try {

            TransitionDrawable trans = (TransitionDrawable) toTabView.getBackground();
            trans.startTransition(200);

            if(altitudeFromTab != null) {
                TransitionDrawable transFrom = (TransitionDrawable) altitudeFromTab.getBackground();
                transFrom.reverseTransition(0);
            }

            altitudeFromTab = toTabView;

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    /**
     * Uses the same pattern for the meter and feet visibility tabs, tracked in visibilityFromTab.
     */
    private void visibilityTabAnim(final LinearLayout toTabView){

        try {

            TransitionDrawable trans = (TransitionDrawable) toTabView.getBackground();
            trans.startTransition(200);

            if(visibilityFromTab != null) {
                TransitionDrawable transFrom = (TransitionDrawable) visibilityFromTab.getBackground();
                transFrom.reverseTransition(0);
            }

            visibilityFromTab = toTabView;

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    /**
     * Uses the same pattern for the true and magnetic north tabs, tracked in compassFromTab.
     */
    private void compassTabAnim(final LinearLayout toTabView){

        try {

            TransitionDrawable trans = (TransitionDrawable) toTabView.getBackground();
            trans.startTransition(200);

            if(compassFromTab != null) {
                TransitionDrawable transFrom = (TransitionDrawable) compassFromTab.getBackground();
                transFrom.reverseTransition(0);
            }

            compassFromTab = toTabView;

        }catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    /**
     * Flips the stored screen flag instead of reading the button. A RadioButton tapped while
     * already checked stays checked, so the state has to be set explicitly for the toggle to turn
     * it off.
     */
    private void updateScreenState() {

        try {

            // Example: if the stored value is true, this becomes false; the button is then
            // unchecked and false is saved before the activity is told to update.
            boolean activateRealAR = !context.configSettings.getScreen();
            screenBtn.setChecked(activateRealAR);
            context.configSettings.setScreen(activateRealAR);
            // Called after the new value is saved, so the activity sees the updated setting.
            context.updateScreenState();

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    //endregion

    //region Current Time

    private Handler currentTimeHandler = new Handler();

    /**
     * Refreshes the four date and time labels, then reposts itself to run again after 1000 ms. If
     * any step throws, the repost is skipped and the clock stops until the next onResume posts it
     * again.
     */
    private Runnable currentTimeRunnable = new Runnable() {

        @Override
        public void run() {

            try{

                String[] dayInfo = context.methods.getDayInfo();
                // getDayInfo returns month-day first and day-month second.
                final String monthDayDate = dayInfo[0];
                final String dayMonthDate = dayInfo[1];
                String[] localHourInfo = context.methods.getLocalHourInfo();
                // getLocalHourInfo uses the opposite order: index 0 is the 12-hour text and index
                // 1 is the 24-hour text.
                final String time24Hour = localHourInfo[1];
                final String time12Hour = localHourInfo[0];

                dateMonthDayTxt.setText(monthDayDate);
                dateDayMonthTxt.setText(dayMonthDate);
                time24HourTxt.setText(time24Hour);
                time12HourTxt.setText(time12Hour);

                // Reposting from inside run is what makes this a repeating loop; removeCallbacks
                // in onPause breaks it.
                currentTimeHandler.postDelayed(this, 1000);

            }catch (Exception e){
                NVApplication.firebaseCrashlytics.recordException(e);
            }

        }

    };

    //endregion

}
