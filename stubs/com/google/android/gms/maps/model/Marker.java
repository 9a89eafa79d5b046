// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a marker on the
// stand-in map, redrawn when it moves.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private final Runnable mOnChanged;

    /** onChanged redraws the map the marker is on. */
    public Marker(MarkerOptions options, Runnable onChanged) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        mPosition = options.getPosition();
        mIcon = options.getIcon();
        mOnChanged = onChanged;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null");
        }
        mPosition = position;
        mOnChanged.run();
    }

    /**
     * Play services' Marker has setIcon but no getIcon; this getter exists only in this stub.
     */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
