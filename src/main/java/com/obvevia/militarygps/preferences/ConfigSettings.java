/*
 * Reads and writes one stored boolean under the key subscribe_annually_shown, through the
 * PrepareActivity's shared preferences and editor; it reads false until it has been set.
 */
package com.obvevia.militarygps.preferences;

import com.obvevia.militarygps.PrepareActivity;

/** The home screen's stored settings, in its SharedPrefs. */
public class ConfigSettings {
    private final PrepareActivity context;

    public ConfigSettings(PrepareActivity context) {
        this.context = context;
    }

    public boolean getSubscribeAnnually() {
        return context.SharedPrefs.getBoolean("subscribe_annually_shown", false);
    }

    public void setSubscribeAnnually(boolean subscribed) {
        // apply() writes to disk in the background, and later reads through the same preferences
        // already see the new value.
        context.SharedPrefsEditor.putBoolean("subscribe_annually_shown", subscribed).apply();
    }
}
