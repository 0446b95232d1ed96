package utils.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for the place-search field. Filtering asks the Places API for predictions of the
 * typed text, biased to the given bounds; each row shows a prediction's text and keeps its place
 * id for the details lookup.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceAutocomplete> {

    private static final String TAG = "PlaceAutocompleteAdapter";

    private final GoogleApiClient mGoogleApiClient;
    private final LatLngBounds mBounds;
    private final AutocompleteFilter mPlaceFilter;
    private List<PlaceAutocomplete> mResultList = new ArrayList<PlaceAutocomplete>();

    /**
     * One suggestion: the place id and the text shown for it.
     */
    public static class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }

    /**
     * resource is the row layout, a layout whose root is a TextView such as
     * android.R.layout.simple_list_item_1.
     */
    public PlaceAutocompleteAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Runs on the filter's background thread, so it may wait for the predictions.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    List<PlaceAutocomplete> found = getAutocomplete(constraint);
                    results.values = found;
                    results.count = found.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.count > 0) {
                    mResultList = (List<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    mResultList = new ArrayList<PlaceAutocomplete>();
                    notifyDataSetInvalidated();
                }
            }

            // The field shows the chosen suggestion's text.
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((PlaceAutocomplete) resultValue).description;
            }
        };
    }

    /**
     * The predictions for constraint, or an empty list when the query fails.
     */
    private List<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        List<PlaceAutocomplete> resultList = new ArrayList<PlaceAutocomplete>();
        AutocompletePredictionBuffer predictions = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter)
                .await();

        if (!predictions.getStatus().isSuccess()) {
            Log.e(TAG, "Error getting autocomplete predictions: " + predictions.getStatus().toString());
            predictions.release();
            return resultList;
        }

        for (int i = 0; i < predictions.getCount(); i++) {
            AutocompletePrediction prediction = predictions.get(i);
            resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getDescription()));
        }
        // The buffer's data is copied into resultList first, since release frees it.
        predictions.release();
        return resultList;
    }
}
