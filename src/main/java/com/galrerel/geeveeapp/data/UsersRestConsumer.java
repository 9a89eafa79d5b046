/*
 * Calls the backend's /users endpoints and turns their JSON into app models or hands on the raw
 * response. Calls that need a token check isValidToken first. When it fails, refreshToken runs,
 * and its success callback re-enters the same method with the same arguments, while a refresh
 * error goes straight to the listener. A successful response passes through processMetadata before
 * it is parsed. Every failure goes through errorListener, which lets manageTokenError see the
 * error first and then maps it to a RestError.
 */
package com.galrerel.geeveeapp.data;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.galrerel.geeveeapp.data.http.HttpRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.db.model.LocationInfo;
import com.galrerel.geeveeapp.db.model.LocationInfo.Temp;
import com.galrerel.geeveeapp.db.model.LocationInfo.Weather;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.RestUtils.RestError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the /users endpoints: other users, as opposed to /me. getExistence needs no token;
 * the other calls check it first, and on an expired one refresh it and call themselves again.
 */
public class UsersRestConsumer extends BaseRestConsumer {

	private static final String LOG_TAG = UsersRestConsumer.class.getSimpleName();

	/**
	 * Sent as the search's fields parameter, naming the attributes asked for on each result.
	 */
	private static final String SEARCH_FIELDS = "first_name,last_name,galrerel_id,user_id,pictures,in_common";

	public UsersRestConsumer(Context context, RestConsumerListener listener) {
		super(context, listener);
	}

