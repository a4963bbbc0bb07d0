// Stand-in for Google Play services: no Play services exist here (see README).
package com.google.android.gms.common;

/** Outcome of a connection attempt. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
