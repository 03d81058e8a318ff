/*
 * Shows a single coordinate value taken from a LiveData of TaskInfo messages that the host
 * DirectionCameraPrepareActivity supplies. onAttach stores the activity. onCreateView inflates the
 * layout once and keeps it. onResume subscribes the observer the first time it runs. Each
 * UpdateCoordinates message carrying an ArrayList puts that list's third element into the label.
 * Failures are recorded to Crashlytics and not rethrown.
 */
package com.obvevia.militarygps.direction_camera.main.utm;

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

public class UtmFrg extends Fragment implements View.OnClickListener {
    private TextView value;
    private View rootView;
    private DirectionCameraPrepareActivity context;
    /**
     * Any message other than UpdateCoordinates is ignored, and so is a payload that is not an
     * ArrayList. A null taskInfo or null liveDataMsg makes the switch throw inside the try, and
     * that exception is recorded.
     */
    Observer taskInfoObserver = (Observer<TaskInfo>) taskInfo -> {
        try {
            switch (taskInfo.liveDataMsg) {
                case UpdateCoordinates: {
                    if (taskInfo.data instanceof ArrayList) {
                        ArrayList<String> list = (ArrayList<String>) taskInfo.data;
                        setCoordinateValue(list);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    };
    private LiveData<TaskInfo> taskInfoChanged;

    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            // If the host is any other activity, the cast throws and is caught, leaving context
            // null. The later context call in onResume then throws and is recorded as well.
            this.context = (DirectionCameraPrepareActivity) context;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void onResume() {
        try {
            super.onResume();
            // The null check makes the subscription happen once per fragment instance, so repeated
            // resumes add no duplicate observers. The activity is the lifecycle owner, so the
            // observer stays active as long as the activity does.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and returned on later calls, so the same TextView keeps
        // receiving updates.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.direction_camera_fragment_utm, container, false);
                value = rootView.findViewById(R.id.utmValue);
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    private void setCoordinateValue(ArrayList<String> coordinatesInfo) {
        try {
            // Only the third element is shown: for a list [a, b, c] the label becomes c. A list
            // shorter than three throws IndexOutOfBoundsException, which is recorded and leaves
            // the label unchanged.
            String utm = coordinatesInfo.get(2);
            value.setText(utm);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        try {
            // The view is disabled while the click is handled and re-enabled 200 ms later from
            // finally, so rapid repeat taps are ignored even if handling throws.
            view.setEnabled(false);
            switch (view.getId()) {

            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }
}
