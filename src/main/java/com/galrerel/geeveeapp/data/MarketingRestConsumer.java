/*
 * Validates an invitation code with the server and records it in app preferences when it is
 * accepted. The result is reported to the constructor's listener as a Boolean: true only when
 * status is success and data is true, and false for every other non-null reply. Request failures
 * report a RestError instead.
 */
package com.galrerel.geeveeapp.data;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrerel.geeveeapp.data.http.HttpRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;

import org.json.JSONObject;

public class MarketingRestConsumer extends BaseRestConsumer {

  public static final String INVITE_CODE = "code";

  public MarketingRestConsumer(Context context, RestConsumerListener listener) {
    super(context, listener);
    mListener = listener;
  }

  /**
   * Example: a reply with status success and data true stores the code via setInsidersCode and
   * reports true; status success with data false, or a missing data field, which optBoolean reads
   * as false, reports false without storing.
   */
  public void sendCode(final String code) {
    Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        if (response != null) {
          Logger.d("Success Response: " + response.toString());
          if (response.optString("status").equalsIgnoreCase("success")) {
            boolean res = response.optBoolean("data");
            if (res) {
              Settings.getAppPrefs().setInsidersCode(code);
              mListener.responseSuccess(true);
            } else {
              mListener.responseSuccess(false);
            }
          } else {
            mListener.responseSuccess(false);
          }
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        manageTokenError(error);
        RestUtils.RestError err;
        if (error.networkResponse != null) {
          err = RestUtils.parseError(new String(error.networkResponse.data));
          Logger.d("Error Response Code : "
                  + error.networkResponse.statusCode
                  + " Error Response : "
                  + err.getErrorDescription()
          );
        } else {
          Logger.d("Error Response : Connection Failed!");
          err = RestUtils.getInternetError();
        }
        // The parsed or internet error is used only for the log line above; the listener receives
        // a newly built RestError.
        RestUtils.RestError error2 = new RestUtils.RestError();
        mListener.responseError(error2);
      }
    };

    // An empty object is still posted if the put fails.
    JSONObject jsonParams = null;
    try {
      jsonParams = new JSONObject();
      jsonParams.put(INVITE_CODE, code);
    } catch (Exception e) {
    }

    HttpRestConsumer.post("/marketing/invitation_code/validation.json", jsonParams,
            listener, errorListener);

  }

}
