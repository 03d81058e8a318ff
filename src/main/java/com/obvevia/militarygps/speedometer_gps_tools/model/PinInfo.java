package com.obvevia.militarygps.speedometer_gps_tools.model;

/**
 * One dropped pin: its place and the address found for it.
 */
public class PinInfo {
    public double lat;
    public double lng;
    public String address;
}
