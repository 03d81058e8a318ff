/*
 * Keeps a single text view in step with the coordinate updates that the host activity sends
 * through a shared LiveData. The fragment stores the host on attach and inflates its layout on the
 * first onCreateView. On its first onResume it subscribes to that LiveData, and from then on it
 * copies index 1 of each UpdateCoordinates list into the view. Failures at any step are caught and
 * recorded to Crashlytics, so they never propagate.
 */
package com.obvevia.militarygps.direction_camera.main.dec_mins_secs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.direction_camera.DirectionCameraPrepareActivity;
import com.obvevia.militarygps.direction_camera.model.TaskInfo;

import java.util.ArrayList;

public class DecMinsSecsFrg extends Fragment implements View.OnClickListener {

    private TextView value;
    private DirectionCameraPrepareActivity context;
    private View rootView;
    private LiveData<TaskInfo> taskInfoChanged;

    /**
     * The code assumes the list holds strings; the instanceof check only confirms it is an
     * ArrayList. Messages other than UpdateCoordinates fall through the switch and change nothing.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case UpdateCoordinates:
                        if (taskInfo.data instanceof ArrayList) {
                            ArrayList<String> coordinatesInfo = (ArrayList<String>) taskInfo.data;
                            setCoordinateValue(coordinatesInfo);
                        }
                        break;
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);

            }
        }
    };

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            // A host of any other type makes this cast fail and leaves context null. Subscribing
            // in onResume then throws, and that exception is recorded as well.
            this.context = ((DirectionCameraPrepareActivity) context);

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The observer is registered only the first time, because taskInfoChanged is set after
            // that. It is bound to the activity's lifecycle, so LiveData delivers updates while
            // the activity is started.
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
        // Caching rootView makes later calls return the same view. A failed inflation leaves it
        // null, so the next call retries.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.direction_camera_fragment_dec_mins_secs, container, false);
                this.value = rootView.findViewById(R.id.decMinsSecsValue);
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }

        return rootView;
    }

    private void setCoordinateValue(ArrayList<String> coordinatesInfo) {
        try {
            // If the list has only one entry, get(1) throws and the previous text stays. If the
            // list is empty, get(1) throws in the same way.
            String coordinate = coordinatesInfo.get(1);
            value.setText(coordinate);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        try {
            // Disabling the view first and re-enabling it from finally, 200 ms later, holds even
            // when the click handling throws.
            view.setEnabled(false);

            switch (view.getId()) {
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            // Re-enable the view shortly after to block repeated taps.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }
}
