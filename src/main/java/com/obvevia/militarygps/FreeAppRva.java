/*
 * RecyclerView adapter that shows a list of AppInfo entries as name-and-image cells for
 * PrepareActivity. Items are replaced through clear and addAll, and Picasso loads each cell's
 * image when it is bound.
 */
package com.obvevia.militarygps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.model.AppInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FreeAppRva extends RecyclerView.Adapter<FreeAppRva.MyViewHolder> {

    private PrepareActivity context;
    private Picasso picasso = Picasso.get();
    /**
     * Backing list the adapter owns; addAll copies entries into it rather than keeping the
     * caller's list.
     */
    private ArrayList<AppInfo> appsInfo = new ArrayList<>();

    public FreeAppRva(PrepareActivity context) {
        this.context = context;
    }

    /**
     * Neither clear nor addAll notifies the RecyclerView, so callers must call a notify method
     * afterwards for the screen to update.
     */
    public void clear() {
        appsInfo.clear();
    }

    public void addAll(ArrayList<AppInfo> appsInfo) {
        this.appsInfo.addAll(appsInfo);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.free_app_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        AppInfo app = appsInfo.get(position);
        holder.name.setText(app.name);
        // Picasso cancels any earlier request for the same ImageView, so a recycled cell will not
        // show the previous item's image once loading finishes.
        picasso.load(app.photo).into(holder.photo);
        // The bound position is stored on the row layout and rewritten on every bind, because
        // holders are reused for different positions.
        holder.mainLyt.setTag(position);
    }

    @Override
    public int getItemCount() {
        return appsInfo.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout mainLyt;
        private TextView name;
        private ImageView photo;

        MyViewHolder(View itemView) {
            super(itemView);

            mainLyt = itemView.findViewById(R.id.freeAppCellMainLyt);
            name = itemView.findViewById(R.id.freeAppCellName);
            photo = itemView.findViewById(R.id.freeAppCellPhoto);
        }
    }
}
