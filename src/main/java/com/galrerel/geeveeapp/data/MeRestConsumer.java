/*
 * Wraps the user's REST endpoints for location and weather, friends, privacy settings, muting, the
 * roster, the profile, the push token, tracking and pull notifications. Every method except
 * sendTrackingInfo follows the same pattern. If isValidToken fails, it calls refreshToken with a
 * listener that re-runs the same method with the same arguments on success and passes any error
 * on. Otherwise it builds a Volley success listener and error listener and sends the request
 * through HttpRestConsumer. Success handlers usually call processMetadata, parse the JSON, write
 * results to database helpers, content providers or Settings, and then report. Results go to the
 * listener passed to the call, or to mListener for methods that take none.
 */
package com.galrerel.geeveeapp.data;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.data.http.HttpRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.PrivacySettingsHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.db.model.FriendsSuggestions;
import com.galrerel.geeveeapp.db.model.LocationInfo;
import com.galrerel.geeveeapp.db.model.LocationInfo.Temp;
import com.galrerel.geeveeapp.db.model.LocationInfo.Weather;
import com.galrerel.geeveeapp.db.model.PrivacySettings;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.utils.AsyncContactAutomation;
import com.galrerel.geeveeapp.utils.AsyncContactsDisplay;
import com.galrerel.geeveeapp.utils.AsyncContactsMatcher;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.RestUtils.RestError;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.xmpp.AsyncRosterTask;
import com.galrerel.geeveeapp.xmpp.MessagesManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses members it does not declare, so they are inherited: mContext, mListener, cache_expires,
 * isValidToken, refreshToken, processMetadata and manageTokenError.
 */
public class MeRestConsumer extends BaseRestConsumer {

	public static final String APPS = "apps";
	public static final String EDUCATION = "education";
	public static final String JOB = "job";
	public static final String GAMES = "games";

	public static final String GOOGLEPLUS_ID = "googleplus_id";
	public static final String FACEBOOK_ID = "facebook_id";

	public static final String GENDER = "gender";
	public static final String GALREREL_ID = "galrerel_id";
	public static final String NICKNAME = "nickname";
	public static final String PASSWORD = "password";
	public static final String EMAIL = "email";
	public static final String DOB = "dob";

	public static final String LAST_NAME = "last_name";

	public static final String FIRST_NAME = "first_name";

	public static final String PHONE_NUMBER = "phone_number";
	public static final String COUNTRY = "country";

	public static final String LOCATION = "location";

	public static final String HOBBIES = "hobbies";

	/**
	 * sendTrackingInfo wraps every tracking payload in an object whose tracking_key is the fixed
	 * PARAMSTRACKINGINFO_OBJECT value and whose tracking_data holds the reworked payload text.
	 */
	public static final String PARAMSTRACKINGINFO_TRAKING_KEY = "tracking_key";
	public static final String PARAMSTRACKINGINFO_TRAKING_DATA = "tracking_data";
	public static final String PARAMSTRACKINGINFO_OBJECT = "GVS_Object";

	/**
	 * The listener stored in mListener receives results or errors from getRoster, getMUC,
	 * pushGCMToken, sendTrackingInfo and getPullNotifications; every other method reports to the
	 * listener passed to that call.
	 */
	public MeRestConsumer(Context context, RestConsumerListener listener) {
		super(context, listener);
		mListener = listener;

	}

