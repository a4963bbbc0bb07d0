// Stand-in for Google Play services' wearable API: no paired device exists here (see README).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/** Sends messages to peers. */
public interface MessageApi {
    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);

    /** Result of sendMessage. */
    interface SendMessageResult extends Result {
    }
}
