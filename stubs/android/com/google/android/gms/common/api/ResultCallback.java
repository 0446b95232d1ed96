// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.common.api;

/**
 * Stand-in for the callback that receives a PendingResult on the main thread.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
