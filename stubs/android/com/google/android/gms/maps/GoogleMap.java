// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map of a MapView: it keeps the markers, the map type, the camera and the
 * listeners, and its MapView draws them and turns touches into their callbacks.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    /** Gives the view of a marker's info window: the whole window, else its contents. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled = false;

    // Read by the MapView
    final List<Marker> markers = new ArrayList<Marker>();
    int mapType = MAP_TYPE_NORMAL;
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    InfoWindowAdapter infoWindowAdapter;
    OnMapClickListener mapClickListener;
    OnInfoWindowClickListener infoWindowClickListener;
    OnMarkerDragListener markerDragListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** Calls back on the main thread once the MapView has been laid out. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        final Runnable loaded = new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        };
        if (view.isLaidOut()) {
            handler.post(loaded);
        } else {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    handler.post(loaded);
                }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(view, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.showInfoWindow(null);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = resolve(update);
        view.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** Moves the camera on the main thread after this call, then calls callback.onFinish. */
    public void animateCamera(final CameraUpdate update, final CancelableCallback callback) {
        // The camera moves in one step with no animation, so onFinish always follows and onCancel
        // is never called, whereas the real map animates over time and calls onCancel when the
        // animation is interrupted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                moveCamera(update);
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    /**
     * This stub only records the flag that getMyLocation checks and draws nothing, whereas the
     * real map shows the my-location dot and needs a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * The device's last known location, from GPS or else the network provider, or null when there
     * is none. Throws IllegalStateException while the my-location layer is off.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            throw new IllegalStateException("the my-location layer is off");
        }
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /** The camera an update leads to; fitting a box takes the map's size in pixels. */
    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds == null) {
            return new CameraPosition(update.target, update.zoom);
        }
        LatLngBounds bounds = update.bounds;
        int width = view.getWidth() - 2 * update.padding;
        int height = view.getHeight() - 2 * update.padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("the map has no size yet to fit bounds in");
        }
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        // A degree of latitude takes as many pixels as a degree of longitude here, whereas the
        // real map uses the Mercator projection, so away from the equator the zoom that fits a box
        // differs from the real one.
        double pixelsPerDegree = Math.min(width / Math.max(lngSpan, 1e-9), height / Math.max(latSpan, 1e-9));
        float zoom = (float) (Math.log(pixelsPerDegree / view.pixelsPerDegree(0)) / Math.log(2));
        LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition(centre, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }
}
