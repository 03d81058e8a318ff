/*
 * Pairs an AppTaskName message kind with a payload of any type, which the receiver casts itself.
 */
package com.obvevia.militarygps.model;

public class AppTaskInfo {
    public Enums.AppTaskName appTaskName;
    public Object data;

    public AppTaskInfo(Enums.AppTaskName appTaskName, Object data) {
        this.appTaskName = appTaskName;
        this.data = data;
    }
}
