package com.obvevia.militarygps.gps_location_info.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A pin dropped on the GPS location info map: its name, the address shown when it was dropped,
 * the drop time (epoch ms) and its position.
 */
@Table(name = "PinInfo")
public class PinInfo extends Model {

    @Column(name = "name")
    public String name;

    @Column(name = "address")
    public String address;

    @Column(name = "date")
    public long date;

    @Column(name = "lat")
    public double lat;

    @Column(name = "lng")
    public double lng;
}
