/*
 * Adapter that renders the activity's shared pin list, reading totalPinsInfo directly on each
 * call, so whoever changes that list must notify this adapter. Each row shows a name or a
 * formatted date and time, the address, and an edit panel whose width is animated open or closed
 * by a flag that setEditBoolean flips. The navigate, delete and rename views carry the row's
 * PinsInfo as their tag, so the pin can be read back from the view.
 */
package com.obvevia.militarygps.speedometer_gps_tools.library;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.speedometer_gps_tools.SpeedometerMainActivity;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinsInfo;

public class LibraryRva extends RecyclerView.Adapter<LibraryRva.PinsInfoHolder> {

    /**
     * Starts false, so on first bind each edit panel animates to zero width.
     */
    private boolean showEditLyt = false;
    private SpeedometerMainActivity context;

    public LibraryRva(SpeedometerMainActivity context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Count comes live from the activity's list, with no copy kept here.
        return context.totalPinsInfo.size();
    }

    @Override
    public PinsInfoHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new PinsInfoHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.speedometer_library_cell, parent, false));

    }

    @Override
    public void onBindViewHolder(final PinsInfoHolder holder, int position) {
        PinsInfo pinsInfo = context.totalPinsInfo.get(position);
        // Animate the edit panel width open or closed
        if (showEditLyt) {
            // Animates over 300 ms from the panel's current measured width to the
            // library_edit_width dimension; a panel already open animates to the same width.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(holder.editLyt.getMeasuredWidth(),
                    (int) context.getResources().getDimension(R.dimen.library_edit_width));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = holder.editLyt.getLayoutParams();
                    // The width is written into the layout params on every frame, which re-lays
                    // out the panel.
                    layoutParams.width = val;
                    holder.editLyt.setLayoutParams(layoutParams);
                }
            });
            valueAnimator.setDuration(300);
            valueAnimator.start();
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(holder.editLyt.getMeasuredWidth(), 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = holder.editLyt.getLayoutParams();
                    layoutParams.width = val;
                    holder.editLyt.setLayoutParams(layoutParams);
                }
            });
            valueAnimator.setDuration(300);
            valueAnimator.start();
        }
        // Unnamed pins are labelled with their formatted date and time
        if (pinsInfo.name == null) {
            String date;
            // Index 0 of convertLongToDate is used when the date setting equals monthDayDate,
            // otherwise index 1; the time part takes index 0 of convertLongToHour for hour24Time,
            // else index 1, joined with one space.
            if (context.configSettings.getDateFormat().equals(
                    context.getResources().getString(R.string.monthDayDate))) {
                date = context.methods.convertLongToDate(pinsInfo.date)[0];
            }
            else {
                date = context.methods.convertLongToDate(pinsInfo.date)[1];
            }
            if (context.configSettings.getTimeFormat().
                    equals(context.getResources().getString(R.string.hour24Time))) {
                date += (" " + context.methods.convertLongToHour(pinsInfo.date)[0]);
            } else {
                date += (" " + context.methods.convertLongToHour(pinsInfo.date)[1]);
            }
            holder.name.setText(date);
        } else {
            holder.name.setText(pinsInfo.name);
        }
        holder.address.setText(pinsInfo.address);
        // Tags bind each action view to its pin for later lookup.
        holder.navigateImg.setTag(pinsInfo);
        holder.deleteLyt.setTag(pinsInfo);
        holder.renameLyt.setTag(pinsInfo);
    }

    /**
     * Looks up the row's views by id once per inflated row.
     */
    class PinsInfoHolder extends RecyclerView.ViewHolder {

        private TextView name, address;
        private LinearLayout navigateImg, deleteLyt, editLyt, renameLyt;

        public PinsInfoHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.libraryCellNameTxt);
            address = itemView.findViewById(R.id.libraryCellAddressTxt);
            navigateImg = itemView.findViewById(R.id.libraryCellNavigateLyt);
            editLyt = itemView.findViewById(R.id.libraryCellEditLyt);
            deleteLyt = itemView.findViewById(R.id.libraryCellDeleteLyt);
            renameLyt = itemView.findViewById(R.id.libraryCellRenameLyt);
        }
    }

    /**
     * Only flips the flag; rows change after the caller notifies the adapter.
     */
    public void setEditBoolean() {
        showEditLyt = !showEditLyt;
    }

}