	/**
	 * GET /users/{galrerelId}/existence. Success carries a Boolean: true when the id is taken
	 * (the response's "data", true when absent). A 404 comes back as the error, which means free.
	 */
	public void getExistence(final RestConsumerListener _listener, String galrerelId) {

		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Logger.d(LOG_TAG, "Success Response: " + response.toString());
				// When data is missing or cannot be read as a boolean, the id counts as taken.
				_listener.responseSuccess(response.optBoolean("data", true));
			}
		};

		// A 20-second timeout. galrerelId is URL-encoded, so slashes or spaces stay inside one
		// path segment.
		HttpRestConsumer.get("/users/" + Uri.encode(galrerelId) + "/existence", listener, errorListener(_listener), 20000);
	}

	/**
	 * GET /users/search.json: users whose name, galrerel_id, phone number or email match query,
	 * those of countryIso first. Success carries a List of FriendInfo.
	 */
	public void getSearch(final RestConsumerListener _listener, final String query, final String countryIso) {

		// A successful refresh runs this method again, which checks the token once more before
		// sending.
		if (!isValidToken()) {
			refreshToken(new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					getSearch(_listener, query, countryIso);
				}

				@Override
				public void responseError(RestError error) {
					_listener.responseError(error);
				}
			});
			return;
		}

		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Logger.d(LOG_TAG, "Success Response: " + response.toString());
				try {
					processMetadata(response);

					// getJSONArray throws when data is missing or not an array, and the catch
					// turns that into a plain RestError; null or non-object entries are skipped.
					JSONArray data = response.getJSONArray("data");
					ArrayList<FriendInfo> list = new ArrayList<FriendInfo>();
					for (int i = 0; i < data.length(); i++) {
						JSONObject object = data.optJSONObject(i);
						if (object != null) {
							FriendInfo friendInfo = new FriendInfo();
							friendInfo.parseJson(object);
							list.add(friendInfo);
						}
					}
					// An empty data array gives an empty list, which still counts as a success.
					_listener.responseSuccess(list);
				} catch (Exception e) {
					e.printStackTrace();
					_listener.responseError(new RestError());
				}
			}
		};

		// Example: query "ann lee" with country "es" gives
		// /users/search.json?q=ann%20lee&fields=...&country=es; when countryIso is null, no
		// country filter is sent.
		String url = "/users/search.json?q=" + Uri.encode(query) + "&fields=" + SEARCH_FIELDS;
		if (countryIso != null) {
			url += "&country=" + Uri.encode(countryIso);
		}
		HttpRestConsumer.get(url, listener, errorListener(_listener), 60 * 1000);
	}

	/**
	 * POST /users/display.json with {"ids": userIds}: the profiles of those users. The whole
	 * response goes to the constructor's listener; its "data" is the list of contact objects.
	 */
	public void displayUsers(final JSONArray userIds) {

		// Unlike the other calls, this one reports both refresh errors and responses to the
		// constructor's listener, mListener.
		if (!isValidToken()) {
			refreshToken(new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					displayUsers(userIds);
				}

				@Override
				public void responseError(RestError error) {
					mListener.responseError(error);
				}
			});
			return;
		}

		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Logger.d(LOG_TAG, "Success Response: " + response.toString());
				// Nothing is parsed here, so any JSON object reaches mListener as a success, and
				// the listener must read data itself.
				processMetadata(response);
				mListener.responseSuccess(response);
			}
		};

		JSONObject jsonParams = new JSONObject();
		try {
			// With a null userIds, Android's JSONObject.put removes the key, so the body is sent
			// as {}.
			jsonParams.put("ids", userIds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRestConsumer.post("/users/display.json", jsonParams, listener, errorListener(mListener), 60 * 1000);
	}

	/**
	 * GET /users/{userId}/location_info.json: where the user is and the weather there, in the
	 * shape of /me/location_info.json. When the user is a local contact, the result is stored as
	 * that contact's weather row. Success carries the LocationInfo.
	 */
	public void getLocationInfo(final RestConsumerListener _listener, final String userId) {

		if (!isValidToken()) {
			refreshToken(new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					getLocationInfo(_listener, userId);
				}

				@Override
				public void responseError(RestError error) {
					_listener.responseError(error);
				}
			});
			return;
		}

		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Logger.d(LOG_TAG, "Success Response: " + response.toString());
				try {
					processMetadata(response);

					JSONObject data = response.getJSONObject("data");

					LocationInfo locationInfo = new LocationInfo();
					// getString and getBoolean make country, country_name, sunlight and every
					// weather field required: one missing field fails the whole call with a plain
					// RestError, while place and timezone_offset default to empty.
					locationInfo.setCountry(data.getString("country"));
					locationInfo.setCountry_name(data.getString("country_name"));
					locationInfo.setPlace(data.optString("place", ""));
					locationInfo.setSunlight(data.getBoolean("sunlight"));
					// cache_expires is read after processMetadata has run on this response, so the
					// stored row carries that response's expiry.
					locationInfo.setExpirationDate(cache_expires);
					locationInfo.setTimezone_offset(data.optString("timezone_offset", ""));

					JSONObject weather = data.getJSONObject("weather");
					// Weather and Temp are inner classes, so they are created through the
					// locationInfo instance.
					Weather w = locationInfo.new Weather();
					w.setBackground_img(weather.getString("background_img"));
					w.setBackground_img_url(weather.getString("background_img_url"));
					w.setIcon_img(weather.getString("icon_img"));
					w.setIcon_img_url(weather.getString("icon_img_url"));

					Temp temp = locationInfo.new Temp();
					JSONObject tempJson = weather.getJSONObject("temp");
					temp.setCelcius(tempJson.getString("celcius"));
					temp.setFahrenheit(tempJson.getString("fahrenheit"));
					w.setTemp(temp);
					locationInfo.setWeather(w);

					// Only users in the local contacts get their weather stored. A contact with
					// weatherId 0 or less has no row yet, so a row is added and linked by user id;
					// otherwise the existing row is overwritten.
					Contact contact = ContactsHelper.getHelper(mContext).getContactByUserId(userId);
					if (contact != null) {
						if (contact.getWeatherId() > 0) {
							WeatherHelper.getHelper(mContext).updateWeather(locationInfo, contact.getWeatherId());
						} else {
							long weatherId = WeatherHelper.getHelper(mContext).addWeather(locationInfo);
							ContactsHelper.getHelper(mContext).insertWheather(contact.getUserId(), weatherId);
						}
					}

					// Database failures above also land in the catch, so a failed store is
					// reported as an error even when the response was good.
					_listener.responseSuccess(locationInfo);
				} catch (Exception e) {
					e.printStackTrace();
					_listener.responseError(new RestError());
				}
			}
		};

		HttpRestConsumer.get("/users/" + Uri.encode(userId) + "/location_info.json", listener, errorListener(_listener));
	}

	/**
	 * Hands the listener the server's error, or the internet error when there was no answer.
	 */
	private ErrorListener errorListener(final RestConsumerListener _listener) {
		return new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// manageTokenError sees every failure before the caller hears of it.
				manageTokenError(error);
				RestError restError;
				if (error.networkResponse != null) {
					// The body is decoded with the platform's default charset and parsed by
					// RestUtils. networkResponse is null when no HTTP answer came back, such as on
					// a timeout or with no connection.
					restError = RestUtils.parseError(new String(error.networkResponse.data));
					Logger.d(LOG_TAG, "Error Response Code : " + error.networkResponse.statusCode
							+ " Error Response : " + restError.getErrorDescription());
				} else {
					Logger.d(LOG_TAG, "Error Response : Connection Failed!");
					restError = RestUtils.getInternetError();
				}
				_listener.responseError(restError);
			}
		};
	}
}
