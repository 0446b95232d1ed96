// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.common;

/**
 * Stand-in for the outcome of connecting to Google Play services; the stand-in always connects.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
