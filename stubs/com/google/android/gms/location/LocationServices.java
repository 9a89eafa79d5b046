// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the fused
// location API, handed on to Android's LocationManager. The last location is the newest fix any
// provider knows; updates come from every enabled provider (from the network one alone for
// balanced power), on the caller's looper, no closer together than the request's fastest interval,
// and stop when removed or once the client is disconnected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

        /** The Android listener standing for each fused listener, so that it can be removed. */
        private final Map<LocationListener, Forwarder> mForwarders = new HashMap<LocationListener, Forwarder>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = locationManager(client);
            Location best = null;
            for (String provider : lm.getAllProviders()) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                            LocationListener listener) {
            LocationManager lm = locationManager(client);
            Forwarder forwarder;
            synchronized (mForwarders) {
                forwarder = mForwarders.remove(listener);
                if (forwarder != null) {
                    lm.removeUpdates(forwarder);
                }
                forwarder = new Forwarder(client, lm, listener, request.getFastestInterval());
                mForwarders.put(listener, forwarder);
            }
            // Falls back to the main looper; Play services wants the calling thread to be a
            // prepared looper thread.
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            for (String provider : lm.getProviders(true)) {
                boolean wanted = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                        ? !LocationManager.PASSIVE_PROVIDER.equals(provider)
                        : LocationManager.NETWORK_PROVIDER.equals(provider);
                if (wanted) {
                    lm.requestLocationUpdates(provider, request.getInterval(), 0, forwarder, looper);
                }
            }
            return PendingResults.immediatePendingResult(new Status(Status.SUCCESS));
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationManager lm = locationManager(client);
            synchronized (mForwarders) {
                Forwarder forwarder = mForwarders.remove(listener);
                if (forwarder != null) {
                    lm.removeUpdates(forwarder);
                }
            }
            return PendingResults.immediatePendingResult(new Status(Status.SUCCESS));
        }

        private LocationManager locationManager(GoogleApiClient client) {
            if (!client.hasConnectedApi(API)) {
                throw new IllegalStateException("GoogleApiClient is not connected to LocationServices.API yet.");
            }
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        final class Forwarder implements android.location.LocationListener {

            private final GoogleApiClient mClient;
            private final LocationManager mLocationManager;
            private final LocationListener mListener;
            private final long mFastestInterval;
            private long mLastDelivered = -1;

            Forwarder(GoogleApiClient client, LocationManager lm, LocationListener listener, long fastestInterval) {
                mClient = client;
                mLocationManager = lm;
                mListener = listener;
                mFastestInterval = fastestInterval;
            }

            @Override
            public void onLocationChanged(Location location) {
                if (!mClient.isConnected()) {
                    synchronized (mForwarders) {
                        if (mForwarders.get(mListener) == this) {
                            mForwarders.remove(mListener);
                        }
                    }
                    mLocationManager.removeUpdates(this);
                    return;
                }
                long now = android.os.SystemClock.elapsedRealtime();
                if (mLastDelivered >= 0 && now - mLastDelivered < mFastestInterval) {
                    return;
                }
                mLastDelivered = now;
                mListener.onLocationChanged(location);
            }
        }
    };

    private LocationServices() {
    }
}
