// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.location.places;

/**
 * Stand-in for one autocomplete prediction: the place's id and the text to show for it.
 */
public class AutocompletePrediction {
    private final String placeId;
    private final CharSequence description;

    AutocompletePrediction(String placeId, CharSequence description) {
        this.placeId = placeId;
        this.description = description;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getDescription() {
        return description;
    }
}
