/*
 * A caller passes two positions, a pin group and one of its own layouts through setInfo, and then
 * shows the dialog. onCreateDialog binds the views, starts a clock that ticks once a second, and
 * hides the caller's layout after 500 ms. On the first resume after setInfo, the fragment fills
 * the fields it can compute locally. It then schedules weather, address and altitude lookups on
 * the host activity. A single observer on the activity's task LiveData sends each result to the
 * matching tab while the dialog is showing. Save and share go back through scheduleTask, and
 * dismissing restores the caller's layout and stops the clock.
 */
package com.obvevia.militarygps.speedometer_gps_tools.locationInfo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.speedometer_gps_tools.DualMapHostActivity;
import com.obvevia.militarygps.speedometer_gps_tools.common.CoordinateConverter;
import com.obvevia.militarygps.speedometer_gps_tools.common.Enums.LiveDataMsg;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinInfo;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinsInfo;
import com.obvevia.militarygps.speedometer_gps_tools.model.TaskInfo;
import com.obvevia.militarygps.speedometer_gps_tools.weather.WeatherInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Dialog showing weather, address, altitude, time and coordinates for two places: the cross point
 * and the device's own location. Each place has its own tab. Callers must call setInfo before
 * showing it. The host activity must be a DualMapHostActivity, because onAttach casts to it
 * and every task goes through it.
 */
public class LocationInfoFrg extends DialogFragment implements View.OnClickListener, View.OnTouchListener{
    /**
     * Built in onCreateDialog. The observer ignores every result while this is null or not
     * showing, and the close button dismisses through it.
     */
    private Dialog dialog;
    /**
     * Host activity, set in onAttach. Every lookup, save and share goes through its scheduleTask.
     * The unit, date and time settings, the helper methods and the saved pin list are all read
     * from it.
     */
    private DualMapHostActivity context;
    /**
     * Makes the defaults and lookups run once per setInfo call. setInfo sets it, the first
     * onResume clears it, and later resumes, such as returning from another app, do not schedule
     * the requests again.
     */
    private boolean sendRequests = true;
    /**
     * Loads only local drawables, the tab markers and the temperature unit icons, into image
     * views.
     */
    private Picasso picasso = Picasso.get();
    /**
     * The activity's task LiveData. It is kept so that onResume registers the observer only the
     * first time.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * Left-tab position. The coordinate texts, lookups, save and share for that tab all read it,
     * so setInfo must supply it before the first resume.
     */
    private LatLng crossPointLocation;
    /**
     * Right-tab position. It is a Location rather than a LatLng, and the altitude it carries is
     * shown directly instead of being looked up.
     */
    private Location yourLocationLatLng;
    private ImageView selectedTabImg;
    /**
     * locationInfoLyt is not part of this dialog's layout. It is the caller's view passed through
     * setInfo; it is hidden 500 ms after the dialog is created and made visible again in
     * onDismiss.
     */
    private LinearLayout leftTabLyt, rightTabLyt, yourLocationInfoLyt, closeLyt, locationInfoLyt, crossPointInfoLyt,
            crossPointWeatherLyt, crossPointErrorLyt, crossPointInfoSaveLyt, yourLocationInfoSaveLyt,
            crossPointInfoShareLyt, yourLocationWeatherLyt, yourLocationErrorLyt, yourLocationInfoShareLyt, closeBtn;
    private TextView yourLocationLocalTime, crossPointGmtTime, crossPointLocalTime, crossPointAddress,
            crossPointCurrentTmp, crossPointLowTmp, crossPointHighTmp, crossPointWindTxt, crossPointVisibilityTxt,
            crossPointSunRiseTxt, crossPointSunSetTxt, crossPointPressureTxt, crossPointAltitudeTxt, crossPointDayTxt,
            yourLocationGmtTime, yourLocationCurrentTmp, yourLocationLowTmp, yourLocationHighTmp, yourLocationWindTxt,
            yourLocationVisibilityTxt, yourLocationSunRiseTxt, yourLocationSunSetTxt, yourLocationPressureTxt,
            yourLocationAddress, yourLocationAltitudeTxt, yourLocationInfoMGRSTxt,
            yourLocationDayTxt, crossPointStreetViewVersion, yourLocationStreetViewVersion, crossPointInfoPinsCount,
            crossPointDecDegsTxt, crossPointDecMinsTxt, crossPointDegMinSecsTxt, crossPointMGRSTxt,
            yourLocationInfoDegMinSecsTxt, yourLocationInfoDecDegsTxt, yourLocationInfoDecMinsTxt;
    /**
     * Shown while a weather request for that tab is outstanding. They are hidden by the observer
     * and shown again by the retry buttons.
     */
    private ProgressBar crossPointProgressBar, yourLocationProgressBar;
    /**
     * Sit inside the error layouts that the observer reveals when a weather result is not a
     * WeatherInfo.
     */
    private Button crossPointRetryBtn, yourLocationRetryBtn;
    /**
     * Height supplied by the caller. onCreateDialog writes it into closeLyt's layout params.
     */
    private int closeLytHeight;
    private ImageView crossPointTmpUnitImg, yourLocationTmpUnitImg;
    /**
     * The caller's pin group. Its dropPins size sets the pin count label and picks the branch in
     * saveCrossPointToLibrary. When it has pins, this same object is what gets appended to the
     * saved list.
     */
    private PinsInfo pinsInfo;

