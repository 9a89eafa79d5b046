/*
 * Gets one device location and reports it once to ILocationListener, through onLocationUpdated or
 * onLocationFail. listenGPSUpdates connects a GoogleApiClient when Google Play services are
 * available. onConnected then stores the last known location, and run either reports it or
 * requests fused updates that a timer ends. Without Play services, or when the connection fails,
 * getLocationForAndroidApis uses LocationManager: it reports a recent last-known fix or waits for
 * updates on a looper. finishTask is the shared end point: it stops the timer and updates,
 * reports, or retries once with LocationManager. mGooglePlayAvailable and mCurrentLocation are
 * shared state that decide which path run and finishTask take.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.listeners.ILocationListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

public class GpsController implements Runnable {

    private static final String LOG_TAG = GpsController.class.getSimpleName();

    private GoogleApiClient mGoogleApiClient;

    private Location mCurrentLocation = null;

    /**
     * In milliseconds. It is the update interval for both location APIs, and three times it, 9000
     * ms, is the timeout.
     */
    private int INTERVAL = 3000;

    private boolean mGooglePlayAvailable = false;

    private Context mContext;

    private ILocationListener listener;

    TimerTask task;

    Timer timer;

    private LocationManager lm;

    private LocationRequest REQUEST;

    /**
     * Read by finishTask, which may run on the timer thread, but set on the thread that prepared
     * the looper.
     */
    private volatile Looper mLooper;

    public GpsController(Context context, ILocationListener listener) {
        this.listener = listener;
        mContext = context;
    }

    public void listenGPSUpdates() {
        // SUCCESS means Google Play services are available and the fused location API can be used
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (resultCode == ConnectionResult.SUCCESS) {
            Logger.d(LOG_TAG, "Google Location Services Available, connecting...");
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addConnectionCallbacks(mLocationCallback)
                    .addOnConnectionFailedListener(mLocationFailedCallback)
                    .addApi(LocationServices.API)
                    .build();
            mGooglePlayAvailable = true;
            mGoogleApiClient.connect();
        } else {
            // mGooglePlayAvailable is still false here, so run goes straight to
            // getLocationForAndroidApis on the caller's thread.
            run();
        }
    }

    private LocationListener loc_listener = new LocationListener() {

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Logger.d(LOG_TAG, "Android Apis Available Location:" + location.getLatitude() + ", " +
                        location.getLongitude());
                mCurrentLocation = location;
                // On the platform path the first non-null fix ends the wait at once, without
                // waiting for the timer.
                finishTask();
            } else {
                Logger.d(LOG_TAG, "Android Apis Available Location is null...");
            }

        }
    };

    private GoogleApiClient.ConnectionCallbacks mLocationCallback = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnectionSuspended(int cause) {

        }

        @Override
        public void onConnected(Bundle bundle) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
            if (mCurrentLocation != null) {
                Logger.d(LOG_TAG, "Available Location:" + mCurrentLocation.getLatitude() + ", " +
                        mCurrentLocation.getLongitude());
            } else {
                Logger.d(LOG_TAG, "Google Last Location not available, trying to obtain...");
            }
            // The flag is true here, so run reports the last location at once or, when there is
            // none, starts fused updates.
            run();
        }
    };

    private GoogleApiClient.OnConnectionFailedListener mLocationFailedCallback = new
            GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            mGooglePlayAvailable = false;
            Logger.d(LOG_TAG, "Google Location services connection failed, trying with android " +
                    "apis...");
            // The flag is cleared first, so a later finishTask with no location reports failure
            // instead of trying again.
            getLocationForAndroidApis();
        }
    };

    @Override
    public void run() {


        if (mGooglePlayAvailable && mCurrentLocation != null) {
            // Disconnecting before reporting makes sure no fused updates follow the report.
            mGoogleApiClient.disconnect();
            listener.onLocationUpdated(mCurrentLocation);
        } else if (mGooglePlayAvailable) {

            REQUEST = LocationRequest.create()
                    .setInterval(INTERVAL)
                    .setFastestInterval(16) // 16ms = 60fps
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, REQUEST, new com.google.android.gms.location
                            .LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // The fused callback only stores the fix. The result is reported when
                            // the timer fires finishTask after 9000 ms.
                            mGoogleApiClient.disconnect();
                            mCurrentLocation = location;
                        }
                    });
            initTask();
        } else {
            getLocationForAndroidApis();
        }

    }

    @SuppressWarnings("ResourceType")
    private void getLocationForAndroidApis() {
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_COARSE);
        c.setAltitudeRequired(false);
        c.setBearingRequired(false);
        c.setCostAllowed(false);
        c.setSpeedRequired(false);

        lm = (LocationManager) GalreRelApplication.appContext.getSystemService
                (Context.LOCATION_SERVICE);

        // With enabledOnly set to true, only enabled providers are considered. null means none
        // matches, which is reported as a failure at once.
        String provider = lm.getBestProvider(c, true);

        if (provider == null) {
            listener.onLocationFail(false);
        } else {

            // Get location from last known location first.
            mCurrentLocation = lm.getLastKnownLocation(provider);
            if (mCurrentLocation != null) {
                // 21,600,000 ms. A fix younger than this is reported without waiting for updates.
                int SIX_HOURS = 1000 * 60 * 60 * 6;
                if (System.currentTimeMillis() - mCurrentLocation.getTime() < SIX_HOURS) {
                    listener.onLocationUpdated(mCurrentLocation);
                    return;
                }
            }

            // Run timer to terminate the location updates
            initTask();
            // When the calling thread already has a looper, such as the main thread, updates are
            // delivered there and this method returns at once. Otherwise it prepares a looper and
            // blocks in it.
            boolean ownLooper = Looper.myLooper() == null;
            if (ownLooper) {
                Looper.prepare(); // requestLocationUpdates needs a looper on this thread
                mLooper = Looper.myLooper();
            }

            // Request location updates
            lm.requestLocationUpdates(provider, INTERVAL, 100, loc_listener);

            if (ownLooper)
                Looper.loop(); // Blocks until finishTask quits the looper

        }
    }

    private void initTask() {

        // A new Timer and TimerTask are made on each call, and finishTask cancels them and sets
        // them to null.
        task = new TimerTask() {

            @Override
            public void run() {
                finishTask();
            }
        };

        // Creates timer for this TimerTask
        timer = new Timer();

        // Tells timer to execute task after three intervals
        timer.schedule(task, INTERVAL * 3);
    }

    /**
     * Stops the timer and updates, quits the looper prepared for updates, then reports, or retries
     * once with LocationManager when Google Play services gave no location.
     */
    private void finishTask() {
        try {
            // Cancelling from inside the TimerTask is allowed; the timer thread ends after the
            // task returns.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }

            if (task != null)
                task.cancel();
            task = null;

            if (lm != null)
                lm.removeUpdates(loc_listener);
            // Only the looper prepared in getLocationForAndroidApis is quit, from any thread.
            if (mLooper != null) {
                mLooper.quit();
                mLooper = null;
            }
            // A stored fix wins on either path. On the Google path it may have come from the fused
            // callback before the timeout.
            if (mCurrentLocation != null) {
                listener.onLocationUpdated(mCurrentLocation);
            } else if (mGooglePlayAvailable) {
                // Clearing the flag first means that if the retry also ends without a location,
                // this method reports failure instead of retrying again.
                mGooglePlayAvailable = false;
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.disconnect();
                }
                Logger.d(LOG_TAG, "Google Location Services Failed, trying again with Android " +
                        "Apis...");
                // The retry runs on the thread that called finishTask. On the timer thread, which
                // has no looper, it prepares one and blocks there until its own updates end.
                getLocationForAndroidApis();
            } else {
                listener.onLocationFail(false);
            }

        } catch (Exception e) {
            // Exceptions are only printed, so in that case the listener is not called.
            e.printStackTrace();
        }
    }

}
