// Stand-in for the Google Maps add-on's (Maps v1) com.google.android.maps.MapController: moves
// and zooms a MapView; animateTo glides the centre there on the main thread.
package com.google.android.maps;

import android.animation.ValueAnimator;

public final class MapController {

    private static final long ANIMATION_MS = 500;

    private final MapView mMapView;
    private ValueAnimator mAnimator;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void animateTo(final GeoPoint point) {
        stopAnimation(false);
        final GeoPoint from = mMapView.getMapCenter();
        long dLon = (long) point.getLongitudeE6() - from.getLongitudeE6();
        if (dLon > 180000000L) {
            dLon -= 360000000L;
        } else if (dLon < -180000000L) {
            dLon += 360000000L;
        }
        final long deltaLon = dLon;
        final long deltaLat = (long) point.getLatitudeE6() - from.getLatitudeE6();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(ANIMATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                mMapView.setCenter(f >= 1f ? point : new GeoPoint((int) (from.getLatitudeE6() + deltaLat * f),
                        (int) (from.getLongitudeE6() + deltaLon * f)));
            }
        });
        mAnimator.start();
    }

    public void setCenter(GeoPoint point) {
        stopAnimation(false);
        mMapView.setCenter(point);
    }

    /** Stops a running animateTo, at its destination when jumpToFinish, else where it is. */
    public void stopAnimation(boolean jumpToFinish) {
        if (mAnimator != null) {
            if (jumpToFinish) {
                mAnimator.end();
            } else {
                mAnimator.cancel();
            }
            mAnimator = null;
        }
    }

    /** Returns the zoom level set, the given one kept within 1 to 21. */
    public int setZoom(int zoomLevel) {
        mMapView.setZoom(zoomLevel);
        return mMapView.getZoomLevel();
    }

    public boolean zoomIn() {
        int before = mMapView.getZoomLevel();
        return setZoom(before + 1) != before;
    }

    public boolean zoomOut() {
        int before = mMapView.getZoomLevel();
        return setZoom(before - 1) != before;
    }
}
