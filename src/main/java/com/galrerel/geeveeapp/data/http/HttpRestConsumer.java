/*
 * Sends JSON requests to the REST service through one shared Volley RequestQueue and returns
 * results asynchronously through the caller's listeners. Each public method turns a relative path
 * into a full URL with getAbsoluteUrl, builds a GalreRelJsonObjectRequest, or a
 * GalreRelMultipartRequest for uploads, adds it to the queue, then logs the call. The queue and
 * the user agent are built once in the static initializer, which reads
 * GalreRelApplication.appContext. The timeout overloads pass their extra value to the request
 * constructor.
 */
package com.galrerel.geeveeapp.data.http;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.utils.Logger;

import org.json.JSONObject;

public class HttpRestConsumer {

	// Logging
	private static final String LOG_GET = "Api-Get";
	/**
	 * Tags passed to Logger, one per HTTP verb; multipart uploads also log under the POST tag.
	 */
	private static final String LOG_POST = "Api-Post";
	private static final String LOG_PUT = "Api-Put";
	private static final String LOG_DELETE = "Api-Delete";

	// Urls
	private static String BASE_TEST_URL = "https://staging-api.service.example/v";
	/**
	 * Both bases end in "/v", so getAbsoluteUrl appends API_VERSION directly after it to form the
	 * versioned root.
	 */
	private static String BASE_RELEASE_URL = "https://api.service.example/v";

	// Api version
	private static int API_VERSION = 1;

	/**
	 * Read once when the class loads, then reused inside the user agent.
	 */
	private static final String osVersion = Build.VERSION.RELEASE;
	private static final String deviceModel = Build.MODEL;

	private static String userAgent = "GalreRelApp/2.3 Android/4.2 SAMSUNG-SGH-I9100/Mobile";

	/**
	 * Built once in the static block, so GalreRelApplication.appContext must already be set the
	 * first time this class is touched.
	 */
	private static final RequestQueue requestQueue;

	static {
		// The user agent takes the form "GalreRelApp/<version_code> Android/<release>
		// Mobile/<model>", for example "GalreRelApp/23 Android/9 Mobile/Pixel 3".
		userAgent = "GalreRelApp/";
		// The version code comes from the app's string resources, read through appContext.
		userAgent = userAgent + GalreRelApplication.appContext.getString(R.string.version_code) + " ";
		userAgent = userAgent + "Android/" + osVersion + " ";
		userAgent = userAgent + "Mobile/" + deviceModel;
		// Instantiate the RequestQueue.
		requestQueue = Volley.newRequestQueue(
				GalreRelApplication.appContext,
				userAgent);
	}

	public static void get (
			String url,
			Response.Listener<JSONObject> responseListener,
			Response.ErrorListener errorListener) {
		// A null body makes this a plain GET with no payload.
		GalreRelJsonObjectRequest request = new GalreRelJsonObjectRequest(
				Request.Method.GET,
				getAbsoluteUrl(url),
				null,
				responseListener,
				errorListener);

		// The relative URL is logged after queuing, so the log records what was submitted, not
		// whether it succeeded.
		requestQueue.add(request);
		Logger.d(LOG_GET, url);
	}

	public static void get (
			String url,
			Response.Listener<JSONObject> responseListener,
			Response.ErrorListener errorListener,
			int timeout) {
		GalreRelJsonObjectRequest request = new GalreRelJsonObjectRequest(
				Request.Method.GET,
				getAbsoluteUrl(url),
				null,
				responseListener,
				errorListener,
				timeout);

		requestQueue.add(request);
		Logger.d(LOG_GET, url);
	}
	public static void post(String url, final JSONObject params, final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {
		GalreRelJsonObjectRequest request = new GalreRelJsonObjectRequest(
				Request.Method.POST,
				getAbsoluteUrl(url),
				params,
				responseListener,
				errorListener);

		requestQueue.add(request);
		// The null branch avoids calling toString on a missing body.
		if (params == null) {
			Logger.d(LOG_POST, url);
		} else {
			// JSONObject.length counts keys, so the text is cut to its first 1023 characters only
			// when the body has more than 1024 entries; otherwise the whole body is logged.
			Logger.d(LOG_POST, url + " : " + (params.length() > 1024 ? params.toString().substring(0, 1023) : params.toString()));
		}

	}

	public static void post(String url, final JSONObject params, final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int timeout) {
		GalreRelJsonObjectRequest request = new GalreRelJsonObjectRequest(
				Request.Method.POST,
				getAbsoluteUrl(url),
				params,
				responseListener,
				errorListener,
				timeout);

		requestQueue.add(request);
		if (params == null) {
			Logger.d(LOG_POST, url);
		} else {
			Logger.d(LOG_POST, url + " : " + (params.length() > 1024 ? params.toString().substring(0, 1023) : params.toString()));
		}

	}

	public static void postMultipart(String url, final JSONObject params, final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String imagePath,int timeout) {

		try {
			// The request's constructor can throw AuthFailureError (a file it cannot read). In that
			// case nothing is queued and the error reaches errorListener at once.
			GalreRelMultipartRequest request = new GalreRelMultipartRequest(
					Request.Method.POST,
					getAbsoluteUrl(url),
					responseListener,
					errorListener,
					params,
					imagePath,timeout);
			requestQueue.add(request);

		} catch (AuthFailureError e) {
			Logger.e(LOG_POST, url + " : " + e.toString());
			errorListener.onErrorResponse(e);
		}
		// This runs whether or not the request was queued, and it logs the full body without the
		// 1023-character cut used by post.
		if (params != null) {
			Logger.d(LOG_POST, url + " : " + params.toString());
		} else {
			Logger.d(LOG_POST, url);
		}
	}

	public static void put (String url,
							final JSONObject params,
							final Response.Listener<JSONObject> responseListener,
							final Response.ErrorListener errorListener) {
		GalreRelJsonObjectRequest request = new GalreRelJsonObjectRequest(
				Request.Method.PUT,
				getAbsoluteUrl(url),
				params,
				responseListener,
				errorListener
		);
		requestQueue.add(request);
		// A missing body is logged as the literal text "null params".
		Logger.d(LOG_PUT, url + " : " + (params != null ? params.toString() : "null params"));
	}

	/**
	 * DELETE request; the consumer adds it to the request queue.
	 *
	 * @param url
	 * @param params
	 * @param listener
	 * @param errorListener
	 */
	public static void delete(String url, final JSONObject params,
							final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {

		// The JSON body, when one is given, goes out with the DELETE through the same request
		// class used for PUT and POST.
		GalreRelJsonObjectRequest request = new GalreRelJsonObjectRequest(
				Request.Method.DELETE,
				getAbsoluteUrl(url),
				params,
				listener,
				errorListener
		);
		requestQueue.add(request);

		if (params != null)
			Logger.d(LOG_DELETE, url + " : " + params.toString());
		else
			Logger.d(LOG_DELETE, url);
	}

	/**
	 * Returns server url with appended API version
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		String url = null;

		// The release base is always used, so "/users" ends up as the base followed by "1/users",
		// giving ".../v1/users"; a relative path therefore needs its own leading slash.
		url = BASE_RELEASE_URL + API_VERSION + relativeUrl;
		return url;
	}
}
