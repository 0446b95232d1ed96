// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.maps.model;

/**
 * Stand-in for the maker of marker icons.
 */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
