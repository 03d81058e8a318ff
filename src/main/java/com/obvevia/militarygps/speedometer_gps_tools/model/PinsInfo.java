package com.obvevia.militarygps.speedometer_gps_tools.model;

import java.util.ArrayList;

/**
 * A set of pins saved to the library: its name (null until renamed, then the date is shown), the
 * time it was saved and the address of the place.
 */
public class PinsInfo {
    public ArrayList<PinInfo> dropPins = new ArrayList<>();
    public String name;
    public long date;
    public String address;
}
