/*
 * Sends a quality rating for a finished call to the server. sendRatingCall follows the base token
 * pattern: when the stored token has expired, it refreshes the token and re-invokes itself with
 * the same arguments, and otherwise it posts the rating. The request body carries both phone
 * numbers stripped by DialPadUtils, a call-type label, the reference date and the quality value.
 * On success, metadata is applied and the raw reply is passed on as a string.
 */
package com.galrerel.geeveeapp.data;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrerel.geeveeapp.data.http.HttpRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.utils.DialPadUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;

import org.json.JSONObject;

public class CallRatingRestConsumer extends BaseRestConsumer {

    public CallRatingRestConsumer(Context context, RestConsumerListener listener) {
        super(context, listener);
    }

    /**
     * _listener receives response.toString() on success, or a null error on any failure, including
     * a failed token refresh.
     */
    public void sendRatingCall(final RestConsumerListener _listener,
                               final String destination_number,
                               final String origination_number,
                               final int call_type,
                               final String reference_date, final int quality) {

        if (!this.isValidToken()) {
            RestConsumerListener listener = new RestConsumerListener() {
                @Override
                public void responseSuccess(Object response) {
                    // The retry reuses the same arguments unchanged after a successful refresh.
                    sendRatingCall(_listener, destination_number, origination_number, call_type, reference_date, quality);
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
                        Logger.d("Rating Call: " + response.toString());
                        processMetadata(response);
                        // The reply's status field is not checked; any non-null body counts as
                        // success.
                        _listener.responseSuccess(response.toString());
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // A 401 clears the stored expiry so the next request refreshes the token; the
                    // caller always gets a null error.
                    manageTokenError(error);
                    _listener.responseError(null);
                }

            };

            JSONObject jsonParams = null;
            try {
                jsonParams = new JSONObject();
                // Both numbers are passed through deleteInvalidChars before sending.
                jsonParams.put("destination_number", DialPadUtils.deleteInvalidChars(destination_number));
                jsonParams.put("origination_number", DialPadUtils.deleteInvalidChars(origination_number));

                // 2 = direct call, 3 = callback
                switch (call_type) {
                    // A call_type other than 2 or 3 matches no case, so the call_type key is left
                    // out of the body altogether; for example, 1 sends no call type.
                    case 2:
                        jsonParams.put("call_type", "direct_call");
                        break;
                    case 3:
                        jsonParams.put("call_type", "callback");
                        break;
                }

                jsonParams.put("reference_date", reference_date);
                jsonParams.put("quality", quality);

            } catch (Exception e) {}

            // The rating is posted to the rating endpoint, and the listeners above handle the
            // reply.
            HttpRestConsumer.post("/telephony_services/call/rating.json", jsonParams, listener, errorListener);

        }
    }

}
