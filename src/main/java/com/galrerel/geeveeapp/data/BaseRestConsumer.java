/*
 * Shared base for the REST consumers, handling access-token lifetime, token refresh and the
 * "metadata" block the server attaches to replies. Subclasses call isValidToken before a request,
 * call refreshToken and retry when it fails, call manageTokenError from error listeners so a 401
 * forces the next refresh, and call processMetadata from success listeners. Metadata can open a
 * device-change screen or reset push registration. It can also set cache_expires, turn on debug
 * mode, mark the app or account blocked and restart the main activity, or resynchronise the stored
 * Account from the server.
 */
package com.galrerel.geeveeapp.data;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.data.http.HttpRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.gcm.GcmManager;
import com.galrerel.geeveeapp.ui.blockingapp.ChangeDevice;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.utils.AsyncClientDebug;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseRestConsumer {

    protected Context mContext;
    protected RestConsumerListener mListener;
    /**
     * Holds local time from metadata client_cache.expiration_date; it stays 0 until a reply
     * supplies one.
     */
    protected long cache_expires = 0;

    /**
     * This is the only synchronized access to mListener; the constructor and the readers do not
     * lock.
     */
    public synchronized void setmListener(RestConsumerListener listener) {
        mListener = listener;
    }

    public BaseRestConsumer(Context context, RestConsumerListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * Logs in again with the stored user id and password and saves the returned access token and
     * its expiry; _listener may be null and then nothing is notified.
     */
    protected void refreshToken(final RestConsumerListener _listener) {

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.d("T Refresh");
                try {
                    JSONObject jo = response.getJSONObject("data");

                    Settings.getAppPrefs().setAccessToken(jo.getString("access_token"));
                    // The server expiry is converted to local time; storing it is what makes
                    // isValidToken pass on the retry.
                    Settings.getAppPrefs().setAccessTokenExpireDate(TimeUtils.getLocalTimeFromGMT(jo.getString("expiration_date")));

                } catch (Exception e) {
                    Logger.d(e.toString());
                    if (_listener != null) {
                        _listener.responseError(null);
                    }
                    // Returning here keeps a failed parse from also reporting success.
                    return;
                }

                if (_listener != null) {
                    _listener.responseSuccess(null);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (_listener != null) {
                    _listener.responseError(null);
                }
            }
        };

        JSONObject jsonParams = null;
        // The stored account is used without a null check, so an account must already exist before
        // any refresh.
        Account account = AccountHelper.getHelper(mContext).getAccount();
        String userId = String.valueOf(account.getUser_id());
        String password = account.getPassword();

        try {
            jsonParams = new JSONObject();
            jsonParams.put("id", userId);
            jsonParams.put("password", password);
        } catch (Exception e) { }

        HttpRestConsumer.post("/users/login", jsonParams, listener, errorListener);
    }

    /**
     * An expiry of 0, as set by manageTokenError, always makes this false and forces a refresh.
     */
    protected boolean isValidToken() {

        long expireDate = Settings.getAppPrefs().getAccessTokenExpireDate();
        return (System.currentTimeMillis() < expireDate);
    }

    protected void processMetadata(JSONObject response) {
        try {
            // optJSONObject yields null when metadata is absent, and then every step below is
            // skipped.
            JSONObject jo = response.optJSONObject("metadata");

            if (jo != null) {
                Logger.d("Metadata: " + jo.toString());
                if (jo.has("installation_id")) {
                    String instalationId = jo.optString("installation_id");
                    String id = Settings.getAppPrefs().getInstallationId();
                    // The comparison runs only when both ids are present; a case-insensitive
                    // mismatch with the stored installation id opens the ChangeDevice screen.
                    if ((id != null && instalationId != null) && (!id.equalsIgnoreCase(instalationId))) {
                        ChangeDevice modal = new ChangeDevice();
                        modal.showScreen(mContext);
                    }
                }

                if (jo.has("refresh_push_token")) {
                    // Resets the stored registration id before asking GcmManager to check and
                    // register again.
                    GcmManager.getInstance(GalreRelApplication.appContext).setRegistrationId(GalreRelApplication.appContext, "");
                    GcmManager.getInstance(GalreRelApplication.appContext).checkAndRegisterGCM();
                }

                if (jo.has("client_cache")) {
                    JSONObject cache = jo.getJSONObject("client_cache");
                    String date = cache.getString("expiration_date");
                    cache_expires = TimeUtils.getLocalTimeFromGMT_ONLY_FOR_CLIENT_CACHE(date);
                }

                if (jo.has("client_debug_id")) {
                    String clientDebugId = jo.getString("client_debug_id");
                    Settings.getAppPrefs().setClientDebugId(clientDebugId);
                    Settings.getAppPrefs().setDebugMode(true);

                    // The debug upload runs on the shared SerialExecutor, so it queues behind
                    // other serial work.
                    SerialExecutor.getInstance().execute(new AsyncClientDebug(mContext));
                }

                // Both block flags are cleared on every reply carrying metadata, so the blocked
                // state lasts only while the server keeps sending block commands.
                Settings.getAppPrefs().setAppBlocked(false);
                Settings.getAppPrefs().setAccountBlocked(false);

                if (jo.has("commands")) {
                    JSONArray commands = jo.optJSONArray("commands");
                    if (commands != null) {
                        if (commands.length() > 0) {
                            // Commands run in array order and actions are compared
                            // case-insensitively; unknown actions are ignored, and when several
                            // block commands arrive, the last one's message is the one kept.
                            for (int i = 0; i < commands.length(); i++) {
                                JSONObject command = commands.getJSONObject(i);
                                if (command != null) {
                                    String action = command.optString("action", "");
                                    if (action.equalsIgnoreCase("block_app")) {
                                        JSONObject arg = command.optJSONObject("arguments");
                                        String message = null;
                                        if (arg != null)
                                            message = arg.optString("display_message", null);

                                        Settings.getAppPrefs().setAppBlocked(true);
                                        Settings.getAppPrefs().setBlockedMessage(message);
                                        closeAllActivities();

                                    } else if (action.equalsIgnoreCase("block_account")) {
                                        JSONObject arg = command.optJSONObject("arguments");
                                        String message = null;
                                        if (arg != null)
                                            message = arg.optString("display_message", null);

                                        Settings.getAppPrefs().setAccountBlocked(true);
                                        Settings.getAppPrefs().setBlockedMessage(message);
                                        closeAllActivities();
                                    } else if (action.equalsIgnoreCase("sincronize")) {
                                        sinchronize();
                                    }
                                }
                            }

                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void manageTokenError(VolleyError error) {
        // Only a 401 reply clears the expiry; other errors and connection failures leave the token
        // as it is.
        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
            Settings.getAppPrefs().setAccessTokenExpireDate(0);
        }
    }

    /**
     * Fetches the account from the server using the stored password and rewrites the local Account
     * on success; errors are ignored.
     */
    private void sinchronize() {
        final Account account = AccountHelper.getHelper(mContext).getAccount();
        new RegistrationRestConsumer(null,
                new RestConsumerListener() {
                    @Override
                    public void responseSuccess(Object response) {
                        try {
                            // The response is cast to JSONObject, and its data object is parsed;
                            // any failure is only logged.
                            parseExistentAccount(((JSONObject) response).getJSONObject("data"), account.getPassword());
                        } catch (Exception e) {
                            Logger.d("Sinchronize account", e.getMessage());
                        }
                    }

                    @Override
                    public void responseError(RestUtils.RestError error) {

                    }
                }
        ).me(account.getPassword());
    }

    /**
     * Required fields are read with get* and throw JSONException when absent, while last_location,
     * privacy_flags and social_networks are optional; country is upper-cased before storing.
     */
    private void parseExistentAccount(JSONObject json, String password) throws JSONException {
        Account account = new Account(
                json.getLong("pin"),
                json.getString("ani"),
                json.getString("galrerel_id"),
                json.getLong("user_id"),
                json.getString("user_hash_id"),
                password,
                json.getString("country").toUpperCase(),
                json.getString("email"),
                json.optInt("privacy_flags")
        );
        String last_location = json.optString("last_location");
        account.setGeo_location(last_location);

        JSONArray socialnetworks = json.optJSONArray("social_networks");
        if (socialnetworks != null && socialnetworks.length() > 0) {
            for (int i = 0; i < socialnetworks.length(); i++) {
                JSONObject network = socialnetworks.optJSONObject(i);

                String name = network.optString("social_network");
                String id = network.optString("social_network_user_id");

                // Any network name other than "googleplus" is stored as the Facebook id, and a
                // later entry of the same kind overwrites an earlier one.
                if (name.equals("googleplus")) {
                    account.setGplus_account_id(id);
                } else {
                    account.setFb_account_id(id);
                }
            }
        }
        // The Account is updated first, and then the user id is stored in preferences as a string.
        AccountHelper.getHelper(mContext).updateAccount(account);
        Settings.getAppPrefs().setUid(account.getUser_id() + "");
    }

    private void closeAllActivities() {
        Intent intent = new Intent(GalreRelApplication.appContext, GalreRel.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // close all activities except himself
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // add flag new task
        GalreRelApplication.appContext.startActivity(intent);
    }


}
