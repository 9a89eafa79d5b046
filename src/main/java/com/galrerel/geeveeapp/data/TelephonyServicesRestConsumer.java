/*
 * Calls the telephony-service endpoints: the access-number list, callback requests, speed-dial
 * number lookup and call-rate queries. getAccesNumbers reports to the inherited mListener, while
 * the other three report to the listener passed in by the caller. Those three refresh an invalid
 * token and then re-invoke themselves. They pass every server reply through processMetadata before
 * reading it, and report transport errors as a null RestError. Rate queries also keep a local
 * cache through RatesHelper: old rows are purged on each call, and a single-number request is
 * answered from the cache when a row is found.
 */
package com.galrerel.geeveeapp.data;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrerel.geeveeapp.data.http.HttpRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.RatesHelper;
import com.galrerel.geeveeapp.db.model.Rate;
import com.galrerel.geeveeapp.utils.AddressBookManager;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelephonyServicesRestConsumer extends BaseRestConsumer
{

	/**
	 * Constructor.
	 *
	 * @param context
	 *            - application context
	 * @param listener
	 *            - {@link RestConsumerListener}
	 */
	public TelephonyServicesRestConsumer(Context context, RestConsumerListener listener)
	{
		super(context, listener);
	}

	/**
	 * Requests all possible Access Numbers.
	 */
	public void getAccesNumbers()
	{

		// success listener
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				// A null response, or a status other than "success" (compared ignoring case),
				// produces no callback at all. Only a missing "status" key, which makes getString
				// throw, produces responseError(null).
				if (response != null)
				{
					Logger.d("Success Response: " + response.toString());
					try
					{
						if (response.getString("status").equalsIgnoreCase("success"))
						{
							mListener.responseSuccess(response);

						}
					}
					catch (Exception e)
					{
						mListener.responseError(null);
					}
				}
			}
		};

		// error listener
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{

				manageTokenError(error);

				// Unlike the registration calls, no internet error is substituted here, so with no
				// network response the listener receives null.
				RestUtils.RestError restError = null;
				//check error
				if (error.networkResponse != null)
				{
					restError = RestUtils.parseError(new String(error.networkResponse.data));
					Logger.d("Error Response Code : " + error.networkResponse.statusCode + " Error Response : " + restError.getErrorDescription());
				}
				else
				{
					Logger.d("Error Response : " + "Connection Failed!");
				}
				mListener.responseError(restError);
			}
		};
		// No token check is made before this request.
		HttpRestConsumer.get("/telephony_services/access_numbers.json", listener, errorListener);
	}

	/**
	 * Request a CallBack
	 *
	 * @param origination_number
	 * @param destination_number
	 */
	public void getCallBack(final RestConsumerListener _listener, final String origination_number, final String destination_number)
	{
		// Asks the server to set up a callback between the two numbers; the result goes to
		// _listener, not mListener.
		if (!isValidToken())
		{
			RestConsumerListener listener = new RestConsumerListener()
			{

				@Override
				public void responseSuccess(Object result)
				{
					getCallBack(_listener, origination_number, destination_number);
				}

				@Override
				public void responseError(RestUtils.RestError error)
				{
					_listener.responseError(error);
				}
			};
			refreshToken(listener);
		}
		else
		{
			// success listener
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					Logger.d("CallBack: " + response.toString());

					// Any exception in this block, including one from processMetadata, is
					// swallowed and leaves _listener uncalled.
					try
					{
						processMetadata(response);

						String status = response.optString("status", "");
						// A missing status defaults to "" and fails the length check. "SUCCESS"
						// passes and is itself handed to the listener as the result.
						if (status.length() > 0 && status.equalsIgnoreCase("success"))
						{
							_listener.responseSuccess(status);
						}
						else
						{
							_listener.responseError(null);
						}

					}
					catch (Exception ignore)
					{

					}

				}
			};

			// error listener
			Response.ErrorListener errorListener = new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// The server's error body is not parsed; the caller only learns that the call
					// failed.
					manageTokenError(error);
					_listener.responseError(null);
				}
			};

			// no need to create models for this request
			JSONObject jsonParams = null;
			try
			{
				jsonParams = new JSONObject();
				jsonParams.put("destination_number", destination_number);
				jsonParams.put("origination_number", origination_number);
			}
			catch (Exception ignore)
			{

			}
			HttpRestConsumer.post("/telephony_services/call/callback.json", jsonParams, listener, errorListener);
		}
	}

	/**
	 * Requests a speed-dial gateway number for a destination, saves it to the address book and
	 * returns it to _listener.
	 */
	public void getSpeedDialNumber(final RestConsumerListener _listener, final String destination_number, final String country, final String access_number)
	{
		if (!isValidToken())
		{
			RestConsumerListener listener = new RestConsumerListener()
			{

				@Override
				public void responseSuccess(Object result)
				{
					getSpeedDialNumber(_listener, destination_number, country, access_number);
				}

				@Override
				public void responseError(RestUtils.RestError error)
				{
					_listener.responseError(error);
				}
			};
			refreshToken(listener);
		}
		else
		{

			// success listener
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
			{

				@Override
				public void onResponse(JSONObject response)
				{
					if (response != null)
					{
						processMetadata(response);
						Logger.d("SpeedDialNumber: " + response.toString());

						String speedNumber = "";
						try
						{
							// Leading international prefixes become "+": "0015551234" becomes
							// "+5551234", and "0114412345" becomes "+4412345". Because startsWith
							// is checked first, replaceFirst always hits the leading digits. Other
							// numbers are left unchanged.
							speedNumber = response.optString("data", "");
							// convert international dialing prefixes to "+"
							if (speedNumber.startsWith("001"))
							{
								speedNumber = speedNumber.replaceFirst("001", "+");
							}
							else if (speedNumber.startsWith("011"))
							{
								speedNumber = speedNumber.replaceFirst("011", "+");
							}

							// The number is inserted even when it is empty because "data" was
							// missing.
							AddressBookManager.insertGateway(speedNumber);
						}
						catch (Exception ignore)
						{

						}
						// This runs for every non-null response, so success may carry an empty
						// string.
						_listener.responseSuccess(speedNumber);
					}
				}


			};

			// error listener
			Response.ErrorListener errorListener = new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error)
				{
					manageTokenError(error);
					_listener.responseError(null);
				}
			};

			// no need to create models for this request
			JSONObject jsonParams = null;
			try
			{
				jsonParams = new JSONObject();
				jsonParams.put("destination_number", destination_number);
				jsonParams.put("country", country);
				// The access number is optional and is only sent when non-null.
				if (access_number != null) jsonParams.put("access_number ", access_number);

			}
			catch (Exception ignore)
			{

			}
			HttpRestConsumer.post("/telephony_services/call/speed_dial.json", jsonParams, listener, errorListener);

		}
	}


	/**
	 * Method used to get rate of call
	 *
	 * @param _listener
	 * @param numbers
	 */
	public void getRateNumbers(final RestConsumerListener _listener, final String[] numbers)
	{
		if (!isValidToken())
		{
			RestConsumerListener listener = new RestConsumerListener()
			{

				@Override
				public void responseSuccess(Object result)
				{
					getRateNumbers(_listener, numbers);
				}

				@Override
				public void responseError(RestUtils.RestError error)
				{
					_listener.responseError(error);
				}
			};
			refreshToken(listener);
		}
		else
		{
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
			{

				@Override
				public void onResponse(JSONObject response)
				{
					if (response != null)
					{

						ArrayList<Rate> rates = new ArrayList<>();
						try
						{
							processMetadata(response);

							// Each entry is mapped field by field to a Rate and written to the
							// cache as soon as it is parsed.
							if (response.getString("status").equalsIgnoreCase("success"))
							{
								JSONArray data = response.getJSONArray("data");
								int l = data.length();

								for (int i = 0; i < l; i++)
								{
									JSONObject o = data.getJSONObject(i);

									Rate rate = new Rate();
									rate.setAni(o.getLong("ani"));
									rate.setCountry(o.getString("country"));
									rate.setRegion_name(o.getString("region_name"));
									rate.setRegion_rate(o.getString("rate"));
									rate.setCurrency(o.getString("currency"));
									rates.add(rate);
									RatesHelper.getHelper(mContext).insert(rate);
									Logger.d(o.toString());
								}
							}
						}
						catch (Exception ignore)
						{

						}
						// Called even when the status is not "success" or parsing stopped early.
						// For example, with 3 entries and the second lacking "currency", the list
						// holds only the first, which is already cached.
						_listener.responseSuccess(rates);

					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error)
				{
					manageTokenError(error);
					_listener.responseError(null);
				}
			};

			// delete old cached rates
			RatesHelper.getHelper(mContext).deleteOldRates();

			// if just 1 number requested: get it from db if not null
			if (numbers.length == 1)
			{
				ArrayList<Rate> a = new ArrayList<>();
				Rate r = RatesHelper.getHelper(mContext).getRate(numbers[0]);
				if (r != null)
				{
					a.add(r);
					_listener.responseSuccess(a);
					return;
				}
			}
			JSONObject jsonParams = null;
			try
			{
				jsonParams = new JSONObject();
				// The numbers are sent as one string: {"123", "456"} becomes "[123, 456]".
				jsonParams.put("anis", Arrays.toString(numbers));

			}
			catch (Exception ignore)
			{

			}
			HttpRestConsumer.post("/telephony_services/rate.json", jsonParams, listener, errorListener);

		}
	}

}
