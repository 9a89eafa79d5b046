/*
 * Volley request for every JSON call to the backend. The constructors fix a no-retry policy with
 * the caller's timeout or the default, and turn caching off. getHeaders delegates to buildHeaders,
 * which reads the current access token each time it runs. buildHeaders is package-visible, so
 * multipart requests send the same headers.
 */
package com.galrerel.geeveeapp.data.http;

import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.utils.Settings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request to the app's backend. It carries the access token that Settings keeps (as
 * "Authorization: Bearer <token>", left out while there is none) and the app's user agent.
 * The body, when given, is sent as application/json; the response must be a JSON object.
 */
public class GalreRelJsonObjectRequest extends JsonObjectRequest {

	/**
	 * Milliseconds, when the caller gives no timeout. Requests are not retried, so a POST is
	 * never sent twice.
	 */
	static final int DEFAULT_TIMEOUT = 30 * 1000;

	/**
	 * Built once per process; the synchronized getter keeps two first requests from building it at
	 * the same time.
	 */
	private static String userAgent;

	public GalreRelJsonObjectRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		this(method, url, jsonRequest, listener, errorListener, DEFAULT_TIMEOUT);
	}

	/**
	 * timeout in milliseconds.
	 */
	public GalreRelJsonObjectRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int timeout) {
		super(method, url, jsonRequest, listener, errorListener);
		// Each attempt waits timeout milliseconds; with zero retries, the backoff multiplier has
		// no effect.
		setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		setShouldCache(false);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return buildHeaders();
	}

	/**
	 * The headers every backend request carries (also GalreRelMultipartRequest's).
	 */
	static Map<String, String> buildHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("User-Agent", getUserAgent());
		// Read when Volley asks for the headers at send time, not at construction, so a token
		// refreshed while the request waited in the queue is still used.
		String token = Settings.getAppPrefs().getAccessToken();
		if (!TextUtils.isEmpty(token)) {
			headers.put("Authorization", "Bearer " + token);
		}
		return headers;
	}

	/**
	 * "GalreRelApp/<version_code> Android/<release> Mobile/<model>", as HttpRestConsumer gives
	 * its queue.
	 */
	private static synchronized String getUserAgent() {
		if (userAgent == null) {
			// Example: version_code "42" on release "13" with model "ABC" gives "GalreRelApp/42
			// Android/13 Mobile/ABC".
			userAgent = "GalreRelApp/" + GalreRelApplication.appContext.getString(R.string.version_code)
					+ " Android/" + Build.VERSION.RELEASE + " Mobile/" + Build.MODEL;
		}
		return userAgent;
	}
}
