package com.obvevia.militarygps.geo_camera_viewfinder.photo_view;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.PhotoView;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.squareup.picasso.Picasso;

/**
 * One zoomable page per photo of the host's fileManager. A tap on a page shows or hides the bars
 * of the photo view.
 */
public class SamplePagerAdapter extends PagerAdapter {

    private GeoCameraPrepareActivity context;

    public SamplePagerAdapter(GeoCameraPrepareActivity context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return context.fileManager.getFilesCount();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(container.getContext());
        try {
            Picasso.get().load(context.fileManager.getUriForPosition(position)).into(photoView);
            photoView.setOnPhotoTapListener((view, x, y) -> context.photoViewFrg.toggleViewVisibility());
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt on every notifyDataSetChanged, so a deleted photo leaves the pager.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
