/*
 * Shows the saved pins as a vertical list, newest first, and lets the user rename, delete or open
 * each one. Rows are loaded from the PinInfo table into arrData, which LibraryAdapter reads for
 * every bind. The edit button flips isEditMode, and each rebind slides the row's info layout to
 * match. onResume reloads the list after a short delay and resets the date and time patterns from
 * the GPSLocationInfoAppManager settings, so rebound rows show the current format. Every button
 * tap also sends a local SHOW_AD broadcast before doing its own work.
 */
package com.obvevia.militarygps.gps_location_info;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_location_info.models.PinInfo;
import com.obvevia.militarygps.gps_location_info.utilities.CustomTypefaceSpan;
import com.obvevia.militarygps.gps_location_info.utilities.GPSLocationInfoAppManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GPSLocationInfoLibraryActivity extends AppCompatActivity {

    /**
     * Rows shown by the adapter, ordered by descending Id. It is replaced on each reload and
     * changed in place when a row is deleted.
     */
    private List<PinInfo> arrData;
    private LibraryAdapter adapter;
    /**
     * Time part of each row. Its pattern and UTC zone are set again in every onResume.
     */
    private final SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * Date part of each row, with a three-letter weekday followed by the numeric date. Its pattern
     * and UTC zone are set again in every onResume.
     */
    private final SimpleDateFormat dateFormatMarker = new SimpleDateFormat("EEEMM.dd.yyyy", Locale.US);
    /**
     * Toggled by btnEdit and read in onBindViewHolder to choose the row's slide position.
     */
    private boolean isEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_location_info_activity_library);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                finish();
            }
        });

        findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                // Swaps the button image between done and edit, then rebinds every row so each one
                // runs its slide animation.
                isEditMode = !isEditMode;
                ((ImageView) view).setImageResource(isEditMode ?
                        R.drawable.gps_location_info_selector_btn_lib_done : R.drawable.gps_location_info_selector_btn_lib_edit);
                adapter.notifyDataSetChanged();
            }
        });

        // Id DESC puts the most recently inserted pins at the top.
        arrData = new Select().from(PinInfo.class).orderBy("Id DESC").execute();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is stored in the field because the edit button and the delayed reload both
        // call notifyDataSetChanged on it.
        recyclerView.setAdapter(adapter = new LibraryAdapter());

        updateEmptyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload the list after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Replacing the list and then notifying rebinds every row, which also picks up any
                // pin changed in the detail screen and the date patterns set below.
                arrData = new Select().from(PinInfo.class).orderBy("Id DESC").execute();
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }
        }, 300);

        // A dateFormatType of 0 gives month before day, and any other value gives day before
        // month.
        dateFormatMarker.applyPattern(GPSLocationInfoAppManager.getInstance().dateFormatType == 0 ? "EEEMM.dd.yyyy" : "EEEdd.MM.yyyy");
        dateFormatMarker.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A timeFormatType of 0 gives 24-hour time, such as 14:05:09, and any other value gives
        // 12-hour time, such as 02:05 PM.
        gmtTimeFormat.applyPattern(GPSLocationInfoAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * When the list is empty, shows the empty-state text and hides the edit button, since there is
     * nothing to edit. It is called after the first load, after each reload and after each delete.
     */
    private void updateEmptyView() {
        if(arrData.size() == 0) {
            findViewById(R.id.libraryEmptyTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.btnEdit).setVisibility(View.GONE);
        } else {
            findViewById(R.id.libraryEmptyTextView).setVisibility(View.GONE);
            findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
        }
    }

    public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gps_location_info_item_library, parent, false);
            return new RegularViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder hol, int position) {
            final RegularViewHolder holder = (RegularViewHolder) hol;
            final PinInfo info = arrData.get(position);
            holder.txtName.setText(info.name);
            holder.txtAddress.setText(info.address);

            // info.date is read as milliseconds since the epoch and is formatted in UTC, which
            // matches the literal GMT prefix.
            Date date = new Date(info.date);
            SpannableString gmt = new SpannableString("GMT" + gmtTimeFormat.format(date) + "  ");
            // Characters 0 to 3 cover exactly the GMT prefix, which gets the Arial font. For
            // example, "GMT14:05:09  " ends with two spaces that separate it from the date text.
            gmt.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(GPSLocationInfoLibraryActivity.this, R.font.arial)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString dateStr = new SpannableString(dateFormatMarker.format(date).toUpperCase(Locale.US));
            // In the upper-cased date text, characters 0 to 3 cover the three-letter weekday,
            // which gets the same font as the GMT prefix.
            dateStr.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(GPSLocationInfoLibraryActivity.this, R.font.arial)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.txtDateTime.setText(TextUtils.concat(gmt, dateStr));

            holder.btnRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                    // The adapter position is -1 (NO_POSITION) while the row is being removed or
                    // is not yet laid out, so the tap is ignored.
                    if (holder.getAdapterPosition() < 0) {
                        return;
                    }
                    // The pin is looked up again from the current position rather than taken from
                    // the bind-time value, because the holder may have been reused for another
                    // row.
                    final PinInfo info = arrData.get(holder.getAdapterPosition());

                    AlertDialog.Builder alert = new AlertDialog.Builder(GPSLocationInfoLibraryActivity.this );
                    final EditText edittext = new EditText(GPSLocationInfoLibraryActivity.this);
                    edittext.setText(info.name);

                    alert.setMessage("Edit Name");
                    alert.setView(edittext);
                    alert.setPositiveButton("OK", (dialogInterface, i) -> {
                        info.name = edittext.getText().toString();
                        // Saves the new name to the database before refreshing the row so that the
                        // list and the table stay in step.
                        info.save();
                        notifyItemChanged(holder.getAdapterPosition());
                    });
                    alert.setNegativeButton("Cancel", null);
                    alert.setCancelable(false);
                    alert.show();

                    // Waits 200 ms so the dialog is shown before the synthetic touch focuses the
                    // field. The cursor then goes to the end of the current name.
                    new Handler().postDelayed(() -> {
                        // Simulate a tap on the field, then put the cursor at the end.
                        edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                        edittext.setSelection(info.name.length());
                    }, 200);
                }
            });

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                    if (holder.getAdapterPosition() < 0) {
                        return;
                    }
                    // This bound check keeps get and remove from going past the end if the list
                    // has changed since the last layout.
                    if (holder.getAdapterPosition() < arrData.size()) {
                        PinInfo info = arrData.get(holder.getAdapterPosition());
                        // The database row is deleted first, then the list entry is removed and
                        // the adapter is told, so that getItemCount matches the removal.
                        info.delete();

                        arrData.remove(holder.getAdapterPosition());
                        notifyItemRemoved(holder.getAdapterPosition());

                        updateEmptyView();
                    }
                }
            });

            holder.layInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                    if (holder.getAdapterPosition() < 0) {
                        return;
                    }
                    if (holder.getAdapterPosition() < arrData.size()) {
                        PinInfo info = arrData.get(holder.getAdapterPosition());

                        Intent intent = new Intent(GPSLocationInfoLibraryActivity.this, GPSLocationInfoLibItemDetailActivity.class);
                        // Only the record id is passed. The detail screen receives it under the
                        // extra key "id".
                        intent.putExtra("id", info.getId());
                        startActivity(intent);
                    }
                }
            });

            // In edit mode the info layout slides right from 0 to pxFromDp(84). Otherwise it
            // slides from its current x back to 0, so rows that were not moved stay in place.
            if (isEditMode) {
                ObjectAnimator animation = ObjectAnimator.ofFloat(holder.layInfo, "translationX",
                        0, GPSLocationInfoAppManager.getInstance().pxFromDp(84));
                animation.start();
            }
            else {
                ObjectAnimator animation = ObjectAnimator.ofFloat(holder.layInfo, "translationX", holder.layInfo.getX(), 0);
                animation.start();
            }
        }

        @Override
        public int getItemCount() {
            return arrData.size();
        }

        /**
         * Returns the enclosing activity, which also supplies the context for the fonts and
         * dialogs in this adapter.
         */
        public Context getContext() {
            return GPSLocationInfoLibraryActivity.this;
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {

            View layInfo;
            ImageView btnRename;
            ImageView btnDelete;
            TextView txtName;
            TextView txtAddress;
            TextView txtDateTime;

            RegularViewHolder(View itemView) {
                super(itemView);

                layInfo = itemView.findViewById(R.id.layInfo);
                btnRename = itemView.findViewById(R.id.btnRename);
                btnDelete = itemView.findViewById(R.id.btnDelete);
                txtName = itemView.findViewById(R.id.txtName);
                txtAddress = itemView.findViewById(R.id.txtAddress);
                txtDateTime = itemView.findViewById(R.id.txtDateTime);
            }
        }
    }
}
