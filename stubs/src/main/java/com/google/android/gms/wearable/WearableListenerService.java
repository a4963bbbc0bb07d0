// Stand-in for Google Play services' wearable API: no paired device exists here (see README).
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service receiving wearable events. The device's Play services would deliver
 * messages; here a caller calls onMessageReceived directly.
 */
public abstract class WearableListenerService extends Service implements CapabilityApi.CapabilityListener {
    @Override
    public IBinder onBind(Intent intent) {
        // Null here; the real service returns the binder Play services delivers events through.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    }
}
