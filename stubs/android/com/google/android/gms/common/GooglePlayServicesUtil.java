// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the availability check of Google Play services: the stand-in is always there.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
