package com.obvevia.militarygps.geo_camera_viewfinder.model;

public class Enums {
    /**
     * Message kinds carried by TaskInfo. GetWeather is answered by TaskScheduler with
     * GetWhetherDone; the others are handed on to the observers as they are.
     */
    public enum LiveDataMsg
    {
        GetWeather,
        GetWhetherDone,
        CoordinateTypeChanged,
        AltitudeUnitChanged,
        VisibilityUnitChanged,
        GalleryUpdated,
    }
}
