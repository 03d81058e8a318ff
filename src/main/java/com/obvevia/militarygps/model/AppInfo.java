package com.obvevia.militarygps.model;

/** A tile of the home grid: its picture (drawable id) and its name. */
public class AppInfo {
    public int photo;
    public String name;

    public AppInfo(int photo, String name) {
        this.photo = photo;
        this.name = name;
    }
}
