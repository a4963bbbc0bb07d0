// Stand-in for Google Play services' client API: no Play services exist here (see README).
package com.google.android.gms.common.api;

/** Token naming an API handed to GoogleApiClient.Builder.addApi. */
public final class Api {
}
