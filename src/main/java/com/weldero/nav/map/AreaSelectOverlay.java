/*
 * Lets the user drag a rectangle on an osmdroid map while the overlay is active. A touch-down
 * fixes one geographic corner, and moves update the opposite corner and report a live box. Release
 * either reports the final box or, if either side spans 0.0005 degrees or less, clears it and
 * reports cancellation. Corners are stored as geographic points, not pixels, so the drawn
 * rectangle follows the map when it pans or zooms, and draw projects them back to screen pixels on
 * every frame. setActive(false) and clearSelection reset the shared corner and drag state.
 */
package com.weldero.nav.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Overlay for drawing a rectangular area on the map.
 * User touches and drags to define a bounding box.
 */
public class AreaSelectOverlay extends Overlay {

    /** Called when the user finishes selecting an area. */
    public interface OnAreaSelectedListener {
        void onAreaSelected(BoundingBox area);
        /** Called during drag (touch not yet released) for live zone preview. */
        void onSelectionChanged(BoundingBox partialArea);
        /** Called when the selected area is too small. */
        void onSelectionCancelled();
    }

    /**
     * When false, touches pass through to the map and no new selection starts.
     */
    private boolean active = false;
    /**
     * Anchor corner, set on touch-down, while corner2 is the moving corner. Nothing is drawn or
     * returned while either is null.
     */
    private GeoPoint corner1 = null;
    private GeoPoint corner2 = null;
    private boolean dragging = false;

    private Paint fillPaint;
    private Paint strokePaint;
    private Paint handlePaint;
    private OnAreaSelectedListener listener;

    public AreaSelectOverlay() {
        // Semi-transparent fill
        fillPaint = new Paint();
        fillPaint.setColor(Color.argb(40, 45, 212, 191)); // #2DD4BF at 15%
        fillPaint.setStyle(Paint.Style.FILL);

        // Dashed stroke
        strokePaint = new Paint();
        strokePaint.setColor(Color.argb(180, 45, 212, 191));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);
        strokePaint.setAntiAlias(true);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{15, 8}, 0));

        // Corner handles
        handlePaint = new Paint();
        handlePaint.setColor(Color.rgb(45, 212, 191));
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);
    }

    public void setListener(OnAreaSelectedListener listener) {
        this.listener = listener;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            corner1 = null;
            corner2 = null;
            dragging = false;
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Normalises the two corners whatever the drag direction. E.g. dragging from (lat 10, lon 20)
     * to (lat 5, lon 25) gives N 10, S 5, E 25, W 20. Returns null while either corner is unset.
     */
    public BoundingBox getSelectedArea() {
        if (corner1 == null || corner2 == null) return null;
        double n = Math.max(corner1.getLatitude(), corner2.getLatitude());
        double s = Math.min(corner1.getLatitude(), corner2.getLatitude());
        double e = Math.max(corner1.getLongitude(), corner2.getLongitude());
        double w = Math.min(corner1.getLongitude(), corner2.getLongitude());
        return new BoundingBox(n, e, s, w);
    }

    public void clearSelection() {
        corner1 = null;
        corner2 = null;
        dragging = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Returning false leaves panning and zooming to the map while selection is off.
        if (!active) return false;

        Projection proj = mapView.getProjection();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                corner1 = (GeoPoint) proj.fromPixels((int) event.getX(), (int) event.getY());
                // Both corners start equal, so a draw before any move shows a zero-size box.
                corner2 = corner1;
                dragging = true;
                // Consuming the down event keeps the map from handling this gesture as a pan.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    corner2 = (GeoPoint) proj.fromPixels((int) event.getX(), (int) event.getY());
                    // Requests a redraw so the rectangle follows the finger.
                    mapView.invalidate();
                    // Live-update zone coordinates during drag
                    if (listener != null) {
                        BoundingBox bb = getSelectedArea();
                        if (bb != null) listener.onSelectionChanged(bb);
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    corner2 = (GeoPoint) proj.fromPixels((int) event.getX(), (int) event.getY());
                    dragging = false;
                    mapView.invalidate();

                    BoundingBox bb = getSelectedArea();
                    // With no listener the box is kept on screen, but nothing is reported or
                    // cleared.
                    if (bb != null && listener != null) {
                        double latSpan = bb.getLatNorth() - bb.getLatSouth();
                        double lonSpan = bb.getLonEast() - bb.getLonWest();
                        // Both spans must exceed 0.0005 degrees, roughly 55 m of latitude. A tap
                        // without movement gives spans of 0 and is cancelled.
                        if (latSpan > 0.0005 && lonSpan > 0.0005) {
                            listener.onAreaSelected(bb);
                        } else {
                            clearSelection();
                            listener.onSelectionCancelled();
                        }
                    }
                    // The overlay stays active after a selection
                    return true;
                }
                break;
        }
        // Moves or releases without a drag in progress, and other actions, are not consumed.
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass is skipped so the rectangle is drawn once per frame.
        if (shadow || corner1 == null || corner2 == null) return;

        Projection proj = mapView.getProjection();
        // Corners are re-projected every frame so the box stays anchored to map coordinates after
        // pans and zooms. The min/max below give the same rectangle whichever way the user
        // dragged.
        Point p1 = proj.toPixels(corner1, null);
        Point p2 = proj.toPixels(corner2, null);

        int left = Math.min(p1.x, p2.x);
        int top = Math.min(p1.y, p2.y);
        int right = Math.max(p1.x, p2.x);
        int bottom = Math.max(p1.y, p2.y);

        // Fill
        canvas.drawRect(left, top, right, bottom, fillPaint);
        // Dashed border
        canvas.drawRect(left, top, right, bottom, strokePaint);

        // Corner handles
        float handleR = 8;
        // Round handles with an 8-pixel radius mark all four corners of the rectangle.
        canvas.drawCircle(left, top, handleR, handlePaint);
        canvas.drawCircle(right, top, handleR, handlePaint);
        canvas.drawCircle(left, bottom, handleR, handlePaint);
        canvas.drawCircle(right, bottom, handleR, handlePaint);
    }
}
