// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for the listener of fused location updates.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
