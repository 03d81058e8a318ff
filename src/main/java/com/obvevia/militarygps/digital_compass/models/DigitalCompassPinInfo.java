package com.obvevia.militarygps.digital_compass.models;

import com.activeandroid.annotation.Table;
import com.obvevia.militarygps.gps_location_info.models.PinInfo;

/**
 * A pin dropped on the digital compass map, kept in a table of its own.
 */
@Table(name = "DigitalCompassPinInfo")
public class DigitalCompassPinInfo extends PinInfo {
}
