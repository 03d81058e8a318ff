package com.obvevia.militarygps.health_care.model;

public class Enums {
    /**
     * Message kinds carried by TaskInfo.
     */
    public enum LiveDataMsg {
    }
}
