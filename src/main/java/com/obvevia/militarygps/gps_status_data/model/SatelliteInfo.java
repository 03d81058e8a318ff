package com.obvevia.militarygps.gps_status_data.model;

/**
 * One satellite of a status report. type is the GnssStatus constellation (0 unknown, 1 GPS,
 * 2 SBAS, 3 GLONASS, 4 QZSS, 5 BeiDou, 6 Galileo, 7 IRNSS), snr the C/N0 in dB-Hz.
 */
public class SatelliteInfo {
    public int type;
    public float snr;
    public boolean isFixed;
    public int number;
    public float azimuth;
    public float elevationDegrees;
}
