/*
 * Stand-in for Play services' SettingsClient (not on these machines): checks Android's
 * LocationManager. Satisfied when a provider that serves each request is on (GPS for high
 * accuracy, network otherwise); else resolvable by the system location settings screen;
 * unavailable when the device has neither provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;

public final class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        return new Task<>(() -> {
            Status status = check(context, request);
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    return new LocationSettingsResponse();
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    throw new ResolvableApiException(status);
                default:
                    // This fails with a plain IllegalStateException, unlike Play services, whose
                    // task fails with an ApiException carrying this status code.
                    throw new IllegalStateException(status.getStatusCode() + ": location settings change unavailable");
            }
        });
    }

    static Status check(Context context, LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> all = lm == null ? Collections.emptyList() : lm.getAllProviders();
        if (!all.contains(LocationManager.GPS_PROVIDER) && !all.contains(LocationManager.NETWORK_PROVIDER))
            return new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest r : request.requests) {
            if (r.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? !gps : !network)
                return new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        return new Status(LocationSettingsStatusCodes.SUCCESS, null);
    }
}
