// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: the
// image of a marker, here a drawable resource of the app.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /**
     * The real BitmapDescriptor offers no public way to read back its image; this getter exists
     * only in this stub.
     */
    public int getResourceId() {
        return mResourceId;
    }
}
