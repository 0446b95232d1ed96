// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Stand-in for a source of locations for the map's my-location layer.
 */
public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
