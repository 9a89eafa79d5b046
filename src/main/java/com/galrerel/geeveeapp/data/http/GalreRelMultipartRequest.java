/*
 * Builds a multipart/form-data body in memory once, in the constructor, and hands it to Volley,
 * which then only reads it back through getBodyContentType and getBody. The params object becomes
 * UTF-8 text parts, and an optional file becomes a binary part. The content type carries the
 * boundary of that same body, so both must come from one built entity. Replies are decoded with
 * the charset the server declares and parsed as a JSON object before the listener gets them on
 * delivery.
 */
package com.galrerel.geeveeapp.data.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * multipart/form-data request to the app's backend: one text part per key of params (its value
 * as text) and, when filePath is given, the file in the part "file". Headers as
 * GalreRelJsonObjectRequest; the response must be a JSON object.
 */
public class GalreRelMultipartRequest extends Request<JSONObject> {

	public static final String FILE_PART_NAME = "file";

	private final Response.Listener<JSONObject> mListener;
	private final String mContentType;
	private final byte[] mBody;

	/**
	 * The body is built here, file included. A file that cannot be read throws AuthFailureError
	 * and the request is not made.
	 */
	public GalreRelMultipartRequest(int method, String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, JSONObject params, String filePath, int timeout)
			throws AuthFailureError {
		super(method, url, errorListener);
		mListener = listener;
		// timeout is the socket timeout in milliseconds. Zero retries means an upload that times
		// out is reported as an error rather than sent again.
		setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		setShouldCache(false);

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Browser-compatible mode writes part headers the way browsers do, limited to
		// Content-Disposition and Content-Type.
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		ContentType text = ContentType.create("text/plain", "UTF-8");
		if (params != null) {
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = params.opt(key);
				// Null and JSONObject.NULL values produce no part. Other values are sent as their
				// String.valueOf text, so 42 becomes "42", true becomes "true" and a nested object
				// becomes its JSON text.
				if (value != null && value != JSONObject.NULL) {
					builder.addTextBody(key, String.valueOf(value), text);
				}
			}
		}
		if (filePath != null) {
			File file = new File(filePath);
			if (!file.canRead()) {
				throw new AuthFailureError("Cannot read " + filePath);
			}
			builder.addBinaryBody(FILE_PART_NAME, file, ContentType.DEFAULT_BINARY, file.getName());
		}
		HttpEntity entity = builder.build();
		// The header value includes the random boundary the builder chose, which is the one
		// written into the body below, so both are read from this same entity.
		mContentType = entity.getContentType().getValue();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// The whole body, file bytes included, is copied into memory here, so its size is
			// bounded by the heap.
			entity.writeTo(bos);
		} catch (IOException e) {
			throw new AuthFailureError("Cannot build the body: " + e.getMessage());
		}
		mBody = bos.toByteArray();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return GalreRelJsonObjectRequest.buildHeaders();
	}

	@Override
	public String getBodyContentType() {
		return mContentType;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		return mBody;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the response Content-Type and falls back to UTF-8 when none
			// is named.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
