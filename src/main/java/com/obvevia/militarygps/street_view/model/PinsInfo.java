package com.obvevia.militarygps.street_view.model;

import java.util.ArrayList;

/**
 * A set of pins saved to the library. An unnamed set is shown by its date.
 */
public class PinsInfo {
    public ArrayList<PinInfo> dropPins = new ArrayList<>();
    public String name;
    public long date;
    public String address;
}
