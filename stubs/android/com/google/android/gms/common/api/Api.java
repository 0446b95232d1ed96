// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.common.api;

/**
 * Stand-in for an API that a GoogleApiClient is built with (LocationServices.API,
 * Places.GEO_DATA_API). The stand-in APIs need no set-up, so it carries nothing.
 */
public final class Api {
}
