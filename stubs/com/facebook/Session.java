// Stand-in for the Facebook SDK 3.x com.facebook.Session (no Facebook login here): opening a
// session signs in the stand-in's GraphStore user at once on the main thread, with no login
// screen, and caches a token the stand-in makes, so that a later Session starts as
// CREATED_TOKEN_LOADED; closeAndClearTokenInformation forgets it. State changes reach the callbacks
// on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static final String TOKEN_CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
    private static final String SAVE_SESSION_KEY = "com.facebook.sdk.Session.saveSessionKey";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_STATE = "state";

    private static Session sActiveSession;

    public interface StatusCallback {

        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {

        private final Activity mActivity;
        private StatusCallback mCallback;
        private List<String> mPermissions = Collections.emptyList();
        /**
         * Fixed at the default, since this OpenRequest has no setRequestCode, unlike the SDK's.
         */
        private final int mRequestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;

        public OpenRequest(Activity activity) {
            mActivity = activity;
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            mCallback = statusCallback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions == null ? Collections.<String>emptyList() : new ArrayList<String>(permissions);
            return this;
        }

        public int getRequestCode() {
            return mRequestCode;
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState;
    private String mAccessToken;
    private String mUserId;
    private List<String> mPermissions = Collections.emptyList();
    private OpenRequest mPendingRequest;

    /** A session for the app, CREATED_TOKEN_LOADED when a token is cached, else CREATED. */
    public Session(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences cache = tokenCache();
        mAccessToken = cache.getString(KEY_TOKEN, null);
        if (mAccessToken != null) {
            mUserId = cache.getString(KEY_USER_ID, null);
            mPermissions = split(cache.getString(KEY_PERMISSIONS, ""));
            mState = SessionState.CREATED_TOKEN_LOADED;
        } else {
            mState = SessionState.CREATED;
        }
    }

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    public static synchronized void setActiveSession(Session session) {
        // Sends no broadcasts and leaves the replaced session open. The SDK closes the old active
        // session and announces the change through LocalBroadcastManager.
        sActiveSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        return openActiveSession(activity, allowLoginUI, null, callback);
    }

    /**
     * Makes a new active session and opens it, when a token is cached or login is allowed;
     * otherwise returns null and opens nothing.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
                                            StatusCallback callback) {
        Session session = new Session(activity);
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            setActiveSession(session);
            session.openForRead(new OpenRequest(activity).setCallback(callback).setPermissions(permissions));
            return session;
        }
        return null;
    }

    public final synchronized SessionState getState() {
        return mState;
    }

    public final synchronized boolean isOpened() {
        return mState.isOpened();
    }

    /**
     * Opens the session: at once from a cached token, else by signing in the stand-in user on the
     * main thread (OPENING, then OPENED).
     */
    public final void openForRead(OpenRequest openRequest) {
        synchronized (this) {
            if (mState != SessionState.CREATED && mState != SessionState.CREATED_TOKEN_LOADED) {
                throw new UnsupportedOperationException(
                        "Session: an attempt was made to open a session that has a pending request.");
            }
            if (openRequest != null && openRequest.mCallback != null) {
                addCallback(openRequest.mCallback);
            }
            if (mState == SessionState.CREATED_TOKEN_LOADED) {
                setState(SessionState.OPENED, null);
                return;
            }
            if (openRequest == null) {
                throw new IllegalArgumentException("openRequest cannot be null without a cached token");
            }
            mPendingRequest = openRequest;
            setState(SessionState.OPENING, null);
        }
        final OpenRequest request = openRequest;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                finishAuthorization(request, Activity.RESULT_OK);
            }
        });
    }

    private synchronized void finishAuthorization(OpenRequest request, int resultCode) {
        if (mPendingRequest != request) {
            return;
        }
        mPendingRequest = null;
        if (resultCode != Activity.RESULT_OK) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("User canceled log in."));
            return;
        }
        // The token is random bytes made on the device, where the SDK gets it from the Facebook
        // login. The permissions kept are exactly those asked for, all treated as granted.
        byte[] token = new byte[32];
        new SecureRandom().nextBytes(token);
        StringBuilder hex = new StringBuilder("CAA");
        for (byte b : token) {
            hex.append(String.format("%02x", b));
        }
        mAccessToken = hex.toString();
        mUserId = GraphStore.me().optString("id");
        mPermissions = request.mPermissions;
        tokenCache().edit().putString(KEY_TOKEN, mAccessToken).putString(KEY_USER_ID, mUserId)
                .putString(KEY_PERMISSIONS, TextUtils.join(",", mPermissions)).commit();
        setState(SessionState.OPENED, null);
    }

    /**
     * Hands the session the result of its login request (request code of its OpenRequest) while
     * it is opening: RESULT_OK signs in, anything else fails the login. Returns whether the result
     * was the session's.
     */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        OpenRequest pending;
        synchronized (this) {
            pending = mPendingRequest;
        }
        if (pending == null || requestCode != pending.getRequestCode()) {
            return false;
        }
        // The data intent is ignored here. The SDK's session reads the login outcome, token or
        // error, from it.
        finishAuthorization(pending, resultCode);
        return true;
    }

    /** Closes the session and forgets its cached token. */
    public final synchronized void closeAndClearTokenInformation() {
        // Clears no Facebook cookies or caches, unlike the SDK's closeAndClearTokenInformation,
        // which clears them as well as the token cache.
        tokenCache().edit().clear().commit();
        mAccessToken = null;
        SessionState closed = mState == SessionState.OPENING ? SessionState.CLOSED_LOGIN_FAILED : SessionState.CLOSED;
        mPendingRequest = null;
        if (mState != closed) {
            setState(closed, null);
        }
    }

    public final synchronized void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public final synchronized void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    /** Keeps the session's state in the bundle, for restoreSession. */
    public static final void saveSession(Session session, Bundle bundle) {
        if (session == null || bundle == null || bundle.containsKey(SAVE_SESSION_KEY)) {
            return;
        }
        Bundle saved = new Bundle();
        synchronized (session) {
            saved.putString(KEY_STATE, session.mState.name());
            saved.putString(KEY_TOKEN, session.mAccessToken);
            saved.putString(KEY_USER_ID, session.mUserId);
            saved.putString(KEY_PERMISSIONS, TextUtils.join(",", session.mPermissions));
        }
        bundle.putBundle(SAVE_SESSION_KEY, saved);
    }

    /** The session saveSession kept in the bundle, or null when it holds none. */
    public static final Session restoreSession(Context context, Bundle bundle) {
        Bundle saved = bundle == null ? null : bundle.getBundle(SAVE_SESSION_KEY);
        if (saved == null) {
            return null;
        }
        Session session = new Session(context);
        SessionState state = SessionState.valueOf(saved.getString(KEY_STATE));
        session.mAccessToken = saved.getString(KEY_TOKEN);
        session.mUserId = saved.getString(KEY_USER_ID);
        session.mPermissions = split(saved.getString(KEY_PERMISSIONS));
        if (state == SessionState.OPENING) {
            // The login was under way: it starts again from the cached token or from scratch.
            state = session.mAccessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
        }
        session.mState = state;
        return session;
    }

    private void setState(final SessionState state, final Exception exception) {
        mState = state;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, state, exception);
                }
            });
        }
    }

    private SharedPreferences tokenCache() {
        return mContext.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
    }

    private static List<String> split(String joined) {
        if (joined == null || joined.length() == 0) {
            return Collections.emptyList();
        }
        return new ArrayList<String>(Arrays.asList(joined.split(",")));
    }

    @Override
    public String toString() {
        return "{Session state:" + mState + ", token:" + (mAccessToken == null ? "null" : "ACCESS_TOKEN_REMOVED")
                + ", permissions:" + mPermissions + "}";
    }
}
