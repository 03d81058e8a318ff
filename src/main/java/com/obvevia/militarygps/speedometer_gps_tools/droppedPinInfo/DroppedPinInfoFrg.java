/*
 * Shows a dialog with details for one dropped map pin: its coordinates in four formats, a live
 * date and clock, and weather, address and altitude that arrive later. The caller sets the pin
 * through setInfo before the dialog resumes. onResume then registers one observer on the host
 * activity's task LiveData and, once per setInfo call, fills the coordinate labels and schedules
 * three background tasks. Each task carries its own "done" message, which the observer uses to
 * send the result to the matching setter. Two handlers run beside this: one refreshes the clock
 * every second, and one hides the host's pin layout while the dialog is open.
 */
package com.obvevia.militarygps.speedometer_gps_tools.droppedPinInfo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.model.LatLng;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.speedometer_gps_tools.DualMapHostActivity;
import com.obvevia.militarygps.speedometer_gps_tools.common.CoordinateConverter;
import com.obvevia.militarygps.speedometer_gps_tools.common.Enums;
import com.obvevia.militarygps.speedometer_gps_tools.model.TaskInfo;
import com.obvevia.militarygps.speedometer_gps_tools.weather.WeatherInfo;
import com.squareup.picasso.Picasso;

/**
 * Serves as its own click listener for the dismiss area, retry button and share area, and as a
 * touch listener for the share area only, so onClick and onTouch switch on the view id.
 */
public class DroppedPinInfoFrg extends DialogFragment implements View.OnClickListener, View.OnTouchListener {
    // region Variables
    private DualMapHostActivity context;
    /**
     * These views are bound in onCreateDialog and stay null until then. Setters that run earlier
     * throw, and their catch blocks swallow the exception.
     */
    private TextView dayTxt, localTime, gmtTime, address, streetViewVersion,
            currentTmp, lowTmp, highTmp, windTxt, visibilityTxt, sunSetTxt,
            sunRiseTxt, pressureTxt, altitudeTxt, decDegsTxt, decMinsTxt, degMinSecsTxt, mgrsTxt;
    private LinearLayout weatherLyt, errorLyt, shareLyt, navigatedPinInfoDlgLyt;
    private ProgressBar progressBar;
    private Button crossPointRetryBtn;

    private ImageView crossPointTmpUnitImg;
    /**
     * The pin coordinate from setInfo. setDefaults, prepareToGetInfo, retry and share all read it,
     * so it must be non-null before the dialog resumes.
     */
    private LatLng crossPointLocation;
    private Dialog dialog;
    /**
     * Kept so the observer is registered on the host LiveData only once, even though onResume can
     * run many times.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * Set true by setInfo and cleared by onResume. Coordinate labels and network requests
     * therefore run once per new pin, not on every resume.
     */
    private boolean sendRequests = true;
    /**
     * A layout owned by the host. It is hidden 500 ms after the dialog is built and shown again on
     * dismiss.
     */
    private LinearLayout navigatedPinInfoLyt;
    private Picasso picasso = Picasso.get();

    /**
     * Call this before the dialog is shown. Resetting sendRequests makes the next onResume reload
     * everything for the new location.
     */
    public void setInfo(LatLng crossPointLocation, LinearLayout navigatedPinInfoLyt) {
        try {
            this.crossPointLocation = crossPointLocation;
            this.navigatedPinInfoLyt = navigatedPinInfoLyt;
            sendRequests = true;
        } catch (Exception ignored) {
        }

    }

