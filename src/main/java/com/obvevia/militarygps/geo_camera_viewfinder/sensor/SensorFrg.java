/*
 * Shows every sensor the device reports, with its name, vendor and latest accuracy status, in a
 * scrolling list. onAttach stores the hosting activity, which onCreateView needs to reach the
 * sensor service and build the rows, so attachment must come first. onResume registers this
 * fragment as listener for all sensors and onPause removes it. Each accuracy callback writes a new
 * status into the matching row and refreshes the list. The adapter turns each stored status code
 * into a label and a color. The back row hands control to the activity's back handling.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.sensor;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.obvevia.militarygps.geo_camera_viewfinder.model.Enums;
import com.obvevia.militarygps.geo_camera_viewfinder.model.TaskInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SensorFrg extends Fragment implements View.OnClickListener, SensorEventListener {
    /**
     * One map per sensor, with the keys "name", "vendor" and "accuracy". The accuracy value is an
     * int stored as text, and the list keeps the same order as arrSensors.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
    private SensorAdapter adapter;
    private LiveData<TaskInfo> taskInfoChanged;
    private SensorManager sensorManager;
    private RelativeLayout actionBarLyt;
    private LinearLayout backLyt;
    private GeoCameraPrepareActivity context;
    private View rootView;
    /**
     * Holds the sensors returned by the sensor service. It stays null if that service was
     * unavailable, and then onResume registers nothing.
     */
    List<Sensor> arrSensors;

    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);
            // The cast requires the host to be a GeoCameraPrepareActivity. Any other host throws,
            // the exception is recorded, and context stays null, so the later calls that use it
            // fail inside their own catch blocks.
            this.context = (GeoCameraPrepareActivity) context;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (sensorManager != null) {
                // The listener is removed here as well as in onPause, so no sensor keeps calling
                // back into a destroyed fragment.
                sensorManager.unregisterListener(this);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The observer is attached once and bound to this fragment's lifecycle, so it is
            // removed when the fragment is destroyed.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(this, taskInfoObserver);
            }
            // Every sensor is registered at the fastest rate, but only the accuracy callbacks are
            // used. The listener is removed in onPause.
            if (sensorManager != null && arrSensors != null) {
                for (Sensor sensor : arrSensors) {
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(@Nullable TaskInfo taskInfo) {
            try {
                // A null taskInfo throws here, and the exception is caught and recorded below.
                Enums.LiveDataMsg task = taskInfo.liveDataMsg;

                switch (task) {
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is cached, so inflation and listing run once per fragment instance. A later
        // call returns the same view without adding duplicate rows.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.geocamera_fragment_sensor, container, false);
                actionBarLyt = rootView.findViewById(R.id.sensorActionBarLyt);
                backLyt = rootView.findViewById(R.id.sensorBackLyt);
                backLyt.setOnClickListener(this);

                // Uses the activity stored by onAttach. If context is null this throws, and the
                // list is left with no rows and no adapter.
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    // Requesting TYPE_ALL returns every sensor on the device, so one row is built
                    // per sensor.
                    arrSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
                    if (arrSensors.size() > 0) {
                        for (Sensor sensor : arrSensors) {
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("name", sensor.getName());
                            hashMap.put("vendor", sensor.getVendor());
                            // A placeholder of -1 matches none of the status constants. The row
                            // therefore shows an empty accuracy label in red until the first
                            // accuracy callback arrives.
                            hashMap.put("accuracy", String.valueOf(-1));
                            arrayList.add(hashMap);
                        }
                    }
                }

                RecyclerView recyclerView = rootView.findViewById(R.id.sensorRecyclerView);
                // This lets the RecyclerView skip some layout work when item contents change.
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                adapter = new SensorAdapter();
                recyclerView.setAdapter(adapter);

            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }

        return rootView;
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        try {
            // Rows are built in the same order as arrSensors, so the sensor's position in that
            // list identifies its row even when two sensors share a name.
            int index = arrSensors.indexOf(sensor);
            if (index >= 0) {
                // For example, if the third sensor reports SENSOR_STATUS_ACCURACY_HIGH, the third
                // map's accuracy becomes that constant as text. On the next bind it shows "HIGH"
                // in green.
                arrayList.get(index).put("accuracy", String.valueOf(i));
            }
            // The whole list is refreshed, even when the sensor was not found and no row changed.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        try {
            // The view is disabled at once, and the finally block turns it back on 200 ms later,
            // so repeated taps inside that window are ignored. This happens even if the back call
            // throws.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.sensorBackLyt:
                    // Back handling is left to the hosting activity.
                    context.onBackPressed();
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            // A Handler built without a Looper posts to the current thread's Looper. Click
            // callbacks run on the main thread, so the view is re-enabled there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    /**
     * A single view type is used, so each created holder is a RegularViewHolder and the cast in
     * onBindViewHolder holds.
     */
    private class SensorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            TextView txtAccuracy;
            TextView txtName;
            TextView txtVendor;

            RegularViewHolder(View view) {
                super(view);
                txtAccuracy = view.findViewById(R.id.sensorCellAccuracy);
                txtName = view.findViewById(R.id.sensorCellName);
                txtVendor = view.findViewById(R.id.sensorCellVendor);
            }
        }

        public SensorAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.geocamera_sensors_cell, viewGroup, false);
            return new RegularViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RegularViewHolder sensorHolder = (RegularViewHolder) holder;
            // The row position is used directly as an index into arrayList, so the row count and
            // order follow that list.
            HashMap<String, String> hashMap = arrayList.get(position);
            sensorHolder.txtName.setText(hashMap.get("name"));
            sensorHolder.txtVendor.setText(hashMap.get("vendor"));

            // Parsing always succeeds, because every accuracy value is written with String.valueOf
            // on an int.
            int accuracy = Integer.parseInt(hashMap.get("accuracy"));
            sensorHolder.txtAccuracy.setText(getAccuracyText(accuracy));
            sensorHolder.txtAccuracy.setTextColor(Color.parseColor(accuracyColor(accuracy)));
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

    }

    /**
     * FF0000   : low/unreliable
     * FAAC43   : medium
     * 77fe53   : high
     */
    private String accuracyColor(int accuracy) {
        // SENSOR_STATUS_ACCURACY_LOW and SENSOR_STATUS_UNRELIABLE fall through to the default
        // case. That case also catches the -1 placeholder, so every code other than high or medium
        // is shown in red.
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                return "#77fe53";
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                return "#FAAC43";
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
            default:
                return "#FF0000";
        }
    }

    private String getAccuracyText(int accuracy) {
        // Unlike the color, the label tells low apart from unreliable. Any other code, including
        // the -1 placeholder, gives an empty label.
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                return "HIGH";
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                return "MEDIUM";
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                return "WEAK";
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                return "UNRELIABLE";
            default:
                return "";
        }
    }
}
