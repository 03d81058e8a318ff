/*
 * Feeds a RecyclerView with one cell per satellite, showing its number, its SNR as text and as a
 * coloured bar, and a constellation name chosen from its type code. The activity fills the list
 * with clear and addAll, and must call setRowHeight before cells are bound, because every bar
 * height is a share of that value. Binding truncates the SNR, maps it to a bar height and colour
 * band, and gives satellites used in the fix a different number background.
 */
package com.obvevia.militarygps.gps_status_data.satellites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_status_data.GPSStatusDataPrepareActivity;
import com.obvevia.militarygps.gps_status_data.model.SatelliteInfo;

import java.util.ArrayList;

public class SatelliteRva extends RecyclerView.Adapter<SatelliteRva.SatelliteHolder> {

    /**
     * Backing list owned by the adapter. clear and addAll change it in place and neither notifies
     * RecyclerView, so cells redraw only after the caller signals the change.
     */
    private ArrayList<SatelliteInfo> satellitesInfo = new ArrayList<>();
    private GPSStatusDataPrepareActivity context;
    /**
     * Pixel height of a bar at 100 percent. It stays 0 until setRowHeight is called, and until
     * then every bar is bound with height 0.
     */
    private double totalHeight;

    public SatelliteRva(GPSStatusDataPrepareActivity context) {
        this.context = context;
    }

    public void clear() {
        satellitesInfo.clear();
    }

    public void addAll(ArrayList<SatelliteInfo> satellitesInfo) {
        this.satellitesInfo.addAll(satellitesInfo);
    }

    /**
     * Returns the live backing list, not a copy, so changes made through it show up in
     * getItemCount and later bindings.
     */
    public ArrayList<SatelliteInfo> getSatelLites() {
        return satellitesInfo;
    }

    @Override
    public int getItemCount() {
        return satellitesInfo.size();
    }

    @Override
    public SatelliteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the cell itself.
        return new SatelliteHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gps_status_data_satel_lite_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(SatelliteHolder holder, int position) {
        try {
            int row = 0;
            SatelliteInfo info = satellitesInfo.get(position);
            // The cast drops the fraction, so an SNR of 34.9 is shown and banded as 34.
            int snr = (int) info.snr;
            holder.snr.setText(String.valueOf(snr));
            holder.number.setText(String.valueOf(info.number));

            // Type codes 0 to 7 each select a name. Any other code leaves the name text as the
            // recycled holder last had it.
            if (info.type == 0) { // Unknown.
                holder.name.setText(context.getResources().getString(R.string.sat_unk));
            } else if (info.type == 1) { // GPS.
                holder.name.setText(context.getResources().getString(R.string.sat_gps));
            } else if (info.type == 2) { // SBAS.
                holder.name.setText(context.getResources().getString(R.string.sat_sba));
            } else if (info.type == 3) { // GLONASS.
                holder.name.setText(context.getResources().getString(R.string.sat_glo));
            } else if (info.type == 4) { // QZSS.
                holder.name.setText(context.getResources().getString(R.string.sat_qzs));
            } else if (info.type == 5) { // BEIDOU.
                holder.name.setText(context.getResources().getString(R.string.sat_bei));
            } else if (info.type == 6) { // GALILEO.
                holder.name.setText(context.getResources().getString(R.string.sat_gal));
            } else if (info.type == 7) { // IRNSS.
                holder.name.setText(context.getResources().getString(R.string.sat_irn));
            }

            // Each branch interpolates linearly across its SNR band between a start and an end
            // share of totalHeight: 0–10% below 10, 10–20% for 10–19, 20–33% for 20–29, 33–48% for
            // 30–49, and 48–66% from 50 up to 100. The first two bands reduce to snr percent of
            // the height. With totalHeight 400 and snr 40, the result is 192 − ((192 − 132) / 20)
            // × 10 = 162 px.
            if (snr < 10) {
                row = (int) ((this.totalHeight * 10 / 100) - ((((this.totalHeight * 10 / 100) - (this.totalHeight * 0 / 100)) / 10) * (10 - snr)));
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.snr_red));
            } else if (snr < 20) {
                row = (int) ((this.totalHeight * 20 / 100) - ((((this.totalHeight * 20 / 100) - (this.totalHeight * 10 / 100)) / 10) * (20 - snr)));
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.snr_orange));
            } else if (snr < 30) {
                row = (int) ((this.totalHeight * 33 / 100) - ((((this.totalHeight * 33 / 100) - (this.totalHeight * 20 / 100)) / 10) * (30 - snr)));
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.snr_yellow));
            } else if (snr < 50) {
                row = (int) ((this.totalHeight * 48 / 100) - ((((this.totalHeight * 48 / 100) - (this.totalHeight * 33 / 100)) / 20) * (50 - snr)));
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.snr_light_green));
            } else {
                // This band spans 50 SNR steps, so snr 50 gives 48% of totalHeight and snr 100
                // gives 66%.
                row = (int) ((this.totalHeight * 66 / 100) - ((((this.totalHeight * 66 / 100) - (this.totalHeight * 48 / 100)) / 50) * (100 - snr)));
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.snr_green));
            }
            // The cast requires the bar's parent to be a LinearLayout. The new height applies only
            // once the params are set back on the view.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.row.getLayoutParams();
            layoutParams.height = row;
            holder.row.setLayoutParams(layoutParams);
            // A satellite used in the fix gets the in-use box with black digits; one only in view
            // gets the other box with white digits.
            if (info.isFixed) {
                holder.numberView.setBackgroundResource(R.drawable.gps_status_data_box_layout_graph_in_use);
                holder.number.setTextColor(context.getResources().getColor(R.color.black));
            } else {
                holder.numberView.setBackgroundResource(R.drawable.gps_status_data_box_layout_graph_in_view);
                holder.number.setTextColor(context.getResources().getColor(R.color.white));
            }
        } catch (Exception e) {}
    }

    public void setRowHeight(int totalHeight) {
        this.totalHeight = totalHeight;
    }

    class SatelliteHolder extends RecyclerView.ViewHolder {
        private TextView number;
        private TextView snr;
        private View row;
        private View numberView;
        private TextView name;

        public SatelliteHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.satelLiteCellNumber);
            snr = itemView.findViewById(R.id.satelLiteCellSNR);
            row = itemView.findViewById(R.id.satelLiteCellRow);
            numberView = itemView.findViewById(R.id.satelLiteCellNumberView);
            name = itemView.findViewById(R.id.satelLiteCellName);
        }
    }
}
