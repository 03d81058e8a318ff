/*
 * Shows a full-screen, title-less list of coordinate formats, each with a sample of the same point
 * written in that format. Tapping a row stores its index as the shared manager's cordType and
 * saves it. onCreate builds a fixed-size vertical RecyclerView backed by the inner adapter. The
 * adapter both reads and writes the singleton's cordType, so a row's position and the stored
 * format index are the same number.
 */
package com.obvevia.militarygps.digital_compass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.digital_compass.utils.DigitalCompassAppManager;

public class DigitalCompassDisplayingCoordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.digital_compass_activity_displaying_coord);

        RecyclerView recyclerView = findViewById(R.id.recView);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        CorrdAdapter adapter = new CorrdAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the foreground, not only on creation.
        DigitalCompassAppManager.getInstance().updateScreenTimeOut(this);
    }

    public void btnBack_Click(View view) {
        finish();
    }

    private class CorrdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * arrTitles and arrCoord are parallel arrays: index i of each describes the same row, and
         * i is the value saved as cordType. getItemCount counts only arrTitles, so both arrays
         * must keep the same length.
         */
        String arrTitles[] = { "Dec Degs", "Dec Degs Micro", "Dec Mins", "Deg Min Secs", "Dec Mins Secs", "UTM", "MGRS, USNG"};
        String arrCoord[] = {   "38.959390\u00B0  -95.265483\u00B0",
                                "38.959390N  95.265483W",
                                "3857.5634N  09515.92890W",
                                "38\u00B057'33.804\"N  95\u00B015'55.739\"W",
                                "385733.804N  0951555.739W",
                                "15S 303704E  4314710N",
                                "15S UD 03704 14710"};

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.digital_compass_item_select_cord, parent, false);
            return new RegularViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder hol, int position) {
            RegularViewHolder holder = (RegularViewHolder) hol;

            holder.txtTitle.setText(arrTitles[position]);
            holder.txtCoord.setText(arrCoord[position]);
            // Only the row whose position equals cordType shows a selected dot; for example,
            // cordType 5 highlights "UTM".
            holder.imgDot.setSelected(DigitalCompassAppManager.getInstance().cordType == position);
            // The position is kept in the tag so the click listener reads the row's index when the
            // row is clicked.
            holder.itemView.setTag(position);

            holder.itemView.setOnClickListener(view -> {
                DigitalCompassAppManager.getInstance().cordType = (int)view.getTag();
                DigitalCompassAppManager.getInstance().save();
                // A full refresh clears the dot on the previously selected row as well as setting
                // it on the tapped one.
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return arrTitles.length;
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView imgDot;
            TextView txtTitle, txtCoord;

            RegularViewHolder(View itemView) {
                super(itemView);
                imgDot = itemView.findViewById(R.id.imgDot);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtCoord = itemView.findViewById(R.id.txtCoord);
            }
        }
    }
}
