/*
 * Shows the device's current position in seven coordinate notations and lets the user copy or
 * share them as text. The host activity supplies both a LiveData of TaskInfo messages and the
 * stored settings. The fragment subscribes once, on its first resume, and routes each message by
 * type to one of three actions: refresh the seven text views, copy to the clipboard, or request a
 * share. Copy and share read back whatever the text views currently show rather than recomputing
 * it. The seven toggles mirror stored booleans in the activity's settings. Each method catches any
 * exception and reports it to Crashlytics instead of letting it propagate.
 */
package com.obvevia.militarygps.gps_status_data.map.view_pager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_status_data.GPSStatusDataPrepareActivity;
import com.obvevia.militarygps.gps_status_data.common.Enums;
import com.obvevia.militarygps.gps_status_data.model.TaskInfo;
import com.obvevia.militarygps.world_gps_coordinates.utilities.CoordinateConverter;

public class CoordinatesFrg extends Fragment implements View.OnClickListener {
    /**
     * Inflated once and reused, so later onCreateView calls return the same view with its
     * listeners and cached text views intact.
     */
    private View rootView;
    /**
     * The host activity, which provides the settings, the message stream and scheduleTask.
     */
    private GPSStatusDataPrepareActivity context;

    private RadioButton radioBtnOne;
    private RadioButton radioBtnTwo;
    private RadioButton radioBtnThree;
    private RadioButton radioBtnFour;
    private RadioButton radioBtnFive;
    private RadioButton radioBtnSix;
    private RadioButton radioBtnSeven;

    private TextView decDegsTxt;
    private TextView decDegsMicroTxt;
    private TextView decMinsTxt;
    private TextView degMinSecsTxt;
    private TextView decMinsSecsTxt;
    private TextView utmTxt;
    private TextView mgrsTxt;

