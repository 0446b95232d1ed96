// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for fused location: the fixes come from one platform provider, GPS for high accuracy
 * and network otherwise, or the other one when that one is off.
 */
public class FusedLocationProviderApi {

    /**
     * Delivers the provider's fixes to listener on the main thread, until the request's number of
     * updates is reached or the client is disconnected.
     */
    public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request, final LocationListener listener) {
        final LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);

        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String other = provider.equals(LocationManager.GPS_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (!locationManager.isProviderEnabled(provider) && locationManager.isProviderEnabled(other)) {
            provider = other;
        }

        locationManager.requestLocationUpdates(provider, request.interval, 0, new android.location.LocationListener() {
            private int delivered = 0;

            @Override
            public void onLocationChanged(Location location) {
                // Disconnecting the client ends its updates.
                if (!client.isConnected()) {
                    locationManager.removeUpdates(this);
                    return;
                }
                delivered++;
                if (delivered >= request.numUpdates) {
                    locationManager.removeUpdates(this);
                }
                listener.onLocationChanged(location);
            }
        }, Looper.getMainLooper());
    }
}
