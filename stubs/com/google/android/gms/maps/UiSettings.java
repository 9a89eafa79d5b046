// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: whether the stand-in
// map shows its zoom buttons.
package com.google.android.gms.maps;

public final class UiSettings {

    private final MapSurfaceView mView;
    private boolean mZoomControlsEnabled = true;

    UiSettings(MapSurfaceView view) {
        mView = view;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
        mView.invalidate();
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }
}
