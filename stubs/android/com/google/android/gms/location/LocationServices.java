// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for the entry point of the location services: fused location and the settings check,
 * both answered by the platform LocationManager.
 */
public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final SettingsApi SettingsApi = new SettingsApi();
}
