/*
 * Callback that receives one string value through its execute method.
 */
package com.obvevia.militarygps.street_view.interfaces;

public interface IStringCallback {
    void execute(String data);
}