    // endregion

    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);

            // If the host is not a DualMapHostActivity, the cast fails and the exception is
            // swallowed. context then stays null, and the later calls that use it fail inside
            // their own catch blocks.
            this.context = (DualMapHostActivity) context;
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // The activity is the lifecycle owner, so the observer stays registered after the
            // dialog is dismissed. The null check stops a second registration on later resumes.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }

            // setDefaults must run before prepareToGetInfo here, so the coordinate labels show at
            // once while the three tasks are still running.
            if (sendRequests) {
                sendRequests = false;

                setDefaults();
                prepareToGetInfo();
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        try {
            super.onDismiss(dialog);

            // Removing the pending hide callback stops it from hiding the host layout after the
            // layout has been restored on the next line. Removing timeRunnable stops the
            // one-second clock loop.
            locationInfoImgHandler.removeCallbacks(locationInfoImgRunnable);
            if (navigatedPinInfoLyt != null) navigatedPinInfoLyt.setVisibility(View.VISIBLE);
            timeHandler.removeCallbacks(timeRunnable);
        } catch (Exception ignored) {
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built on the activity stored in onAttach, which the fragment lifecycle runs before
        // onCreateDialog.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent background and the cleared dim flag keep the map behind the dialog fully
        // visible and not darkened.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.speedometer_fragment_dropped_pin_info);
        // The window attributes are copied, then changed to full width with content height,
        // anchored to the top of the screen.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;

        dialog.getWindow().setAttributes(params);

        // The view lookups and listener setup share one try block. A missing id stops the rest of
        // the setup silently, but the dialog is still returned.
        try {
            navigatedPinInfoDlgLyt = dialog.findViewById(R.id.droppedPinInfoNavigatedPinInfoLyt);
            dayTxt = dialog.findViewById(R.id.droppedPinInfoDayTxt);
            localTime = dialog.findViewById(R.id.droppedPinInfoLocalTimeTxt);
            gmtTime = dialog.findViewById(R.id.droppedPinInfoGMTTimeTxt);
            address = dialog.findViewById(R.id.droppedPinInfoAddress);
            streetViewVersion = dialog.findViewById(R.id.droppedPinInfoStreetViewVersion);
            currentTmp = dialog.findViewById(R.id.droppedPinInfoCurrentTmp);
            lowTmp = dialog.findViewById(R.id.droppedPinInfoLowTmp);
            highTmp = dialog.findViewById(R.id.droppedPinInfoHighTmp);
            windTxt = dialog.findViewById(R.id.droppedPinInfoWind);
            visibilityTxt = dialog.findViewById(R.id.droppedPinInfoVisibility);
            sunSetTxt = dialog.findViewById(R.id.droppedPinInfoSunSetTxt);
            sunRiseTxt = dialog.findViewById(R.id.droppedPinInfoSunRiseTxt);
            crossPointTmpUnitImg = dialog.findViewById(R.id.droppedPinInfoTmpUnitImg);
            pressureTxt = dialog.findViewById(R.id.droppedPinInfoPressureTxt);
            altitudeTxt = dialog.findViewById(R.id.droppedPinInfoAltitudeTxt);
            weatherLyt = dialog.findViewById(R.id.droppedPinInfoWeatherLyt);
            errorLyt = dialog.findViewById(R.id.droppedPinInfoErrorLyt);
            progressBar = dialog.findViewById(R.id.droppedPinInfoWeatherProgressBar);
            crossPointRetryBtn = dialog.findViewById(R.id.droppedPinInfoRetryBtn);
            shareLyt = dialog.findViewById(R.id.droppedPinInfoShareLyt);
            decDegsTxt = dialog.findViewById(R.id.droppedPinInfoDecDegsTxt);
            decMinsTxt = dialog.findViewById(R.id.droppedPinInfoDecMinsTxt);
            degMinSecsTxt = dialog.findViewById(R.id.droppedPinInfoDegMinSecsTxt);
            mgrsTxt = dialog.findViewById(R.id.droppedPinInfoMGRSTxt);








            // Tapping the pin-info area inside the dialog dismisses it, which runs onDismiss.
            navigatedPinInfoDlgLyt.setOnClickListener(this);
            crossPointRetryBtn.setOnClickListener(this);
            shareLyt.setOnClickListener(this);
            shareLyt.setOnTouchListener(this);

            // Runs the clock once at once; timeRunnable then reposts itself every 1000 ms.
            timeHandler.post(timeRunnable);
            // The host layout is hidden after 500 ms rather than right away.
            locationInfoImgHandler.postDelayed(locationInfoImgRunnable, 500);


        } catch (Exception ignored) {
        }



        return dialog;
    }



    // region Get info



    private void prepareToGetInfo() {
        // Weather gets latitude and longitude as two separate values, while address and altitude
        // get the LatLng itself. The last element of each array is the message the observer
        // switches on when the result comes back.
        try {
            // Weather
            Object[] weatherArgs = new Object[] {
                    crossPointLocation.latitude,
                    crossPointLocation.longitude,
                    Enums.LiveDataMsg.GetWeatherDroppedPinDone
            };

            context.scheduleTask(Enums.LiveDataMsg.GetWeather, weatherArgs);

            // Address
            Object[] AddressArgs = new Object[] {
                    crossPointLocation,
                    Enums.LiveDataMsg.GetAddressCrossPointDone
            };

            context.scheduleTask(Enums.LiveDataMsg.GetAddress, AddressArgs);

            // Altitude
            Object[] altitudeArgs = new Object[] {
                    crossPointLocation,
                    Enums.LiveDataMsg.GetAltitudeDroppedPinDone
            };

            context.scheduleTask(Enums.LiveDataMsg.GetAltitude, altitudeArgs);



        } catch (Exception ignored) {
        }

    }

    // endregion

    // region Setters

    private void setDefaults() {
        try {
            // The Street View label is hidden when either the month or the year is empty.
            // Otherwise it reads, for example, "Street View - May 2020".
            String month = context.methods.getMonth();
            String year = context.methods.getYear();

            if (month.equals("") || year.equals("")) {
                streetViewVersion.setVisibility(View.GONE);
            } else {
                streetViewVersion.setText("Street View - "+month+" "+year);
            }
            // The latitude and longitude are joined by four spaces. The boolean passed to decMins
            // and degMinSecs is true for the latitude and false for the longitude. MGRS is one
            // combined string.
            String tempDecDegs = CoordinateConverter.decDegs(crossPointLocation.latitude)+"    "+CoordinateConverter.decDegs(crossPointLocation.longitude);
            String tempDecMins = CoordinateConverter.decMins(crossPointLocation.latitude, true)+"    "+CoordinateConverter.decMins(crossPointLocation.longitude, false);
            String tempDMS = CoordinateConverter.degMinSecs(crossPointLocation.latitude, true)+"    "+CoordinateConverter.degMinSecs(crossPointLocation.longitude, false);
            String tempMGRS = CoordinateConverter.mgrsFromLatLon(crossPointLocation.latitude, crossPointLocation.longitude);
            decDegsTxt.setText(tempDecDegs);
            decMinsTxt.setText(tempDecMins);
            degMinSecsTxt.setText(tempDMS);
            mgrsTxt.setText(tempMGRS);



        } catch (Exception ignored) {
        }

    }

    /**
     * Incoming values are read as imperial: Fahrenheit, mph, miles and inches of mercury. Only the
     * metric setting converts them; every other unit setting takes the else branch and shows them
     * as they are.
     */
    private void setCrossPointWeatherInfo(WeatherInfo weatherInfo) {
        try {
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.metric))) {
                picasso.load(R.drawable.speedometer_celsius_icon).into(crossPointTmpUnitImg);
                // Integer arithmetic truncates toward zero. 75°F gives 43*5/9 = 215/9 = 23, and
                // 20°F gives -60/9 = -6.
                int convertedCurrTmp = (weatherInfo.currTemp-32)*5/9;
                int convertedLowTmp = (weatherInfo.lowTemp-32)*5/9;
                int convertedHighTmp = (weatherInfo.highTemp-32)*5/9;
                currentTmp.setText(String.valueOf(convertedCurrTmp));
                lowTmp.setText(convertedLowTmp + "°");
                highTmp.setText(convertedHighTmp + "°");
                // The cast drops the fraction, so 12 mph gives 19.2, shown as "19 kmh".
                windTxt.setText((int) (weatherInfo.windSpeed * 1.6) + " kmh");
                double convertedVisibility = weatherInfo.visibility * 1.6;
                // Visibility keeps its full double text, so 10 miles shows as "16.0 km".
                visibilityTxt.setText(convertedVisibility + " km");
                // 33.864 converts inches of mercury to millibars.
                double pressureInDouble = weatherInfo.pressure * 33.864;
                String pressureTemp = String.valueOf(pressureInDouble);
                String pressureInString;
                if (pressureTemp.contains(".")) {
                    // Keeps up to three decimal places, e.g. 29.92 gives "1013.210". Shorter
                    // decimal text is kept whole.
                    pressureInString = pressureTemp.substring(0, Math.min(pressureTemp.length(), (pressureTemp.indexOf(".") + 3 + 1)));
                } else {
                    pressureInString = pressureTemp;
                }
                pressureInString += " mbar";
                SpannableString tmp = new SpannableString(pressureInString);
                float mbarTxtSize = 0.8f;
                // Shrinks the last four characters, "mbar", to 80% size.
                tmp.setSpan(new RelativeSizeSpan(mbarTxtSize), tmp.length() - 4, tmp.length(), 0);
                pressureTxt.setText(tmp);
            } else {
                picasso.load(R.drawable.speedometer_fahrenheit_icon).into(crossPointTmpUnitImg);
                currentTmp.setText(String.valueOf(weatherInfo.currTemp));
                lowTmp.setText(weatherInfo.lowTemp + "°");
                highTmp.setText(weatherInfo.highTemp + "°");
                windTxt.setText(weatherInfo.windSpeed + " mph");
                visibilityTxt.setText(weatherInfo.visibility + " mil");

                String pressureInString = String.valueOf(weatherInfo.pressure);
                pressureInString += " inch hg";
                SpannableString mbarTxt = new SpannableString(pressureInString);
                float mbarTxtSize = 0.8f;
                // Here the span covers the last seven characters, "inch hg".
                mbarTxt.setSpan(new RelativeSizeSpan(mbarTxtSize), mbarTxt.length() - 7, mbarTxt.length(), 0);
                pressureTxt.setText(mbarTxt);
            }

            // Both branches end wind with a three-character unit ("kmh" or "mph"), and these spans
            // rely on that. For visibility the last three characters are " km" in metric and "mil"
            // otherwise.
            float txtSize = 0.6f;
            SpannableString milesHr = new SpannableString(windTxt.getText());
            milesHr.setSpan(new RelativeSizeSpan(txtSize), milesHr.length() - 3, milesHr.length(), 0);
            windTxt.setText(milesHr);

            SpannableString milTxt = new SpannableString(visibilityTxt.getText());
            milTxt.setSpan(new RelativeSizeSpan(txtSize), milTxt.length() - 3, milTxt.length(), 0);
            visibilityTxt.setText(milTxt);

            // The last two characters of sunrise and sunset, expected to be an AM/PM suffix, are
            // shrunk to 70% size. A string shorter than two characters throws, and the rest of the
            // method is skipped.
            SpannableString sunSet = new SpannableString(weatherInfo.sunSet);
            float amPmTxtSize = 0.7f;
            sunSet.setSpan(new RelativeSizeSpan(amPmTxtSize), sunSet.length() - 2, sunSet.length(), 0);
            sunSetTxt.setText(sunSet);

            SpannableString sunRise = new SpannableString(weatherInfo.sunRise);
            sunRise.setSpan(new RelativeSizeSpan(amPmTxtSize), sunRise.length() - 2, sunRise.length(), 0);
            sunRiseTxt.setText(sunRise);
        } catch (Exception ignored) {
        }

    }

    /**
     * The incoming altitude is in metres. NaN shows "N/A", and the retry button checks for that
     * exact text before it refetches altitude.
     */
    private void setAltitudeInfo(double altitudeInDouble) {
        try {
            if (Double.isNaN(altitudeInDouble)) {
                altitudeTxt.setText("N/A");
            } else {
                String altitudeInString;
                String unit;
                if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.metric))) {
                    altitudeInString = String.valueOf(altitudeInDouble);
                    unit = "M";
                } else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.imperial))) {
                    // 3.28084 converts metres to feet. Any unit setting that is neither metric nor
                    // imperial falls to the next branch and shows yards, using 1.09361.
                    altitudeInDouble *= 3.28084;
                    altitudeInString = String.valueOf(altitudeInDouble);
                    unit = "FT";
                } else {
                    altitudeInDouble *= 1.09361;
                    altitudeInString = String.valueOf(altitudeInDouble);
                    unit = "YD";
                }

                String altitudeInStringTemp;
                if (altitudeInString.contains(".")) {
                    // Keeps exactly one digit after the point. For example, 100 m in imperial is
                    // 328.084 ft, which shows as "328.0 FT".
                    altitudeInStringTemp = altitudeInString.substring(0, (altitudeInString.indexOf(".") + 1 + 1));
                } else {
                    altitudeInStringTemp = altitudeInString;

                }

                altitudeInStringTemp += " " + unit;
                SpannableString tempBuilder = new SpannableString(altitudeInStringTemp);
                float txtSize = 0.6f;
                // The span covers the last two characters: " M" for metres, or "FT" and "YD".
                tempBuilder.setSpan(new RelativeSizeSpan(txtSize), tempBuilder.length() - 2, tempBuilder.length(), 0);

                altitudeTxt.setText(tempBuilder);
            }
        } catch (Exception ignored) {
        }

    }

    // endregion

    // region Clicks/Touches

    @Override
    public void onClick(final View v) {
        // Disabling the view blocks repeated taps. The finally block turns it back on after 200
        // ms, even when the click handling throws.
        try {
            v.setEnabled(false);

            switch (v.getId()) {
                case R.id.droppedPinInfoNavigatedPinInfoLyt: {
                    dialog.dismiss();

                    break;
                }
                // Weather is always requested again. Address is requested again only if its label
                // holds exactly "No connection", and altitude only if its label holds "N/A". Each
                // label is cleared before its request.
                case R.id.droppedPinInfoRetryBtn: {
                    errorLyt.setVisibility(View.GONE);
                    weatherLyt.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    Object[] weatherArgs = new Object[] {
                            crossPointLocation.latitude,
                            crossPointLocation.longitude,
                            Enums.LiveDataMsg.GetWeatherDroppedPinDone
                    };

                    context.scheduleTask(Enums.LiveDataMsg.GetWeather, weatherArgs);

                    // This is an exact match, while the observer colours the address red when the
                    // text only contains "No connection".
                    if (address.getText().toString().equals("No connection")) {
                        address.setText("");

                        Object[] addressArgs = new Object[] {
                                crossPointLocation,
                                Enums.LiveDataMsg.GetAddressCrossPointDone
                        };

                        context.scheduleTask(Enums.LiveDataMsg.GetAddress, addressArgs);
                    }

                    // Altitude is refetched only when it is not known (N/A).
                    if (altitudeTxt.getText().toString().equals("N/A")) {
                        altitudeTxt.setText("");

                        Object[] altitudeArgs = new Object[] {
                                crossPointLocation,
                                Enums.LiveDataMsg.GetAltitudeDroppedPinDone
                        };

                        context.scheduleTask(Enums.LiveDataMsg.GetAltitude, altitudeArgs);
                    }
                    break;
                }
                case R.id.droppedPinInfoShareLyt: {
                    // The share text is built from whatever the labels show right now, so parts
                    // that have not loaded yet go out blank.
                    String textToShare = prepareText();
                    context.scheduleTask(Enums.LiveDataMsg.Share, textToShare);
                    break;
                }
            }

        } catch (Exception ignored) {
        } finally {
            // The new Handler is tied to the calling thread, here the main thread where clicks are
            // delivered, so the view is re-enabled on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 200);
        }
    }

    /**
     * Builds a plain-text summary for sharing: address, UTM position, GMT and local times, date,
     * altitude and a map URL. If a step throws, the text built so far is returned.
     */
    private String prepareText() {
        String text = "";

        try {
            String UTM = CoordinateConverter.utmFromLatLon(crossPointLocation.latitude, crossPointLocation.longitude);
            String date;
            // The month-day format setting picks index 0 of the day-info array; any other setting
            // picks index 1.
            if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.monthDayDate))) {
                date = context.methods.getDayInfoWithName()[0];
            } else {
                date = context.methods.getDayInfoWithName()[1];
            }
            text += address.getText()+"\n";
            text += "\n";
            text += "Location "+UTM+" UTM\n";
            text += "Time: GMT "+gmtTime.getText()+" Local "+localTime.getText()+"\n";
            text += "Date: "+date+"\n";
            text += "Altitude: "+altitudeTxt.getText()+"\n";
            text += "\n";
            text += "Google maps link:\n";
            // The URL puts the raw double values of latitude and longitude in place, separated by
            // a comma.
            text += "https://google.com/maps/place/" + crossPointLocation.latitude + "," + crossPointLocation.longitude;
        } catch (Exception ignored) {
        }

        return text;
    }

    /**
     * Marks the share area as selected from finger down to finger up for pressed feedback. It
     * returns false so the normal click still reaches onClick.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.droppedPinInfoShareLyt: {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setSelected(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.setSelected(false);
                        break;
                    }
                }
                break;
            }

        }
        return false;
    }

    // endregion

    // region Handlers

    Observer taskInfoObserver = new Observer<TaskInfo>() {
        // The LiveData is shared with the whole activity, so messages meant for other screens pass
        // through the switch untouched. Each result is applied only while this dialog is showing.
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case GetWeatherDroppedPinDone: {
                        if (dialog != null && dialog.isShowing()) {
                            // Any result that is not a WeatherInfo, including null, is treated as
                            // a failure: the spinner is hidden and the error layout with the retry
                            // button is shown.
                            if (taskInfo.data instanceof WeatherInfo) {
                                progressBar.setVisibility(View.GONE);
                                weatherLyt.setVisibility(View.VISIBLE);

                                final WeatherInfo weatherInfo = (WeatherInfo) taskInfo.data;
                                setCrossPointWeatherInfo(weatherInfo);
                            } else {
                                progressBar.setVisibility(View.GONE);
                                weatherLyt.setVisibility(View.INVISIBLE);
                                errorLyt.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }
                    case GetAddressCrossPointDone: {
                        if (taskInfo.data instanceof String) {
                            if (dialog != null && dialog.isShowing()) {
                                String title = (String) taskInfo.data;

                                // A title containing "No connection" is shown in red; any other
                                // title uses the white colour resource.
                                if (title.contains("No connection")) {
                                    address.setTextColor(Color.RED);
                                } else {
                                    address.setTextColor(context.getResources().getColor(R.color.white));
                                }

                                address.setText(title);
                            } else
                                return;
                        }
                        break;
                    }
                    case GetAltitudeDroppedPinDone: {
                        // The result arrives boxed as a Double and is unboxed here. NaN passes
                        // through and makes setAltitudeInfo show "N/A".
                        if (taskInfo.data instanceof Double) {
                            if (dialog != null && dialog.isShowing()) {
                                double altitude = (double) taskInfo.data;

                                setAltitudeInfo(altitude);
                            } else
                                return;
                        }
                        break;
                    }
                }
            } catch (Exception ignored) {
            }

        }
    };

    /**
     * Created when the fragment is constructed, so it posts to the thread that created the
     * fragment.
     */
    Handler locationInfoImgHandler = new Handler();
    /**
     * Posted with a 500 ms delay from onCreateDialog and removed in onDismiss, so the host layout
     * is hidden only while the dialog is open.
     */
    Runnable locationInfoImgRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (navigatedPinInfoLyt != null) navigatedPinInfoLyt.setVisibility(View.INVISIBLE);

            } catch (Exception ignored) {
            }

        }
    };

    private Handler timeHandler = new Handler();
    /**
     * Refreshes the date and time labels, then schedules itself again one second later. If
     * anything throws, the repost at the end is skipped and the clock stops updating.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String dateInfoResultStr;
                if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.monthDayDate)))
                    dateInfoResultStr = context.methods.getDayInfo()[0];
                else
                    dateInfoResultStr = context.methods.getDayInfo()[1];

                String[] timeInfoTemp;
                String[] timeInfoResult = new String[2];
                // The 24-hour setting uses time-info indices 0 and 2; any other setting uses 1 and
                // 3. In each pair the first value is GMT and the second is local time.
                if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.hour24Time)))
                    timeInfoTemp = new String[] { context.methods.getTimeInfo()[0],
                                                  context.methods.getTimeInfo()[2] };
                else
                    timeInfoTemp = new String[] { context.methods.getTimeInfo()[1], context.methods.getTimeInfo()[3] };

                timeInfoResult[0] = timeInfoTemp[0]; // gmt
                timeInfoResult[1] = timeInfoTemp[1]; // local

                dayTxt.setText(dateInfoResultStr);
                localTime.setText(timeInfoResult[1]);
                gmtTime.setText(timeInfoResult[0]);

                dayTxt.setText(dateInfoResultStr);
                localTime.setText(timeInfoResult[1]);
                gmtTime.setText(timeInfoResult[0]);
                // This self-post keeps the loop going until onDismiss removes the callback.
                timeHandler.postDelayed(this, 1000);
            } catch (Exception ignored) {
            }

        }
    };

    // endregion
}
