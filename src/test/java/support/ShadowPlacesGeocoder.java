package support;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's geocoder for tests: one list of places that every Geocoder shares (Robolectric's
 * own shadow keeps a list per instance, and the app makes a new Geocoder for each lookup). A
 * position gives the nearest places; a name gives the places whose name or lines contain it.
 * Use with @Config(shadows = ShadowPlacesGeocoder.class).
 */
@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {

    private static final List<Address> places = new ArrayList<>();

    /** Adds a place with its name and two address lines. */
    public static void add(String name, String line0, String line1, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setFeatureName(name);
        address.setAddressLine(0, line0);
        address.setAddressLine(1, line1);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        places.add(address);
    }

    /** Forgets the places: Robolectric does not reset a test's own shadows, so tests call it first. */
    public static void reset() {
        places.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
        List<Address> found = new ArrayList<>(places);
        found.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        return new ArrayList<>(found.subList(0, Math.min(maxResults, found.size())));
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocation(latitude, longitude, maxResults));
    }

    @Implementation
    protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        String wanted = name.toLowerCase(Locale.ROOT);
        for (Address address : places) {
            String text = address.getFeatureName() + " " + address.getAddressLine(0) + " " + address.getAddressLine(1);
            if (found.size() < maxResults && text.toLowerCase(Locale.ROOT).contains(wanted)) {
                found.add(address);
            }
        }
        listener.onGeocode(found);
    }
}
