// Stand-in for Google Play services' com.google.android.gms.maps.Projection: turns points on the
// earth into pixels of the map view and back, by the Web Mercator projection of 256 dp tiles at
// the camera's zoom, the camera target at the view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height, float density) {
        mWorldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        mCenterX = worldX(camera.target);
        mCenterY = worldY(camera.target);
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location) - mCenterX;
        // The shorter way round the world.
        if (dx > mWorldSize / 2) {
            dx -= mWorldSize;
        } else if (dx < -mWorldSize / 2) {
            dx += mWorldSize;
        }
        return new Point((int) Math.round(dx + mWidth / 2.0),
                (int) Math.round(worldY(location) - mCenterY + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - mWidth / 2.0 + mCenterX;
        double y = Math.max(0, Math.min(mWorldSize, point.y - mHeight / 2.0 + mCenterY));
        double longitude = x / mWorldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / mWorldSize))));
        return new LatLng(latitude, longitude);
    }

    double getWorldSize() {
        return mWorldSize;
    }

    /** Pixel offset of the world's top left corner from the view's. */
    double getOriginX() {
        return mWidth / 2.0 - mCenterX;
    }

    double getOriginY() {
        return mHeight / 2.0 - mCenterY;
    }

    private double worldX(LatLng location) {
        return (location.longitude + 180.0) / 360.0 * mWorldSize;
    }

    private double worldY(LatLng location) {
        double sin = Math.sin(Math.toRadians(location.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorldSize;
    }
}
