package com.obvevia.militarygps.health_care.interfaces;

/**
 * Callback with one method that hands a single string to the caller.
 */
public interface IStringCallback {
    void execute(String data);
}
