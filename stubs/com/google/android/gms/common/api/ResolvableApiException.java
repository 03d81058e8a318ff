/*
 * Stand-in for Play services' ResolvableApiException (not on these machines): a failed call the
 * user can fix on the screen its Status names.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {

    private final Status status;

    public ResolvableApiException(Status status) {
        super(status.getStatusCode() + ": resolution required");
        this.status = status;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        status.startResolutionForResult(activity, requestCode);
    }
}
