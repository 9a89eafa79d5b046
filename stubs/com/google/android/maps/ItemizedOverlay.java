// Stand-in for the Google Maps add-on's (Maps v1) com.google.android.maps.ItemizedOverlay: an
// overlay of OverlayItems, each drawn with its marker (bounds relative to its point) and hit by a
// tap inside that marker.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private final List<Item> mItems = new ArrayList<Item>();
    private int mFocused = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again through createItem; call it whenever they change. */
    protected final void populate() {
        mItems.clear();
        int size = size();
        for (int i = 0; i < size; i++) {
            mItems.add(createItem(i));
        }
        if (mFocused >= size) {
            mFocused = -1;
        }
    }

    public final Item getItem(int position) {
        return mItems.get(position);
    }

    public Item getFocus() {
        return mFocused < 0 ? null : mItems.get(mFocused);
    }

    /** The centre of the box around all items, or null when there are none. */
    public GeoPoint getCenter() {
        if (mItems.isEmpty()) {
            return null;
        }
        int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
        int minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
        for (Item item : mItems) {
            GeoPoint p = item.getPoint();
            minLat = Math.min(minLat, p.getLatitudeE6());
            maxLat = Math.max(maxLat, p.getLatitudeE6());
            minLon = Math.min(minLon, p.getLongitudeE6());
            maxLon = Math.max(maxLon, p.getLongitudeE6());
        }
        return new GeoPoint((int) (((long) minLat + maxLat) / 2), (int) (((long) minLon + maxLon) / 2));
    }

    protected static Drawable boundCenterBottom(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h, w - w / 2, 0);
        return balloon;
    }

    protected static Drawable boundCenter(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return balloon;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing here, while the Maps add-on draws each marker's shadow
        // during it.
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point point = new Point();
        // Items are drawn in list order, with later items on top. The Maps add-on instead orders
        // drawing by latitude, so southern markers cover northern ones.
        for (Item item : mItems) {
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), point);
            canvas.save();
            canvas.translate(point.x, point.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /** Focuses the topmost item whose marker the tap falls in, then hands it to onTap(index). */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point point = new Point();
        for (int i = mItems.size() - 1; i >= 0; i--) {
            Drawable marker = markerOf(mItems.get(i));
            if (marker == null) {
                continue;
            }
            projection.toPixels(mItems.get(i).getPoint(), point);
            Rect bounds = new Rect(marker.getBounds());
            bounds.offset(point.x, point.y);
            if (bounds.contains(tap.x, tap.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    /** A tap on the item at index: it becomes the focused item. */
    protected boolean onTap(int index) {
        mFocused = index;
        return true;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : mDefaultMarker;
    }
}
