// Stand-in for Google Play services' ads API: there is no ad network here (see README).
package com.google.android.gms.ads;

import android.content.Context;

/** Full-screen ad; a load always fails with no fill. */
public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Tells the listener, if any, that no ad was found. */
    public void loadAd(AdRequest request) {
        // The listener is called inside loadAd on the caller's thread; the real ad loads
        // asynchronously and reports later.
        if (listener != null) {
            listener.onAdFailedToLoad(3); // 3 = no fill
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
