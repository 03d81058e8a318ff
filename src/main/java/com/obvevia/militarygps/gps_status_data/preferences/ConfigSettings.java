/*
 * Turns the host's SharedPrefs and SharedPrefsEditor into named boolean getters and setters, with
 * one key per setting. The seven coordinate toggles share a key prefix with a numeric suffix from
 * 1 to 7. Defaults decide the first-run state: the coordinate toggles and keep-screen-on start
 * false, while calibration and every constellation filter start true.
 */
package com.obvevia.militarygps.gps_status_data.preferences;

import com.obvevia.militarygps.gps_status_data.GPSStatusDataPrepareActivity;

/**
 * Typed access to the settings stored in the host activity's shared preferences: the coordinate
 * toggles of the map page, the constellation filters, keep-screen-on and the calibration hint.
 */
public class ConfigSettings
{
    private final GPSStatusDataPrepareActivity context;
    /**
     * These strings are the stored keys, so renaming one loses its saved value. Coordinate keys
     * are built by appending a digit, e.g. prefix + 3 gives "coord_radio_btn_3".
     */
    private final String COORD_RADIO_BTN_KEY = "coord_radio_btn_", CALIBRATION_KEY = "calibration", GPS_KEY = "gps", GLONAS_KEY = "glonas", GALILEO_KEY = "galileo", BEIDOU_KEY = "beidou", QZSS_KEY = "qzss", SBAS_KEY = "sbas", IRNSS_KEY = "irnss", UNKNOWN_KEY = "unknown", KEEP_SCREEN_ON_KEY = "keep_screen_on";

    public ConfigSettings(GPSStatusDataPrepareActivity context)
    {
        this.context = context;
    }

    private void put(String key, boolean value)
    {
        // Each call writes one key through the editor the host holds and applies it straight away.
        context.SharedPrefsEditor.putBoolean(key, value).apply();
    }

    private boolean get(String key, boolean defaultValue)
    {
        // The default is returned only while the key has never been written.
        return context.SharedPrefs.getBoolean(key, defaultValue);
    }

    //region set

    public void setCoordRadioBtnOne(boolean checked) { put(COORD_RADIO_BTN_KEY + 1, checked); }
    /**
     * The word in the method name matches the key's digit, and each getter reads the same digit as
     * its setter.
     */
    public void setCoordRadioBtnTwo(boolean checked) { put(COORD_RADIO_BTN_KEY + 2, checked); }
    public void setCoordRadioBtnThree(boolean checked) { put(COORD_RADIO_BTN_KEY + 3, checked); }
    public void setCoordRadioBtnFour(boolean checked) { put(COORD_RADIO_BTN_KEY + 4, checked); }
    public void setCoordRadioBtnFive(boolean checked) { put(COORD_RADIO_BTN_KEY + 5, checked); }
    public void setCoordRadioBtnSix(boolean checked) { put(COORD_RADIO_BTN_KEY + 6, checked); }
    public void setCoordRadioBtnSeven(boolean checked) { put(COORD_RADIO_BTN_KEY + 7, checked); }

    /**
     * Only stores the flag; its getter's default of true decides the state before the first write.
     */
    public void setCalibration(boolean calibration) { put(CALIBRATION_KEY, calibration); }

    public void setGPS(boolean enabled) { put(GPS_KEY, enabled); }
    public void setGLONAS(boolean enabled) { put(GLONAS_KEY, enabled); }
    public void setGALILEO(boolean enabled) { put(GALILEO_KEY, enabled); }
    public void setBEIDOU(boolean enabled) { put(BEIDOU_KEY, enabled); }
    public void setQZSS(boolean enabled) { put(QZSS_KEY, enabled); }
    public void setSBAS(boolean enabled) { put(SBAS_KEY, enabled); }
    public void setIRNSS(boolean enabled) { put(IRNSS_KEY, enabled); }
    public void setUNKNOWN(boolean enabled) { put(UNKNOWN_KEY, enabled); }
    /**
     * Stored under its own key and independent of the constellation filters.
     */
    public void setKEEPSCREENON(boolean keepScreenOn) { put(KEEP_SCREEN_ON_KEY, keepScreenOn); }

    //endregion

    //region get

    public boolean getCoordRadioBtnOne() { return get(COORD_RADIO_BTN_KEY + 1, false); }
    /**
     * All seven toggles default to false, so none is on until one has been saved.
     */
    public boolean getCoordRadioBtnTwo() { return get(COORD_RADIO_BTN_KEY + 2, false); }
    public boolean getCoordRadioBtnThree() { return get(COORD_RADIO_BTN_KEY + 3, false); }
    public boolean getCoordRadioBtnFour() { return get(COORD_RADIO_BTN_KEY + 4, false); }
    public boolean getCoordRadioBtnFive() { return get(COORD_RADIO_BTN_KEY + 5, false); }
    public boolean getCoordRadioBtnSix() { return get(COORD_RADIO_BTN_KEY + 6, false); }
    public boolean getCoordRadioBtnSeven() { return get(COORD_RADIO_BTN_KEY + 7, false); }

    /**
     * True until the calibration hint has been shown once.
     */
    public boolean getCalibration() { return get(CALIBRATION_KEY, true); }

    // Every constellation is shown until the settings dialog turns it off.
    public boolean getGPS() { return get(GPS_KEY, true); }
    public boolean getGLONAS() { return get(GLONAS_KEY, true); }
    public boolean getGALILEO() { return get(GALILEO_KEY, true); }
    public boolean getBEIDOU() { return get(BEIDOU_KEY, true); }
    public boolean getQZSS() { return get(QZSS_KEY, true); }
    public boolean getSBAS() { return get(SBAS_KEY, true); }
    public boolean getIRNSS() { return get(IRNSS_KEY, true); }
    public boolean getUNKNOWN() { return get(UNKNOWN_KEY, true); }
    /**
     * Unlike the filters, keep-screen-on is off until it is saved as true.
     */
    public boolean getKEEPSCREENON() { return get(KEEP_SCREEN_ON_KEY, false); }

    //endregion
}
