/*
 * Adapter for the gallery grid: the item count and each cell's image location both come from the
 * activity's fileManager, and Picasso loads that location into a square ImageView sized from
 * photoSize.
 */
package com.obvevia.militarygps.direction_camera.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.direction_camera.DirectionCameraPrepareActivity;
import com.squareup.picasso.Picasso;

public class GalleryRva extends RecyclerView.Adapter<GalleryRva.MyViewHolder> {

    private DirectionCameraPrepareActivity context;
    /**
     * Cell side in pixels; zero until setPhotoSize is called, and read only when a holder is
     * constructed.
     */
    private int photoSize;
    private Picasso picasso = Picasso.get();

    public GalleryRva(DirectionCameraPrepareActivity context) {
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.direction_camera_gallery_cell, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final int index = position;
        // The adapter position is used directly as the file index, so it must stay below
        // getFilesCount.
        String uri = context.fileManager.getUriForPosition(index);
        picasso.load(uri).into(holder.photo);

        // Stores the position on the image view so code holding the view can recover which file it
        // shows.
        holder.photo.setTag(index);
    }

    @Override
    public int getItemCount() {
        return context.fileManager.getFilesCount();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView photo;

        MyViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.galleryCellPhoto);
            // Sizing happens here rather than in onBindViewHolder, so recycled holders keep the
            // size they were created with.
            photo.getLayoutParams().width = photoSize;
            photo.getLayoutParams().height = photoSize;
        }
    }

    public void setPhotoSize(int photoSize) {
        this.photoSize = photoSize;
    }
}
