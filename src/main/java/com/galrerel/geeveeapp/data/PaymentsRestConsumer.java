/*
 * Fetches the in-app recharge products and validates purchase receipts with the payments
 * endpoints. Both methods first check the token; if it is not valid, they refresh it and rerun
 * themselves with the same arguments, forwarding a refresh error to the caller's listener. With a
 * valid token, they send the request through HttpRestConsumer. The success listener runs
 * processMetadata and reads the status field, and the error listener calls manageTokenError and
 * reports a parsed or internet error. A reply whose status is not success, or that fails to parse,
 * produces no callback to the caller's listener.
 */
package com.galrerel.geeveeapp.data;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrerel.geeveeapp.data.http.HttpRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.model.InAppProduct;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentsRestConsumer extends BaseRestConsumer {

    public PaymentsRestConsumer(Context context,
                                RestConsumerListener listener) {
        super(context, listener);
    }

    /**
     * Delivers an ArrayList of InAppProduct to the caller's listener, one per element of the data
     * array.
     */
    public void getProductsInApp(final RestConsumerListener _listener) {

        if (!isValidToken()) {
            // On a successful refresh the method reruns, so the token check is repeated before the
            // request.
            final RestConsumerListener listener = new RestConsumerListener() {

                @Override
                public void responseSuccess(Object arg) {
                    getProductsInApp(_listener);
                }

                @Override
                public void responseError(RestUtils.RestError error) {
                    _listener.responseError(error);
                }
            };
            refreshToken(listener);
        } else {
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Logger.d("Success Response: " + response.toString());
                        try {
                            processMetadata(response);
                            // Only a success status calls back; any other status leaves the
                            // caller's listener without a result.
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                JSONArray data = response.getJSONArray("data");
                                // Example: a data array of three objects gives a list of three
                                // products in the same order; each product is built empty and then
                                // filled by parseJson.
                                int length = data.length();
                                ArrayList<InAppProduct> products = new ArrayList<InAppProduct>();
                                for (int i = 0; i < length; i++) {
                                    JSONObject productData = data.getJSONObject(i);
                                    InAppProduct product = new InAppProduct();
                                    product.parseJson(productData);
                                    products.add(product);
                                }
                                _listener.responseSuccess(products);
                            }

                        } catch (Exception e) {
                            // Any exception, including one from parseJson or a missing data array,
                            // is only printed; the caller's listener gets neither success nor
                            // error.
                            e.printStackTrace();
                        }

                    }

                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Token errors are checked for every failure, before the body is read.
                    manageTokenError(error);
                    RestUtils.RestError err = null;
                    if (error.networkResponse != null) {
                        err = RestUtils.parseError(new String(
                                        error.networkResponse.data
                        ));
                        Logger.d("Error Response Code : "
                                        + error.networkResponse.statusCode
                                        + " Error Response : "
                                        + err.getErrorDescription()
                        );
                    } else {
                        Logger.d("Error Response : Connection Failed!");
                        err = RestUtils.getInternetError();
                    }
                    _listener.responseError(err);
                }
            };

            // The GET carries no body; only the endpoint path and the listeners are passed.
            HttpRestConsumer.get("/payments/android-inapp/recharge/products.json",
                            listener,errorListener);
        }
    }

    /**
     * Posts the given data and signature strings for validation and reports Boolean true or false
     * taken from the server's data field.
     */
    public void getReceiptValidation(final RestConsumerListener _listener, final String data, final String signature) {

        if (!isValidToken()) {
            final RestConsumerListener listener = new RestConsumerListener() {

                @Override
                public void responseSuccess(Object arg) {
                    getReceiptValidation(_listener, data, signature);
                }

                @Override
                public void responseError(RestUtils.RestError error) {
                    _listener.responseError(error);
                }
            };
            refreshToken(listener);
        } else {
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Logger.d("Success Response: " + response.toString());
                        try {
                            processMetadata(response);
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                // getBoolean throws when data is missing or not a boolean value,
                                // and the catch below then only prints the exception.
                                boolean has_purchased = response.getBoolean("data");
                                if(has_purchased) {
                                    _listener.responseSuccess(true);
                                } else {
                                    _listener.responseSuccess(false);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    manageTokenError(error);
                    RestUtils.RestError err = null;
                    // A server reply is decoded from its body bytes with the platform default
                    // charset; with no reply, the caller gets the generic internet error.
                    if (error.networkResponse != null) {
                        err = RestUtils.parseError(new String(
                                        error.networkResponse.data
                        ));
                        Logger.d("Error Response Code : "
                                        + error.networkResponse.statusCode
                                        + " Error Response : "
                                        + err.getErrorDescription()
                        );
                    } else {
                        Logger.d("Error Response : Connection Failed!");
                        err = RestUtils.getInternetError();
                    }
                    _listener.responseError(err);
                }
            };

            // The object is created before the puts, so a failed put still posts whatever keys
            // were added.
            JSONObject jsonParams = null;
            try {
                jsonParams = new JSONObject();
                jsonParams.put("data", data);
                jsonParams.put("signature", signature);
            } catch (Exception e) {

            }

            HttpRestConsumer.post("/payments/android-inapp/receipt_validation.json", jsonParams,
                            listener, errorListener);
        }
    }
}
