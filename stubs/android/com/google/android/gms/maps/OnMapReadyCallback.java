// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.maps;

/**
 * Stand-in for the callback that receives the map of a MapView.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
