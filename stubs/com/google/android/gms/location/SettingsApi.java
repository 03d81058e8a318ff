/*
 * Stand-in for Play services' SettingsApi (not on these machines), the type of
 * LocationServices.SettingsApi: the same check as SettingsClient, answered as a PendingResult.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        return new PendingResult<>(new LocationSettingsResult(SettingsClient.check(client.getContext(), request)));
    }
}