    /**
     * Stores the inputs for the next show and re-arms sendRequests. Calling it again on a reused
     * instance therefore makes the next onResume refresh every field and schedule fresh lookups.
     * It touches no views, so it may run before the dialog exists.
     */
    public void setInfo(LatLng crossPointLocation, Location yourLocationLatLng, int closeLytHeight,
                        LinearLayout locationInfoLyt, PinsInfo pinsInfo){
        try {
            this.crossPointLocation = crossPointLocation;
            this.yourLocationLatLng = yourLocationLatLng;
            this.closeLytHeight = closeLytHeight;
            this.locationInfoLyt = locationInfoLyt;
            this.pinsInfo = pinsInfo;
            sendRequests = true;
        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
    }

    @Override
    public void onAttach(@NonNull Context ctx) {
        try {
            super.onAttach(ctx);
            // If the host is not a DualMapHostActivity, the cast throws. The exception is
            // recorded and context stays null.
            context = (DualMapHostActivity) ctx;
        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The observer is registered with the activity as lifecycle owner, not this fragment,
            // so it stays active across the dialog's own start and stop. The null check keeps a
            // second resume from adding it twice.
            if(taskInfoChanged==null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }
            // The defaults are filled before the requests go out, so coordinates, the pin count
            // and the device altitude are already on screen when results come in. Both default
            // methods need the views bound in onCreateDialog, which the framework calls before the
            // first onResume.
            if(sendRequests) {
                sendRequests = false;
                setCrossPointDefaults();
                setYourLocationDefaults();
                prepareToGetInfo();
            }
        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
    }

    /**
     * Receives every task result the activity publishes. Messages not listed in the switch fall
     * through untouched. Each handled case checks that the dialog is showing, so results that
     * arrive after dismissal are dropped instead of written into a closed dialog.
     */
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(@Nullable TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    // For weather, a WeatherInfo payload hides the spinner and fills the tab. Any
                    // other payload type hides the spinner and reveals the error layout with its
                    // retry button.
                    case GetWeatherCrossPointDone:
                        if(dialog == null || !dialog.isShowing())
                            return;

                        if (taskInfo.data instanceof WeatherInfo) {
                            crossPointProgressBar.setVisibility(View.GONE);
                            crossPointWeatherLyt.setVisibility(View.VISIBLE);
                            WeatherInfo weatherInfo = (WeatherInfo) taskInfo.data;
                            setCrossPointWeatherInfo(weatherInfo);
                        } else {
                            crossPointProgressBar.setVisibility(View.GONE);
                            crossPointWeatherLyt.setVisibility(View.INVISIBLE);
                            crossPointErrorLyt.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The device-tab weather follows the same rules as the cross-point case above,
                    // with its own spinner, weather layout and error layout.
                    case GetWeatherYourLocationDone:
                        if(dialog == null || !dialog.isShowing())
                            return;

                        if (taskInfo.data instanceof WeatherInfo) {
                            yourLocationProgressBar.setVisibility(View.GONE);
                            yourLocationWeatherLyt.setVisibility(View.VISIBLE);
                            WeatherInfo weatherInfo = (WeatherInfo) taskInfo.data;
                            setYourLocationWeatherInfo(weatherInfo);
                        } else {
                            yourLocationProgressBar.setVisibility(View.GONE);
                            yourLocationWeatherLyt.setVisibility(View.INVISIBLE);
                            yourLocationErrorLyt.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Only a Double payload is handled. A NaN value still reaches setAltitudeInfo,
                    // which shows N/A for it.
                    case GetAltitudeCrossPointDone:
                        if (taskInfo.data instanceof Double) {
                            if(dialog == null || !dialog.isShowing())
                                return;

                            double altitude = (double) taskInfo.data;
                            setAltitudeInfo(altitude);
                        }
                        break;

                    // The text turns red when it contains "No connection" anywhere, otherwise
                    // white. The retry button later compares the text for an exact match before it
                    // requests the address again.
                    case GetAddressCrossPointDone:
                        if (taskInfo.data instanceof String) {
                            if(dialog == null || !dialog.isShowing())
                                return;

                            String address = (String) taskInfo.data;
                            if (address.contains("No connection"))
                                crossPointAddress.setTextColor(Color.RED);
                            else
                                crossPointAddress.setTextColor(context.getResources().getColor(R.color.white));
                            crossPointAddress.setText(address);
                        }
                        break;

                    // Same colouring rule as the cross-point address, applied to the device tab's
                    // address view.
                    case GetAddressYourLocationDone:
                        if (taskInfo.data instanceof String) {
                            if(dialog == null || !dialog.isShowing())
                                return;

                            String address = (String) taskInfo.data;
                            if (address.contains("No connection"))
                                yourLocationAddress.setTextColor(Color.RED);
                            else
                                yourLocationAddress.setTextColor(context.getResources().getColor(R.color.white));
                            yourLocationAddress.setText(address);
                        }
                        break;
                }
            }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
        }
    };

    /**
     * Dismissing also restores the caller's layout, even when the 500 ms hide has not fired yet,
     * because that pending hide is cancelled first.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        try {
            super.onDismiss(dialog);
            // removeCallbacks does nothing if the runnable already ran, so this is correct whether
            // the dialog was open for a short time or a long one.
            locationInfoImgHandler.removeCallbacks(locationInfoImgRunnable);
            locationInfoLyt.setVisibility(View.VISIBLE);
            timeHandler.removeCallbacks(timeRunnable);
        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
    }

    /**
     * The Handler without a Looper argument binds to the looper of the thread that constructs the
     * fragment, normally the main thread, so its runnable may touch views.
     */
    Handler locationInfoImgHandler = new Handler();
    Runnable locationInfoImgRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Checked because the layout comes only from setInfo and may not have been
                // supplied.
                if(locationInfoLyt !=null)
                    locationInfoLyt.setVisibility(View.INVISIBLE);
            }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window setup runs outside the try block, so a failure here reaches the framework instead
        // of being recorded.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The transparent background lets the layout draw its own background, and clearing
        // FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.speedometer_fragment_location_info);

        // Gives a full-width window as tall as its content, pinned to the top. The attributes are
        // copied first so that other window settings are kept.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP;
        dialog.getWindow().setAttributes(layoutParams);

