/*
 * Reads four daily tracking arrays for the current tracking date from the local helper when a
 * broadcast arrives, packs them into one JSON body and posts it through the REST consumer. A
 * Boolean true response starts a background thread that deletes every tracking row whose date
 * differs from the one just sent. Any exception while reading or building the body ends the
 * broadcast with nothing sent.
 */
package com.galrerel.geeveeapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.TrackingInfoHelper;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingInfoReceiver extends BroadcastReceiver {

    /**
     * These constants are the JSON field names under which each array is put into the posted body.
     */
    private static final String GVS_NumberOfTimesYouGoToSeeYourOwnProfilePerDay = "GVS_NumberOfTimesYouGoToSeeYourOwnProfilePerDay";
    private static final String GVS_NumberOfTimesYouGoToSeeAProfilePerDay = "GVS_NumberOfTimesYouGoToSeeAProfilePerDay";
    private static final String GVS_NumberOfCallsCellularDirectPerDay = "GVS_NumberOfCallsCellularDirectPerDay";
    private static final String GVS_NumberOfContactsYouHave = "GVS_NumberOfContactsYouHave";

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Computed once and captured by the listener, so the delete after a successful send uses
        // the same date that was queried, even if the day changes before the response arrives.
        final String date = TimeUtils.getDateForTrackingInfo();
        try {


            JSONArray numberOfCallsPerDay = TrackingInfoHelper.getHelper(context).getNumberOfCellularDirectPerDay(date);
            JSONArray contacts = TrackingInfoHelper.getHelper(context).getNumberOfContacts(date);
            JSONArray numberOfOwnProfilesPerDay = TrackingInfoHelper.getHelper(context).getNumberOfOwnProfilesPerDay(date);
            JSONArray numberOfProfilesPerDay = TrackingInfoHelper.getHelper(context).getNumberOfProfilesPerDay(date);

            // One non-null array is enough to send; a null array leaves its key out of the body,
            // since org.json's put with a null value removes the mapping.
            if (numberOfCallsPerDay != null || contacts != null || numberOfOwnProfilesPerDay != null || numberOfProfilesPerDay != null) {
                JSONObject body = new JSONObject();

                body.put(GVS_NumberOfCallsCellularDirectPerDay, numberOfCallsPerDay);
                body.put(GVS_NumberOfContactsYouHave, contacts);
                body.put(GVS_NumberOfTimesYouGoToSeeYourOwnProfilePerDay, numberOfOwnProfilesPerDay);
                body.put(GVS_NumberOfTimesYouGoToSeeAProfilePerDay, numberOfProfilesPerDay);

                RestConsumerListener restConsumerListener = new RestConsumerListener() {
                    @Override
                    public void responseSuccess(Object response) {
                        // Only a Boolean that is true counts as success; any other response type
                        // leaves the table untouched.
                        if (response instanceof Boolean && (Boolean) response) {
                            // The delete runs on its own thread so the database work stays off the
                            // thread that delivers the REST callback.
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    // Keep only the rows of the date that was just sent
                                    String selectionArgs[] = new String[]{date};
                                    TrackingInfoHelper.getHelper(context).delete("date<>?", selectionArgs);
                                }
                            };
                            t.start();
                        }
                    }

                    // On an error nothing is deleted, so the rows stay in the table.
                    @Override
                    public void responseError(RestUtils.RestError errorType) {

                    }
                };

                MeRestConsumer rest = new MeRestConsumer(context, restConsumerListener);
                rest.sendTrackingInfo(body);
            }

        } catch (Exception e) {

        }

    }
}
