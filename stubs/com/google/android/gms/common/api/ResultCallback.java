/*
 * Plain stand-in for the Play services result callback (not the real library).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
