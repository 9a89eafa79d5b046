/*
 * Sends developer diagnostics: a crash report, a multipart debug-file upload and a block-app test
 * request. Unlike the other consumers shown, none of these methods checks or refreshes the token
 * or calls manageTokenError; each request goes out at once. Results go to mListener, the listener
 * given to the constructor. Success means a body whose status equals success ignoring case, read
 * with optString, so a missing status counts as failure. Error listeners parse the server body
 * into a RestError, or use the internet error when there was no reply.
 */
package com.galrerel.geeveeapp.data;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrerel.geeveeapp.data.http.HttpRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;

import org.json.JSONObject;

public class DevToolsRestConsumer extends BaseRestConsumer {

    public static final String CRASH = "crash";
    public static final String CLIENT_DEBUG_ID = "client_debug_id";

    public DevToolsRestConsumer(Context context, RestConsumerListener listener) {
        super(context, listener);
        // Keeps the constructor's listener in the inherited field that every callback here reports
        // to.
        mListener = listener;
    }

    /**
     * Posts the crash text under the crash key; on success the listener receives the same data
     * string that was sent.
     */
    public void sendException(final String data) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    Logger.d("Success Response: " + response.toString());
                    // optString yields an empty string for a missing status, which falls into the
                    // error branch.
                    if (response.optString("status").equalsIgnoreCase("success")) {
                        mListener.responseSuccess(data);
                    } else {
                        mListener.responseError(RestUtils.getInternetError());
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RestUtils.RestError err = null;
                // A server reply is parsed into a RestError from its body; otherwise the generic
                // internet error is used.
                if (error.networkResponse != null) {
                    err = RestUtils.parseError(new String(
                                    error.networkResponse.data)
                    );
                    Logger.d("Error Response Code : "
                                    + error.networkResponse.statusCode
                                    + " Error Response : "
                                    + err.getErrorDescription()
                    );
                } else {
                    Logger.d("Error Response : Connection Failed!");
                    err = RestUtils.getInternetError();
                }
                mListener.responseError(err);
            }
        };

        // The object exists before put runs, so even if the put fails an empty JSON object is
        // still posted.
        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject();
            jsonParams.put(CRASH, data);
        } catch (Exception e) {

        }

        HttpRestConsumer.post("/devtools/crashes/android",
                        jsonParams,
                        listener,
                        errorListener
        );
    }

    /**
     * Uploads the file at filePath as a multipart request with client_debug_id in the JSON part;
     * on success the listener gets the id back.
     */
    public void sendDebugFiles(final String clientDebugId, final String filePath) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    Logger.d("Success Response: " + response.toString());
                    if (response.optString("status").equalsIgnoreCase("success")) {
                        mListener.responseSuccess(clientDebugId);
                    } else {
                        mListener.responseError(RestUtils.getInternetError());
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RestUtils.RestError err = null;
                if (error.networkResponse != null) {
                    err = RestUtils.parseError(new String(
                                    error.networkResponse.data)
                    );
                    Logger.d("Error Response Code : "
                                    + error.networkResponse.statusCode
                                    + " Error Response : "
                                    + err.getErrorDescription()
                    );
                } else {
                    Logger.d("Error Response : Connection Failed!");
                    err = RestUtils.getInternetError();
                }
                mListener.responseError(err);
            }
        };

        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject();
            jsonParams.put(CLIENT_DEBUG_ID, clientDebugId);
        } catch (Exception e) {

        }

        HttpRestConsumer.postMultipart("/devtools/client_debug",
                        jsonParams,
                        listener, errorListener, filePath,
                        60000
        );
    }
    
    /**
     * Requests the block-app endpoint and only feeds a reply to processMetadata; a successful
     * reply never reaches mListener, while a failure still does.
     */
    public void testBlockApplication() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    Logger.d("Success Response: " + response.toString());
                   // Metadata is processed whatever the reply says, since the status is not read
                   // here.
                   processMetadata(response);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RestUtils.RestError err = null;
                if (error.networkResponse != null) {
                    err = RestUtils.parseError(new String(
                                    error.networkResponse.data)
                    );
                    Logger.d("Error Response Code : "
                                    + error.networkResponse.statusCode
                                    + " Error Response : "
                                    + err.getErrorDescription()
                    );
                } else {
                    Logger.d("Error Response : Connection Failed!");
                    err = RestUtils.getInternetError();
                }
                mListener.responseError(err);
            }
        };
        
        HttpRestConsumer.get("/devtools/block_app.json",
                        listener,errorListener);
    }
}
