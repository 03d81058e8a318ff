/*
 * Stand-in for Play services' LocationSettingsResponse (not on these machines): what a
 * successful SettingsClient check hands back.
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
