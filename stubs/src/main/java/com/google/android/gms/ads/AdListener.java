// Stand-in for Google Play services' ads API: there is no ad network here (see README).
package com.google.android.gms.ads;

/** Told about ad events. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
