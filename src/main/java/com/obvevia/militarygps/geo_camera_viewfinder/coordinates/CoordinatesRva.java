/*
 * Adapter that draws the coordinate rows held in its own list, which the owner refills with clear,
 * addAll and notifyDataSetChanged. Each row shows a label and a value. The row whose position
 * equals the activity's saved coordinate format gets the selected background and blue text, and
 * the others are drawn in white.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.coordinates;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.obvevia.militarygps.geo_camera_viewfinder.model.CoordinateInfo;

import java.util.ArrayList;

public class CoordinatesRva extends RecyclerView.Adapter<CoordinatesRva.MyViewHolder> {

    private GeoCameraPrepareActivity context;
    /**
     * Owned by the adapter: addAll copies the caller's element references into it, so elements
     * later added to the caller's list do not appear until the next refill.
     */
    private ArrayList<CoordinateInfo> coordinatesInfo = new ArrayList<>();

    public CoordinatesRva(GeoCameraPrepareActivity context) {
        this.context = context;
    }

    /**
     * Neither clear nor addAll notifies the RecyclerView, so the caller must call
     * notifyDataSetChanged afterwards.
     */
    public void clear() {
        coordinatesInfo.clear();
    }

    public void addAll(ArrayList<CoordinateInfo> coordinatesInfo) {
        this.coordinatesInfo.addAll(coordinatesInfo);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.geocamera_coordinate_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        CoordinateInfo coordinateInfo = coordinatesInfo.get(position);

        holder.name.setText(coordinateInfo.name);
        holder.value.setText(coordinateInfo.value);

        // The selection is read from config settings on every bind, so after the saved format
        // changes, a full notifyDataSetChanged is what moves the highlight.
        if (position == context.configSettings.getCoordinateFormat()) {
            holder.img.setBackgroundResource(R.drawable.geocamera_box_cycle_selected);
            holder.name.setTextColor(Color.parseColor("#0083FE"));
            holder.value.setTextColor(Color.parseColor("#0083FE"));
        } else {
            holder.img.setBackgroundResource(R.drawable.geocamera_box_cycle_unselected);
            holder.name.setTextColor(context.getResources().getColor(R.color.white));
            holder.value.setTextColor(context.getResources().getColor(R.color.white));
        }

        // Stores the row index on the row layout so the position can be read back from that view.
        holder.mainLyt.setTag(position);
    }

    @Override
    public int getItemCount() {
        return coordinatesInfo.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mainLyt;
        private TextView name, value;
        private ImageView img;

        MyViewHolder(View view) {
            super(view);
            mainLyt = view.findViewById(R.id.coordinateCellMainLyt);
            name = view.findViewById(R.id.coordinateCellName);
            value = view.findViewById(R.id.coordinateCellValue);
            img = view.findViewById(R.id.coordinateCellImg);
        }
    }

}
