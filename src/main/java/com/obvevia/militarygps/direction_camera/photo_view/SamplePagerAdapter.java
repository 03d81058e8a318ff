package com.obvevia.militarygps.direction_camera.photo_view;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.PhotoView;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.direction_camera.DirectionCameraPrepareActivity;
import com.squareup.picasso.Picasso;

/**
 * One zoomable page per photo of the activity's fileManager. A tap on a page shows or hides the
 * photo view's bars.
 */
public class SamplePagerAdapter extends PagerAdapter {

    private DirectionCameraPrepareActivity context;

    public SamplePagerAdapter(DirectionCameraPrepareActivity context) {
        this.context = context;
    }

    /**
     * For a host that overrides getCount, getUriForPosition and setOnTap.
     */
    protected SamplePagerAdapter() {
    }

    @Override
    public int getCount() {
        return context.fileManager.getFilesCount();
    }

    protected String getUriForPosition(int position) {
        return context.fileManager.getUriForPosition(position);
    }

    /**
     * A tap on the page shows or hides the photo view's bars.
     */
    protected void setOnTap(PhotoView photoView) {
        photoView.setOnClickListener(view -> context.photoViewFrg.toggleViewVisibility());
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(container.getContext());
        try {
            Picasso.get().load(getUriForPosition(position)).into(photoView);
            setOnTap(photoView);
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
     * Every page is rebuilt on notifyDataSetChanged, so a deleted photo leaves the pager.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
