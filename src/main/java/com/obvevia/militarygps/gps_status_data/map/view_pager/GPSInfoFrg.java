/*
 * Shows seven fields of the latest fix and answers copy and share requests aimed at pager index 1.
 * Data comes from the host's TaskInfo LiveData, which is observed once from onResume. VALUE_IDS,
 * LABEL_IDS and values are parallel arrays: updateInfo writes into fixed positions, and
 * prepareText pairs each label with the text its view shows at that moment. Copy puts that text on
 * the clipboard and asks the host for a toast. PrepareShare sends the same text back to the host
 * as a Share message.
 */
package com.obvevia.militarygps.gps_status_data.map.view_pager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_status_data.GPSStatusDataPrepareActivity;
import com.obvevia.militarygps.gps_status_data.common.Enums;
import com.obvevia.militarygps.gps_status_data.model.TaskInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Page 1 of the map page: the fix's GPS data (position, altitude, accuracy, speed, bearing,
 * time). Copy and share requests for page 1 arrive as TaskInfo messages from the host activity.
 */
public class GPSInfoFrg extends Fragment {
    private View rootView;
    private GPSStatusDataPrepareActivity context;
    /**
     * Non-null once the observer is registered, so onResume registers it only once.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    /**
     * The order must match LABEL_IDS and the indexes that updateInfo writes into.
     */
    private static final int[] VALUE_IDS = {R.id.gpsInfoLatitude, R.id.gpsInfoLongitude, R.id.gpsInfoAltitude,
            R.id.gpsInfoAccuracy, R.id.gpsInfoSpeed, R.id.gpsInfoBearing, R.id.gpsInfoTime};
    private static final int[] LABEL_IDS = {R.string.gps_status_data_latitude, R.string.gps_status_data_longitude,
            R.string.gps_status_data_altitude, R.string.gps_status_data_accuracy, R.string.gps_status_data_speed,
            R.string.gps_status_data_bearing, R.string.gps_status_data_time};
    /**
     * Filled in onCreateView, one view per entry of VALUE_IDS.
     */
    private final TextView[] values = new TextView[VALUE_IDS.length];

    @Override
    public void onAttach(Context ctx) {
        try {
            super.onAttach(ctx);
            context = (GPSStatusDataPrepareActivity) ctx;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                // The activity is the lifecycle owner, so the observer outlives this fragment's
                // pause and view. The null check keeps each resume from adding it again.
                taskInfoChanged.observe(context, taskInfoObserver);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated once, and the same view and values array are returned on later
        // calls.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.gps_status_data_fragment_gps_info, container, false);
                for (int i = 0; i < VALUE_IDS.length; i++)
                    values[i] = rootView.findViewById(VALUE_IDS[i]);
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case UpdateLocationInfo:
                        if (taskInfo.data instanceof Location)
                            updateInfo((Location) taskInfo.data);
                        break;
                    case Copy:
                        // Only a request carrying pager index 1 is meant for this page.
                        if (taskInfo.data instanceof Integer && ((Integer) taskInfo.data == 1))
                            copyInfo();
                        break;
                    case PrepareShare:
                        if (taskInfo.data instanceof Integer && ((Integer) taskInfo.data == 1))
                            context.scheduleTask(Enums.LiveDataMsg.Share, prepareText());
                        break;
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    private void updateInfo(Location location) {
        try {
            values[0].setText(String.format(Locale.US, "%.6f", location.getLatitude()));
            values[1].setText(String.format(Locale.US, "%.6f", location.getLongitude()));
            values[2].setText(String.format(Locale.US, "%.1f m", location.getAltitude()));
            values[3].setText(String.format(Locale.US, "%.1f m", location.getAccuracy()));
            // Speed is in m/s; times 3.6 gives km/h, e.g. 10 m/s shows "36.0 km/h".
            values[4].setText(String.format(Locale.US, "%.1f km/h", location.getSpeed() * 3.6f));
            // Whole degrees, so a bearing of 87.6 shows "88°".
            values[5].setText(String.format(Locale.US, "%.0f\u00b0", location.getBearing()));
            // getTime is milliseconds since the epoch, formatted in the device's default time
            // zone.
            values[6].setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime())));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void copyInfo() {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("label", prepareText()));
            // The toast text is the literal "Copied", not a string resource.
            context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Copied");
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Each label on its line, its shown value on the next, as the coordinates page does.
     */
    private String prepareText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            text.append(getString(LABEL_IDS[i])).append("\n").append(values[i].getText()).append("\n");
        return text.toString();
    }
}
