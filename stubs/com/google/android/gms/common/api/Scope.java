/*
 * Plain stand-in for a Play services access scope (not the real library): asked for when a
 * client is built; the stand-in grants every scope.
 */
package com.google.android.gms.common.api;

public final class Scope {
}
