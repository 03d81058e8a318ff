/*
 * Grid adapter with no list of its own: the item count and image URIs come from the activity's
 * file manager by position. Picasso loads each URI into a square cell whose side was set through
 * setPhotoSize.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.squareup.picasso.Picasso;

public class GalleryRva extends RecyclerView.Adapter<GalleryRva.MyViewHolder> {

    private GeoCameraPrepareActivity context;

    private Picasso picasso = Picasso.get();

    private int photoSize;

    public GalleryRva(GeoCameraPrepareActivity context) {
        this.context = context;
    }



    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.geocamera_gallery_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        // The URI is fetched on each bind, so the cell shows whichever file the manager maps to
        // this position at that moment.
        String uri = context.fileManager.getUriForPosition(position);

        picasso.load(uri).into(holder.photo);
        holder.photo.setTag(position);
    }

    @Override
    public int getItemCount() {
        return context.fileManager.getFilesCount();
    }

    /**
     * Only holders created after this call use the new size; existing holders keep the size they
     * were built with.
     */
    public void setPhotoSize(int photoSize) {
        this.photoSize = photoSize;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;

        MyViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.galleryCellPhoto);
            // The size is applied once, when the holder is created, from the value set through
            // setPhotoSize; until that is called, the value is 0.
            photo.getLayoutParams().width = photoSize;
            photo.getLayoutParams().height = photoSize;
        }
    }

}
