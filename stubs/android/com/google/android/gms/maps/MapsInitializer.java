// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the set-up of the maps library. The stand-in map draws itself with nothing to
 * set up.
 */
public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
