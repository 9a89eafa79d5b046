/*
 * Fetches the signed-in user's balance and hands it to a caller-supplied listener rather than the
 * one stored at construction. getBalance first checks the stored token expiry through
 * BaseRestConsumer.isValidToken. When the token has expired, it refreshes the token and calls
 * itself again from the refresh callback, so the GET is only sent once a token with an expiry
 * still in the future has been stored. Server metadata on the reply is applied before the result
 * is inspected.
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

public class BalanceRestConsumer extends BaseRestConsumer {

    public BalanceRestConsumer(Context context, RestConsumerListener listener) {
        super(context, listener);
    }

    /**
     * _listener receives the "data" string on success, or a RestError that is null when no HTTP
     * reply arrived.
     */
    public void getBalance(final RestConsumerListener _listener) {

        if (!this.isValidToken()) {
            RestConsumerListener listener = new RestConsumerListener() {
                @Override
                public void responseSuccess(Object response) {
                    // This retries after a refresh; if the refreshed expiry is still not in the
                    // future, the check fails again and another refresh is started.
                    getBalance(_listener);
                }

                @Override
                public void responseError(RestUtils.RestError error) {
                    _listener.responseError(error);
                }
            };
            this.refreshToken(listener);
        } else {
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Logger.d("Success Response: " + response.toString());
                        try {

                            // Metadata runs before the status check, so blocking commands and
                            // cache expiry apply even when the status is not success.
                            processMetadata(response);

                            if (response.getString("status").equalsIgnoreCase("success")) {
                                String balance = response.getString("data");
                                _listener.responseSuccess(balance);
                            } else {
                                // Any status other than "success" (compared case-insensitively) is
                                // turned into an error parsed from the whole body.
                                _listener.responseError(RestUtils.parseError(response.toString()));
                            }

                        } catch (Exception e) {
                            // A missing status or data field throws and is reported the same way
                            // as a non-success status.
                            _listener.responseError(RestUtils.parseError(response.toString()));
                        }
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // On a 401, this zeroes the stored expiry, so the next call refreshes the
                    // token first.
                    manageTokenError(error);

                    RestUtils.RestError restError = null;
                    if (error.networkResponse != null) {
                        // The error body bytes are decoded with the platform default charset
                        // before being parsed.
                        restError = RestUtils.parseError(new String(error.networkResponse.data));
                        Logger.d("Error Response Code : " + error.networkResponse.statusCode + " Error Response : " + restError.getErrorDescription());
                    } else {
                        Logger.d("Error Response : " + "Connection Failed!");
                    }
                    _listener.responseError(restError);
                }
            };

            HttpRestConsumer.get("/me/balance.json", listener, errorListener);
        }

    }

}