        try {

            leftTabLyt = dialog.findViewById(R.id.locationInfoLeftTabLyt);
            rightTabLyt = dialog.findViewById(R.id.locationInfoRightTabLyt);
            selectedTabImg = dialog.findViewById(R.id.locationInfoSelectedTabImg);
            crossPointInfoLyt = dialog.findViewById(R.id.locationInfoCrossPointLyt);
            yourLocationInfoLyt = dialog.findViewById(R.id.locationInfoMyLocationLyt);
            closeLyt = dialog.findViewById(R.id.locationInfoCloseLyt);
            closeBtn = dialog.findViewById(R.id.locationInfoCloseBtn);

            // The params object is changed in place without calling setLayoutParams. This takes
            // effect because it happens before the view's first layout pass.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) closeLyt.getLayoutParams();
            params.height = closeLytHeight;
            leftTabLyt.setOnClickListener(this);
            rightTabLyt.setOnClickListener(this);
            closeBtn.setOnClickListener(this);

            //////Cross point
            crossPointDayTxt = dialog.findViewById(R.id.crossPointInfoDayTxt);
            crossPointLocalTime = dialog.findViewById(R.id.crossPointInfoLocalTimeTxt);
            crossPointGmtTime = dialog.findViewById(R.id.crossPointInfoGMTTimeTxt);
            crossPointAddress = dialog.findViewById(R.id.crossPointInfoAddress);
            crossPointStreetViewVersion = dialog.findViewById(R.id.crossPointInfoStreetViewVersion);
            crossPointCurrentTmp = dialog.findViewById(R.id.crossPointInfoCurrentTmp);
            crossPointLowTmp = dialog.findViewById(R.id.crossPointInfoLowTmp);
            crossPointHighTmp = dialog.findViewById(R.id.crossPointInfoHighTmp);
            crossPointWindTxt = dialog.findViewById(R.id.crossPointInfoWind);
            crossPointVisibilityTxt = dialog.findViewById(R.id.crossPointInfoVisibility);
            crossPointSunSetTxt = dialog.findViewById(R.id.crossPointInfoSunSetTxt);
            crossPointSunRiseTxt = dialog.findViewById(R.id.crossPointInfoSunRiseTxt);
            crossPointTmpUnitImg = dialog.findViewById(R.id.crossPointInfoTmpUnitImg);
            crossPointPressureTxt = dialog.findViewById(R.id.crossPointInfoPressureTxt);
            crossPointAltitudeTxt = dialog.findViewById(R.id.crossPointInfoAltitudeTxt);
            crossPointWeatherLyt = dialog.findViewById(R.id.crossPointInfoWeatherLyt);
            crossPointErrorLyt = dialog.findViewById(R.id.crossPointInfoErrorLyt);
            crossPointProgressBar = dialog.findViewById(R.id.crossPointInfoWeatherProgressBar);
            crossPointRetryBtn = dialog.findViewById(R.id.crossPointInfoRetryBtn);
            crossPointInfoPinsCount = dialog.findViewById(R.id.crossPointInfoPinsCount);
            crossPointInfoSaveLyt = dialog.findViewById(R.id.crossPointInfoSaveLyt);
            crossPointInfoShareLyt = dialog.findViewById(R.id.crossPointInfoShareLyt);
            crossPointDecDegsTxt = dialog.findViewById(R.id.crossPointInfoDecDegsTxt);
            crossPointDecMinsTxt = dialog.findViewById(R.id.crossPointInfoDecMinsTxt);
            crossPointDegMinSecsTxt = dialog.findViewById(R.id.crossPointInfoDegMinSecsTxt);
            crossPointMGRSTxt = dialog.findViewById(R.id.crossPointInfoMGRSTxt);

            // The save and share areas get both listeners. onTouch only toggles the selected state
            // for pressed feedback, and onClick does the work.
            crossPointRetryBtn.setOnClickListener(this);
            crossPointInfoSaveLyt.setOnClickListener(this);
            crossPointInfoShareLyt.setOnClickListener(this);
            crossPointInfoSaveLyt.setOnTouchListener(this);
            crossPointInfoShareLyt.setOnTouchListener(this);

            //////Your location
            yourLocationDayTxt = dialog.findViewById(R.id.yourLocationInfoDayTxt);
            yourLocationLocalTime = dialog.findViewById(R.id.yourLocationInfoLocalTimeTxt);
            yourLocationGmtTime = dialog.findViewById(R.id.yourLocationInfoGMTTimeTxt);
            yourLocationAddress = dialog.findViewById(R.id.yourLocationInfoAddress);
            yourLocationStreetViewVersion = dialog.findViewById(R.id.yourLocationInfoStreetViewVersion);
            yourLocationCurrentTmp = dialog.findViewById(R.id.yourLocationInfoCurrentTmp);
            yourLocationLowTmp = dialog.findViewById(R.id.yourLocationInfoLowTmp);
            yourLocationHighTmp = dialog.findViewById(R.id.yourLocationInfoHighTmp);
            yourLocationWindTxt = dialog.findViewById(R.id.yourLocationInfoWind);
            yourLocationVisibilityTxt = dialog.findViewById(R.id.yourLocationInfoVisibility);
            yourLocationSunSetTxt = dialog.findViewById(R.id.yourLocationInfoSunSetTxt);
            yourLocationSunRiseTxt = dialog.findViewById(R.id.yourLocationInfoSunRiseTxt);
            yourLocationTmpUnitImg = dialog.findViewById(R.id.yourLocationInfoTmpUnitImg);
            yourLocationPressureTxt = dialog.findViewById(R.id.yourLocationInfoPressureTxt);
            yourLocationAltitudeTxt = dialog.findViewById(R.id.yourLocationInfoAltitudeTxt);
            yourLocationWeatherLyt = dialog.findViewById(R.id.yourLocationInfoWeatherLyt);
            yourLocationErrorLyt = dialog.findViewById(R.id.yourLocationInfoErrorLyt);
            yourLocationProgressBar = dialog.findViewById(R.id.yourLocationInfoWeatherProgressBar);
            yourLocationRetryBtn = dialog.findViewById(R.id.yourLocationInfoRetryBtn);
            yourLocationInfoDecDegsTxt = dialog.findViewById(R.id.yourLocationInfoDecDegsTxt);
            yourLocationInfoDecMinsTxt = dialog.findViewById(R.id.yourLocationInfoDecMinsTxt);
            yourLocationInfoDegMinSecsTxt = dialog.findViewById(R.id.yourLocationInfoDegMinSecsTxt);
            yourLocationInfoMGRSTxt = dialog.findViewById(R.id.yourLocationInfoMGRSTxt);
            yourLocationInfoSaveLyt = dialog.findViewById(R.id.yourLocationInfoSaveLyt);
            yourLocationInfoShareLyt = dialog.findViewById(R.id.yourLocationInfoShareLyt);

            yourLocationRetryBtn.setOnClickListener(this);
            yourLocationInfoSaveLyt.setOnClickListener(this);
            yourLocationInfoShareLyt.setOnClickListener(this);
            yourLocationInfoSaveLyt.setOnTouchListener(this);
            yourLocationInfoShareLyt.setOnTouchListener(this);

            // The clock starts at once and reposts itself. The caller's layout is hidden after 500
            // ms. onDismiss cancels both.
            timeHandler.post(timeRunnable);
            locationInfoImgHandler.postDelayed(locationInfoImgRunnable, 500);
        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
        return dialog;
    }

