/*
 * Shows the current location in seven coordinate formats on one pager page and lets the user copy
 * or share them as one text block. The host activity pushes TaskInfo messages through a LiveData
 * it owns. The observer, registered on first resume, sends location updates to updateCoordinates
 * and sends copy or share requests to copyInfo and shareInfo. Both of those build their text from
 * what the TextViews currently show. The root view is inflated once and reused, and the checked
 * state of seven radio buttons is read from and written back to the activity's configSettings.
 */
package com.obvevia.militarygps.network_cell.gps.map.view_pager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.network_cell.NetworkCellMainActivity;
import com.obvevia.militarygps.network_cell.gps.common.CoordinateConverter;
import com.obvevia.militarygps.network_cell.gps.common.Enums;
import com.obvevia.militarygps.network_cell.gps.model.TaskInfo;

/**
 * Implements the click listener itself so one onClick can serve all seven radio buttons.
 */
public class CoordinatesFrg extends Fragment implements View.OnClickListener {
    /**
     * Set by the cast in onAttach; every later step reaches configSettings, the LiveData and
     * scheduleTask through it.
     */
    private NetworkCellMainActivity context;
    /**
     * Stays null until the first onResume, and onDestroy sets it back to null after removing the
     * observer.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * Each button mirrors one stored configSettings flag, the one whose getter and setter carry
     * the same number word.
     */
    private RadioButton  radioBtnOne,
                         radioBtnTwo,
                         radioBtnThree,
                         radioBtnFour,
                         radioBtnFive,
                         radioBtnSix,
                         radioBtnSeven;
    /**
     * One view per format, filled by updateCoordinates and read back by prepareText, so they also
     * hold the last values shown.
     */
    private TextView      decDegsTxt,
                          decDegsMicroTxt,
                          decMinsTxt,
                          degMinSecsTxt,
                          decMinsSecsTxt,
                          utmTxt,
                          mgrsTxt;
    /**
     * Kept across onCreateView calls so the page is inflated and wired only once.
     */
    private View rootView;

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            // If the host is not a NetworkCellMainActivity the cast throws, the exception is
            // swallowed and context stays null.
            this.context = (NetworkCellMainActivity) context;
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches on the message kind and checks the payload type before each cast, so a message
     * with the wrong payload type is ignored instead of throwing.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case UpdateLocationInfo:
                        if (taskInfo.data instanceof Location) {
                            Location location = (Location) taskInfo.data;
                            updateCoordinates(location);
                        }
                        break;
                    case Copy:
                        if (taskInfo.data instanceof Integer) {
                            int code = (int) taskInfo.data;
                            // Only a code of 0 triggers the copy; any other integer is ignored.
                            if (code == 0)
                                copyInfo();
                        }
                        break;
                    case PrepareShare:
                        if (taskInfo.data instanceof Integer) {
                            int code = (int) taskInfo.data;
                            // Same gate as the copy case: the share text is built only when the
                            // code is 0.
                            if (code == 0)
                                shareInfo();
                        }
                        break;
                    default:
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onResume() {
        try {
            super.onResume();
            // onResume runs every time the page returns to the foreground; the null check
            // registers the observer only once. The activity is the lifecycle owner, so the
            // observer is removed explicitly when this fragment is destroyed.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Without removal, the activity-owned LiveData would keep calling this observer after the
        // fragment is gone.
        if (taskInfoChanged != null) {
            taskInfoChanged.removeObserver(taskInfoObserver);
            taskInfoChanged = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // On a later call, such as when the pager recreates the page view, the cached view is
            // returned with its texts and check states unchanged.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.network_cell_fragment_coordinates, container, false);

                radioBtnOne = rootView.findViewById(R.id.coordinatesRadioBtnOne);
                radioBtnTwo = rootView.findViewById(R.id.coordinatesRadioBtnTwo);
                radioBtnThree = rootView.findViewById(R.id.coordinatesRadioBtnThree);
                radioBtnFour = rootView.findViewById(R.id.coordinatesRadioBtnFour);
                radioBtnFive = rootView.findViewById(R.id.coordinatesRadioBtnFive);
                radioBtnSix = rootView.findViewById(R.id.coordinatesRadioBtnSix);
                radioBtnSeven = rootView.findViewById(R.id.coordinatesRadioBtnSeven);

                // The check states come from the saved settings, not from the layout defaults.
                radioBtnOne.setChecked(context.configSettings.getCoordRadioBtnOne());
                radioBtnTwo.setChecked(context.configSettings.getCoordRadioBtnTwo());
                radioBtnThree.setChecked(context.configSettings.getCoordRadioBtnThree());
                radioBtnFour.setChecked(context.configSettings.getCoordRadioBtnFour());
                radioBtnFive.setChecked(context.configSettings.getCoordRadioBtnFive());
                radioBtnSix.setChecked(context.configSettings.getCoordRadioBtnSix());
                radioBtnSeven.setChecked(context.configSettings.getCoordRadioBtnSeven());

                // Registering the fragment as the listener sends every click to onClick, which
                // toggles by the stored value.
                radioBtnOne.setOnClickListener(this);
                radioBtnTwo.setOnClickListener(this);
                radioBtnThree.setOnClickListener(this);
                radioBtnFour.setOnClickListener(this);
                radioBtnFive.setOnClickListener(this);
                radioBtnSix.setOnClickListener(this);
                radioBtnSeven.setOnClickListener(this);

                decDegsTxt = rootView.findViewById(R.id.coordinatesOne);
                decDegsMicroTxt = rootView.findViewById(R.id.coordinatesTwo);
                decMinsTxt = rootView.findViewById(R.id.coordinatesThree);
                degMinSecsTxt = rootView.findViewById(R.id.coordinatesFour);
                decMinsSecsTxt = rootView.findViewById(R.id.coordinatesFive);
                utmTxt = rootView.findViewById(R.id.coordinatesSix);
                mgrsTxt = rootView.findViewById(R.id.coordinatesSeven);
            }

            return rootView;
        } catch (Exception e) {
        }
        return rootView;
    }

