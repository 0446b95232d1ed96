// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Stand-in for the places answered by getPlaceById, with the call's status.
 */
public class PlaceBuffer {
    private final Status status;
    private final List<Place> places;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = places;
    }

    public Status getStatus() {
        return status;
    }

    public Place get(int index) {
        return places.get(index);
    }

    /** Frees the buffer; its places are not to be read after this. */
    public void release() {
        places.clear();
    }
}
