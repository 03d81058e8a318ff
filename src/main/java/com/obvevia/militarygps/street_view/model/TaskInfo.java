package com.obvevia.militarygps.street_view.model;

import com.obvevia.militarygps.street_view.common.Enums;

/**
 * A message kind plus an untyped payload; receivers check the payload type before casting.
 */
public class TaskInfo {
    public Enums.LiveDataMsg liveDataMsg;
    public Object data;

    public TaskInfo(Enums.LiveDataMsg liveDataMsg, Object data) {
        this.liveDataMsg = liveDataMsg;
        this.data = data;
    }
}
