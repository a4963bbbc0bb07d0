// Stand-in for Google Play services' wearable API: no paired device exists here (see README).
package com.google.android.gms.wearable;

import java.util.Set;

/** A capability and the peers advertising it. */
public interface CapabilityInfo {
    String getName();

    Set<Node> getNodes();
}
