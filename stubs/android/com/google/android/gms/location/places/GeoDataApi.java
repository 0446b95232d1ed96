// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Places geo data API. Predictions are the platform Geocoder's places for the
 * typed text; each one gets an id, and getPlaceById gives back the place of an id handed out.
 */
public class GeoDataApi {

    private static final int MAX_PREDICTIONS = 5;
    // Status of a failed lookup: the geocoder failed, or the id was never handed out.
    private static final int ERROR = 13;

    private final Map<String, Place> givenPlaces = new ConcurrentHashMap<String, Place>();
    private final AtomicInteger lastId = new AtomicInteger();

    /**
     * Places whose names match query; those inside bounds (when given) come first, as the bounds
     * only bias the ranking. The filter (always null in the app) is not applied.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client, final String query,
                                                                                final LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>() {
            @Override
            protected AutocompletePredictionBuffer compute() {
                List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
                List<Address> addresses = geocode(client, query);
                if (addresses == null) {
                    return new AutocompletePredictionBuffer(new Status(ERROR), predictions);
                }

                List<Place> places = new ArrayList<Place>();
                for (Address address : addresses) {
                    if (address.hasLatitude() && address.hasLongitude()) {
                        places.add(toPlace(address));
                    }
                }
                if (bounds != null) {
                    Collections.sort(places, new Comparator<Place>() {
                        @Override
                        public int compare(Place a, Place b) {
                            return Boolean.compare(!bounds.contains(a.getLatLng()), !bounds.contains(b.getLatLng()));
                        }
                    });
                }
                for (Place place : places) {
                    givenPlaces.put(place.getId(), place);
                    predictions.add(new AutocompletePrediction(place.getId(), describe(place)));
                }
                return new AutocompletePredictionBuffer(new Status(0), predictions);
            }
        };
    }

    /** The places of ids that getAutocompletePredictions handed out. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return new PendingResult<PlaceBuffer>() {
            @Override
            protected PlaceBuffer compute() {
                List<Place> places = new ArrayList<Place>();
                for (String placeId : placeIds) {
                    Place place = givenPlaces.get(placeId);
                    if (place == null) {
                        return new PlaceBuffer(new Status(ERROR), new ArrayList<Place>());
                    }
                    places.add(place);
                }
                return new PlaceBuffer(new Status(0), places);
            }
        };
    }

    /** The geocoder's addresses for name, or null when it fails. */
    private static List<Address> geocode(GoogleApiClient client, String name) {
        final List<List<Address>> found = new ArrayList<List<Address>>();
        final CountDownLatch done = new CountDownLatch(1);
        new Geocoder(client.getContext()).getFromLocationName(name, MAX_PREDICTIONS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                found.add(addresses);
                done.countDown();
            }

            @Override
            public void onError(String errorMessage) {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            return null;
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private Place toPlace(Address address) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                lines.append(", ");
            }
            lines.append(address.getAddressLine(i));
        }
        String text = lines.toString();
        String name = address.getFeatureName() != null ? address.getFeatureName() : text;
        return new Place(String.valueOf(lastId.incrementAndGet()), name, text, new LatLng(address.getLatitude(), address.getLongitude()));
    }

    /** A prediction's text: the place's name, then its address when that adds to the name. */
    private static String describe(Place place) {
        String name = place.getName().toString();
        String text = place.getAddress().toString();
        return text.startsWith(name) ? text : text.isEmpty() ? name : name + ", " + text;
    }
}
