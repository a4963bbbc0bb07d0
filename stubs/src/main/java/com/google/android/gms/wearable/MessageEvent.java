// Stand-in for Google Play services' wearable API: no paired device exists here (see README).
package com.google.android.gms.wearable;

/** A message received from a peer. */
public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
