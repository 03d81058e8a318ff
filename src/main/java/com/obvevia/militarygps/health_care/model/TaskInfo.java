package com.obvevia.militarygps.health_care.model;

/**
 * A message kind plus an untyped payload.
 */
public class TaskInfo {
    public Enums.LiveDataMsg liveDataMsg;
    public Object data;

    public TaskInfo(Enums.LiveDataMsg liveDataMsg, Object data) {
        this.liveDataMsg = liveDataMsg;
        this.data = data;
    }
}
