/*
 * A message of one LiveDataMsg kind plus an untyped payload that receivers cast by kind.
 */
package com.obvevia.militarygps.direction_camera.model;

public class TaskInfo {
    public Enums.LiveDataMsg liveDataMsg;
    public Object data;

    public TaskInfo(Enums.LiveDataMsg liveDataMsg,Object data) {
        this.liveDataMsg = liveDataMsg;
        this.data = data;
    }
}
