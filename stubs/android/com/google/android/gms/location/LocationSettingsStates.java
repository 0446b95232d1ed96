// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.location;

/**
 * Stand-in for the provider states that come with a settings answer; the code only holds it.
 */
public class LocationSettingsStates {
}
