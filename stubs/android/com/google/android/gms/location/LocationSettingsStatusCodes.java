// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.location;

/**
 * Stand-in for the status codes of the location settings check.
 */
public class LocationSettingsStatusCodes {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
