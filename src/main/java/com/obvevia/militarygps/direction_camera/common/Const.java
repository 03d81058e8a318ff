/*
 * Holds one shared long constant, TIMER_REQUEST_DELAY, set to 100.
 */
package com.obvevia.militarygps.direction_camera.common;

public class Const {

    public final static long TIMER_REQUEST_DELAY = 100L;

}