    /**
     * Schedules five lookups. Weather takes latitude and longitude as separate doubles, while
     * address and altitude take a LatLng. The last element of each array is the message value the
     * observer switches on to send the result to the right tab. Each result is handled on its own,
     * so nothing depends on the order in which they arrive.
     */
    private void prepareToGetInfo(){
        try {
            Object[] params1 = new Object[]{crossPointLocation.latitude, crossPointLocation.longitude,
                    LiveDataMsg.GetWeatherCrossPointDone};
            context.scheduleTask(LiveDataMsg.GetWeather, params1);

            Object[] params2 = new Object[]{yourLocationLatLng.getLatitude(), yourLocationLatLng.getLongitude(),
                    LiveDataMsg.GetWeatherYourLocationDone};
            context.scheduleTask(LiveDataMsg.GetWeather, params2);

            // Address and altitude take the LatLng as it is. The device Location must be turned
            // into a new LatLng first.
            Object[] params3 = new Object[]{crossPointLocation, LiveDataMsg.GetAddressCrossPointDone};
            context.scheduleTask(LiveDataMsg.GetAddress, params3);

            Object[] params4 = new Object[]{new LatLng(yourLocationLatLng.getLatitude(),
                    yourLocationLatLng.getLongitude()), LiveDataMsg.GetAddressYourLocationDone};
            context.scheduleTask(LiveDataMsg.GetAddress, params4);

            // Only the cross point gets an altitude lookup, because setYourLocationDefaults
            // already shows the Location's own altitude.
            Object[] params5 = new Object[]{crossPointLocation, LiveDataMsg.GetAltitudeCrossPointDone};
            context.scheduleTask(LiveDataMsg.GetAltitude, params5);
        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
    }

    /**
     * Fills the cross-point fields that need no network: the month-and-year label, four coordinate
     * formats and the pin count.
     */
    private void setCrossPointDefaults(){
        try {
            String month = context.methods.getMonth();
            String year = context.methods.getYear();
            // If either the month or the year string is empty, the label is hidden. Otherwise it
            // shows both after a fixed prefix.
            if(month.equals("") || year.equals(""))
                crossPointStreetViewVersion.setVisibility(View.GONE);
            else
                crossPointStreetViewVersion.setText("Street View - " + month + " " + year);

            // Each format shows latitude and longitude side by side, separated by four spaces.
            // decMins and degMinSecs get true for the latitude and false for the longitude.
            String decDegsTxt = CoordinateConverter.decDegs(crossPointLocation.latitude) + "    " +
                    CoordinateConverter.decDegs(crossPointLocation.longitude);
            String decMinsTxt = CoordinateConverter.decMins(crossPointLocation.latitude, true) + "    " +
                    CoordinateConverter.decMins(crossPointLocation.longitude, false);
            String degMinSecsTxt = CoordinateConverter.degMinSecs(crossPointLocation.latitude, true) +
                    "    " + CoordinateConverter.degMinSecs(crossPointLocation.longitude, false);
            String mgrsTxt = CoordinateConverter.mgrsFromLatLon(crossPointLocation.latitude,
                    crossPointLocation.longitude);

            crossPointDecDegsTxt.setText(decDegsTxt);
            crossPointDecMinsTxt.setText(decMinsTxt);
            crossPointDegMinSecsTxt.setText(degMinSecsTxt);
            crossPointMGRSTxt.setText(mgrsTxt);

            // Only exactly one pin uses the singular: 1 gives "1  Dropped Pin", while 0 and 2 give
            // "0  Dropped Pins" and "2  Dropped Pins". If pinsInfo is null the exception is
            // recorded, and the coordinate texts set above stay in place.
            if(pinsInfo.dropPins.size() == 1){
                String txt = pinsInfo.dropPins.size() + "  Dropped Pin";
                crossPointInfoPinsCount.setText(txt);
            }
            else {
                String txt = pinsInfo.dropPins.size() + "  Dropped Pins";
                crossPointInfoPinsCount.setText(txt);
            }
        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
    }

    /**
     * Fills the device tab's label, coordinates and altitude, using the same formats as the cross
     * point. The altitude comes from the Location itself, not a lookup.
     */
    private void setYourLocationDefaults(){
        try {
            String month = context.methods.getMonth();
            String year = context.methods.getYear();
            if(month.equals("") || year.equals(""))
                yourLocationStreetViewVersion.setVisibility(View.GONE);
            else
                yourLocationStreetViewVersion.setText("Street View - " + month + " " + year);

            double lat = yourLocationLatLng.getLatitude();
            double lng = yourLocationLatLng.getLongitude();
            // Location.getAltitude returns 0.0 when the fix has no altitude, so such a fix shows
            // as 0.0 M in metric.
            double altitude = yourLocationLatLng.getAltitude();

            String decDegsTxt = CoordinateConverter.decDegs(lat) + "    " +
                    CoordinateConverter.decDegs(lng);
            String decMinsTxt = CoordinateConverter.decMins(lat, true) + "    " +
                    CoordinateConverter.decMins(lng, false);
            String degMinSecsTxt = CoordinateConverter.degMinSecs(lat, true) +
                    "    " + CoordinateConverter.degMinSecs(lng, false);
            String mgrsTxt = CoordinateConverter.mgrsFromLatLon(lat, lng);

            yourLocationInfoDecDegsTxt.setText(decDegsTxt);
            yourLocationInfoDecMinsTxt.setText(decMinsTxt);
            yourLocationInfoDegMinSecsTxt.setText(degMinSecsTxt);
            yourLocationInfoMGRSTxt.setText(mgrsTxt);

            // Metric keeps metres, the imperial setting converts to feet, and any other setting
            // value converts to yards. For 100 m this gives 100.0 M, 328.0 FT or 109.3 YD after
            // the cut below.
            String unit;
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.metric))) {
                unit = "M";
            } else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.imperial))) {
                altitude = altitude * 3.28084;
                unit = "FT";
            } else {
                altitude = altitude * 1.09361;
                unit = "YD";
            }

            // Keeps one digit after the point by cutting, not rounding, so 123.49 becomes 123.4.
            // The span shrinks the last two characters to 60 percent: " M" for metres, and the
            // whole "FT" or "YD" otherwise.
            String altitudeTxt = String.valueOf(altitude);
            if (altitudeTxt.contains(".")) {
                int index = altitudeTxt.indexOf(".");
                String altitudeNewTxt = altitudeTxt.substring(0, index + 2);
                altitudeTxt = altitudeNewTxt;
            }
            SpannableString altitudeLastTxt =
                    new SpannableString(altitudeTxt + " " + unit);
            altitudeLastTxt.setSpan(new RelativeSizeSpan(0.6f), altitudeLastTxt.length() - 2,
                    altitudeLastTxt.length(), 0); // set size
            yourLocationAltitudeTxt.setText(altitudeLastTxt);

        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
    }

    /**
     * Drives the once-a-second clock on the fragment's construction thread.
     */
    private Handler timeHandler = new Handler();
    /**
     * Refreshes the day and both times on the two tabs from the activity's helper methods, then
     * reposts itself one second later. onCreateDialog starts it and onDismiss removes it.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String day;
                // getDayInfo index 0 is used for the month-day date setting and index 1 for any
                // other value.
                if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.monthDayDate)))
                    day = context.methods.getDayInfo()[0];
                else
                    day = context.methods.getDayInfo()[1];
                String time[] = new String[2];
                // For the 24-hour setting, getTimeInfo indexes 0 and 2 are used; any other setting
                // uses 1 and 3. The first of each pair feeds the GMT field and the second the
                // local field.
                if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.hour24Time))){
                    time[0] = context.methods.getTimeInfo()[0];
                    time[1] = context.methods.getTimeInfo()[2];
                }
                else{
                    time[0] = context.methods.getTimeInfo()[1];
                    time[1] = context.methods.getTimeInfo()[3];
                }

                // Both tabs show identical day and time values. The share text later reads these
                // views back rather than recomputing them.
                crossPointDayTxt.setText(day);
                crossPointLocalTime.setText(time[1]);
                crossPointGmtTime.setText(time[0]);

                yourLocationDayTxt.setText(day);
                yourLocationLocalTime.setText(time[1]);
                yourLocationGmtTime.setText(time[0]);

                // Reached only after all views are updated, so each tick schedules exactly one
                // next tick.
                timeHandler.postDelayed(this, 1000);

            }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
        }
    };

    /**
     * Handles all buttons and tabs by view id. Every branch runs with the tapped view disabled,
     * which blocks a second tap on the same view until it is re-enabled.
     */
    @Override
    public void onClick(final View v) {
        try {
            // Disabled before any work, so a double tap cannot schedule two saves or two shares.
            v.setEnabled(false);
            switch (v.getId()){
                case R.id.locationInfoCloseBtn:
                    // Dismissing through the dialog runs onDismiss, which restores the caller's
                    // layout and stops the clock.
                    dialog.dismiss();
                    break;
                case R.id.locationInfoLeftTabLyt:
                    // Each tab shows its own layout and hides the other as GONE, so only one takes
                    // space, and loads its matching marker into selectedTabImg.
                    picasso.load(R.drawable.speedometer_selected_left_tab_icon).into(selectedTabImg);
                    crossPointInfoLyt.setVisibility(View.VISIBLE);
                    yourLocationInfoLyt.setVisibility(View.GONE);
                    break;
                case R.id.locationInfoRightTabLyt:
                    picasso.load(R.drawable.speedometer_selected_right_tab_icon).into(selectedTabImg);
                    crossPointInfoLyt.setVisibility(View.GONE);
                    yourLocationInfoLyt.setVisibility(View.VISIBLE);
                    break;
                // Weather is always requested again. The address is requested again only when its
                // text is exactly "No connection", and the altitude only when its text shows N/A.
                // Each field is cleared first.
                case R.id.crossPointInfoRetryBtn:
                    // Puts the tab back into its loading state: error hidden, weather layout
                    // invisible, spinner shown. The observer will replace this when the new
                    // weather result arrives.
                    crossPointErrorLyt.setVisibility(View.GONE);
                    crossPointWeatherLyt.setVisibility(View.INVISIBLE);
                    crossPointProgressBar.setVisibility(View.VISIBLE);
                    Object[] paramsWeather = new Object[]{crossPointLocation.latitude, crossPointLocation.longitude,
                            LiveDataMsg.GetWeatherCrossPointDone};
                    context.scheduleTask(LiveDataMsg.GetWeather, paramsWeather);

                    if(crossPointAddress.getText().toString().equals("No connection")) {
                        crossPointAddress.setText("");
                        Object[] paramsAddress = new Object[]{crossPointLocation, LiveDataMsg.GetAddressCrossPointDone};
                        context.scheduleTask(LiveDataMsg.GetAddress, paramsAddress);
                    }
                    if(crossPointAltitudeTxt.getText().toString().equals("N/A")) {
                        crossPointAltitudeTxt.setText("");
                        Object[] paramsAltitude = new Object[]{crossPointLocation, LiveDataMsg.GetAltitudeCrossPointDone};
                        context.scheduleTask(LiveDataMsg.GetAltitude, paramsAltitude);
                    }
                    break;

                // The device tab retries weather and, on an exact "No connection" text, the
                // address. It has no altitude lookup to repeat, because that value comes from the
                // Location.
                case R.id.yourLocationInfoRetryBtn:
                    yourLocationErrorLyt.setVisibility(View.GONE);
                    yourLocationWeatherLyt.setVisibility(View.INVISIBLE);
                    yourLocationProgressBar.setVisibility(View.VISIBLE);
                    Object[] paramWeather1 = new Object[]{yourLocationLatLng.getLatitude(), yourLocationLatLng.getLongitude(),
                            LiveDataMsg.GetWeatherYourLocationDone};
                    context.scheduleTask(LiveDataMsg.GetWeather, paramWeather1);

                    if(yourLocationAddress.getText().toString().equals("No connection")) {
                        yourLocationAddress.setText("");
                        Object[] paramsAddress2 = new Object[]{new LatLng(yourLocationLatLng.getLatitude(),
                                yourLocationLatLng.getLongitude()), LiveDataMsg.GetAddressYourLocationDone};
                        context.scheduleTask(LiveDataMsg.GetAddress, paramsAddress2);
                    }
                    break;

                case R.id.crossPointInfoSaveLyt:
                    saveCrossPointToLibrary();
                    break;

                case R.id.yourLocationInfoSaveLyt:
                    saveYourLocationToLibrary();
                    break;

                // The share text is built from the views' current text, so fields still loading go
                // out empty. The finished string is handed to the activity as the Share task's
                // payload.
                case R.id.crossPointInfoShareLyt:
                    String crossPointShareTxt = prepareText(crossPointAddress, crossPointGmtTime,
                            crossPointLocalTime, crossPointAltitudeTxt, crossPointLocation.latitude,
                            crossPointLocation.longitude);
                    context.scheduleTask(LiveDataMsg.Share, crossPointShareTxt);
                    break;

                case R.id.yourLocationInfoShareLyt:
                    String yourLocationShareTxt = prepareText(yourLocationAddress, yourLocationGmtTime,
                            yourLocationLocalTime, yourLocationAltitudeTxt, yourLocationLatLng.getLatitude(),
                            yourLocationLatLng.getLongitude());
                    context.scheduleTask(LiveDataMsg.Share, yourLocationShareTxt);
                    break;
            }

        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
        finally {
            // The re-enable runs in finally, 200 ms later, so the view becomes usable again even
            // when a branch throws.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 200);
        }
    }

    /**
     * Appends one group to the activity's saved list and stores the whole list as Gson JSON
     * through setPins, which replaces what was stored before. It then asks the activity to remove
     * map pins and to show a Saved toast.
     */
    private void saveCrossPointToLibrary(){
        try {
            // With dropped pins, the caller's own group object is stamped with the current time
            // and saved as it is, and its pins keep the addresses they already hold.
            if(pinsInfo.dropPins.size()!=0){
                pinsInfo.date = System.currentTimeMillis();
                context.totalPinsInfo.add(pinsInfo);
                String json = gson.toJson(context.totalPinsInfo);
                context.configSettings.setPins(json);
                // Only the label is set here. Removing the pins from the map is left to the
                // activity through RemovePinsFromMap.
                crossPointInfoPinsCount.setText("0  Dropped Pins");
                context.scheduleTask(LiveDataMsg.RemovePinsFromMap, null);
                context.scheduleTask(LiveDataMsg.ShowToastMsg, "Saved");
            }
            else{

                // An empty address means the lookup has not answered yet or a retry has just
                // cleared it. The save is refused with a toast in that case.
                if(crossPointAddress.getText().toString().equals("")) {
                    context.scheduleTask(LiveDataMsg.ShowToastMsg, "Your address is not determined.");
                    return;
                }

                // Without dropped pins, a new group holds one pin at the cross point. The shown
                // address is used both as the pin's address and as the group's address.
                ArrayList<PinInfo> dropPins = new ArrayList<>();
                PinInfo pinInfo = new PinInfo();
                pinInfo.lat = crossPointLocation.latitude;
                pinInfo.lng = crossPointLocation.longitude;
                pinInfo.address = crossPointAddress.getText().toString();
                dropPins.add(pinInfo);

                PinsInfo localPinsInfo = new PinsInfo();
                localPinsInfo.dropPins.addAll(dropPins);
                localPinsInfo.date = System.currentTimeMillis();
                localPinsInfo.address = crossPointAddress.getText().toString();
                context.totalPinsInfo.add(localPinsInfo);
                String json = gson.toJson(context.totalPinsInfo);
                context.configSettings.setPins(json);
                context.scheduleTask(LiveDataMsg.RemovePinsFromMap, null);
                context.scheduleTask(LiveDataMsg.ShowToastMsg, "Saved");
            }
        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
    }

    /**
     * Saves a one-pin group at the device position in the same way as the no-pin cross-point path:
     * the shown address is required and used twice, the time is stamped, and the whole list is
     * rewritten.
     */
    private void saveYourLocationToLibrary(){
        try {
            if(yourLocationAddress.getText().toString().equals("")) {
                context.scheduleTask(LiveDataMsg.ShowToastMsg, "Your address is not determined.");
                return;
            }

            ArrayList<PinInfo> dropPins = new ArrayList<>();
            PinInfo pinInfo = new PinInfo();
            pinInfo.lat = yourLocationLatLng.getLatitude();
            pinInfo.lng = yourLocationLatLng.getLongitude();
            pinInfo.address = yourLocationAddress.getText().toString();
            dropPins.add(pinInfo);

            PinsInfo localPinsInfo = new PinsInfo();
            localPinsInfo.dropPins.addAll(dropPins);
            localPinsInfo.date = System.currentTimeMillis();
            localPinsInfo.address = yourLocationAddress.getText().toString();
            context.totalPinsInfo.add(localPinsInfo);
            String json = gson.toJson(context.totalPinsInfo);
            context.configSettings.setPins(json);
            // The map pins are removed after this save only when there are no unsaved dropped
            // pins, because this group is built from the device location only.
            if(pinsInfo == null || pinsInfo.dropPins.size() == 0)
                context.scheduleTask(LiveDataMsg.RemovePinsFromMap, null);
            context.scheduleTask(LiveDataMsg.ShowToastMsg, "Saved");
        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
    }

    /**
     * Converts the weather values for display and fills the cross-point views. For metric,
     * temperature, wind, visibility and pressure are converted; for any other setting they are
     * shown as received. After either branch the unit suffixes are shrunk with spans.
     */
    private void setCrossPointWeatherInfo(WeatherInfo weatherInfo) {
        try {
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.metric))) {
                picasso.load(R.drawable.speedometer_celsius_icon).into(crossPointTmpUnitImg);

                // Integer Fahrenheit-to-Celsius arithmetic truncates toward zero: 50 gives 10, 33
                // gives 0 because 5/9 is 0, and 20 gives -6 from -60/9.
                int currTemp = (weatherInfo.currTemp - 32) * 5 / 9;
                crossPointCurrentTmp.setText(String.valueOf(currTemp));
                int lowTmp = (weatherInfo.lowTemp - 32) * 5 / 9;
                crossPointLowTmp.setText(lowTmp + "°");
                int highTmp = (weatherInfo.highTemp - 32) * 5 / 9;
                crossPointHighTmp.setText(highTmp + "°");

                // Miles to kilometres uses a factor of 1.6. Wind is cast to int, so 7 mph shows as
                // 11 kmh. Visibility stays a double, so 10 shows as 16.0 km.
                int windSpeed = (int) (weatherInfo.windSpeed * 1.6);
                crossPointWindTxt.setText(windSpeed + " kmh");
                double visibility = weatherInfo.visibility * 1.6; //km
                crossPointVisibilityTxt.setText(visibility + " km");

                // Inches of mercury are multiplied by 33.864 to give millibars. The text keeps at
                // most three decimals by cutting, so "1013.21088" becomes "1013.210". Math.min
                // stops the cut from running past a shorter string such as "1015.92". The span
                // shrinks the final four characters, "mbar".
                double pressure = weatherInfo.pressure * 33.864;
                String pressureTxt = String.valueOf(pressure);
                if (String.valueOf(pressure).contains(".")) {
                    int index = pressureTxt.indexOf(".");
                    String pressureNewTxt = pressureTxt.substring(0, Math.min(index + 4, pressureTxt.length()));
                    pressureTxt = pressureNewTxt;
                }
                SpannableString pressureLastTxt =
                        new SpannableString(pressureTxt + " mbar");
                pressureLastTxt.setSpan(new RelativeSizeSpan(0.8f), pressureLastTxt.length() - 4,
                        pressureLastTxt.length(), 0); // set size
                crossPointPressureTxt.setText(pressureLastTxt);

            } else {
                // Shows the values as received, with mph, mil and inch hg labels. The span length
                // of 7 covers exactly "inch hg".
                picasso.load(R.drawable.speedometer_fahrenheit_icon).into(crossPointTmpUnitImg);
                crossPointCurrentTmp.setText(String.valueOf(weatherInfo.currTemp));
                crossPointLowTmp.setText(weatherInfo.lowTemp + "°");
                crossPointHighTmp.setText(weatherInfo.highTemp + "°");

                crossPointWindTxt.setText(weatherInfo.windSpeed + " mph");
                crossPointVisibilityTxt.setText(weatherInfo.visibility + " mil");
                String pressureTxt = String.valueOf(weatherInfo.pressure);
                SpannableString pressureLastTxt = new SpannableString(pressureTxt + " inch hg");
                pressureLastTxt.setSpan(new RelativeSizeSpan(0.8f), pressureLastTxt.length() - 7,
                        pressureLastTxt.length(), 0); // set size
                crossPointPressureTxt.setText(pressureLastTxt);
            }

            // The view's text is read back after either branch, and its last three characters are
            // shrunk: "kmh" or "mph" for wind, and " km" or "mil" for visibility.
            SpannableString lastTxt =
                    new SpannableString(crossPointWindTxt.getText());
            lastTxt.setSpan(new RelativeSizeSpan(0.6f), lastTxt.length() - 3,
                    lastTxt.length(), 0); // set size
            crossPointWindTxt.setText(lastTxt);

            lastTxt =
                    new SpannableString(crossPointVisibilityTxt.getText());
            lastTxt.setSpan(new RelativeSizeSpan(0.6f), lastTxt.length() - 3,
                    lastTxt.length(), 0); // set size
            crossPointVisibilityTxt.setText(lastTxt);

            // Sunset and sunrise strings come straight from WeatherInfo, with their last two
            // characters drawn at 70 percent. A string shorter than two characters throws, and the
            // rest of the method is skipped.
            lastTxt =
                    new SpannableString(weatherInfo.sunSet);
            lastTxt.setSpan(new RelativeSizeSpan(0.7f), lastTxt.length() - 2,
                    lastTxt.length(), 0); // set size
            crossPointSunSetTxt.setText(lastTxt);

            lastTxt =
                    new SpannableString(weatherInfo.sunRise);
            lastTxt.setSpan(new RelativeSizeSpan(0.7f), lastTxt.length() - 2,
                    lastTxt.length(), 0); // set size
            crossPointSunRiseTxt.setText(lastTxt);

        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
    }

    /**
     * Applies the same conversions and spans as setCrossPointWeatherInfo to the device tab's
     * views. A change to either method needs mirroring in the other so the two tabs stay
     * consistent.
     */
    private void setYourLocationWeatherInfo(WeatherInfo weatherInfo) {
        try {
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.metric))) {
                picasso.load(R.drawable.speedometer_celsius_icon).into(yourLocationTmpUnitImg);

                // Same truncating conversion as the cross point: 68 gives 20, and 0 gives -17 from
                // -160/9.
                int currTemp = (weatherInfo.currTemp - 32) * 5 / 9;
                yourLocationCurrentTmp.setText(String.valueOf(currTemp));
                int lowTmp = (weatherInfo.lowTemp - 32) * 5 / 9;
                yourLocationLowTmp.setText(lowTmp + "°");
                int highTmp = (weatherInfo.highTemp - 32) * 5 / 9;
                yourLocationHighTmp.setText(highTmp + "°");

                // Wind is truncated to whole kilometres per hour, while visibility keeps its
                // fractional part.
                int windSpeed = (int) (weatherInfo.windSpeed * 1.6);
                yourLocationWindTxt.setText(windSpeed + " kmh");
                double visibility = weatherInfo.visibility * 1.6; //km
                yourLocationVisibilityTxt.setText(visibility + " km");

                // Same three-decimal cut. For example, a string "1015.92" has its point at index 4
                // and is kept whole because index + 4 exceeds its length.
                double pressure = weatherInfo.pressure * 33.864;
                String pressureTxt = String.valueOf(pressure);
                if (String.valueOf(pressure).contains(".")) {
                    int index = pressureTxt.indexOf(".");
                    String pressureNewTxt = pressureTxt.substring(0, Math.min(index + 4, pressureTxt.length()));
                    pressureTxt = pressureNewTxt;
                }
                SpannableString pressureLastTxt =
                        new SpannableString(pressureTxt + " mbar");
                pressureLastTxt.setSpan(new RelativeSizeSpan(0.8f), pressureLastTxt.length() - 4,
                        pressureLastTxt.length(), 0); // set size
                yourLocationPressureTxt.setText(pressureLastTxt);

            } else {
                // The non-metric labels match the cross-point branch, so the shared span code
                // below finds the same suffix lengths.
                picasso.load(R.drawable.speedometer_fahrenheit_icon).into(yourLocationTmpUnitImg);
                yourLocationCurrentTmp.setText(String.valueOf(weatherInfo.currTemp));
                yourLocationLowTmp.setText(weatherInfo.lowTemp + "°");
                yourLocationHighTmp.setText(weatherInfo.highTemp + "°");

                yourLocationWindTxt.setText(weatherInfo.windSpeed + " mph");
                yourLocationVisibilityTxt.setText(weatherInfo.visibility + " mil");
                String pressureTxt = String.valueOf(weatherInfo.pressure);
                SpannableString pressureLastTxt = new SpannableString(pressureTxt + " inch hg");
                pressureLastTxt.setSpan(new RelativeSizeSpan(0.8f), pressureLastTxt.length() - 7,
                        pressureLastTxt.length(), 0); // set size
                yourLocationPressureTxt.setText(pressureLastTxt);
            }

            // The suffix spans are applied after the unit branch, so both branches must end their
            // wind and visibility texts with a three-character suffix.
            SpannableString lastTxt =
                    new SpannableString(yourLocationWindTxt.getText());
            lastTxt.setSpan(new RelativeSizeSpan(0.6f), lastTxt.length() - 3,
                    lastTxt.length(), 0); // set size
            yourLocationWindTxt.setText(lastTxt);

            lastTxt =
                    new SpannableString(yourLocationVisibilityTxt.getText());
            lastTxt.setSpan(new RelativeSizeSpan(0.6f), lastTxt.length() - 3,
                    lastTxt.length(), 0); // set size
            yourLocationVisibilityTxt.setText(lastTxt);

            // The sun times carry no unit here, and their last two characters are shrunk in the
            // same way as on the cross-point tab.
            lastTxt =
                    new SpannableString(weatherInfo.sunSet);
            lastTxt.setSpan(new RelativeSizeSpan(0.7f), lastTxt.length() - 2,
                    lastTxt.length(), 0); // set size
            yourLocationSunSetTxt.setText(lastTxt);

            lastTxt =
                    new SpannableString(weatherInfo.sunRise);
            lastTxt.setSpan(new RelativeSizeSpan(0.7f), lastTxt.length() - 2,
                    lastTxt.length(), 0); // set size
            yourLocationSunRiseTxt.setText(lastTxt);

        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
    }

    /**
     * Formats a looked-up cross-point altitude with the same unit choice and one-decimal
     * truncation as setYourLocationDefaults. A NaN value (not known) shows "N/A", which the retry
     * button looks for.
     */
    private void setAltitudeInfo(double altitude){
        try {
            if(Double.isNaN(altitude)){
                crossPointAltitudeTxt.setText("N/A");
                return;
            }

            // Unit order matches setYourLocationDefaults: metric, then imperial, and any other
            // value falls to yards.
            String unit;
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.metric))) {
                unit = "M";
            } else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.imperial))) {
                altitude = altitude * 3.28084;
                unit = "FT";
            } else {
                altitude = altitude * 1.09361;
                unit = "YD";
            }

            // Cut to one decimal, so 1500 m in feet is about 4921.26 and shows as "4921.2 FT".
            String altitudeTxt = String.valueOf(altitude);
            if (altitudeTxt.contains(".")) {
                int index = altitudeTxt.indexOf(".");
                String altitudeNewTxt = altitudeTxt.substring(0, index + 2);
                altitudeTxt = altitudeNewTxt;
            }
            SpannableString altitudeLastTxt =
                    new SpannableString(altitudeTxt + " " + unit);
            altitudeLastTxt.setSpan(new RelativeSizeSpan(0.6f), altitudeLastTxt.length() - 2,
                    altitudeLastTxt.length(), 0); // set size
            crossPointAltitudeTxt.setText(altitudeLastTxt);

        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
    }

    ////////////////////////////////////////// Share
    private String prepareText(TextView address, TextView gmt, TextView local,
                               TextView altitude, double lat, double lng){
        // Built up step by step, so an exception returns whatever was added so far. The result is
        // empty if the UTM or date step fails.
        String shareTxt = "";
        try {
            String utm = CoordinateConverter.utmFromLatLon(lat, lng);

            String dateName = "";
            if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.monthDayDate)))
                dateName = context.methods.getDayInfoWithName()[0];
            else
                dateName = context.methods.getDayInfoWithName()[1];

            // The altitude line shows whatever the altitude view holds, including N/A or an empty
            // string while a retry is pending.
            shareTxt+= address.getText() + "\n";
            shareTxt+= "\n";
            shareTxt+= "Location " + utm + " UTM\n";
            shareTxt+= "Time: GMT "+ gmt.getText() + " Local " + local.getText() + "\n";
            shareTxt+= "Date: " + dateName  + "\n";
            shareTxt+= "Altitude: " + altitude.getText() + "\n";
            shareTxt+= "\n";
            shareTxt+= "Google maps link:\n";
            shareTxt+= "https://google.com/maps/place/"+lat+","+lng;
        }catch (Exception e) {NVApplication.firebaseCrashlytics.recordException(e);}
        return shareTxt;
    }

    /**
     * Gives pressed feedback to the four save and share areas: selected is set on ACTION_DOWN and
     * cleared on ACTION_UP. Masking with ACTION_MASK removes the pointer-index bits before the
     * comparison.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()){
            case R.id.crossPointInfoSaveLyt:
            case R.id.crossPointInfoShareLyt:
            case R.id.yourLocationInfoSaveLyt:
            case R.id.yourLocationInfoShareLyt:
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        v.setSelected(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setSelected(false);
                        break;

                }
        }
        // Returning false leaves the event unconsumed, so the click listener still receives the
        // tap.
        return false;
    }

    /**
     * One Gson instance serves both save methods. Each call serializes the activity's full
     * totalPinsInfo list, not only the new group.
     */
    private Gson gson = new Gson();
}
