/*
 * Downloads the country list, stores it through CountryHelperV2, and records the given timestamp
 * once storage completes. The static isRunning flag is shared by all instances. It is set when a
 * download starts and cleared after the background write finishes or when the request errors, so
 * other code can see whether a download is in progress. No token check is made before this
 * request.
 */
package com.galrerel.geeveeapp.data;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrerel.geeveeapp.data.http.HttpRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Settings;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CountriesRestConsumer extends BaseRestConsumer {
    /**
     * Shared across instances: it is true from getCountries until the write thread or the error
     * listener clears it.
     */
    public static AtomicBoolean isRunning = new AtomicBoolean(false);

    public CountriesRestConsumer(Context context, RestConsumerListener listener) {
        super(context, listener);
    }

    /**
     * The timestamp is saved only after updateFromWs returns without throwing, so a failed write
     * keeps the previous countries timestamp.
     */
    public void getCountries(final long timestamp){
        isRunning.set(true);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                if (response != null) {

                    processMetadata(response);

                    // The database update runs on a new thread rather than on the thread that
                    // delivers the response.
                    new  Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String data = response.get("data").toString();

                                CountryHelperV2.getHelper(mContext).updateFromWs(data);

                                Settings.getAppPrefs().setCountriesTimestamp(timestamp);

                            }catch (Exception e) {
                                Logger.d(e.toString());
                            }

                            // The flag is cleared whether the update succeeded or threw.
                            isRunning.set(false);
                        }
                    }).start();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 zeroes the stored token expiry before the flag is cleared.
                manageTokenError(error);
                isRunning.set(false);
            }
        };

        HttpRestConsumer.get("/countries", listener, errorListener);

    }

}
