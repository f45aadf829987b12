/*
 * Plain stand-in for a Play services call's result (not the real library).
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
