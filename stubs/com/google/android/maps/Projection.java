// Stand-in for the Google Maps add-on's (Maps v1) com.google.android.maps.Projection: turns
// GeoPoints into pixels of a MapView and back.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
