/*
 * A settings panel with two vertical scroll wheels, one for a low and one for a high speed limit,
 * each paired with an on/off switch and a text label. Both wheels share one list of speed values
 * in steps of 5, and the list is rebuilt from the activity's current maximum each time visibility
 * changes. When a wheel stops scrolling, the value in its centre becomes that side's limit, the
 * label is refreshed and any listener is told. When the panel is hidden, both limits and both
 * switch states are passed to the activity, so setMainActivity must be called before the switches
 * are tapped or visibility changes.
 */
package com.obvevia.militarygps.speedometer_gps_tools.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.speedometer_gps_tools.SpeedometerMainActivity;
import com.obvevia.militarygps.speedometer_gps_tools.utils.SpeedometerAppManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeedLimitView extends RelativeLayout {

    /**
     * Spacing between adjacent wheel values, used both to build the list and to round a stored
     * limit down onto it.
     */
    private static final int STEP = 5;

    private SpeedometerMainActivity act;

    private RecyclerView recyclerViewLow;
    private SpeedsAdapter speedsLowAdapter;
    private LinearLayoutManager linearLowLayoutManager;
    /**
     * Adapter position of the highlighted row, which is the list index plus 2 because the adapter
     * puts two blank rows before the values.
     */
    private int centerLowIndex;

    private RecyclerView recyclerViewHigh;
    private SpeedsAdapter speedsHighAdapter;
    private LinearLayoutManager linearHighLayoutManager;
    private int centerHighIndex;

    /**
     * Shared by both adapters, so rebuilding it changes what both wheels show.
     */
    private List<Integer> speeds = new ArrayList<>();

    private TextView speedLowTextView;
    private TextView speedHighTextView;
    private ImageView btnHighSpeedSwitch;
    private ImageView btnLowSpeedSwitch;

    private int highSpeedLimit;
    private int lowSpeedLimit;

    private SpeedChangesListener speedChangesListener;

    public void setSpeedChangesListener(SpeedChangesListener speedChangesListener) {
        this.speedChangesListener = speedChangesListener;
    }

    /**
     * The unit follows the app manager's metric flag when this is called, not when the limit was
     * picked.
     */
    public String getLowSpeedLimit() {
        String unit = SpeedometerAppManager.getInstance().isMetric ? "KM/H" : "MPH";
        return String.format(Locale.US, "%d %s", lowSpeedLimit, unit);
    }

    public String getHighSpeedLimit() {
        String unit = SpeedometerAppManager.getInstance().isMetric ? "KM/H" : "MPH";
        return String.format(Locale.US, "%d %s", highSpeedLimit, unit);
    }

    public SpeedLimitView(Context context) {
        super(context);
        init();
    }

    public SpeedLimitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeedLimitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.speedometer_speed_limit_view, this);
        initLowSpeedViews();
        initHighSpeedViews();
    }

    private void initHighSpeedViews() {
        speedHighTextView = findViewById(R.id.speedHighTextView);
        btnHighSpeedSwitch = findViewById(R.id.btnHighSpeedSwitch);
        recyclerViewHigh = findViewById(R.id.recyclerViewHigh);
        // The snap helper below lets a scroll settle on a single row, so that the idle callback
        // can read a whole row at the wheel's centre.
        linearHighLayoutManager = new CenterLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        speedsHighAdapter = new SpeedsAdapter(false);
        recyclerViewHigh.setHasFixedSize(true);
        recyclerViewHigh.setLayoutManager(linearHighLayoutManager);
        recyclerViewHigh.setAdapter(speedsHighAdapter);
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerViewHigh);

        recyclerViewHigh.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Only a scroll that has come to rest is read, so the limit does not change while
                // the wheel is still moving.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    applyHighSpeedChange();
                }
            }
        });

        btnHighSpeedSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch keeps its on/off state as the view's selected flag, and speed
                // limiting stays enabled while either switch is on.
                btnHighSpeedSwitch.setSelected(!btnHighSpeedSwitch.isSelected());
                act.setEnableSpeedLimit(btnLowSpeedSwitch.isSelected() || btnHighSpeedSwitch.isSelected());
            }
        });
    }

    private void initLowSpeedViews() {
        speedLowTextView = findViewById(R.id.speedLowTextView);
        btnLowSpeedSwitch = findViewById(R.id.btnLowSpeedSwitch);
        recyclerViewLow = findViewById(R.id.recyclerViewLow);
        linearLowLayoutManager = new CenterLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        speedsLowAdapter = new SpeedsAdapter(true);
        recyclerViewLow.setHasFixedSize(true);
        recyclerViewLow.setLayoutManager(linearLowLayoutManager);
        recyclerViewLow.setAdapter(speedsLowAdapter);
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerViewLow);

        recyclerViewLow.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    applyLowSpeedChange();
                }
            }
        });

        btnLowSpeedSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnLowSpeedSwitch.setSelected(!btnLowSpeedSwitch.isSelected());
                act.setEnableSpeedLimit(btnLowSpeedSwitch.isSelected() || btnHighSpeedSwitch.isSelected());
            }
        });
    }

    public void setMainActivity(SpeedometerMainActivity act) {
        this.act = act;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        initializeSpeeds();

        if (visibility == View.VISIBLE) {
            updateLowSpeedTextView();
            speedsLowAdapter.notifyDataSetChanged();
            // For example, a low limit of 47 rounds to 45, which is list index 8, so the wheel
            // centres on adapter position 10.
            centerLowIndex = getSelectedIndex(lowSpeedLimit) + 2;
            // Posting waits until the RecyclerView has handled the data change before it scrolls.
            recyclerViewLow.post(new Runnable() {
                @Override
                public void run() {
                    recyclerViewLow.smoothScrollToPosition(centerLowIndex);
                }
            });


            updateHighSpeedTextView();
            speedsHighAdapter.notifyDataSetChanged();
            centerHighIndex = getSelectedIndex(highSpeedLimit) + 2;
            recyclerViewHigh.post(new Runnable() {
                @Override
                public void run() {
                    recyclerViewHigh.smoothScrollToPosition(centerHighIndex);
                }
            });
        } else {
            // Hiding the panel is how the chosen limits and switch states reach the activity.
            act.updateSpeedLimitInfo(btnLowSpeedSwitch.isSelected(), btnHighSpeedSwitch.isSelected(),
                    lowSpeedLimit, highSpeedLimit);
        }
    }

    private void initializeSpeeds() {
        // Integer division drops any remainder, so a maximum of 123 gives 24 entries: 5, 10, and
        // so on up to 120. A maximum under 5 leaves the list empty.
        int maxIndex = act.getCurrentMaxLimitedSpeed() / STEP;
        speeds.clear();
        for (int index = 1; index <= maxIndex; index++) {
            speeds.add(index * STEP);
        }
    }

    /**
     * Rounds the limit down to a multiple of STEP and returns its list index. If no entry matches,
     * as with a limit under 5 or above the current maximum, it returns 0, the first value.
     */
    private int getSelectedIndex(int speedLimit) {
        for (int index = 0; index < speeds.size(); index++) {
            int speedLimitStep = (speedLimit / STEP) * STEP;
            if (speeds.get(index) == speedLimitStep) {
                return index;
            }
        }
        return 0;
    }

    /**
     * The midpoint of the fully visible rows gives the adapter position at the centre. For
     * example, rows 3 to 7 give 5. If no row is fully visible, both calls return -1 and the result
     * is -1.
     */
    private int getLowCenteredIndex() {
        return (linearLowLayoutManager.findLastCompletelyVisibleItemPosition()
                + linearLowLayoutManager.findFirstCompletelyVisibleItemPosition()) / 2;
    }

    private int getHighCenteredIndex() {
        return (linearHighLayoutManager.findLastCompletelyVisibleItemPosition()
                + linearHighLayoutManager.findFirstCompletelyVisibleItemPosition()) / 2;
    }

    private void applyLowSpeedChange() {
        int index = getLowCenteredIndex();
        // Converts the adapter position into a list index by removing the two leading blank rows.
        index -= 2;
        // A blank padding row in the centre, or no visible rows, gives an index outside the list,
        // and the stored limit is left unchanged.
        if (index >= 0 && index < speeds.size()) {
            centerLowIndex = index + 2;
            // Rebinding every row moves the large white highlight to the new centre row.
            speedsLowAdapter.notifyDataSetChanged();
            lowSpeedLimit = speeds.get(index);
            updateLowSpeedTextView();
        }
    }

    private void applyHighSpeedChange() {
        int index = getHighCenteredIndex();
        index -= 2;
        if (index >= 0 && index < speeds.size()) {
            centerHighIndex = index + 2;
            speedsHighAdapter.notifyDataSetChanged();
            highSpeedLimit = speeds.get(index);
            updateHighSpeedTextView();
        }
    }

    private void updateLowSpeedTextView() {
        String unit = SpeedometerAppManager.getInstance().isMetric ? "KM/H" : "MPH";
        String value = String.format(Locale.US, "%d %s", lowSpeedLimit, unit);
        SpannableString spannable = new SpannableString(value);
        // This is a relative size factor, so the unit text is drawn at 57% of the number's size.
        final float scaleInPx = 0.57F;
        // The unit is the last part of the string. In "60 KM/H" (length 7, unit length 4), the
        // smaller size covers characters 3 to 7.
        spannable.setSpan(new RelativeSizeSpan(scaleInPx),
                spannable.length() - unit.length(),
                spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        speedLowTextView.setText(spannable);
        if (speedChangesListener != null) {
            // The listener gets the same text with no size styling.
            speedChangesListener.onLowSpeedChange(String.format(Locale.US, "%d %s", lowSpeedLimit, unit));
        }
    }

    private void updateHighSpeedTextView() {
        String unit = SpeedometerAppManager.getInstance().isMetric ? "KM/H" : "MPH";
        String value = String.format(Locale.US, "%d %s", highSpeedLimit, unit);
        SpannableString spannable = new SpannableString(value);
        final float scaleInPx = 0.57F;
        spannable.setSpan(new RelativeSizeSpan(scaleInPx),
                spannable.length() - unit.length(),
                spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        speedHighTextView.setText(spannable);
        if (speedChangesListener != null) {
            speedChangesListener.onHighSpeedChange(String.format(Locale.US, "%d %s", highSpeedLimit, unit));
        }
    }

    /**
     * Receives the limit as display text, the number plus its unit, each time a wheel settles on a
     * value or its label is refreshed.
     */
    public interface SpeedChangesListener {
        void onLowSpeedChange(String speedRange);

        void onHighSpeedChange(String speedRange);
    }

    /**
     * Both wheels use this adapter. The flag chooses which centre index controls the highlight,
     * and the values come from the enclosing view's shared list.
     */
    public class SpeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        boolean isForLow;

        SpeedsAdapter(boolean isForLow) {
            this.isForLow = isForLow;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                          int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.speedometer_speed_picker_row, parent, false);
            return new RegularViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                     int position) {
            RegularViewHolder viewHolder = (RegularViewHolder) holder;

            // The first two and last two positions are padding and show empty text. For example,
            // with 24 speeds there are 28 rows, and rows 0, 1, 26 and 27 are blank.
            if (position < 2 || position > getItemCount() - 3) {
                viewHolder.speedTextView.setText("");
            } else {
                int speedValue = speeds.get(position - 2);
                // Size and colour are set in both branches because recycled rows may still carry
                // the other style.
                if (isForLow) {
                    if (centerLowIndex == position) {
                        viewHolder.speedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                        viewHolder.speedTextView.setTextColor(Color.parseColor("#ffffff"));
                    } else {
                        viewHolder.speedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                        viewHolder.speedTextView.setTextColor(Color.parseColor("#747474"));
                    }
                } else {
                    if (centerHighIndex == position) {
                        viewHolder.speedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                        viewHolder.speedTextView.setTextColor(Color.parseColor("#ffffff"));
                    } else {
                        viewHolder.speedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                        viewHolder.speedTextView.setTextColor(Color.parseColor("#747474"));
                    }
                }
                viewHolder.speedTextView.setText(Integer.toString(speedValue));
            }
        }

        @Override
        public int getItemCount() {
            // Four extra rows, two before and two after the values, so a position maps to list
            // index position minus 2.
            return speeds.size() + 4;
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            TextView speedTextView;

            RegularViewHolder(@NonNull View itemView) {
                super(itemView);
                speedTextView = itemView.findViewById(R.id.speedTextView);
            }
        }
    }
}
