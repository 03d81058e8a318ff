/*
 * Lists every sensor the device reports, with its name, vendor and last reported accuracy.
 * onCreate builds one map per sensor in arrayList and registers this activity as a listener for
 * each sensor at the fastest rate. Readings themselves are ignored; only onAccuracyChanged updates
 * the matching map and refreshes the list. The adapter reads arrayList directly, and onDestroy
 * removes every registration in one call.
 */
package com.obvevia.militarygps.digital_compass;

import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.digital_compass.utils.DigitalCompassAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DigitalCompassSensorsActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * One map per sensor with the keys name, vendor and accuracy. Accuracy is stored as a string
     * and starts at "-1", which shows as empty red text until the sensor reports.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    List<Sensor> arrSensors;

    private SensorAdapter adapter;
    private SensorManager sm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.digital_compass_activity_sensors);

        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Without the sensor service, arrayList stays empty and the list shows no rows.
        if (sm != null) {
            arrSensors = sm.getSensorList(Sensor.TYPE_ALL);
            if (arrSensors.size() > 0) {
                for (Sensor sensor : arrSensors) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("name", sensor.getName());
                    hashMap.put("vendor", sensor.getVendor());
                    hashMap.put("accuracy", "-1");
                    arrayList.add(hashMap);
                    // Registration is what brings accuracy callbacks. It stays active until
                    // onDestroy, including while the screen is in the background.
                    sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                }
            }
        }

        RecyclerView recView = findViewById(R.id.recView);
        // Row size does not depend on content, so RecyclerView can skip re-measuring the list on
        // updates.
        recView.setHasFixedSize(true);
        recView.setLayoutManager(new LinearLayoutManager(this));
        recView.setAdapter(adapter = new SensorAdapter());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies the shared keep-screen-on setting to this window on each resume.
        DigitalCompassAppManager.getInstance().updateScreenTimeOut(DigitalCompassSensorsActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sm != null) {
            // With no sensor argument, unregisterListener removes this listener from every sensor
            // registered in onCreate.
            sm.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Matches by sensor name and stops at the first match, so sensors that share a name all
        // update the first such entry.
        for (HashMap<String, String> map : arrayList) {
            String sensorname = sensor.getName();

            if (sensorname.equals(map.get("name"))) {

                map.put("accuracy", String.valueOf(accuracy));
                break;

            }
        }
        // Rebinds the whole list after every callback, even when no name matched.
        adapter.notifyDataSetChanged();
    }

    public void btnBack_Click(View sender) {
        finish();
    }

    private class SensorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.digital_compass_item_sensors, parent, false);
            return new RegularViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final RegularViewHolder holder = (RegularViewHolder) viewHolder;
            HashMap<String, String> map = arrayList.get(position);
            holder.txtName.setText(map.get("name"));
            holder.txtVendor.setText(map.get("vendor"));

            // The initial "-1" parses to -1, which falls to the default branches of both helpers
            // below.
            int accuracy = Integer.parseInt(map.get("accuracy"));
            holder.txtAccuracy.setText(getAccuracyText(accuracy));
            holder.txtAccuracy.setTextColor(Color.parseColor(accuracyColor(accuracy)));
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {

            TextView txtName, txtVendor, txtAccuracy;

            RegularViewHolder(View itemView) {
                super(itemView);

                txtAccuracy = itemView.findViewById(R.id.txtAccuracy);
                txtName = itemView.findViewById(R.id.txtName);
                txtVendor = itemView.findViewById(R.id.txtVendor);

            }
        }

    }

    /**
     * Maps SensorManager status constants to labels. -1 and any other unlisted value give an empty
     * string.
     */
    private String getAccuracyText(int accuracy) {
        String accText;
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                accText = "UNRELIABLE";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                accText = "WEAK";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                accText = "MEDIUM";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                accText = "HIGH";
                break;
            default:
                accText = "";
        }
        return accText;
    }

    /**
     * Returns hex strings for Color.parseColor: unreliable, low and any unlisted value give red,
     * medium gives orange and high gives green.
     */
    private String accuracyColor(int accuracy) {
        String color;
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                color = "#FF0000";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                color = "#FAAC43";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                color = "#77fe53";
                break;
            default:
                color = "#FF0000";
        }
        return color;
    }
}
