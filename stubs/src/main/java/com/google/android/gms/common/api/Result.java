// Stand-in for Google Play services' client API: no Play services exist here (see README).
package com.google.android.gms.common.api;

/** Result of a call. */
public interface Result {
    Status getStatus();
}
