// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.MapView;

/**
 * Stand-in for a marker on the stand-in MapView: a point with an icon, a title and a snippet.
 * Each change redraws the map.
 */
public final class Marker {
    private final MapView map;
    private LatLng position;
    private final String title;
    private String snippet;
    private final boolean draggable;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private boolean visible = true;

    /** Made by GoogleMap.addMarker. */
    public Marker(MapView map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.draggable = options.draggable;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.invalidate();
    }

    /** Which point of the icon sits on the position, as fractions of its width and height. */
    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        map.invalidate();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    /** The icon, or null for the plain default one; read by the stand-in MapView. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Read by the stand-in MapView. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Read by the stand-in MapView. */
    public float getAnchorV() {
        return anchorV;
    }
}
