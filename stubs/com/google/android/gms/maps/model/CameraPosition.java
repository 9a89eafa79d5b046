// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition: where the
// map looks (target) and how close (zoom, 2 to 21).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public static final float MIN_ZOOM = 2f;
    public static final float MAX_ZOOM = 21f;

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        // This stub clamps zoom to 2 through 21. Play services' CameraPosition keeps the zoom as
        // given and leaves the limits to the map.
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public static final class Builder {

        private LatLng mTarget;
        private float mZoom;

        public Builder() {
        }

        public Builder target(LatLng location) {
            mTarget = location;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom);
        }
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
