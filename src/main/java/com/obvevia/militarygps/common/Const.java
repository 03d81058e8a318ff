/*
 * Holds one shared constant, a timer request delay of 100.
 */
package com.obvevia.militarygps.common;

public class Const {
    public static final long TIMER_REQUEST_DELAY = 100;
}
