// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a change of the map
// camera, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {

        CameraPosition applyTo(CameraPosition camera);
    }

    private final Change mChange;

    CameraUpdate(Change change) {
        mChange = change;
    }

    CameraPosition applyTo(CameraPosition camera) {
        return mChange.applyTo(camera);
    }
}
