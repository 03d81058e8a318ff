/*
 * Binds each pin in the host activity's totalPinsInfo list to a row that shows its name, its
 * address and a collapsible edit panel. The adapter holds no copy of the list, so its row count
 * and contents always follow the host list, and callers must send notify calls after changing it.
 * On every bind, the edit-mode flag decides whether the row's edit panel grows to a set width or
 * shrinks to zero. The navigate, delete and rename views are tagged with the row's PinsInfo.
 */
package com.obvevia.militarygps.street_view.library;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.street_view.StreetViewPrepareActivity;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinsInfo;

public class LibraryRva extends RecyclerView.Adapter<LibraryRva.PinsInfoHolder> {
    private StreetViewPrepareActivity context;
    /**
     * Starts false; setEditBoolean flips it, and every bind reads it to pick the panel's target
     * width.
     */
    private boolean showEditLyt = false;

    public LibraryRva(StreetViewPrepareActivity context) {
        this.context = context;
    }

    @Override
    public PinsInfoHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.street_view_library_cell, viewGroup, false);
        return new PinsInfoHolder(view);
    }

    @Override
    public void onBindViewHolder(final PinsInfoHolder holder, int position) {
        PinsInfo pinsInfo = context.totalPinsInfo.get(position);

        if (showEditLyt) {
            // Animates over 300 ms from the panel's current measured width to the
            // library_edit_width dimension, setting the width in the layout params on each frame.
            // A row that has not been laid out yet measures 0, so it grows from zero.
            ValueAnimator anim = ValueAnimator.ofInt(holder.editLyt.getMeasuredWidth(), (int) context.getResources().getDimension(R.dimen.library_edit_width));
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = holder.editLyt.getLayoutParams();
                    layoutParams.width = val;
                    holder.editLyt.setLayoutParams(layoutParams);
                }
            });
            anim.setDuration(300);
            anim.start();
        } else {
            // Collapses the panel from its current measured width to 0 over the same 300 ms.
            ValueAnimator anim = ValueAnimator.ofInt(holder.editLyt.getMeasuredWidth(), 0);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = holder.editLyt.getLayoutParams();
                    layoutParams.width = val;
                    holder.editLyt.setLayoutParams(layoutParams);
                }
            });
            anim.setDuration(300);
            anim.start();
        }

        // Pins without a name show their timestamp. If both settings match the monthDayDate and
        // hour24Time strings, the label is convertLongToDate(date)[0] + " " +
        // convertLongToHour(date)[0]; a setting that does not match uses index 1 of that array
        // instead.
        if (pinsInfo.name == null) {
            final String date, time;
            if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.monthDayDate))) {
                date = context.methods.convertLongToDate(pinsInfo.date)[0];
            } else {
                date = context.methods.convertLongToDate(pinsInfo.date)[1];
            }
            if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.hour24Time))) {
                time = context.methods.convertLongToHour(pinsInfo.date)[0];
            } else {
                time = context.methods.convertLongToHour(pinsInfo.date)[1];
            }
            String nameTxt = date + " " + time;
            holder.name.setText(nameTxt);
        } else {
            holder.name.setText(pinsInfo.name);
        }
        holder.address.setText(pinsInfo.address);
        // Attaches the bound pin to the action views so that a click can read it from the view's
        // tag.
        holder.navigateImg.setTag(pinsInfo);
        holder.deleteLyt.setTag(pinsInfo);
        holder.renameLyt.setTag(pinsInfo);
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared host list on each call.
        return context.totalPinsInfo.size();
    }

    class PinsInfoHolder extends RecyclerView.ViewHolder {
        private TextView name, address;
        private LinearLayout navigateImg;
        private LinearLayout editLyt;
        private LinearLayout deleteLyt;
        private LinearLayout renameLyt;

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
     * Only flips the flag; the caller must then rebind the rows, as LibraryFrg does with
     * notifyDataSetChanged.
     */
    public void setEditBoolean() {
        showEditLyt = !showEditLyt;
    }
}
