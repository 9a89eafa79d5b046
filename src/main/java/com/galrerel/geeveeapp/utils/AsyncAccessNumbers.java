/*
 * Downloads the access-number list and stores each entry, with its dialling prefixes, through
 * AccessNumberHelper. run() skips the work when the preference says the numbers are already
 * updated. Otherwise it asks TelephonyServicesRestConsumer for the list and waits on mLockObject
 * until a listener callback notifies it. On success the JSON is parsed on a separate thread, the
 * updated flag is set and the waiter is notified; an error only notifies, leaving the flag unset
 * so a later run tries again. start() calls run() directly, so the caller's thread does the work
 * and blocks in the wait.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.data.TelephonyServicesRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccessNumberHelper;
import com.galrerel.geeveeapp.db.model.AccessNumber;
import com.galrerel.geeveeapp.db.model.Prefix;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncAccessNumbers extends Thread {

    private Context mContext;

    private static final String LOG_TAG = AsyncAccessNumbers.class.getSimpleName();

    private final Object mLockObject = new Object();

    public AsyncAccessNumbers(Context context) {
        mContext = context;
        Logger.i("Runnable " + LOG_TAG, "Process created");
        setName("NumbersThread");
        setPriority(MIN_PRIORITY);
    }

    @Override
    public void start() {
        run();
    }

    @Override
    public void run() {
        Logger.i("Runnable " + LOG_TAG, "Process running");

        if (!Settings.getAppPrefs().getAccessNumberUpdated()) {
            synchronized (mLockObject) {
                try {
                    getRest();
                    // The request is made while mLockObject is held, and both callbacks take the
                    // same lock before notify, so a callback on another thread can notify only
                    // once wait() has released the lock.
                    mLockObject.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void getRest() {
        TelephonyServicesRestConsumer service = null;
        service = new TelephonyServicesRestConsumer(mContext, new RestConsumerListener() {
            @Override
            public void responseSuccess(final Object o) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray array;
                            // optJSONArray returns null when "data" is missing or is not an array;
                            // array.length() then throws, and the generic catch below handles it.
                            array = ((JSONObject) o).optJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                // Each element needs all five keys; a missing one throws
                                // JSONException, which ends the loop with the earlier entries
                                // already stored.
                                JSONObject o = array.getJSONObject(i);
                                AccessNumber an = new AccessNumber();
                                an.setAccess_number(o.getString("access_number"));
                                an.setRegion_name(o.getString("region_name"));
                                an.setCountry(o.getString("country"));
                                an.setCountry_default(o.getInt("country_default"));
                                ArrayList<Prefix> list = new ArrayList<Prefix>();
                                JSONArray prefixarray = o.getJSONArray("prefixes");
                                for (int j = 0; j < prefixarray.length(); j++) {
                                    Prefix p = new Prefix();
                                    String prefix = prefixarray.getString(j);
                                    p.setPrefix(prefix);
                                    list.add(p);
                                }
                                an.setPrefixes(list);
                                AccessNumberHelper.getHelper(GalreRelApplication.appContext).addAccessNumber(an);
                            }

                        } catch (Exception e) {
                            Logger.d(LOG_TAG, e.getMessage());
                        }
                        // Runs even after a parse failure, so once a success response has arrived
                        // the download is not repeated on later runs.
                        Settings.getAppPrefs().setAccessNumberUpdated(true);
                        synchronized (mLockObject) {
                            mLockObject.notify();
                        }
                    }
                }).start();
            };

            @Override
            public void responseError(RestUtils.RestError e) {
                synchronized (mLockObject) {
                    mLockObject.notify();
                }
            }
        });

        service.getAccesNumbers();
        Logger.i("Runnable " + LOG_TAG, "Process finished...");
    }

    /**
     * Instances are equal when their names match; every instance is named "NumbersThread", so any
     * two compare equal. The argument must be a Thread, or the cast throws.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        result = (this == o) || getName().equals(((Thread) o).getName());
        return result;
    }

}
