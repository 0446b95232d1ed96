// Stand-in for Google Play services (com.google.android.gms), which cannot run on this host.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for the view that shows a GoogleMap. It draws plainly: a ground of the map type's
 * colour, each marker's icon at a linear projection around the camera (a 256 dp world at zoom 0)
 * and the info window of the marker whose window is shown. A tap on a marker shows its info
 * window, a tap on that window fires the info window listener, a tap elsewhere hides it and fires
 * the map click listener, and dragging a draggable marker moves it with the drag listener told.
 */
public class MapView extends FrameLayout {

    private static final int GROUND = Color.rgb(232, 228, 216);
    private static final int HYBRID_GROUND = Color.rgb(59, 91, 63);
    private static final int DEFAULT_MARKER = Color.rgb(219, 68, 55);

    private GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Marker infoWindowMarker;
    private View infoWindow;

    // The touch under way: where it began, and on which marker or on the info window
    private float downX;
    private float downY;
    private Marker touchedMarker;
    private boolean touchedInfoWindow;
    private LatLng dragStart;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    // The stand-in has no tiles to load and no connection to keep, so the host's lifecycle calls
    // have nothing to do.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Hands this view's map to callback on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * Shows the info window of marker (null hides it): the view of the map's InfoWindowAdapter,
     * else the title and snippet; a marker with neither shows none.
     */
    public void showInfoWindow(Marker marker) {
        View window = null;
        if (marker != null && map.infoWindowAdapter != null) {
            window = map.infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = map.infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && marker != null && marker.getTitle() != null) {
            TextView text = new TextView(getContext());
            text.setBackgroundColor(Color.WHITE);
            text.setTextColor(Color.BLACK);
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding, padding, padding);
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        infoWindowMarker = window == null ? null : marker;
        infoWindow = window;
        invalidate();
    }

    /** Pixels per degree of latitude or longitude at zoom. */
    double pixelsPerDegree(float zoom) {
        return 256 * getResources().getDisplayMetrics().density * Math.pow(2, zoom) / 360;
    }

    private PointF toScreen(LatLng point) {
        double scale = pixelsPerDegree(map.camera.zoom);
        return new PointF((float) (getWidth() / 2f + (point.longitude - map.camera.target.longitude) * scale),
                (float) (getHeight() / 2f - (point.latitude - map.camera.target.latitude) * scale));
    }

    private LatLng fromScreen(float x, float y) {
        double scale = pixelsPerDegree(map.camera.zoom);
        return new LatLng(map.camera.target.latitude - (y - getHeight() / 2f) / scale,
                map.camera.target.longitude + (x - getWidth() / 2f) / scale);
    }

    /** The marker's icon, or null for the plain default one. */
    private Drawable iconOf(Marker marker) {
        return marker.getIcon() == null ? null : getContext().getDrawable(marker.getIcon().resourceId);
    }

    /** Where the marker's icon is drawn: its anchor point on the marker's position. */
    private RectF iconBounds(Marker marker, Drawable icon) {
        float side = 24 * getResources().getDisplayMetrics().density;
        float width = icon != null ? icon.getIntrinsicWidth() : side;
        float height = icon != null ? icon.getIntrinsicHeight() : side;
        PointF point = toScreen(marker.getPosition());
        float left = point.x - marker.getAnchorU() * width;
        float top = point.y - marker.getAnchorV() * height;
        return new RectF(left, top, left + width, top + height);
    }

    /** Lays out the shown info window and gives where it goes: centred above its marker's icon. */
    private RectF infoWindowBounds() {
        if (infoWindow == null || !infoWindowMarker.isVisible()) {
            return null;
        }
        infoWindow.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = infoWindow.getMeasuredWidth();
        int height = infoWindow.getMeasuredHeight();
        infoWindow.layout(0, 0, width, height);
        RectF icon = iconBounds(infoWindowMarker, iconOf(infoWindowMarker));
        float left = icon.centerX() - width / 2f;
        return new RectF(left, icon.top - height, left + width, icon.top);
    }

    private Marker markerAt(float x, float y) {
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            if (marker.isVisible() && iconBounds(marker, iconOf(marker)).contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map != null && map.mapType == GoogleMap.MAP_TYPE_HYBRID ? HYBRID_GROUND : GROUND);
        if (map == null) {
            return;
        }
        for (Marker marker : map.markers) {
            if (!marker.isVisible()) {
                continue;
            }
            Drawable icon = iconOf(marker);
            RectF bounds = iconBounds(marker, icon);
            if (icon != null) {
                icon.setBounds(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
                icon.draw(canvas);
            } else {
                paint.setColor(DEFAULT_MARKER);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, paint);
            }
        }
        RectF window = infoWindowBounds();
        if (window != null) {
            canvas.save();
            canvas.translate(window.left, window.top);
            infoWindow.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                RectF window = infoWindowBounds();
                touchedInfoWindow = window != null && window.contains(x, y);
                touchedMarker = touchedInfoWindow ? null : markerAt(x, y);
                dragging = false;
                if (touchedMarker != null && touchedMarker.isDraggable()) {
                    // The drag is the map's, not the pager's or list's around it
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchedMarker != null && touchedMarker.isDraggable()) {
                    if (!dragging && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        dragging = true;
                        dragStart = touchedMarker.getPosition();
                        if (map.markerDragListener != null) {
                            map.markerDragListener.onMarkerDragStart(touchedMarker);
                        }
                    }
                    if (dragging) {
                        double scale = pixelsPerDegree(map.camera.zoom);
                        touchedMarker.setPosition(new LatLng(dragStart.latitude - (y - downY) / scale,
                                dragStart.longitude + (x - downX) / scale));
                        if (map.markerDragListener != null) {
                            map.markerDragListener.onMarkerDrag(touchedMarker);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (map.markerDragListener != null) {
                        map.markerDragListener.onMarkerDragEnd(touchedMarker);
                    }
                } else if (touchedInfoWindow) {
                    if (map.infoWindowClickListener != null) {
                        map.infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
                    }
                } else if (touchedMarker != null) {
                    showInfoWindow(touchedMarker);
                } else {
                    showInfoWindow(null);
                    if (map.mapClickListener != null) {
                        map.mapClickListener.onMapClick(fromScreen(x, y));
                    }
                }
                touchedMarker = null;
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchedMarker = null;
                dragging = false;
                break;
        }
        return true;
    }
}
