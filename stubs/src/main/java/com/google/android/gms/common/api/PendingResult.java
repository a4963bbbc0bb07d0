// Stand-in for Google Play services' client API: no Play services exist here (see README).
package com.google.android.gms.common.api;

/** A result that is already known; callbacks run at once on the calling thread. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
