/*
 * Sends JSON and multipart POSTs to one fixed external API base, each with the same bearer header,
 * through a lazily built Volley queue kept apart from the backend's. Both methods share the queue,
 * the headers and one 60-second timeout, and post never retries.
 */
package com.galrerel.geeveeapp.data.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * REST calls to Asana (crash reports become tasks), over a queue of its own. Paths are relative
 * to the API root, for example "tasks".
 */
public class AsanaHttpRestConsumer {

	private static final String LOG_TAG = "Api-Asana";

	private static final String BASE_URL = "https://app.asana.com/api/1.0/";

	private static final String ASANA_ACCESS_TOKEN = "ASANA_ACCESS_TOKEN";

	private static final int TIMEOUT = 60 * 1000;

	/**
	 * Built on first use from appContext, so no request may be sent before the application's
	 * onCreate has run.
	 */
	private static RequestQueue requestQueue;

	private static synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(GalreRelApplication.appContext);
		}
		return requestQueue;
	}

	/**
	 * A new map for every request; JSON and multipart requests send the same headers.
	 */
	private static Map<String, String> getAuthHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("Authorization", "Bearer " + ASANA_ACCESS_TOKEN);
		return headers;
	}

	public static void post(String url, JSONObject params, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, BASE_URL + url, params, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getAuthHeaders();
			}
		};
		// Zero retries: a timed-out POST is not sent again, so the server never gets the same
		// request twice from a retry.
		request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		request.setShouldCache(false);
		getRequestQueue().add(request);
		Logger.d(LOG_TAG, url);
	}

	/**
	 * Uploads the file at filePath as the part "file". A missing or unreadable file reaches
	 * errorListener at once.
	 */
	public static void postMultipart(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String filePath) {
		// A null path is reported at once on the caller's thread, and nothing is queued.
		if (filePath == null) {
			errorListener.onErrorResponse(new VolleyError("No file to attach"));
			return;
		}
		try {
			GalreRelMultipartRequest request = new GalreRelMultipartRequest(Request.Method.POST, BASE_URL + url,
					listener, errorListener, null, filePath, TIMEOUT) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return getAuthHeaders();
				}
			};
			getRequestQueue().add(request);
			Logger.d(LOG_TAG, url + " : " + filePath);
		} catch (AuthFailureError e) {
			Logger.e(LOG_TAG, url + " : " + e.toString());
			errorListener.onErrorResponse(e);
		}
	}
}
