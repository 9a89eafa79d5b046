// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment, on the
// support library's Fragment: holds the stand-in map's view and its GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurfaceView view = new MapSurfaceView(inflater.getContext());
        // Here the map exists as soon as the view does, whereas Play services' getMap can still
        // give null when the services are unavailable.
        mMap = new GoogleMap(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    /** The map, or null while the fragment has no view. */
    public GoogleMap getMap() {
        return mMap;
    }
}
