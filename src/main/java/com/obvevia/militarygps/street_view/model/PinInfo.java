package com.obvevia.militarygps.street_view.model;

/**
 * One dropped pin: its position and the address shown when it was dropped.
 */
public class PinInfo {
    public double lat, lng;
    public String address;
}
