/*
 * Displays a single coordinate string in one TextView, fed by the activity's TaskInfo LiveData. On
 * its first onResume it registers an observer that, for each UpdateCoordinates message whose data
 * is an ArrayList, puts element 4 of that list into the text view inflated in onCreateView. Every
 * callback sends its exceptions to Crashlytics, so a malformed message or absent view leaves the
 * previous text shown.
 */
package com.obvevia.militarygps.direction_camera.main.dec_degs_micro;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.direction_camera.DirectionCameraPrepareActivity;
import com.obvevia.militarygps.direction_camera.model.TaskInfo;

import java.util.ArrayList;

public class DecDegsMicroFrg extends Fragment implements View.OnClickListener {

    private DirectionCameraPrepareActivity context;
    private View rootView;
    /**
     * Acts as the registration flag: once set, onResume does not subscribe again.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    private TextView value;

    @Override
    public void onAttach(@NonNull Context context) {
        try{
            super.onAttach(context);
            this.context = (DirectionCameraPrepareActivity)context;
        }
        catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try{
            super.onResume();
            if(taskInfoChanged==null){
                taskInfoChanged = context.getTaskInfoForObserve();
                // The activity is the lifecycle owner, so updates keep arriving while this page is
                // off screen, and the value LiveData already holds is delivered right after
                // registering.
                taskInfoChanged.observe(context, taskInfoObserver);
            }
        }
        catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case UpdateCoordinates:
                        // Data of any other type is ignored; the raw cast trusts that the list
                        // contains strings.
                        if(taskInfo.data instanceof ArrayList){
                            ArrayList<String> coordinatesInfo = (ArrayList)taskInfo.data;
                            setCoordinateValue(coordinatesInfo);
                        }
                        break;
                }
            }
            catch (Exception e){
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    private void setCoordinateValue(ArrayList<String> coordinatesInfo) {
        try{
            // Element 4 carries this format's value, matching this page's position in
            // CoordinateAdapter; with fewer than five entries get throws, the error is recorded
            // and the text stays as it was.
            String coordinateValue = coordinatesInfo.get(4);
            value.setText(coordinateValue);
        }
        catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try{
            // The view tree is built once and returned again when the pager recreates the page,
            // keeping value valid.
            if(rootView==null){
                rootView = inflater.inflate(R.layout.direction_camera_fragment_dec_degs_micro, container, false);
                value = rootView.findViewById(R.id.decDegsMircoValue);
            }
        }
        catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }

    @Override
    public void onClick(final View view) {
        try {
            view.setEnabled(false);
            // The switch handles no ids, so a click just disables the view and re-enables it 200
            // ms later.
            switch (view.getId()) {
            }
        }
        catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }

    }
}
