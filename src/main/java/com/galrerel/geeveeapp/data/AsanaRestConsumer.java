/*
 * Creates a remote task from a user id and detail text, then uploads the app database file and the
 * log file as attachments to that task, and reports one outcome to the listener given at
 * construction. putTask posts the task. Its success callback reads the new task id and starts two
 * uploads that share one AtomicInteger counter set to 2. Each successful upload decrements the
 * counter, and only the upload that brings it to zero reports success. The first failing upload
 * zeroes the counter with getAndSet, so responseError fires at most once and success can no longer
 * be reached.
 */
package com.galrerel.geeveeapp.data;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.data.http.AsanaHttpRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.utils.LogWriter;
import com.galrerel.geeveeapp.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class AsanaRestConsumer {
    private static final String LOG_TAG = AsanaRestConsumer.class.getSimpleName();
    /**
     * Receives exactly the callbacks triggered below, always with a null argument.
     */
    private RestConsumerListener mListener;

    /**
     * The Context argument is not stored; only the listener is kept.
     */
    public AsanaRestConsumer(Context context, RestConsumerListener listener) {
        this.mListener = listener;
    }

    public void putTask(String userid, String detail){
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    Logger.d(LOG_TAG, "Success Response: " + response.toString());

                    try {
                        // The task id is read from data.id of the reply; a missing field lands in
                        // the catch below, which calls responseSuccess with null and starts no
                        // uploads.
                        JSONObject data = response.getJSONObject("data");
                        String id = data.getString("id");

                        String databasePath = GalreRelApplication.appContext.getDatabasePath("galrerel_v2.db").getAbsolutePath();
                        // One count per upload started below: the first success takes it from 2 to
                        // 1 with no callback, and the second takes it from 1 to 0 and fires
                        // responseSuccess.
                        final AtomicInteger remaining = new AtomicInteger(2);
                        attachFile(id, databasePath, remaining);

                        attachFile(id, LogWriter.LOG_PATH, remaining);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mListener.responseSuccess(null);
                    }

                } else {
                    Logger.d(LOG_TAG, "Success Response is null");
                    mListener.responseSuccess(null);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null networkResponse means no HTTP reply was received at all, so it is logged
                // as a connection failure.
                if(error.networkResponse != null){
                    // 201 Created still counts as success
                    if(error.networkResponse.statusCode == 201){
                        mListener.responseSuccess(null);
                    } else {
                        mListener.responseError(null);
                    }
                } else {
                    Logger.d(LOG_TAG, "Error Response : " + "Connection Failed!");
                    mListener.responseError(null);
                }
            }
        };

        // The request body nests the fields under a "data" key, giving
        // {"data":{"name":userid,"notes":detail,"projects":...,"workspace":...}}.
        JSONObject jData = null;
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("name", userid);
            jsonParams.put("notes", detail);
            jsonParams.put("projects","ASANA_PROJECT_ID");
            jsonParams.put("workspace","ASANA_WORKSPACE_ID");

            jData = new JSONObject();
            jData.put("data", jsonParams);
        } catch (Exception e) {

        }

        // The task is posted to the relative path "tasks"; the listeners above handle the reply
        // and start the attachment uploads.
        AsanaHttpRestConsumer.post("tasks", jData, listener, errorListener);
    }

    /**
     * Single-upload form: a counter of 1 means this one upload's success fires responseSuccess,
     * and its failure fires responseError.
     */
    public void attachFile(String taskid, String path){
        attachFile(taskid, path, new AtomicInteger(1));
    }

    /**
     * The remaining counter is shared by every upload in the same batch and decides which callback
     * reports the batch result.
     */
    private void attachFile(String taskid, String path, final AtomicInteger remaining){
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    Logger.d("Success Response: " + response.toString());
                } else {
                    Logger.d("Success Response is null");
                }
                // Only the decrement that reaches exactly zero reports success, so a batch of two
                // reports once.
                if (remaining.decrementAndGet() == 0) {
                    mListener.responseSuccess(null);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Logger.d(LOG_TAG, "Error Response: " + error.toString());

                    // A 201 delivered as an error is treated like a normal success and decrements
                    // the counter in the same way.
                    if (error.networkResponse.statusCode == 201) {
                        Logger.d(LOG_TAG, "Success Error Response");
                        if (remaining.decrementAndGet() == 0) {
                            mListener.responseSuccess(null);
                        }
                    } else if (remaining.getAndSet(0) > 0) {
                        mListener.responseError(null);
                    }
                } else {
                    Logger.d("Error Response : Connection Failed!");
                    if (remaining.getAndSet(0) > 0) {
                        mListener.responseError(null);
                    }
                }
            }
        };

        // The file at path is sent as a multipart body to tasks/<taskid>/attachments.
        AsanaHttpRestConsumer.postMultipart("tasks/" + taskid + "/attachments", listener, errorListener, path);
    }


}
