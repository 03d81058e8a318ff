/*
 * Shows every saved DigitalCompassPinInfo row as a scrolling list, highest Id first, and lets the
 * user rename, delete or open each one. The activity keeps the rows in arrData, and the inner
 * LibraryAdapter reads that same list by position, so any removal must change arrData and notify
 * the adapter together. Each row's time and date labels come from two formatters. onResume resets
 * their patterns from the DigitalCompassAppManager settings, then reloads the rows 300 ms later.
 * An edit toggle flips isEditMode and rebinds all rows, and each row animates its info panel
 * sideways to uncover or cover its rename and delete buttons.
 */
package com.obvevia.militarygps.digital_compass;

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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.digital_compass.models.DigitalCompassPinInfo;
import com.obvevia.militarygps.digital_compass.utils.CustomTypefaceSpan;
import com.obvevia.militarygps.digital_compass.utils.DigitalCompassAppManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DigitalCompassLibraryActivity extends AppCompatActivity {

    /**
     * Time part of each row's stamp. Its pattern and UTC zone are reset on every onResume from the
     * 24/12-hour setting, so the pattern given here only holds until then.
     */
    private final SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * Date part of the stamp. In Locale.US, EEE gives a three-letter day name placed right before
     * the numbers, and the Arial span over characters 0 to 3 in onBindViewHolder relies on that.
     */
    private final SimpleDateFormat dateFormatMarker = new SimpleDateFormat("EEEMM.dd.yyyy", Locale.US);

    private LibraryAdapter adapter;

    /**
     * Backs the adapter directly, ordered by descending Id. It is replaced on each delayed reload
     * and shrunk in place on delete.
     */
    private List<DigitalCompassPinInfo> arrData;
    /**
     * When true, each bound row slides its info panel 84dp to uncover the rename and delete
     * buttons.
     */
    private boolean isEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.digital_compass_activity_library);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the mode and swaps the button icon between done and edit.
                // notifyDataSetChanged then rebinds every row, so onBindViewHolder replays the
                // slide in the new direction.
                isEditMode = !isEditMode;
                ((ImageView) view).setImageResource(isEditMode ? R.drawable.digital_compass_selector_btn_lib_done : R.drawable.digital_compass_selector_btn_lib_edit);

                adapter.notifyDataSetChanged();
            }
        });

        // Orders by descending Id, so rows with the highest Id lead the list.
        arrData = new Select().from(DigitalCompassPinInfo.class).orderBy("Id DESC").execute();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter is stored in the field in the same expression because the click handlers and
        // the reload need it to send notifications.
        recyclerView.setAdapter(adapter = new LibraryAdapter());

        // Sets the empty label and edit button from the list just loaded, before any delayed
        // reload runs.
        updateEmptyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries 300 ms after resume so pins changed in other screens appear. The formatter
        // patterns below are set synchronously, so they are already current when this rebind runs.
        new Handler().postDelayed(() -> {
            arrData = new Select().from(DigitalCompassPinInfo.class).orderBy("Id DESC").execute();
            adapter.notifyDataSetChanged();
            updateEmptyView();

        }, 300);
        // A dateFormatType of 0 gives month first, and any other value gives day first. Both
        // patterns keep the three-letter day name at the front.
        dateFormatMarker.applyPattern(DigitalCompassAppManager.getInstance().dateFormatType == 0 ? "EEEMM.dd.yyyy" : "EEEdd.MM.yyyy");
        dateFormatMarker.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A timeFormatType of 0 gives 24-hour time with seconds; other values give 12-hour time
        // with AM/PM and no seconds. Both formatters use UTC to match the literal "GMT" prefix on
        // each row.
        gmtTimeFormat.applyPattern(DigitalCompassAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * With no pins it shows the empty label and hides the edit button; otherwise it does the
     * reverse. It is called after the first load, after each reload and after each delete.
     */
    private void updateEmptyView() {
        if (arrData.size() == 0) {
            findViewById(R.id.libraryEmptyTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.btnEdit).setVisibility(View.GONE);
        } else {
            findViewById(R.id.libraryEmptyTextView).setVisibility(View.GONE);
            findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds no list of its own: item count and positions come straight from the activity's
     * arrData.
     */
    public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.digital_compass_item_library, parent, false);
            return new RegularViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int pos) {
            final RegularViewHolder holder = (RegularViewHolder) viewHolder;

            DigitalCompassPinInfo pinInfo = arrData.get(pos);
            holder.txtName.setText(pinInfo.name);
            holder.txtAddress.setText(pinInfo.address);


            // pinInfo.date is passed to Date as epoch milliseconds.
            Date date = new Date(pinInfo.date);

            // Builds text like "GMT14:05:09  " followed by the date. The span over 0 to 3 covers
            // exactly the literal "GMT" and draws it in Arial.
            SpannableString timeText = new SpannableString("GMT" + gmtTimeFormat.format(date) + "  ");
            timeText.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(DigitalCompassLibraryActivity.this, R.font.arial)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Upper-casing turns the day name into, for example, "MON", and the Arial span over 0
            // to 3 covers just those three letters.
            SpannableString dateText = new SpannableString(dateFormatMarker.format(date).toUpperCase(Locale.US));
            dateText.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(DigitalCompassLibraryActivity.this, R.font.arial)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.txtDateTime.setText(TextUtils.concat(timeText, dateText));


            holder.btnRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns a negative value (NO_POSITION) while the row is
                    // being removed or before layout, so taps at that moment are ignored.
                    if (holder.getAdapterPosition() < 0) {
                        return;
                    }
                    // The position is read at click time rather than captured at bind, so it stays
                    // correct after earlier rows have been deleted.
                    DigitalCompassPinInfo pin = arrData.get(holder.getAdapterPosition());
                    AlertDialog.Builder builder = new AlertDialog.Builder(DigitalCompassLibraryActivity.this);
                    final EditText editText = new EditText(DigitalCompassLibraryActivity.this);
                    editText.setText(pin.name);
                    builder.setMessage("Edit Name");
                    builder.setView(editText);

                    // Whatever text is in the field, including empty text, becomes the name. It is
                    // saved to the database, and only this row is rebound.
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        pin.name = editText.getText().toString();
                        pin.save();
                        notifyItemChanged(holder.getAdapterPosition());
                    });
                    builder.setNegativeButton("Cancel", null);
                    // Not cancelable, so the dialog closes only through OK or Cancel.
                    builder.setCancelable(false);
                    builder.show();

                    // Simulate a tap so the field gets focus and the keyboard opens
                    new Handler().postDelayed(() -> {
                        // Runs 200 ms after show() so the dialog is on screen. It sends a
                        // synthetic down/up tap at the field's corner.
                        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

                        // Moves the cursor to the end of the name, since the synthetic tap may
                        // have placed it at the start.
                        editText.setSelection(pin.name.length());
                    }, 200);
                }
            });

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.getAdapterPosition() < 0) {
                        return;
                    }
                    // A second bounds check in case the position is past the end of arrData, for
                    // example after a reload replaced it with a shorter list.
                    if (holder.getAdapterPosition() < arrData.size()) {
                        // Deletes from the database, then removes from arrData, then notifies
                        // removal at the same position. The list and adapter have to shrink
                        // together, or RecyclerView sees a count that disagrees with its items.
                        arrData.get(holder.getAdapterPosition()).delete();
                        arrData.remove(holder.getAdapterPosition());
                        notifyItemRemoved(holder.getAdapterPosition());
                        // When the last pin is removed, this shows the empty label and hides the
                        // edit button.
                        updateEmptyView();
                    }
                }
            });

            holder.layInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.getAdapterPosition() < 0) {
                        return;
                    }
                    if (holder.getAdapterPosition() < arrData.size()) {
                        DigitalCompassPinInfo pinInfo = arrData.get(holder.getAdapterPosition());
                        Intent intent = new Intent(DigitalCompassLibraryActivity.this, DigitalCompassLibItemDetailActivity.class);
                        // Passes the row's database id, not its list position, to the detail
                        // screen.
                        intent.putExtra("id", pinInfo.getId());
                        startActivity(intent);
                    }
                }
            });

            // The animation starts on every bind, so scrolling in edit mode replays the 0 to 84dp
            // slide for each newly bound row.
            if (isEditMode) {
                ObjectAnimator.ofFloat(holder.layInfo, "translationX", 0, DigitalCompassAppManager.getInstance().pxFromDp(84)).start();
            } else {
                // Slides from the panel's current X back to 0.
                ObjectAnimator.ofFloat(holder.layInfo, "translationX", holder.layInfo.getX(), 0).start();
            }
        }

        @Override
        public int getItemCount() {
            return arrData.size();
        }

        /**
         * Caches each row's views once per inflated item so binds skip the lookups.
         */
        private class RegularViewHolder extends RecyclerView.ViewHolder {

            View layInfo;
            TextView txtName, txtAddress, txtDateTime;
            ImageView btnRename, btnDelete;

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

        /**
         * Returns the enclosing activity, the same context the dialogs and intents use.
         */
        public Context getContext() {
            return DigitalCompassLibraryActivity.this;
        }
    }
}
