/*
 * Shows the current device position in seven coordinate notations as a selectable list, and lets
 * the user pick one as the saved coordinate format. The view is built once in onCreateView.
 * onResume subscribes to the activity's task LiveData, fills the list with sample strings, and
 * starts a GeoCameraLocationProvider. The provider's listener converts each fix with
 * CoordinateConverter and replaces every row through showCoordinates. onPause and onStop stop the
 * provider, and the next onResume starts it again; picking a row stores its index in the
 * activity's config settings and schedules a CoordinateTypeChanged message.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.coordinates;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraLocationProvider;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.obvevia.militarygps.geo_camera_viewfinder.common.CoordinateConverter;
import com.obvevia.militarygps.geo_camera_viewfinder.model.CoordinateInfo;
import com.obvevia.militarygps.geo_camera_viewfinder.model.Enums;
import com.obvevia.militarygps.geo_camera_viewfinder.model.TaskInfo;

import java.util.ArrayList;

public class CoordinatesFrg extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach by casting the host, so the fragment relies on the host being a
     * GeoCameraPrepareActivity; if the cast fails, the exception is recorded and this field stays
     * null.
     */
    private GeoCameraPrepareActivity context;
    private View rootView;
    private LinearLayout backLyt;
    private RecyclerView recyclerView;
    private RelativeLayout actionBarLyt;

    private CoordinatesRva coordinatesRva;
    private LiveData<TaskInfo> taskInfoChanged;
    private GeoCameraLocationProvider locationProvider;

    /**
     * Row labels and placeholder values are matched by index, and each list position is the number
     * stored as the coordinate format, so reordering entries changes what a saved format points
     * to. Both arrays hold seven entries, and any array passed to showCoordinates needs at least
     * as many entries as names.
     */
    private String[] names = new String[]{"Dec Degs", "Dec Degs Micro", "Dec Mins", "Deg Min Secs", "Dec Mins Secs", "UTM", "MGRS, USNG"};
    private String[] defaultValues = new String[]{"38.959390°  -95.265483°", "38.959390N  95.265483W", "3857.5634N  09515.92890W", "38°57'33.804\"N  95°15'55.739\"W", "385733.804N  0951555.739W", "15S 303704E  4314710N", "15S UD 03704 14710"};

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            this.context = (GeoCameraPrepareActivity) context;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);

        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The null check makes the subscription and the first fill with sample values happen
            // once per fragment instance, not on every resume.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(this, taskInfoObserver);
                showCoordinates(defaultValues);
            }

            // The provider and its listener are created once, while start runs on each resume to
            // restart the updates stopped in onPause or onStop.
            if (locationProvider == null) {
                locationProvider = new GeoCameraLocationProvider(context);
                GeoCameraLocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();
                locationProvider.setListener(locationProviderListener);
            }
            locationProvider.start();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);

        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // Stops location updates while the fragment is not in the foreground.
            locationProvider.stop();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);

        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            // Stops updates again at onStop; the next onResume calls start on the same provider.
            locationProvider.stop();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in rootView, so later calls return the same view and adapter
        // instead of building new ones.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.geocamera_fragment_coordinates, container, false);
                actionBarLyt = rootView.findViewById(R.id.coordinateActionBarLyt);
                backLyt = rootView.findViewById(R.id.coordinatesBackLyt);
                backLyt.setOnClickListener(this);
                coordinatesRva = new CoordinatesRva(context);
                recyclerView = rootView.findViewById(R.id.coordinatesRecyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(coordinatesRva);
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);

            }
        }
        return rootView;
    }

    /**
     * Builds one CoordinateInfo per label, pairing names[i] with values[i], then replaces the
     * adapter's whole contents and redraws every row. If values has fewer entries than names, the
     * index throws before the adapter is touched, the exception is recorded and the list keeps its
     * previous rows.
     */
    private void showCoordinates(String[] values) {
        try {
            ArrayList<CoordinateInfo> coordinatesInfo = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                CoordinateInfo coordinateInfo = new CoordinateInfo();
                coordinateInfo.name = names[i];
                coordinateInfo.value = values[i];

                coordinatesInfo.add(coordinateInfo);
            }
            // Clearing before adding keeps exactly one row per label, instead of appending a new
            // set of rows on each fix.
            coordinatesRva.clear();
            coordinatesRva.addAll(coordinatesInfo);
            coordinatesRva.notifyDataSetChanged();

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);

        }
    }


    private GeoCameraLocationProvider.LocationProviderListener getLocationProviderListener() {
        return location -> {
            // Null fixes are ignored, so the list keeps its last values.
            if (location == null)
                return;
            try {
                double lat = location.getLatitude();
                double lon = location.getLongitude();

                // Cuts both values to six decimal places by flooring: 38.9593907 becomes
                // 38.959390, while -95.2654831 becomes -95.265484, because floor moves negative
                // numbers away from zero.
                lat = Math.floor(lat * 1000000.0) / 1000000.0;
                lon = Math.floor(lon * 1000000.0) / 1000000.0;

                // The strings are built in the same order as names. Most formats convert latitude
                // and longitude separately, passing true for latitude and false for longitude, and
                // join the two results with four spaces. UTM and MGRS take both values in one
                // call.
                String decDegs = CoordinateConverter.decDegs(lat) + "    " + CoordinateConverter.decDegs(lon);
                String decDegsMicro = CoordinateConverter.decDegsMicro(lat, true) + "    " + CoordinateConverter.decDegsMicro(lon, false);
                String decMins = CoordinateConverter.decMins(lat, true) + "    " + CoordinateConverter.decMins(lon, false);
                String degMinSecs = CoordinateConverter.degMinSecs(lat, true) + "    " + CoordinateConverter.degMinSecs(lon, false);
                String decMinSecs = CoordinateConverter.decMinSecs(lat, true) + "    " + CoordinateConverter.decMinSecs(lon, false);
                String utm = CoordinateConverter.utmFromLatLon(lat, lon);
                String mgrs = CoordinateConverter.mgrsFromLatLon(lat, lon);

                String[] values = new String[]{decDegs, decDegsMicro, decMins, degMinSecs, decMinSecs, utm, mgrs};
                showCoordinates(values);

            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);

            }

        };
    }

    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    default:
                        break;
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);

            }
        }
    };

    /**
     * Saves position as the coordinate format and redraws so the adapter moves the highlight to
     * that row. It then schedules CoordinateTypeChanged, with no payload, through the activity.
     */
    public void coordinateSelected(int position) {
        try {
            context.configSettings.setCoordinateFormat(position);
            coordinatesRva.notifyDataSetChanged();
            context.scheduleTask(Enums.LiveDataMsg.CoordinateTypeChanged, null);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);

        }
    }

    @Override
    public void onClick(final View view) {
        try {
            // The clicked view is disabled at once and re-enabled 200 ms later from the finally
            // block. Repeated taps within that window are ignored, and the view comes back even if
            // handling throws.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.coordinatesBackLyt:
                    context.onBackPressed();
                    break;
            }

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);

        } finally {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }
}