    /**
     * Non-null once subscribed; it doubles as the flag that stops onResume from registering the
     * observer a second time.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    @Override
    public void onAttach(Context ctx) {
        try {
            super.onAttach(ctx);
            // The cast throws ClassCastException for any other host; the catch records it and
            // leaves context null, so later uses throw and are caught in turn.
            context = (GPSStatusDataPrepareActivity) ctx;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The observer is registered with the activity as lifecycle owner. It therefore
            // outlives this fragment's view and receives messages whenever the activity is
            // started, including while this page is off-screen.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation throws, rootView stays null and null is returned; if a later step throws,
        // the partly wired view is kept and never set up again.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.gps_status_data_fragment_coordinates, container, false);

                radioBtnOne = rootView.findViewById(R.id.coordinatesRadioBtnOne);
                radioBtnTwo = rootView.findViewById(R.id.coordinatesRadioBtnTwo);
                radioBtnThree = rootView.findViewById(R.id.coordinatesRadioBtnThree);
                radioBtnFour = rootView.findViewById(R.id.coordinatesRadioBtnFour);
                radioBtnFive = rootView.findViewById(R.id.coordinatesRadioBtnFive);
                radioBtnSix = rootView.findViewById(R.id.coordinatesRadioBtnSix);
                radioBtnSeven = rootView.findViewById(R.id.coordinatesRadioBtnSeven);

                // Initial checked states come from the stored settings, one getter per button,
                // rather than from layout defaults.
                radioBtnOne.setChecked(context.configSettings.getCoordRadioBtnOne());
                radioBtnTwo.setChecked(context.configSettings.getCoordRadioBtnTwo());
                radioBtnThree.setChecked(context.configSettings.getCoordRadioBtnThree());
                radioBtnFour.setChecked(context.configSettings.getCoordRadioBtnFour());
                radioBtnFive.setChecked(context.configSettings.getCoordRadioBtnFive());
                radioBtnSix.setChecked(context.configSettings.getCoordRadioBtnSix());
                radioBtnSeven.setChecked(context.configSettings.getCoordRadioBtnSeven());

                radioBtnOne.setOnClickListener(this);
                radioBtnTwo.setOnClickListener(this);
                radioBtnThree.setOnClickListener(this);
                radioBtnFour.setOnClickListener(this);
                radioBtnFive.setOnClickListener(this);
                radioBtnSix.setOnClickListener(this);
                radioBtnSeven.setOnClickListener(this);

                // These seven views are filled by updateCoordinates and read back, in the same
                // order, by prepareText.
                decDegsTxt = rootView.findViewById(R.id.coordinatesOne);
                decDegsMicroTxt = rootView.findViewById(R.id.coordinatesTwo);
                decMinsTxt = rootView.findViewById(R.id.coordinatesThree);
                degMinSecsTxt = rootView.findViewById(R.id.coordinatesFour);
                decMinsSecsTxt = rootView.findViewById(R.id.coordinatesFive);
                utmTxt = rootView.findViewById(R.id.coordinatesSix);
                mgrsTxt = rootView.findViewById(R.id.coordinatesSeven);
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    /**
     * Messages with any other liveDataMsg pass through the switch untouched; a null taskInfo
     * throws and is recorded.
     */
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case UpdateLocationInfo:
                        // A payload that is not a Location is ignored, leaving the previous text
                        // in place.
                        if (taskInfo.data instanceof Location) {
                            Location location = (Location) taskInfo.data;
                            updateCoordinates(location);
                        }
                        break;
                    case Copy:
                        // Only an Integer payload equal to 0 triggers the copy, and 0 is the
                        // position FragmentAdapter gives this page. Any other value or type is
                        // ignored.
                        if (taskInfo.data instanceof Integer && ((Integer) taskInfo.data == 0)) {
                            copyInfo();
                        }
                        break;
                    case PrepareShare:
                        // Same gate as Copy: the share runs only for the Integer 0.
                        if (taskInfo.data instanceof Integer && ((Integer) taskInfo.data == 0)) {
                            shareInfo();
                        }
                        break;
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    private void updateCoordinates(Location location) {
        try {
            // Math.floor rounds toward negative infinity, so the truncation below moves negative
            // values away from zero. For example, 12.3456789 becomes 12.345678, while -12.3456789
            // becomes -12.345679. All seven formats are derived from these truncated values.
            double lat = location.getLatitude();
            double lon = location.getLongitude();

            // Truncate to six decimal places
            double truncLat = Math.floor(lat * 1000000.0) / 1000000.0;
            double truncLon = Math.floor(lon * 1000000.0) / 1000000.0;

            String decDegsTxt = CoordinateConverter.decDegs(truncLat) + "    " + CoordinateConverter.decDegs(truncLon);
            // In each paired call the flag is true for the latitude and false for the longitude,
            // and the two halves are joined by four spaces. UTM and MGRS instead take both values
            // at once and return a single string.
            String decDegsMicroTxt = CoordinateConverter.decDegsMicro(truncLat, true) + "    " + CoordinateConverter.decDegsMicro(truncLon, false);
            String decMinsTxt = CoordinateConverter.decMins(truncLat, true) + "    " + CoordinateConverter.decMins(truncLon, false);
            String degMinSecsTxt = CoordinateConverter.degMinSecs(truncLat, true) + "    " + CoordinateConverter.degMinSecs(truncLon, false);
            String decMinsSecsTxt = CoordinateConverter.decMinSecs(truncLat, true) + "    " + CoordinateConverter.decMinSecs(truncLon, false);
            String utmTxt = CoordinateConverter.utmFromLatLon(truncLat, truncLon);
            String mgrsTxt = CoordinateConverter.mgrsFromLatLon(truncLat, truncLon);

            // The local strings shadow the fields of the same names, hence the explicit this
            // qualifier on each field.
            this.decDegsTxt.setText(decDegsTxt);
            this.decDegsMicroTxt.setText(decDegsMicroTxt);
            this.decMinsTxt.setText(decMinsTxt);
            this.degMinSecsTxt.setText(degMinSecsTxt);
            this.decMinsSecsTxt.setText(decMinsSecsTxt);
            this.utmTxt.setText(utmTxt);
            this.mgrsTxt.setText(mgrsTxt);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void copyInfo() {
        try {
            String text = prepareText();
            // The clipboard label is a fixed string, and the toast is requested through
            // scheduleTask rather than shown directly.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", text);
            clipboard.setPrimaryClip(clip);
            context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Copied");
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void shareInfo() {
        try {
            String text = prepareText();
            // The text is handed to the activity as the Share payload; this fragment does not
            // start the share itself.
            context.scheduleTask(Enums.LiveDataMsg.Share, text);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private String prepareText() {
        // The result is seven heading and value pairs, one per line, each ending in a newline, for
        // example "UTM\n" followed by the UTM text and "\n". If a getText call throws, the text
        // built so far is returned and the caller copies or shares that partial text. Before the
        // first location update, the values are whatever the views already hold.
        String text = null;
        try {
            text = "Dec Degs" + "\n";
            text = "Dec Degs" + "\n" + decDegsTxt.getText() + "\n";
            text += "Dec Degs Micro" + "\n";
            text += decDegsMicroTxt.getText() + "\n";
            text += "Dec Mins" + "\n";
            text += decMinsTxt.getText() + "\n";
            text += "Deg Min Secs" + "\n";
            text += degMinSecsTxt.getText() + "\n";
            text += "Dec Mins Secs" + "\n";
            text += decMinsSecsTxt.getText() + "\n";
            text += "UTM" + "\n";
            text += utmTxt.getText() + "\n";
            text += "MGRS,USNG" + "\n";
            text += mgrsTxt.getText() + "\n";
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return text;
    }


    @Override
    public void onClick(View view) {
        try {
            // A click can check a lone RadioButton but never uncheck it. Each case therefore
            // inverts the stored setting and forces the view to match, so a second click clears
            // the button. If the getter throws, neither the view nor the setting changes.
            switch (view.getId()) {
                case R.id.coordinatesRadioBtnOne:
                    boolean coordRadioBtnOne = context.configSettings.getCoordRadioBtnOne();
                    ((RadioButton) view).setChecked(!coordRadioBtnOne);
                    context.configSettings.setCoordRadioBtnOne(!coordRadioBtnOne);
                    break;
                case R.id.coordinatesRadioBtnTwo:
                    boolean coordRadioBtnTwo = context.configSettings.getCoordRadioBtnTwo();
                    ((RadioButton) view).setChecked(!coordRadioBtnTwo);
                    context.configSettings.setCoordRadioBtnTwo(!coordRadioBtnTwo);
                    break;
                case R.id.coordinatesRadioBtnThree:
                    boolean coordRadioBtnThree = context.configSettings.getCoordRadioBtnThree();
                    ((RadioButton) view).setChecked(!coordRadioBtnThree);
                    context.configSettings.setCoordRadioBtnThree(!coordRadioBtnThree);
                    break;
                case R.id.coordinatesRadioBtnFour:
                    boolean coordRadioBtnFour = context.configSettings.getCoordRadioBtnFour();
                    ((RadioButton) view).setChecked(!coordRadioBtnFour);
                    context.configSettings.setCoordRadioBtnFour(!coordRadioBtnFour);
                    break;
                case R.id.coordinatesRadioBtnFive:
                    boolean coordRadioBtnFive = context.configSettings.getCoordRadioBtnFive();
                    ((RadioButton) view).setChecked(!coordRadioBtnFive);
                    context.configSettings.setCoordRadioBtnFive(!coordRadioBtnFive);
                    break;
                case R.id.coordinatesRadioBtnSix:
                    boolean coordRadioBtnSix = context.configSettings.getCoordRadioBtnSix();
                    ((RadioButton) view).setChecked(!coordRadioBtnSix);
                    context.configSettings.setCoordRadioBtnSix(!coordRadioBtnSix);
                    break;
                case R.id.coordinatesRadioBtnSeven:
                    boolean coordRadioBtnSeven = context.configSettings.getCoordRadioBtnSeven();
                    ((RadioButton) view).setChecked(!coordRadioBtnSeven);
                    context.configSettings.setCoordRadioBtnSeven(!coordRadioBtnSeven);
                    break;
            }

            // Sent after every toggle through the application context, so it does not depend on
            // this fragment's activity.
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
