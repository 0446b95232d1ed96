// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the result of a Google Play services call: the work runs when the result is
 * asked for, on the main thread for a callback or on the calling thread for await().
 */
public abstract class PendingResult<R> {

    /** Works the result out. */
    protected abstract R compute();

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(compute());
            }
        });
    }

    /** Blocks until the result is there; not to be called on the main thread. */
    public R await() {
        return compute();
    }
}
