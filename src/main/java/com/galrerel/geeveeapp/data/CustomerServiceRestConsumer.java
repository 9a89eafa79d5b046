/*
 * Talks to the customer-service endpoints: it fetches the FAQ list and the support numbers, and it
 * posts questions, suggestions and support requests. Every public method follows one pattern. If
 * isValidToken fails, it calls refreshToken with a wrapper listener that reruns the same method
 * with the same arguments on success and forwards a refresh error to the caller's listener. With a
 * valid token, it builds a Volley success listener and error listener and hands them to
 * HttpRestConsumer. Success listeners run processMetadata, then treat a case-insensitive "success"
 * status as success; the FAQ and number responses are also written to app-private files.
 */
package com.galrerel.geeveeapp.data;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrerel.geeveeapp.data.http.HttpRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.model.Faq;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceRestConsumer extends BaseRestConsumer {

	/**
	 * JSON keys of the request body shared by the question, suggestion and support posts; the
	 * reply_to key is only added when a non-empty value is given.
	 */
	public static final String MESSAGE = "message";
	public static final String REPLYTO = "reply_to";

	
	public CustomerServiceRestConsumer(Context context,
			RestConsumerListener listener) {
		super(context, listener);
	}

	/**
	 * Loads the FAQ list and delivers an ArrayList of Faq to the listener given in this call, or a
	 * RestError.
	 */
	public void getFaqs(final RestConsumerListener _listener) {

		if (!isValidToken()) {
			// The token is refreshed first; on success the whole method reruns, so the token check
			// happens again before any request is sent.
			final RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object arg) {
					getFaqs(_listener);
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
					// A null response produces no callback at all, so the caller's listener is
					// only notified in the non-null case.
					if (response != null) {
						Logger.d("Success Response: " + response.toString());

						try {
							// Metadata is processed before the status check, so it is handled even
							// when the status is not success.
							processMetadata(response);
							// getString throws when status is missing; the catch below turns that
							// into a generic RestError, as it does for any failure while reading
							// data.
							if (response.getString("status").equalsIgnoreCase(
									"success")) {
								ArrayList<Faq> list = new ArrayList<Faq>();

								JSONArray data = response.getJSONArray("data");
								if(data!=null) {
									list = Faq.parseFAQS(data);
								}
								 
								// The listener receives the list before the response is cached, so
								// a failed cache write cannot change what the caller sees.
								_listener.responseSuccess(list);
								savefile(response);
							} else {
								_listener.responseError(new RestUtils.RestError());
							}

						} catch (Exception e) {
							_listener.responseError(new RestUtils.RestError());
						}

					}

				}

				// Caches the FAQ response in app-private storage.
				private void savefile(JSONObject response) {
					// Writes the full response JSON, status included, under the file name
					// faqs_file; MODE_PRIVATE replaces any earlier contents, and write failures
					// are ignored.
					try {
						FileOutputStream fOut = mContext.openFileOutput(
								"faqs_file", Context.MODE_PRIVATE);
						fOut.write(response.toString().getBytes());
						fOut.close();
					} catch (Exception e) {

					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Token errors are handled for every failure before the body is inspected,
					// including connection failures with no network response.
					manageTokenError(error);
					// With a server reply, the body bytes are decoded with the platform default
					// charset and parsed into a RestError; without one, as when there is no
					// connectivity, the caller gets the generic internet error.
					if (error.networkResponse != null) {
						RestUtils.RestError err = RestUtils.parseError(new String(
								error.networkResponse.data));
						Logger.d("Error Response Code : "
								+ error.networkResponse.statusCode
								+ " Error Response : " + err.getErrorDescription());
						_listener.responseError(err);
					} else {
						Logger.d("Error Response : Connection Failed!");
						_listener.responseError(RestUtils.getInternetError());
					}

				}
			};

			// The request is only issued on the valid-token path; the refresh path reaches this
			// line through the rerun.
			HttpRestConsumer.get("/customer_service/faqs.json", listener, errorListener);

		}
	}
	
	/**
	 * Posts a question with the message and an optional reply_to and reports Boolean true on a
	 * success status. Any other status, and any exception while reading the response, is reported
	 * as the internet error rather than a parsed server error.
	 */
	public void postQuestion(final RestConsumerListener _listener, final String message, final String reply_to){
		if (!isValidToken()) {
			final RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object arg) {
					postQuestion(_listener, message, reply_to);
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
							if (response.getString("status").equalsIgnoreCase(
									"success")) {
								_listener.responseSuccess(true);
							} else {
								_listener.responseError(RestUtils.getInternetError());
							}
						} catch (Exception e) {
							_listener.responseError(RestUtils.getInternetError());
							
						}
					}

				}
			};
			
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					RestUtils.RestError err=null;
					if (error.networkResponse != null) {
						err = RestUtils.parseError(new String(
								error.networkResponse.data));
						Logger.d("Error Response Code : "
								+ error.networkResponse.statusCode
								+ " Error Response : " + err.getErrorDescription());
					} else {
						Logger.d("Error Response : Connection Failed!");
						err=RestUtils.getInternetError();
					}
					_listener.responseError(err);
				}
			};
			
			// Example: message "Hi" with reply_to "" or null sends {"message":"Hi"}; with a
			// non-empty reply_to both keys are sent.
			JSONObject jsonParams= new JSONObject();
			try {
				jsonParams.put(MESSAGE, message);
				if(reply_to!=null && reply_to.length() > 0)
				jsonParams.put(REPLYTO, reply_to);
		} catch (JSONException e) {
				// If a put fails, the partly filled object is still posted.
				e.printStackTrace();
			}
			HttpRestConsumer.post("/customer_service/question.json", jsonParams,
					listener, errorListener);
		}
		
	}
		
	/**
	 * Same flow as postQuestion against the suggestion endpoint, with identical body keys and
	 * result values.
	 */
	public void postSuggestion(final RestConsumerListener _listener, final String message, final String reply_to){
		if (!isValidToken()) {
			final RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object arg) {
					postSuggestion(_listener, message, reply_to);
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
							if (response.getString("status").equalsIgnoreCase(
									"success")) {
								_listener.responseSuccess(true);
							} else {
								_listener.responseError(RestUtils.getInternetError());
							}
						} catch (Exception e) {
							_listener.responseError(RestUtils.getInternetError());
							
						}
					}

				}
			};
			
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					RestUtils.RestError err=null;
					if (error.networkResponse != null) {
						err = RestUtils.parseError(new String(
								error.networkResponse.data));
						Logger.d("Error Response Code : "
								+ error.networkResponse.statusCode
								+ " Error Response : " + err.getErrorDescription());
					} else {
						Logger.d("Error Response : Connection Failed!");
						err=RestUtils.getInternetError();
					}
					_listener.responseError(err);
				}
			};
			
			JSONObject jsonParams= new JSONObject();
			try {
				jsonParams.put(MESSAGE, message);
				if(reply_to!=null && reply_to.length() > 0)
				jsonParams.put(REPLYTO, reply_to);
		} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpRestConsumer.post("/customer_service/suggestion.json", jsonParams,
					listener, errorListener);
		}
		
	}
	
	/**
	 * Same flow as postQuestion against the support endpoint.
	 */
	public void postSupport(final RestConsumerListener _listener, final String message, final String reply_to){
		if (!isValidToken()) {
			final RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object arg) {
					postSupport(_listener, message, reply_to);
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
							if (response.getString("status").equalsIgnoreCase(
									"success")) {
								_listener.responseSuccess(true);
							} else {
								_listener.responseError(RestUtils.getInternetError());
							}
						} catch (Exception e) {
							_listener.responseError(RestUtils.getInternetError());
							
						}
					}

				}
			};
			
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					
					RestUtils.RestError err=null;
					if (error.networkResponse != null) {
						// Here manageTokenError runs only when the server replied; a connection
						// failure skips it, unlike the other methods in this class.
						manageTokenError(error);
						err = RestUtils.parseError(new String(
								error.networkResponse.data));
						Logger.d("Error Response Code : "
								+ error.networkResponse.statusCode
								+ " Error Response : " + err.getErrorDescription());
					} else {
						Logger.d("Error Response : Connection Failed!");
						err=RestUtils.getInternetError();
					}
					_listener.responseError(err);
				}
			};
			
			JSONObject jsonParams= new JSONObject();
			try {
				jsonParams.put(MESSAGE, message);
				if(reply_to!=null && reply_to.length() > 0)
				jsonParams.put(REPLYTO, reply_to);
		} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpRestConsumer.post("/customer_service/support.json", jsonParams,
					listener, errorListener);
		}
		
	}
	
	/**
	 * Loads the support numbers and delivers the data JSONObject itself to the listener; the same
	 * object's text is then cached.
	 */
	public void getNumbers(final RestConsumerListener _listener) {

		if (!isValidToken()) {
			final RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object arg) {
					getNumbers(_listener);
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
							if (response.getString("status").equalsIgnoreCase(
									"success")) {
								// getJSONObject throws when data is missing or not an object,
								// which ends in the internet error through the catch.
								JSONObject data = response
										.getJSONObject("data");
								_listener.responseSuccess(data);
								savefile(data.toString());
							} else {
								_listener.responseError(RestUtils.getInternetError());
							}
						} catch (Exception e) {
							_listener.responseError(RestUtils.getInternetError());
						}
					}

				}

				// Caches the support numbers in app-private storage.
				private void savefile(String number) {
					// Writes under the file name support_number, replacing earlier contents; a
					// null or empty string skips the write, and errors are ignored.
					if(number!=null && number.length() > 0) {
						try {
							FileOutputStream fOut = mContext.openFileOutput(
									"support_number", Context.MODE_PRIVATE);
							fOut.write(number.getBytes());
							fOut.close();
						} catch (Exception e) {
						
						}
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					RestUtils.RestError err=null;
					if (error.networkResponse != null) {
						err = RestUtils.parseError(new String(
								error.networkResponse.data));
						Logger.d("Error Response Code : "
								+ error.networkResponse.statusCode
								+ " Error Response : " + err.getErrorDescription());
					} else {
						Logger.d("Error Response : Connection Failed!");
						err=RestUtils.getInternetError();
					}
					_listener.responseError(err);
				}
			};

			HttpRestConsumer.get("/customer_service/numbers.json", listener, errorListener);

		}
	}
	
}
