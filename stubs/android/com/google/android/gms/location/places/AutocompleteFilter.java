// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.location.places;

/**
 * Stand-in for a filter of autocomplete predictions by place type; the app passes none.
 */
public class AutocompleteFilter {
}
