/*
 * Plain stand-in for a Play services pending result (not the real library): the call it answers
 * has already taken effect; its result reaches the callback later, on the main thread, as the
 * real service's answer would.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