    /**
     * Each result pairs latitude and longitude separated by four spaces, except UTM and MGRS,
     * which take both values in one call.
     */
    private void updateCoordinates(Location location) {
        try {
            double lat = location.getLatitude();
            double lon = location.getLongitude();

            // Truncates to six decimals with floor, which rounds toward negative infinity. For
            // example, 48.1234567 becomes 48123456.7, floors to 48123456 and gives 48.123456,
            // while -48.1234567 gives -48.123457.
            lat = (double) Math.floor(lat * 1000000) / 1000000;
            lon = (double) Math.floor(lon * 1000000) / 1000000;

            String decDegs = CoordinateConverter.decDegs(lat) + "    " + CoordinateConverter.decDegs(lon);
            // The second argument is true for the latitude call and false for the longitude call.
            String decDegsMicro = CoordinateConverter.decDegsMicro(lat, true) + "    " + CoordinateConverter.decDegsMicro(lon, false);
            String decMins = CoordinateConverter.decMins(lat, true) + "    " + CoordinateConverter.decMins(lon, false);
            String degMinSecs = CoordinateConverter.degMinSecs(lat, true) + "    " + CoordinateConverter.degMinSecs(lon, false);
            String decMinSecs = CoordinateConverter.decMinSecs(lat, true) + "    " + CoordinateConverter.decMinSecs(lon, false);
            String utm = CoordinateConverter.utmFromLatLon(lat, lon);
            String mgrs = CoordinateConverter.mgrsFromLatLon(lat, lon);

            decDegsTxt.setText(decDegs);
            decDegsMicroTxt.setText(decDegsMicro);
            decMinsTxt.setText(decMins);
            degMinSecsTxt.setText(degMinSecs);
            decMinsSecsTxt.setText(decMinSecs);
            utmTxt.setText(utm);
            mgrsTxt.setText(mgrs);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the text from the views, places it on the system clipboard as plain text, then asks
     * the activity to show a confirmation toast through scheduleTask.
     */
    private void copyInfo() {
        try {
            String text = prepareText();

            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", text);
            clipboard.setPrimaryClip(clip);
            context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Copied");
        } catch (Exception e) {
        }
    }

    /**
     * Does not start sharing itself; it passes the text to the activity with a Share message
     * through scheduleTask.
     */
    private void shareInfo() {
        try {
            String text = prepareText();
            context.scheduleTask(Enums.LiveDataMsg.Share, text);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the TextViews rather than recomputing, so the text matches the last displayed update;
     * before any location arrives, the value lines hold whatever the layout shows.
     */
    private String prepareText() {
        String ret = null;

        // Each format gets a title line followed by its value line.
        try {
            ret = "Dec Degs\n";
            ret = "Dec Degs\n" + decDegsTxt.getText() + "\n";
            ret += "Dec Degs Micro\n";
            ret += decDegsMicroTxt.getText() + "\n";
            ret += "Dec Mins\n";
            ret += decMinsTxt.getText() + "\n";
            ret += "Deg Min Secs\n";
            ret += degMinSecsTxt.getText() + "\n";
            ret += "Dec Mins Secs\n";
            ret += decMinsSecsTxt.getText() + "\n";
            ret += "UTM\n";
            ret += utmTxt.getText() + "\n";
            ret += "MGRS,USNG\n";
            ret += mgrsTxt.getText() + "\n";
        } catch (Exception e) {
        }

        // If a view access throws, the text built up to that point is returned.
        return ret;
    }

    @Override
    public void onClick(View v) {
        try {
            // Each case flips the stored flag and sets the button to the flipped value. A
            // RadioButton click on its own can only check the button, so the explicit setChecked
            // is what lets a second click uncheck it. The stored flag and the button start in sync
            // because onCreateView loads the button state from the same flag.
            switch (v.getId()) {
                case R.id.coordinatesRadioBtnOne:
                    boolean radioBtnOneChecked = context.configSettings.getCoordRadioBtnOne();
                    ((RadioButton)v).setChecked(!radioBtnOneChecked);
                    context.configSettings.setCoordRadioBtnOne(!radioBtnOneChecked);
                    break;
                case R.id.coordinatesRadioBtnTwo:
                    boolean radioBtnTwoChecked = context.configSettings.getCoordRadioBtnTwo();
                    ((RadioButton)v).setChecked(!radioBtnTwoChecked);
                    context.configSettings.setCoordRadioBtnTwo(!radioBtnTwoChecked);
                    break;
                case R.id.coordinatesRadioBtnThree:
                    boolean radioBtnThreeChecked = context.configSettings.getCoordRadioBtnThree();
                    ((RadioButton)v).setChecked(!radioBtnThreeChecked);
                    context.configSettings.setCoordRadioBtnThree(!radioBtnThreeChecked);
                    break;
                case R.id.coordinatesRadioBtnFour:
                    boolean radioBtnFourChecked = context.configSettings.getCoordRadioBtnFour();
                    ((RadioButton)v).setChecked(!radioBtnFourChecked);
                    context.configSettings.setCoordRadioBtnFour(!radioBtnFourChecked);
                    break;
                case R.id.coordinatesRadioBtnFive:
                    boolean radioBtnFiveChecked = context.configSettings.getCoordRadioBtnFive();
                    ((RadioButton)v).setChecked(!radioBtnFiveChecked);
                    context.configSettings.setCoordRadioBtnFive(!radioBtnFiveChecked);
                    break;
                case R.id.coordinatesRadioBtnSix:
                    boolean radioBtnSixChecked = context.configSettings.getCoordRadioBtnSix();
                    ((RadioButton)v).setChecked(!radioBtnSixChecked);
                    context.configSettings.setCoordRadioBtnSix(!radioBtnSixChecked);
                    break;
                case R.id.coordinatesRadioBtnSeven:
                    boolean radioBtnSevenChecked = context.configSettings.getCoordRadioBtnSeven();
                    ((RadioButton)v).setChecked(!radioBtnSevenChecked);
                    context.configSettings.setCoordRadioBtnSeven(!radioBtnSevenChecked);
                    break;
            }
        } catch (Exception e) {
        }
    }
}
