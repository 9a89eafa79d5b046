/*
 * Wraps the user-account REST calls: account existence check, password reset, sign-up, login,
 * profile fetch, friend invitations and contact matching. Each method builds a Volley success
 * listener and error listener, then hands them to HttpRestConsumer along with a path and an
 * optional JSON body. Every result is delivered to mListener. Every error listener runs
 * manageTokenError first, then turns the failure into a RestUtils.RestError. Sign-up and login
 * create a random installation id, send it with the request and store it in Settings only after a
 * successful response. The two token-protected calls check isValidToken first; when it fails they
 * refresh the token and call themselves again.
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
import com.galrerel.geeveeapp.utils.TimeUtils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationRestConsumer extends BaseRestConsumer
{

	/**
	 * Receives every success and error produced by this class; set once in the constructor.
	 */
	private RestConsumerListener mListener;

	public RegistrationRestConsumer(Context context, RestConsumerListener listener)
	{
		super(context, listener);
		// mContext is not declared in this class, so this assigns the inherited field, which was
		// also given the context through super.
		mContext = context;
		mListener = listener;
	}

	/**
	 * The data value is concatenated straight into the path, so it must already be a valid path
	 * segment. This call passes a 20000 timeout, while me() passes none.
	 */
	public void checkAccount(String data)
	{

		// success listener
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Logger.d("Success Response: " + response.toString());
				// The whole response object is forwarded unchanged, not just its data member.
				mListener.responseSuccess(response);
			}
		};

		// error listener
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{

				// Runs before the error is inspected, so token handling happens for every failure,
				// with or without a server reply.
				manageTokenError(error);

				RestUtils.RestError restError = null;
				// check error
				if (error.networkResponse != null)
				{
					restError = RestUtils.parseError(new String(error.networkResponse.data));
					Logger.d("Error Response Code : " + error.networkResponse.statusCode +
						" Error Response : " + restError.getErrorDescription());
				}
				else
				{
					restError = RestUtils.getInternetError();
				}
				mListener.responseError(restError);
			}
		};
		HttpRestConsumer.get("/users/" + data + "/existence", listener, errorListener, 20000);

	}

	/**
	 * Sends a POST with no body; the success listener discards the response and reports null.
	 */
	public void recoverPassword(String data)
	{

		// success listener
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{

				mListener.responseSuccess(null);
			}
		};

		// error listener
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{

				manageTokenError(error);

				RestUtils.RestError restError = null;
				// check error
				if (error.networkResponse != null)
				{
					restError = RestUtils.parseError(new String(error.networkResponse.data));

				}
				else
				{
					restError = RestUtils.getInternetError();
				}
				mListener.responseError(restError);
			}
		};
		HttpRestConsumer.post("/users/" + data + "/password_reset", null, listener, errorListener);
	}

	/**
	 * Sent as a multipart POST so the file at photoPath can travel with the JSON fields, using a
	 * 60000 timeout.
	 */
	public void signUpUser(String phoneNumber, String firstName, String lastName, String email, String password, String galreRelId, String country, String fb_id, String gplus_id, String photoPath)
	{

		// A fresh id is generated on each call and is final so the success listener can store it.
		// A rejected sign-up therefore leaves the stored installation id untouched.
		final String installation_id = UUID.randomUUID().toString();

		// success listener
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Settings.getAppPrefs().setInstallationId(installation_id);
				// optJSONObject yields null when "data" is missing or is not an object, and that
				// null reaches the listener.
				mListener.responseSuccess(response.optJSONObject("data"));
			}
		};

		// error listener
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{

				manageTokenError(error);

				RestUtils.RestError restError = null;
				// check error
				if (error.networkResponse != null)
				{
					restError = RestUtils.parseError(new String(error.networkResponse.data));
				}
				else
				{
					restError = RestUtils.getInternetError();
				}
				mListener.responseError(restError);
			}
		};

		// no need to create models for this request
		JSONObject jsonParams = null;
		try
		{
			jsonParams = new JSONObject();
			jsonParams.put("phone_number", phoneNumber);
			jsonParams.put("first_name", firstName);
			jsonParams.put("last_name", lastName);
			jsonParams.put("email", email);
			jsonParams.put("password", password);
			jsonParams.put("galrerel_id", galreRelId);
			jsonParams.put("country", country);
			jsonParams.put("installation_id", installation_id);

			// Facebook wins when both ids are given. For example, fb_id "a" and gplus_id "b" send
			// "facebook" and "a"; only gplus_id "b" sends "googleplus" and "b". With neither id,
			// both social fields are omitted.
			if (fb_id != null || gplus_id != null)
			{
				jsonParams.put("social_network", fb_id != null ? "facebook" : "googleplus");
				jsonParams.put("social_network_user_id", fb_id != null ? fb_id : gplus_id);
			}

		}
		catch (Exception ignore)
		{

		}
		HttpRestConsumer.postMultipart("/users", jsonParams, listener, errorListener, photoPath, 60000);
	}

	/**
	 * Posts the credentials to /users/login; on success the returned token, its expiry and this
	 * call's installation id are saved to Settings.
	 */
	public void loginUser(String user, String password)
	{
		final String installation_id = UUID.randomUUID().toString();

		// success listener
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					// getJSONObject and getString throw on missing keys, and the catch swallows
					// the exception. The order therefore matters: without "access_token" nothing
					// is stored, and without "expiration_date" the token is stored but the expiry
					// and ids are not.
					JSONObject jo = response.getJSONObject("data");
					Settings.getAppPrefs().setAccessToken(jo.getString("access_token"));
					// The server sends the expiry in GMT; it is stored converted to local time.
					Settings.getAppPrefs().setAccessTokenExpireDate(TimeUtils.getLocalTimeFromGMT(jo.getString("expiration_date")));
					Settings.getAppPrefs().setInstallationId(installation_id);
					// The same generated value is saved as both the installation id and the
					// insiders code.
					Settings.getAppPrefs().setInsidersCode(installation_id);
				}
				catch (Exception ignore)
				{

				}
				// Success carries no payload; callers read the token from Settings. This call
				// happens even if storing failed above.
				mListener.responseSuccess(null);
			}
		};

		// error listener
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{

				manageTokenError(error);

				RestUtils.RestError restError = null;
				// check error
				if (error.networkResponse != null)
				{
					restError = RestUtils.parseError(new String(error.networkResponse.data));
				}
				else
				{
					restError = RestUtils.getInternetError();
				}
				mListener.responseError(restError);
			}
		};

		// no need to create models for this request
		JSONObject jsonParams = null;
		try
		{
			jsonParams = new JSONObject();
			jsonParams.put("id", user);
			jsonParams.put("password", password);
			if (installation_id != null && installation_id.length() > 0) jsonParams.put("installation_id", installation_id);
		}
		catch (Exception ignore)
		{

		}
		HttpRestConsumer.post("/users/login", jsonParams, listener, errorListener);
	}


	/**
	 * Fetches /me with the default request settings and passes the full response through.
	 */
	public void me(String user)
	{

		// success listener
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{

				mListener.responseSuccess(response);

			}
		};

		// error listener
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{

				manageTokenError(error);

				RestUtils.RestError restError = null;
				// check error
				if (error.networkResponse != null)
				{
					restError = RestUtils.parseError(new String(error.networkResponse.data));

				}
				else
				{
					restError = RestUtils.getInternetError();
				}
				mListener.responseError(restError);
			}
		};

		HttpRestConsumer.get("/me", listener, errorListener);
	}

	/**
	 * When the token is invalid, the request is deferred. The wrapper listener re-enters this
	 * method after a refresh, so the post is only sent from a call where isValidToken returned
	 * true. A refresh failure goes straight to mListener.
	 */
	public void sendInvitations(final JSONArray array, final String via)
	{
		if (!isValidToken())
		{
			RestConsumerListener _listener = new RestConsumerListener()
			{

				@Override
				public void responseSuccess(Object result)
				{
					sendInvitations(array, via);
				}

				@Override
				public void responseError(RestUtils.RestError error)
				{
					mListener.responseError(error);
				}
			};
			refreshToken(_listener);
		}
		else
		{
			// success listener
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					mListener.responseSuccess(response);
				}
			};

			// error listener
			Response.ErrorListener errorListener = new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{

					manageTokenError(error);

					RestUtils.RestError restError = null;
					// check error
					if (error.networkResponse != null)
					{
						restError = RestUtils.parseError(new String(error.networkResponse.data));
					}
					else
					{
						restError = RestUtils.getInternetError();
					}
					mListener.responseError(restError);
				}
			};

			// no need to create models for this request
			JSONObject jsonParams = null;
			try
			{
				jsonParams = new JSONObject();
				// ids are sent as the array's JSON text in a string, while getGalreRelContacts puts
				// the JSONArray itself.
				jsonParams.put("ids", array.toString());
				jsonParams.put("via", via);
			}
			catch (Exception ignore)
			{

			}

			// The token is not added here, so it is presumably attached inside HttpRestConsumer.
			HttpRestConsumer.post("/me/friend_invitation", jsonParams, listener, errorListener);

		}

	}


	/**
	 * Follows the same refresh-then-retry pattern as sendInvitations, but puts the JSONArray
	 * itself under "ids".
	 */
	public void getGalreRelContacts(final JSONArray array, final String via)
	{
		if (!isValidToken())
		{
			RestConsumerListener _listener = new RestConsumerListener()
			{

				@Override
				public void responseSuccess(Object result)
				{
					getGalreRelContacts(array, via);
				}

				@Override
				public void responseError(RestUtils.RestError error)
				{
					mListener.responseError(error);
				}
			};
			refreshToken(_listener);
		}
		else
		{
			// success listener
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					mListener.responseSuccess(response);
				}
			};

			// error listener
			Response.ErrorListener errorListener = new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{

					manageTokenError(error);

					RestUtils.RestError restError = null;
					// check error
					if (error.networkResponse != null)
					{
						restError = RestUtils.parseError(new String(error.networkResponse.data));
					}
					else
					{
						restError = RestUtils.getInternetError();
					}
					mListener.responseError(restError);
				}
			};

			// no need to create models for this request
			JSONObject jsonParams = null;
			try
			{
				jsonParams = new JSONObject();
				jsonParams.put("ids", array);
				jsonParams.put("via", via);
			}
			catch (Exception e)
			{

				e.printStackTrace();

				// The failure is reported with an empty RestError. Execution then continues, and
				// the post below is still sent with whatever jsonParams holds.
				mListener.responseError(new RestUtils.RestError());
			}

			// The timeout is 2 * 60 * 1000 = 120000, double the sign-up upload's value.
			HttpRestConsumer.post("/me/contact_automation", jsonParams, listener, errorListener, 2 * 60 * 1000);

		}

	}

	/**
	 * Only delegates to the base class; behaviour is unchanged.
	 */
	@Override
	protected void refreshToken(RestConsumerListener _listener)
	{
		super.refreshToken(_listener);
	}

	/**
	 * Only delegates to the base class; the retry logic above depends on its answer.
	 */
	@Override
	protected boolean isValidToken()
	{
		return super.isValidToken();
	}
}
