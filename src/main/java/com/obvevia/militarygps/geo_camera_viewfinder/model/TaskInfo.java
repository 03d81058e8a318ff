package com.obvevia.militarygps.geo_camera_viewfinder.model;

/**
 * A message kind plus an untyped payload, e.g. GetWeather carries a Location and GetWhetherDone
 * an Integer visibility in metres.
 */
public class TaskInfo {
    public Enums.LiveDataMsg liveDataMsg;
    public Object data;

    public TaskInfo(Enums.LiveDataMsg liveDataMsg, Object data) {
        this.liveDataMsg = liveDataMsg;
        this.data = data;
    }
}
