/*
 * Shows stored photos in a five-column grid and opens a photo when one is chosen. onCreateView
 * builds the grid once, and the first onResume subscribes to the activity's task LiveData and
 * sizes the cells from the screen size. A GalleryUpdated message redraws the grid, and the close
 * button goes back through the activity. photoSelected asks the activity to show photoViewFrg for
 * the chosen position.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.gallery;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.obvevia.militarygps.geo_camera_viewfinder.model.TaskInfo;

public class GalleryFrg extends Fragment implements View.OnClickListener {

    private GeoCameraPrepareActivity context;
    private View rootView;
    private ImageView closeImg;
    private RecyclerView recyclerView;
    private RelativeLayout actionBarLyt;

    /**
     * Number of columns in the grid; it is also the divisor in setSizes, so the cells fill the
     * row.
     */
    private int spanCount = 5;


    private GalleryRva galleryRva;
    private LiveData<TaskInfo> taskInfoChanged;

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
            // Runs once per fragment instance. setSizes needs the galleryRva created in
            // onCreateView, and if the adapter is null the exception is recorded.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                // The activity, not the fragment, is the lifecycle owner here, so the observer
                // stays active while the activity is started, even when this fragment is paused.
                taskInfoChanged.observe(context, taskInfoObserver);

                setSizes();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.geocamera_fragment_gallery, container, false);
                actionBarLyt = rootView.findViewById(R.id.galleryActionBarLyt);
                closeImg = rootView.findViewById(R.id.galleryCloseImg);
                closeImg.setOnClickListener(this);
                galleryRva = new GalleryRva(context);
                recyclerView = rootView.findViewById(R.id.galleryRecyclerView);
                recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
                recyclerView.setAdapter(galleryRva);
                galleryRva.notifyDataSetChanged();
            }

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);

        }
        return rootView;
    }

    private void setSizes() {
        try {
            // The cell side in pixels is the first value from getScreenSize divided by spanCount:
            // for 1080 this gives 1080 / 5 = 216, and integer division drops any remainder.
            int photoSize = context.methods.getScreenSize()[0] / spanCount;
            galleryRva.setPhotoSize(photoSize);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);

        }
    }

    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                // Only GalleryUpdated is handled, and other messages fall through. The adapter
                // reads the count and URIs from the file manager, so a full redraw picks up added
                // or removed files.
                switch (taskInfo.liveDataMsg) {
                    case GalleryUpdated:
                        galleryRva.notifyDataSetChanged();
                        break;

                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);

            }
        }
    };

    @Override
    public void onClick(final View view) {
        try {
            // Same 200 ms tap guard as elsewhere: the view is re-enabled from the finally block
            // even if handling throws.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.galleryCloseImg:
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

    /**
     * Passes the grid position to the activity, which opens photoViewFrg with it. The position
     * uses the same file-manager indexing that GalleryRva uses to load the cell.
     */
    public void photoSelected(int photoPosition) {
        try {
            context.commitFragment("photoViewFrg", photoPosition);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);

        }
    }
}