	/**
	 * Fetches the user's location and weather, stores it against the current account, and hands
	 * the built LocationInfo to _listener. The request is sent only on a call where isValidToken
	 * returned true.
	 */
	public void getLocationInfo(final RestConsumerListener _listener) {

		if (!isValidToken()) {
			// Retry wrapper: a successful refresh re-enters this method, which checks the token
			// again before sending; a failed refresh goes straight to the caller's error callback.
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					getLocationInfo(_listener);
				}

				@Override
				public void responseError(RestError error) {

					_listener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {
						Logger.d("Success Response: " + response.toString());
						try {
							// cache_expires, read a few lines down, is taken only after
							// processMetadata has handled this response.
							processMetadata(response);

							// If status is anything but success, no callback fires. A missing
							// status or a missing required key throws JSONException, which is
							// printed and also leaves _listener uncalled.
							if (response.getString("status").equalsIgnoreCase("success")) {

								final JSONObject data = response.getJSONObject("data");

								final LocationInfo locationInfo = new LocationInfo();
								locationInfo.setCountry(data.getString("country"));
								locationInfo.setCountry_name(data.getString("country_name"));
								// place and timezone_offset are optional and default to empty
								// strings, while country, country_name and sunlight are required.
								locationInfo.setPlace(data.optString("place", ""));
								locationInfo.setSunlight(data.getBoolean("sunlight"));
								locationInfo.setExpirationDate(cache_expires);
								locationInfo.setTimezone_offset(data.optString("timezone_offset", ""));

								final JSONObject weather = data.getJSONObject("weather");
								if (weather != null) {

									// Weather and Temp are inner classes, so each is created
									// through the locationInfo instance it belongs to.
									Weather w = locationInfo.new Weather();
									w.setBackground_img(weather.getString("background_img"));
									w.setBackground_img_url(weather.getString("background_img_url"));

									w.setIcon_img(weather.getString("icon_img"));
									w.setIcon_img_url(weather.getString("icon_img_url"));


									Temp temp = locationInfo.new Temp();
									final JSONObject tempJson = weather.getJSONObject("temp");
									// Temperatures are kept as the strings the server sends, not
									// parsed to numbers.
									temp.setCelcius(tempJson.getString("celcius"));
									temp.setFahrenheit(tempJson.getString("fahrenheit"));
									w.setTemp(temp);

									locationInfo.setWeather(w);
								}

								// A positive weather id means a row already exists and is updated
								// in place. Zero or below means a new weather row is inserted and
								// its id is linked to the account's user id. With no account
								// nothing is saved, but the result is still returned.
								Account account = AccountHelper.getHelper(mContext).getAccount();
								if (account != null) {

									if (account.getWeatherId() > 0)
										WeatherHelper.getHelper(mContext).updateWeather(locationInfo, account.getWeatherId());
									else {

										final long weatherid = WeatherHelper.getHelper(mContext).addWeather(locationInfo);
										AccountHelper.getHelper(mContext).insertWheather(account.getUser_id(), weatherid);

									}

								}



								_listener.responseSuccess(locationInfo);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					if (error.networkResponse != null) {
						// new String(byte[]) decodes the error body with the platform default
						// charset before RestUtils.parseError reads it.
						RestError restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
						_listener.responseError(restError);
					} else {
						Logger.d("Error Response : Connection Failed!");
						_listener.responseError(RestUtils.getInternetError());
					}

				}
			};

			HttpRestConsumer.get("/me/location_info.json", listener, errorListener);

		}

	}

	/**
	 * Lists the friends shared with user_id as FriendInfo objects, each filled by
	 * FriendInfo.parseJson from one array element.
	 */
	public void getFriendsInCommon(final RestConsumerListener _listener, final String user_id) {

		if (!isValidToken()) {
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					getFriendsInCommon(_listener, user_id);
				}

				@Override
				public void responseError(RestError error) {

					_listener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {
						Logger.d("Success Response: " + response.toString());
						try {
							processMetadata(response);

							if (response.getString("status").equalsIgnoreCase("success")) {

								final JSONArray data = response.getJSONArray("data");

								int length = data.length();

								ArrayList<FriendInfo> list = new ArrayList<>();

								for (int i = 0; i < length; i++) {

									// optJSONObject returns null for entries that are not objects,
									// so such entries are skipped rather than failing the whole
									// list. An empty data array yields an empty list.
									final JSONObject object = data.optJSONObject(i);
									if (object != null) {
										FriendInfo friendInfo = new FriendInfo();
										friendInfo.parseJson(object);
										list.add(friendInfo);
									}
								}

								_listener.responseSuccess(list);

								return;
							}

						} catch (Exception e) {

							// Unlike getLocationInfo, a parse failure here is reported to the
							// caller as an empty RestError.
							_listener.responseError(new RestError());
							e.printStackTrace();
						}

					}

				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					RestError restError = null;
					if (error.networkResponse != null) {
						restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
					} else {
						Logger.d("Error Response : Connection Failed!");
						restError = RestUtils.getInternetError();
					}
					_listener.responseError(restError);

				}
			};

			// The filter limits each returned person to user_id and pictures. It is the only query
			// part, so it starts with a question mark.
			final String fieldsFilter = "?fields=user_id,pictures";

			// 60 * 1000 gives 60000, passed as a fourth argument that most GET calls in this class
			// omit. Example: user_id 42 gives
			// /me/friends/in_common.json/42?fields=user_id,pictures.
			HttpRestConsumer.get("/me/friends/in_common.json/" + user_id + fieldsFilter, listener, errorListener, 60 * 1000);

		}

	}

	/**
	 * Downloads the privacy settings and saves them locally. It then copies the online-presence
	 * and read-receipt flags into the chat preferences and returns the PrivacySettings to
	 * _listener.
	 */
	public void getPrivacySettings(final RestConsumerListener _listener) {

		if (!isValidToken()) {
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					getPrivacySettings(_listener);
				}

				@Override
				public void responseError(RestError error) {

					_listener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {
						Logger.d("Success Response: " + response.toString());
						try {
							processMetadata(response);

							if (response.getString("status").equalsIgnoreCase("success")) {

								final JSONObject data = response.getJSONObject("data");

								PrivacySettings p = new PrivacySettings();

								// Every key read here is required. A single missing or non-boolean
								// value throws, the exception is printed, and neither storage nor
								// the callback happens.
								p.setAllow_friend_preview(data.getBoolean("allow_friend_preview"));
								p.setAllow_group_message_preview(data.getBoolean("allow_group_message_preview"));
								p.setAllow_message_preview(data.getBoolean("allow_message_preview"));
								p.setAllow_push_notifications(data.getBoolean("allow_push_notifications"));
								p.setAllow_push_sounds(data.getBoolean("allow_push_sounds"));
								p.setAllow_push_vibration(data.getBoolean("allow_push_vibration"));

								p.setChat_show_me_when_online(data.getBoolean("chat_show_me_when_online"));
								p.setChat_show_read_receipt(data.getBoolean("chat_show_read_receipt"));

								p.setDob_show_year(data.getBoolean("dob_show_year"));

								p.setFind_me_by_email(data.getBoolean("find_me_by_email"));
								p.setFind_me_by_name(data.getBoolean("find_me_by_name"));
								p.setFind_me_by_phone_number(data.getBoolean("find_me_by_phone_number"));

								// location_show is the only string setting; all the others are
								// booleans.
								p.setLocation_show(data.getString("location_show"));

								p.setOnly_allow_calls_over_wifi(data.getBoolean("only_allow_calls_over_wifi"));

								p.setOnly_download_media_on_click(data.getBoolean("only_download_media_on_click"));

								p.setProfile_show_extended(data.getBoolean("profile_show_extended"));

								p.setProfile_show_gender(data.getBoolean("profile_show_gender"));

								p.setProfile_show_hometown(data.getBoolean("profile_show_hometown"));
								p.setProfile_show_mutual_friends(data.getBoolean("profile_show_mutual_friends"));




								// Chooses update or insert by hasPrivacySettings, so a repeat
								// fetch updates the row the first fetch added.
								if (PrivacySettingsHelper.getHelper(mContext).hasPrivacySettings()) {

									PrivacySettingsHelper.getHelper(mContext).updatePrivacySettings(p);

								} else
									PrivacySettingsHelper.getHelper(mContext).addPrivacySettings(p);

								// The same two flags are copied into the chat preferences here and
								// in sendPrivacySettings, so after either call the preferences
								// match the stored settings.
								Settings.getChatPrefs().setSendPresence(p.isChat_show_me_when_online());
								Settings.getChatPrefs().setReceiptEnabled(p.isChat_show_read_receipt());

								_listener.responseSuccess(p);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					if (error.networkResponse != null) {
						RestError restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
						_listener.responseError(restError);
					} else {
						Logger.d("Error Response : Connection Failed!");
						_listener.responseError(RestUtils.getInternetError());
					}

				}
			};

			HttpRestConsumer.get("/me/privacy_settings.json", listener, errorListener);

		}

	}

	/**
	 * Posts the given settings. The chat preferences and the local settings row change only after
	 * the server answers with status success, and then p is returned.
	 */
	public void sendPrivacySettings(final RestConsumerListener _listener, final PrivacySettings p) {

		if (!isValidToken()) {
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					sendPrivacySettings(_listener, p);
				}

				@Override
				public void responseError(RestError error) {

					_listener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {
						Logger.d("Success Response: " + response.toString());
						processMetadata(response);

						// optString with a default makes a missing status count as failure instead
						// of throwing. Any status other than success is reported as the generic
						// internet error, not a parsed one.
						String status = response.optString("status", "");

						if (status.equalsIgnoreCase("success")) {

							Settings.getChatPrefs().setSendPresence(p.isChat_show_me_when_online());
							Settings.getChatPrefs().setReceiptEnabled(p.isChat_show_read_receipt());

							// The local row is updated here, never inserted; only
							// getPrivacySettings inserts one, when hasPrivacySettings is false.
							PrivacySettingsHelper.getHelper(mContext).updatePrivacySettings(p);
							_listener.responseSuccess(p);

						} else {
							_listener.responseError(RestUtils.getInternetError());
						}

						
					}

				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					RestError restError = null;
					if (error.networkResponse != null) {
						restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
					} else {
						Logger.d("Error Response : Connection Failed!");
						restError = RestUtils.getInternetError();
					}
					_listener.responseError(restError);

				}
			};

			// The body uses the same keys getPrivacySettings reads, plus direct_call_country and
			// direct_call_region, which are always sent as empty strings.
			JSONObject jsonParams = null;

			try {

				jsonParams = new JSONObject();
				jsonParams.put("allow_friend_preview", p.isAllow_friend_preview());
				jsonParams.put("allow_group_message_preview", p.isAllow_group_message_preview());
				jsonParams.put("allow_message_preview", p.isAllow_message_preview());
				jsonParams.put("allow_push_notifications", p.isAllow_push_notifications());
				jsonParams.put("allow_push_sounds", p.isAllow_push_sounds());
				jsonParams.put("allow_push_vibration", p.isAllow_push_vibration());

				jsonParams.put("chat_show_me_when_online", p.isChat_show_me_when_online());
				jsonParams.put("chat_show_read_receipt", p.isChat_show_read_receipt());

				jsonParams.put("direct_call_country", "");
				jsonParams.put("direct_call_region", "");

				jsonParams.put("dob_show_year", p.isDob_show_year());

				jsonParams.put("find_me_by_email", p.isFind_me_by_email());
				jsonParams.put("find_me_by_name", p.isFind_me_by_name());
				jsonParams.put("find_me_by_phone_number", p.isFind_me_by_phone_number());

				jsonParams.put("location_show", p.getLocation_show());

				jsonParams.put("only_allow_calls_over_wifi", p.isOnly_allow_calls_over_wifi());

				jsonParams.put("only_download_media_on_click", p.isOnly_download_media_on_click());

				jsonParams.put("profile_show_extended", p.isProfile_show_extended());

				jsonParams.put("profile_show_gender", p.isProfile_show_gender());

				jsonParams.put("profile_show_hometown", p.isProfile_show_hometown());
				jsonParams.put("profile_show_mutual_friends", p.isProfile_show_mutual_friends());

			} catch (Exception e) {

			}
			HttpRestConsumer.post("/me/privacy_settings.json", jsonParams, listener, errorListener);

		}

	}

	/**
	 * Fetches one page of suggested friends. It returns a FriendsSuggestions holding the people
	 * list and whether this page is the last.
	 */
	public void getFriendsSuggestions(final int page, final int page_size, final RestConsumerListener _listener) {

		if (!isValidToken()) {
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					getFriendsSuggestions(page, page_size, _listener);
				}

				@Override
				public void responseError(RestError error) {

					_listener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {
						Logger.d("Success Response: " + response.toString());
						try {
							processMetadata(response);

							if (response.getString("status").equalsIgnoreCase("success")) {

								final JSONObject data = response.getJSONObject("data");

								JSONArray people = data.getJSONArray("people");
								// Two keys may mark the last page: is_last_page counts only when
								// it equals 1, and last_page, read second, overrides it when
								// present. Example: is_last_page 1 with last_page false gives
								// false, and is_last_page 0 alone gives false.
								boolean last_page = false;

								if (data.has("is_last_page")){
									if(data.getInt("is_last_page") == 1)
										last_page = true;
								}
								if (data.has("last_page")){
									last_page = data.getBoolean("last_page");
								}


								int length = people.length();

								FriendsSuggestions friends = new FriendsSuggestions();

								ArrayList<FriendInfo> list = new ArrayList<>();

								for (int i = 0; i < length; i++) {

									// Unlike getFriendsInCommon, getJSONObject throws on a
									// non-object entry. Such an entry aborts the whole page, the
									// exception is printed, and no callback fires.
									final JSONObject object = people.getJSONObject(i);
									final FriendInfo friendInfo = new FriendInfo();
									friendInfo.parseJson(object);
									list.add(friendInfo);
								}
								friends.setLast_page(last_page);
								friends.setPeople(list);
								_listener.responseSuccess(friends);

								return;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);

					if (error.networkResponse != null) {
						RestError restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
					} else {
						Logger.d("Error Response : Connection Failed!");
						RestUtils.getInternetError();
					}
					_listener.responseError(new RestError());

				}
			};

            // The values are joined in as given: page 2 with page_size 20 gives
            // ?page=2&page_size=20 followed by this filter, which starts with an ampersand because
            // it comes after the paging parameters.
            final String fieldsFilter = "&fields=first_name,last_name,galrerel_id,user_id,pictures,in_common";
			HttpRestConsumer.get("/me/friends/suggestions.json?page="+page+"&page_size="+page_size+fieldsFilter, listener, errorListener);

		}

	}

	/**
	 * Posts the muted flag for userId. On any success response it sets the mute column on that
	 * friend's contact rows and on the chat rows for the friend's XMPP address, then reports true.
	 */
	public void getMutingFriend(final String userId, final boolean muted, final RestConsumerListener _listener) {

		if (!isValidToken()) {
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					getMutingFriend(userId, muted, _listener);
				}

				@Override
				public void responseError(RestError error) {

					_listener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					// No status field is checked, so any response Volley delivers as a success
					// updates local state.
					processMetadata(response);

					ContentValues cv = new ContentValues();
					cv.put("mute", muted);
					// Contacts are matched by plain user_id and chats by userId plus
					// XMPPAdapter.BARE_ADDRESS, so both lists reflect the new mute state.
					mContext.getContentResolver().update(ContactProvider.CONTENT_URI_CONTACTS, cv,
							"user_id=?", new String[] { String.valueOf(userId) });

					// After clear, mute is the only value carried into the chats update.
					cv.clear();

					cv.put("mute", muted);
					mContext.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv,
							"xmpp_user=?", new String[] { userId + XMPPAdapter.BARE_ADDRESS });

					_listener.responseSuccess(true);

				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					if (error.networkResponse != null) {
						RestError restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
						_listener.responseError(restError);
					} else {
						_listener.responseError(RestUtils.getInternetError());
						Logger.d("Error Response : Connection Failed!");
					}

				}
			};

			JSONObject jsonParams = null;
			try {
				jsonParams = new JSONObject();
				jsonParams.put("muted", muted);

			} catch (Exception e) {

			}
			// Example: userId 42 with muted true posts {"muted":true} to
			// /me/friends/muting.json/42.
			HttpRestConsumer.post("/me/friends/muting.json/" + userId, jsonParams, listener, errorListener);

		}

	}

	/**
	 * Fetches the roster and passes the raw response JSON to mListener without parsing it here.
	 * Failures also go to mListener as a RestError.
	 */
	public void getRoster() {

		if (!isValidToken()) {
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					getRoster();
				}

				@Override
				public void responseError(RestError error) {

					mListener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					processMetadata(response);

					mListener.responseSuccess(response);
				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);

					RestError restError = null;
					if (error.networkResponse != null) {
						restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
					} else {
						Logger.d("Error Response : Connection Failed!");
						restError = RestUtils.getInternetError();
					}
					mListener.responseError(restError);

				}
			};

			HttpRestConsumer.get("/me/roster", listener, errorListener);

		}

	}

	/**
	 * Same flow as getRoster for one group chat: muc_id is appended to /me/roster/muc/, and the
	 * raw JSON goes to mListener.
	 */
	public void getMUC(final String muc_id) {

		if (!isValidToken()) {
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					getMUC(muc_id);
				}

				@Override
				public void responseError(RestError error) {

					mListener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					processMetadata(response);

					mListener.responseSuccess(response);
				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					RestError restError = null;
					if (error.networkResponse != null) {
						restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
					} else {
						Logger.d("Error Response : Connection Failed!");
						restError = RestUtils.getInternetError();
					}
					mListener.responseError(restError);

				}
			};

			HttpRestConsumer.get("/me/roster/muc/" + muc_id, listener, errorListener);

		}

	}

	/**
	 * Deletes the account on the server with a null body. It reports true only when status is
	 * success, and any other status gives an empty RestError. processMetadata is not called, and a
	 * response without status throws inside the try and produces no callback.
	 */
	public void deleteAccount(final RestConsumerListener _listener) {

		if (!isValidToken()) {
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					deleteAccount(_listener);
				}

				@Override
				public void responseError(RestError error) {

					_listener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					try {

						if (response.getString("status").equalsIgnoreCase("success")) {
							_listener.responseSuccess(true);
						} else
							_listener.responseError(new RestError());

					} catch (Exception e) {

					}
				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// manageTokenError runs here only when the failure carries an HTTP response; a
					// connection failure skips it.
					if (error.networkResponse != null) {
						manageTokenError(error);
						RestError restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
						_listener.responseError(restError);
					} else {
						_listener.responseError(RestUtils.getInternetError());
						Logger.d("Error Response : Connection Failed!");
					}

				}
			};

			HttpRestConsumer.delete("/me.json", null, listener, errorListener);

		}

	}


	/**
	 * Uploads the profile fields as a multipart request together with the file at filePath,
	 * passing 1000 * 60 (60000) as the extra argument. Any success response is reported as true
	 * without checking status.
	 */
	public void updateUserInfo(final RestConsumerListener _listener, final JSONObject jsonParams, final String filePath ) {

		if (!isValidToken()) {
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					updateUserInfo(_listener, jsonParams, filePath);
				}

				@Override
				public void responseError(RestError error) {

					_listener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					processMetadata(response);

					_listener.responseSuccess(true);
				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					if (error.networkResponse != null) {

						RestError restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
						_listener.responseError(restError);

					} else {
						_listener.responseError(RestUtils.getInternetError());
						Logger.d("Error Response : Connection Failed!");
					}

				}
			};
			HttpRestConsumer.postMultipart("/me/profile", jsonParams, listener, errorListener, filePath, 1000 * 60);

		}

	}

	/**
	 * Registers the push token by posting {"token": token}. The raw response goes to mListener,
	 * and unlike most methods here, processMetadata is not called.
	 */
	public void pushGCMToken(final String token) {

		if (!isValidToken()) {
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					pushGCMToken(token);
				}

				@Override
				public void responseError(RestError error) {

					mListener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					mListener.responseSuccess(response);
				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					RestError restError = null;
					if (error.networkResponse != null) {
						restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
					} else {
						Logger.d("Error Response : Connection Failed!");
						restError = RestUtils.getInternetError();
					}
					mListener.responseError(restError);

				}
			};

			JSONObject o = new JSONObject();
			try {
				o.put("token", token);
			} catch (JSONException e) {
			}

			HttpRestConsumer.post("/push_notifications/token.json ", o, listener, errorListener);

		}

	}

	/**
	 * Posts the location string as {"location": location}. On success the caller is told true
	 * before processMetadata runs, so that processing happens only after the callback returns.
	 */
	public void postLocation(final String location, final RestConsumerListener _listener) {

		if (!isValidToken()) {
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					postLocation(location, _listener);
				}

				@Override
				public void responseError(RestError error) {

					_listener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					_listener.responseSuccess(true);

					processMetadata(response);
				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					if (error.networkResponse != null) {
						RestError restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
						_listener.responseError(restError);
					} else {
						_listener.responseError(RestUtils.getInternetError());
						Logger.d("Error Response : Connection Failed!");
					}

				}
			};

			JSONObject jsonParams = null;
			try {
				jsonParams = new JSONObject();
				jsonParams.put("location", location);
			} catch (Exception e) {

			}
			HttpRestConsumer.post("/me/location.json", jsonParams, listener, errorListener);

		}

	}

	/**
	 * Sends tracking data without checking or refreshing the token and without calling
	 * manageTokenError. A success status reports true and any other status reports false, both
	 * through mListener.responseSuccess; only request failures reach responseError.
	 */
	public void sendTrackingInfo(JSONObject data) {

		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				if (response != null) {
					Logger.d("Success Response: " + response.toString());
					if (response.optString("status").equalsIgnoreCase("success")) {
						mListener.responseSuccess(true);
					} else
						mListener.responseSuccess(false);

				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				RestError restError = null;
				if (error.networkResponse != null) {
					restError = RestUtils.parseError(new String(error.networkResponse.data));
					Logger.d("Error Response Code : " + error.networkResponse.statusCode
							+ " Error Response : " + restError.getErrorDescription());
				} else {
					Logger.d("Error Response : Connection Failed!");
					restError = RestUtils.getInternetError();
				}
				mListener.responseError(restError);

			}
		};

		JSONObject jsonParams = null;
		try {
			// Unquote arrays that were serialized as quoted strings
			String gvs_object = data.toString().replace("\\\"[", "[");
			// The replacements work on the whole text. For example, the serialized member
			// "k":"\"[1,2]\"" first loses the escaped quote before the opening bracket and then
			// the one after the closing bracket, leaving "k":"[1,2]". Any escaped quote next to a
			// bracket is dropped the same way.
			gvs_object = gvs_object.toString().replace("]\\\"", "]");
			jsonParams = new JSONObject();
			jsonParams.put(PARAMSTRACKINGINFO_TRAKING_KEY, PARAMSTRACKINGINFO_OBJECT);
			// tracking_data is sent as one string holding the reworked JSON text, not as a nested
			// object.
			jsonParams.put(PARAMSTRACKINGINFO_TRAKING_DATA, gvs_object);
		} catch (Exception e) {

		}

		HttpRestConsumer.post("/me/tracking_data.json", jsonParams, listener, errorListener);

	}

	/**
	 * Polls for pending device data. Offline messages go to MessagesManager, and timestamp changes
	 * start country and roster refresh work. App version limits are saved to Settings, and a
	 * server-reported expired user token starts a token refresh.
	 */
	public void getPullNotifications() {

		if (!isValidToken()) {
			RestConsumerListener listener = new RestConsumerListener() {

				@Override
				public void responseSuccess(Object result) {
					getPullNotifications();
				}

				@Override
				public void responseError(RestError error) {

					mListener.responseError(error);

				}
			};
			refreshToken(listener);
		} else {

			Listener<JSONObject> listener = new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					processMetadata(response);
					Logger.d("PULL_NOTIFICATION", response.toString());

					try {
						JSONObject data = response.getJSONObject("data");
						// user_token_expired is read first but acted on only at the end. A
						// JSONException anywhere in between skips the refresh.
						boolean isTokenExpired = data.getBoolean("user_token_expired");

						JSONArray mMessagesArray = data.getJSONArray("offline_messages");

						if (mMessagesArray != null) {
							for (int i = 0; i < mMessagesArray.length(); i++) {
								// Each offline message is cast to a String and passed to
								// MessagesManager.ParseExternalMessage in array order.
								MessagesManager.ParseExternalMessage((String)mMessagesArray.get(i));
							}
						}

						JSONObject mTimeStampsObject = data.getJSONObject("timestamps");

						if (mTimeStampsObject != null) {

							long mCountriesTimeStamp = mTimeStampsObject.optLong("countries", 0);
							long mRosterTimeStamp = mTimeStampsObject.optLong("roster", 0);

							long tsc = Settings.getAppPrefs().getCountriesTimestamp();

							long tsro = Settings.getAppPrefs().getRosterTimestamp();

							// A stored countries timestamp of 0 means none is recorded yet, so the
							// server value is saved without a download. Otherwise a different
							// value starts getCountries unless CountriesRestConsumer.isRunning is
							// set. Example: stored 0 and server 500 stores 500; stored 400 and
							// server 500 fetches with 500 and leaves the stored value unchanged
							// here.
							if (tsc == 0) {
								Settings.getAppPrefs().setCountriesTimestamp(mCountriesTimeStamp);
							} else if (tsc != mCountriesTimeStamp) {
								if (!CountriesRestConsumer.isRunning.get())
									new CountriesRestConsumer(mContext, null).getCountries(mCountriesTimeStamp);
							}


							// Any roster difference, including a stored 0, clears the roster-run
							// flag. It then queues the roster task, contact automation (only if
							// not yet run), matching and display, in that order, on the shared
							// SerialExecutor instance. The new roster timestamp is handed to
							// AsyncRosterTask rather than stored here.
							if (tsro != mRosterTimeStamp) {

								Settings.getAppPrefs().setRosterRunned(false);
								SerialExecutor.getInstance().execute(new AsyncRosterTask(GalreRelApplication.appContext, mRosterTimeStamp));
								if (!Settings.getAppPrefs().isAutomationRunned())
									SerialExecutor.getInstance().execute(new AsyncContactAutomation(GalreRelApplication.appContext));
								SerialExecutor.getInstance().execute(new AsyncContactsMatcher(GalreRelApplication.appContext));
								SerialExecutor.getInstance().execute(new AsyncContactsDisplay(GalreRelApplication.appContext));
							}
							// Version limits are read only inside the timestamps block. When
							// apps_versioning is present, its android object and both version
							// strings are required.
							JSONObject apps_versioning = data.optJSONObject("apps_versioning");
							if (apps_versioning != null) {
								JSONObject android = apps_versioning.getJSONObject("android");
								String market_version = android.getString("market_version");
								String min_version = android.getString("min_version");

								Settings.getAppPrefs().setMinVersion(min_version);
								Settings.getAppPrefs().setMarketVersion(market_version);
							}
						}

						// The refresh starts with a null listener, so no retry of this poll is
						// attached to it.
						if (isTokenExpired)
							refreshToken(null);

					} catch (JSONException e) {

						Logger.d(e.getMessage());
					}

				}
			};

			ErrorListener errorListener = new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					manageTokenError(error);
					if (error.networkResponse != null) {
						RestError restError = RestUtils.parseError(new String(error.networkResponse.data));
						Logger.d("Error Response Code : " + error.networkResponse.statusCode
								+ " Error Response : " + restError.getErrorDescription());
						mListener.responseError(restError);
					} else {

						mListener.responseError(RestUtils.getInternetError());
						Logger.d("Error Response : Connection Failed!");
					}

				}
			};

			HttpRestConsumer.get("/me/device/pull_notifications.json?htmlentities=false", listener, errorListener);

		}

	}
}
