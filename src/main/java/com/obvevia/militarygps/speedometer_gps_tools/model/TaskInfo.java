/*
 * Pairs a LiveDataMsg kind with an untyped payload; the host's observer checks the payload with
 * instanceof before casting it.
 */
package com.obvevia.militarygps.speedometer_gps_tools.model;

import com.obvevia.militarygps.speedometer_gps_tools.common.Enums;

public class TaskInfo {
    public Enums.LiveDataMsg liveDataMsg;
    public Object data;

    public TaskInfo(Enums.LiveDataMsg liveDataMsg, Object data) {
        this.liveDataMsg = liveDataMsg;
        this.data = data;
    }
}
