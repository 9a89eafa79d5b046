// Stand-in for the Google Maps add-on's (Maps v1) com.google.android.maps.MapActivity: the
// activity a MapView lives in.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the activity shows route information, as the map's terms of service ask to know. */
    protected abstract boolean isRouteDisplayed();
}
