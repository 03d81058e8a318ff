package com.obvevia.militarygps.geo_camera_viewfinder.photo_view;

import com.github.chrisbanes.photoview.PhotoView;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;

/**
 * One zoomable page per photo of the host's fileManager. A tap on the photo shows or hides the bars
 * of the photo view.
 */
public class SamplePagerAdapter extends com.obvevia.militarygps.direction_camera.photo_view.SamplePagerAdapter {

    private GeoCameraPrepareActivity context;

    public SamplePagerAdapter(GeoCameraPrepareActivity context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return context.fileManager.getFilesCount();
    }

    @Override
    protected String getUriForPosition(int position) {
        return context.fileManager.getUriForPosition(position);
    }

    @Override
    protected void setOnTap(PhotoView photoView) {
        photoView.setOnPhotoTapListener((view, x, y) -> context.photoViewFrg.toggleViewVisibility());
    }
}
