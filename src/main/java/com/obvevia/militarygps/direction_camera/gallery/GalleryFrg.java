/*
 * Shows the activity's saved photos as a three-column grid and reacts to gallery updates and the
 * close button. onAttach keeps the host activity, onCreateView builds the grid once with a
 * GalleryRva adapter, and the first onResume subscribes to the activity's TaskInfo LiveData and
 * sets the cell size from the screen width. A GalleryUpdated message redraws every cell, and
 * photoSelected hands a chosen index back to the activity to open a photo view. Each callback
 * records its exceptions to Crashlytics instead of throwing.
 */
package com.obvevia.militarygps.direction_camera.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.direction_camera.DirectionCameraPrepareActivity;
import com.obvevia.militarygps.direction_camera.model.TaskInfo;

public class GalleryFrg extends Fragment implements View.OnClickListener {

    /**
     * Set only in onAttach; if the host is not a DirectionCameraPrepareActivity the cast fails,
     * the exception is recorded and this stays null, so later calls through it fail and are
     * recorded too.
     */
    private DirectionCameraPrepareActivity context;
    private View rootView;
    /**
     * Non-null means the observer is already registered, so later resumes do not add it again.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    private RecyclerView recyclerView;
    private  GalleryRva galleryRva;
    /**
     * Number of grid columns, also the divisor for the cell size in setSizes.
     */
    private int spanCount = 3;
    private ImageView closeImg;


    @Override
    public void onAttach(@NonNull Context context) {
        try {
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
                // The owner is the activity, not the fragment, so the observer stays active while
                // this fragment is paused or its view is gone.
                taskInfoChanged.observe(context, taskInfoObserver);
                setSizes();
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
                    case GalleryUpdated:
                        galleryRva.notifyDataSetChanged();
                        break;
                }
            }
            catch (Exception e){
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try{
            // The view and adapter are kept across view recreations, so a second onCreateView
            // returns the same tree without rebuilding it.
            if(rootView==null){
                rootView = inflater.inflate(R.layout.direction_camera_fragment_gallery, container, false);
                closeImg = rootView.findViewById(R.id.galleryCloseImg);
                closeImg.setOnClickListener(this);

                galleryRva = new GalleryRva(context);
                recyclerView = rootView.findViewById(R.id.galleryRecyclerView);
                recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
                recyclerView.setAdapter(galleryRva);
                galleryRva.notifyDataSetChanged();
            }
        }
        catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }

    private void setSizes() {
        try{
            // Square cells fill the width apart from rounding: a 1080-pixel wide screen gives 1080
            // / 3 = 360 pixels per cell.
            int width = context.methods.getScreenSize()[0];
            int photoSize = width/spanCount;
            // GalleryRva applies the size when it constructs a view holder, so only holders built
            // after this call get it.
            galleryRva.setPhotoSize(photoSize);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // Together with the delayed re-enable in finally, this ignores repeat taps for 200 ms.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.galleryCloseImg:
                    context.onBackPressed();
                    break;
            }
            // Sent for every click that gets this far, not only the close button; it is skipped if
            // an earlier step threw.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        }
        catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        finally {
            // Runs even after an exception so the view is not left disabled; the no-argument
            // Handler posts to the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    public void photoSelected(int index) {
        try {
            context.commitFragment("photo_view_frg", index);
        }
        catch (Exception e){
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
}
