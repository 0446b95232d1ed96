// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Stand-in for the predictions answered by getAutocompletePredictions, with the call's status.
 */
public class AutocompletePredictionBuffer {
    private final Status status;
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = predictions;
    }

    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return predictions.size();
    }

    public AutocompletePrediction get(int index) {
        return predictions.get(index);
    }

    /** Frees the buffer; its predictions are not to be read after this. */
    public void release() {
        predictions.clear();
    }
}
