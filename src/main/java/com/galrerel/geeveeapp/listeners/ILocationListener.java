/*
 * Callbacks that receive a new Location or a failure to get one.
 */
package com.galrerel.geeveeapp.listeners;

import android.location.Location;

public interface ILocationListener {
	    public void onLocationUpdated(Location location);
	    public void onLocationFail(boolean profile);
}
