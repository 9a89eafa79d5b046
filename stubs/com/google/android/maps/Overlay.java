// Stand-in for the Google Maps add-on's (Maps v1) com.google.android.maps.Overlay: something drawn
// over a MapView that may take its touches and taps.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    public abstract void draw(Canvas canvas, MapView mapView, boolean shadow);

    /** A tap on the map at p; true when this overlay handled it. Plain overlays take no taps. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    /** A touch on the map; true when this overlay consumed it. Plain overlays take no touches. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
