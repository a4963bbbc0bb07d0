// Stand-in for Google Play services' client API: no Play services exist here (see README).
package com.google.android.gms.common.api;

/** Success or failure of a call. */
public class Status implements Result {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
