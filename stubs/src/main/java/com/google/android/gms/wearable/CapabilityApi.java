// Stand-in for Google Play services' wearable API: no paired device exists here (see README).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/** Finds peers advertising a capability. */
public interface CapabilityApi {
    int FILTER_ALL = 0;
    int FILTER_REACHABLE = 1;

    void addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability);

    void removeCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability);

    PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter);

    /** Result of getCapability. */
    interface GetCapabilityResult extends Result {
        CapabilityInfo getCapability();
    }

    /** Told when the peers advertising a capability change. */
    interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }
}
