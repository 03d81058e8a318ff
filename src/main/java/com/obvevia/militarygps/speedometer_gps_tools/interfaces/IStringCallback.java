/*
 * Callback contract that hands one String result to its implementer.
 */
package com.obvevia.militarygps.speedometer_gps_tools.interfaces;

public interface IStringCallback {

    void execute(String result);
}
