/*
 * Stand-in for Play services' PendingResult (not on these machines): holds the result of a
 * GoogleApiClient call and hands it to the callback on the main thread (posted to the main Looper).
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
