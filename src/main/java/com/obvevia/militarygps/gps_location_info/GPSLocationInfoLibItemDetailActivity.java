/*
 * Reads every row of the table named by pinType and fills the views from the row whose Id equals
 * the extra. If no row matches, the views keep their layout text. Subclasses can swap the table
 * and the source of the date and time choices through the three protected methods, while the
 * formatting itself stays here.
 */
package com.obvevia.militarygps.gps_location_info;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_location_info.models.PinInfo;
import com.obvevia.militarygps.gps_location_info.utilities.GPSLocationInfoAppManager;
import com.obvevia.militarygps.world_gps_coordinates.utilities.CoordinateConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One saved pin of the library, found by the database Id in the "id" extra: its name, address,
 * drop time and position.
 */
public class GPSLocationInfoLibItemDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_location_info_activity_lib_item_detail);
        findViewById(R.id.btnBack).setOnClickListener(view -> finish());

        // −1 is what a missing extra yields.
        long id = getIntent().getLongExtra("id", -1);
        for (PinInfo info : new Select().from(pinType()).<PinInfo>execute()) {
            // The loop goes on after a match; with distinct Ids only one row fills the views.
            if (info.getId() != id) continue;
            ((TextView) findViewById(R.id.txtName)).setText(info.name);
            ((TextView) findViewById(R.id.txtAddress)).setText(info.address);

            // There are four combinations: format 0 puts the month first, anything else the day
            // first; time 0 is 24-hour, anything else 12-hour with AM/PM.
            SimpleDateFormat format = new SimpleDateFormat((dateFormatType() == 0 ? "MM.dd.yyyy" : "dd.MM.yyyy")
                    + (timeFormatType() == 0 ? " HH:mm:ss" : " hh:mm a"), Locale.US);
            // date is epoch ms, shown in UTC to match the GMT prefix whatever the device's zone
            // is.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ((TextView) findViewById(R.id.txtDateTime)).setText("GMT " + format.format(new Date(info.date)));
            ((TextView) findViewById(R.id.txtCoordinates)).setText(String.format("%s   %s\n%s\n%s",
                    CoordinateConverter.decDegsMicro(info.lat, true), CoordinateConverter.decDegsMicro(info.lng, false),
                    CoordinateConverter.utmFromLatLon(info.lat, info.lng), CoordinateConverter.mgrsFromLatLon(info.lat, info.lng)));
        }
    }

    /** The table the pin is read from. */
    protected Class<? extends PinInfo> pinType() {
        return PinInfo.class;
    }

    protected int dateFormatType() {
        return GPSLocationInfoAppManager.getInstance().dateFormatType;
    }

    protected int timeFormatType() {
        return GPSLocationInfoAppManager.getInstance().timeFormatType;
    }
}
