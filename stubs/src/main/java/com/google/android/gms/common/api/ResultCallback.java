// Stand-in for Google Play services' client API: no Play services exist here (see README).
package com.google.android.gms.common.api;

/** Receives a result. */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
