// Stand-in for Google Play services' ads API: there is no ad network here (see README).
package com.google.android.gms.ads;

/** An ad request. */
public final class AdRequest {
    /** Builds a request. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
