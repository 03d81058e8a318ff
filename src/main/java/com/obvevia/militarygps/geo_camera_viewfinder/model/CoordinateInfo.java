package com.obvevia.militarygps.geo_camera_viewfinder.model;

/**
 * One row of the coordinates list: the format's name and the position written in it.
 */
public class CoordinateInfo {
    public String name;
    public String value;
}
