package com.obvevia.militarygps.gps_status_data.model;

import com.obvevia.militarygps.gps_status_data.common.Enums;

/**
 * A message kind plus an untyped payload, e.g. UpdateLocationInfo carries a Location.
 */
public class TaskInfo {
    public Enums.LiveDataMsg liveDataMsg;
    public Object data;

    public TaskInfo(Enums.LiveDataMsg liveDataMsg, Object data) {
        this.liveDataMsg = liveDataMsg;
        this.data = data;
    }
}
