// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.maps.model;

/**
 * Stand-in for a marker's icon: an image resource of the app.
 */
public final class BitmapDescriptor {

    /** The image resource, drawn by the stand-in MapView. */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
