package com.obvevia.militarygps.digital_compass;

import com.obvevia.militarygps.digital_compass.models.DigitalCompassPinInfo;
import com.obvevia.militarygps.digital_compass.utils.DigitalCompassAppManager;
import com.obvevia.militarygps.gps_location_info.GPSLocationInfoLibItemDetailActivity;
import com.obvevia.militarygps.gps_location_info.models.PinInfo;

/**
 * One saved pin of the digital compass library, found by the database Id in the "id" extra.
 */
public class DigitalCompassLibItemDetailActivity extends GPSLocationInfoLibItemDetailActivity {

    @Override
    protected Class<? extends PinInfo> pinType() {
        return DigitalCompassPinInfo.class;
    }

    @Override
    protected int dateFormatType() {
        return DigitalCompassAppManager.getInstance().dateFormatType;
    }

    @Override
    protected int timeFormatType() {
        return DigitalCompassAppManager.getInstance().timeFormatType;
    }
}
