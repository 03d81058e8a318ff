/*
 * Stand-in for Google Maps' Marker (Play services, not on these machines): a marker on the map,
 * made by GoogleMap.addMarker. It keeps its position, title, icon, tag, visibility and whether its
 * info window is shown; each change is handed to the map, which redraws and shows one info window.
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {

    private final Consumer<Marker> map;
    private final LatLng position;
    private final String title;
    private final boolean draggable;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean visible = true;
    private boolean infoWindowShown;

    /** Made by the map from the options; {@code map} hears of every change. */
    public Marker(MarkerOptions options, Consumer<Marker> map) {
        if (options.position == null) throw new IllegalArgumentException("a marker needs a position");
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.draggable = options.draggable;
    }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.accept(this);
    }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) infoWindowShown = false;
        map.accept(this);
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        map.accept(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        map.accept(this);
    }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + ", draggable=" + draggable + ", visible=" + visible + "}";
    }
}
