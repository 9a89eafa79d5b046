/*
 * Gets one location fix on a background thread, turns it into an address on a second worker
 * thread, and reports the address (or null) with the "lat,lon" text to a LocationAddressListener.
 * It posts the coordinates to the server only when they are at least 100 m from the last saved
 * ones. run first writes the last-location-update time as 30 minutes in the future. It then
 * fetches either every time, or only when the last profile update is at least half an hour old.
 * getLocation blocks this thread on mLockObject until unlockThread is called by the fail callback,
 * a server response, the post failure path or the no-upload path.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;

import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.listeners.ILocationListener;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class AsyncGetLocation extends Thread {

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, so an hour is 3,600,000 ms and half an hour is
     * 1,800,000 ms.
     */
    private static long MILLISECS_PER_DAY = 86400000;
    public static long MILLISECS_ONE_HOURS = MILLISECS_PER_DAY / 24;
    public static long MILLISECS_HALF_HOUR =  MILLISECS_ONE_HOURS /2;
    public static long MILLISECS_FOR_TEST =  10000;

    /**
     * mLockObject and mUnlocked are shared between the waiting run thread and the callback threads
     * that release it; both are only touched while holding mLockObject.
     */
    private final Object mLockObject = new Object();
    private boolean mUnlocked = false;
    private static final String LOG_TAG = AsyncGetLocation.class.getSimpleName();
    private LocationAddressListener locationAddressListener;
    private Context context;
    private GpsController gps;
    /**
     * True selects refreshLocation, which fetches only when the half-hour threshold has passed;
     * false fetches every time.
     */
    private boolean refresh;

    public AsyncGetLocation(Context context, LocationAddressListener locationAddressListener,boolean refresh) {
        this.context = context;
        this.locationAddressListener = locationAddressListener;
        this.refresh = refresh;
        Logger.i("Runnable "+LOG_TAG, "Process created");
        this.setName("LocationThread");
        this.setPriority(MIN_PRIORITY);

    }

    public void run() {
        Logger.i("Runnable " + LOG_TAG, "Process running");

        // Store the last location update 30 minutes ahead to delay the next refresh
        Calendar cal =  Calendar.getInstance();
        cal.add(Calendar.MINUTE,30);
        Settings.getAppPrefs().setLastLocationUpdate(cal.getTimeInMillis());

        if (this.refresh){
            this.refreshLocation();
        }else{
            this.getLocation();
        }
    }

    private void refreshLocation(){
        long lastUpdate = Settings.getAppPrefs().getLastProfileUpdate();
        long now = System.currentTimeMillis();

        // Integer division counts whole half hours since the last profile update. For example,
        // 2,700,000 ms / 1,800,000 = 1, so it fetches, while 1,000,000 ms gives 0 and nothing
        // happens. A last update in the future gives a value of 0 or less, which also skips.
        long diffmilis = (now - lastUpdate)/MILLISECS_HALF_HOUR;

        if (diffmilis >= 1){
            Logger.i(AsyncGetLocation.class.getName(), "Update Location");
            getLocation();
        }

    }

    private void getLocation(){
        // When the fetch is skipped, no GpsController is made and run returns at once without
        // waiting.
        gps = new GpsController(context,new ILocationListener() {
            @Override
            public void onLocationUpdated(final Location location) {

                // The coordinates are joined as "lat,lon", the same format isUploaded later splits
                // on the comma.
                final String slocation = String.valueOf(location.getLatitude())+","+String.valueOf(location.getLongitude()) ;
                Logger.i(AsyncGetLocation.class.getName(), "Location update received: " + slocation);

                // Geocoding and the server post run on a new thread, so the location callback
                // returns immediately.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean noaddress = false;
                        // Geocoder.isPresent exists from API level 9, hence the check for SDK_INT
                        // above 8.
                        if (Build.VERSION.SDK_INT > 8){
                            if (Geocoder.isPresent()) {
                                if (location != null) {
                                    Geocoder code = new Geocoder(context);
                                    try {
                                        // Asks for at most one address; only the first is used.
                                        List<Address> l = code.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                                        if (l != null){
                                            if (!l.isEmpty()){
                                                Address adr = l.get(0);
                                                String countryCode = adr.getCountryCode();

                                                Settings.getAppPrefs().setLastKnownCountryCode(countryCode);

                                                if (locationAddressListener!=null) {
                                                    locationAddressListener.getAddress(adr, slocation);
                                                }
                                            }else{
                                                noaddress = true;
                                            }
                                         }
                                        else{
                                            noaddress = true;

                                        }
                                    } catch (IOException e) {

                                        noaddress = true;
                                        e.printStackTrace();
                                    }
                                }
                            }else{
                                noaddress = true;
                            }
                        }else{
                            noaddress = true;
                        }

                        // The listener gets a null address with the coordinates when Geocoder is
                        // unavailable, the lookup returns null or empty, or it throws IOException.
                        if(noaddress){
                            if (locationAddressListener!=null) {
                                locationAddressListener.getAddress(null, slocation);
                            }
                        }

                        // The post is made only when the fix is far enough from the saved
                        // location. Otherwise the waiting thread is released straight away.
                        if (isUploaded(location)){
                            MeRestConsumer rest = new MeRestConsumer(context,null);
                            RestConsumerListener listener = new RestConsumerListener(){

                                @Override
                                public void responseSuccess(Object o) {
                                    // Saving the location and the profile update time here feeds
                                    // both isUploaded's distance check and refreshLocation's
                                    // half-hour check on later runs.
                                    Settings.getAppPrefs().setLastKnownLocation(slocation);
                                    Settings.getAppPrefs().setLastProfileUpdate();
                                    Logger.i(AsyncGetLocation.class.getName(), "Location updated on server...finishing "+slocation);
                                    unlockThread();
                                }

                                @Override
                                public void responseError(RestUtils.RestError error) {
                                    Logger.i(AsyncGetLocation.class.getName(), "Location update on server fails...finishing "+slocation);
                                    // An error still releases the waiting thread; nothing is
                                    // saved, so the next run will try to upload again.
                                    unlockThread();
                                }
                            };
                            try {
                                rest.postLocation(slocation,listener);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                unlockThread();
                            }
                        }else{
                            unlockThread();
                        }
                        gps = null;
                    }
                }).start();


            }
            @Override
            public void onLocationFail(boolean isgpsdisabled) {
                Logger.i(AsyncGetLocation.class.getName(), "Location update fails...finishing");
                unlockThread();
            }
        });
        // Updates are started before the lock is taken, so a callback can call unlockThread before
        // wait begins. The mUnlocked loop then skips waiting.
        gps.listenGPSUpdates();

        synchronized (mLockObject)
        {
            try {
                while (!mUnlocked)
                    mLockObject.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
        }

    }

    /**
     * Returns true (upload needed) unless a saved "lat,lon" exists and the new fix is less than
     * 100 m from it. For example, saved "40.0,-3.0" and a fix at 40.0005,-3.0 are about 56 m
     * apart, which gives false. A saved value with no comma leaves the result true; a non-numeric
     * part makes parseDouble throw.
     */
    private boolean isUploaded(Location location){
        boolean result = true;
        String locationsaved = Settings.getAppPrefs().getLastKnownLocation();

        if (locationsaved != null && !locationsaved.equals("") && location != null){
            String[] to = locationsaved.split(",");
            if (to != null && to.length > 1){
                double mLat = Double.parseDouble(to[0]);
                double mLon = Double.parseDouble(to[1]);

                // distanceBetween writes the distance in metres into element 0 of this one-element
                // array.
                float results[] = {0};
                Location.distanceBetween(mLat, mLon,
                        location.getLatitude(), location.getLongitude(),results);

                if (results != null){
                    if (results.length > 0){
                        float distance = results[0];
                        Logger.i(AsyncGetLocation.class.getName(),  "Distance:" + distance);

                        if (distance < 100){   // 100 metros
                            result = false;
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * Setting the flag before notify lets a waiter that wakes, or one that has not started waiting
     * yet, see the release.
     */
    private void unlockThread(){
        synchronized (mLockObject) {
            mUnlocked = true;
            mLockObject.notify();
        }
    }

    /**
     * Returns true for the same object, for any Thread with the same name, or for any
     * AsyncGetLocation. Every instance is named "LocationThread", so all instances compare equal.
     * The argument must be a Thread, or the cast throws.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        else if (getName().equals(((Thread) o).getName()))
        {
            return true;
        }
        else if (o instanceof AsyncGetLocation)
        {
            return true;
        }
        return false;
    }

    /**
     * address is null when no address could be resolved; coords is always the "lat,lon" text.
     */
    public interface LocationAddressListener{
        public void getAddress(Address address, String coords);
    }
}
