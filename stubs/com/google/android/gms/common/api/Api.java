/*
 * Plain stand-in for a Play services API token (not the real library): names the Play Games
 * service when a client is built.
 */
package com.google.android.gms.common.api;

public final class Api {
}
