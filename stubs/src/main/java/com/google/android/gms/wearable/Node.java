// Stand-in for Google Play services' wearable API: no paired device exists here (see README).
package com.google.android.gms.wearable;

/** A peer device. */
public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
