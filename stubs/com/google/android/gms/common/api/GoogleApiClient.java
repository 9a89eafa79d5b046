// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: a client
// that connects on the main thread whenever the device's Play services (GooglePlayServicesUtil) are
// available, and otherwise fails with their state and the Play Store page as resolution.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {

    public interface ConnectionCallbacks {

        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(android.os.Bundle connectionHint);

        /**
         * Never called by this client, which has no lost connections.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context mContext;
        private final Set<Api> mApis = new LinkedHashSet<Api>();
        private final Set<Scope> mScopes = new LinkedHashSet<Scope>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
        private String mAccountName;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder(Context context, ConnectionCallbacks connectedListener,
                       OnConnectionFailedListener connectionFailedListener) {
            this(context);
            addConnectionCallbacks(connectedListener);
            addOnConnectionFailedListener(connectionFailedListener);
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            mCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            if (mApis.isEmpty()) {
                throw new IllegalArgumentException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final Set<Api> mApis;
    private final Set<Scope> mScopes;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final String mAccountName;
    private int mState = DISCONNECTED;
    /** Counts connect and disconnect calls, so a connect still pending when disconnected is dropped. */
    private int mAttempt;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext.getApplicationContext() != null
                ? builder.mContext.getApplicationContext() : builder.mContext;
        mApis = new LinkedHashSet<Api>(builder.mApis);
        mScopes = new LinkedHashSet<Scope>(builder.mScopes);
        // The listener lists are fixed at build time. Unlike the library's client, this one has no
        // methods to register or unregister callbacks later.
        mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mFailedListeners);
        mAccountName = builder.mAccountName;
    }

    /**
     * Connects on the main thread: onConnected for each callback, or onConnectionFailed with the
     * device's Play services state. Does nothing while connecting or connected.
     */
    public synchronized void connect() {
        if (mState != DISCONNECTED) {
            return;
        }
        mState = CONNECTING;
        final int attempt = ++mAttempt;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                finishConnect(attempt);
            }
        });
    }

    private void finishConnect(int attempt) {
        int status;
        synchronized (this) {
            if (mState != CONNECTING || attempt != mAttempt) {
                return;
            }
            // Availability is the only check. Unlike the library, no sign-in or per-API failure
            // such as SIGN_IN_REQUIRED can arise here, and the added APIs, scopes and account name
            // play no part in the outcome.
            status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
            mState = status == ConnectionResult.SUCCESS ? CONNECTED : DISCONNECTED;
        }
        if (status == ConnectionResult.SUCCESS) {
            for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
                callbacks.onConnected(null);
            }
        } else {
            ConnectionResult result = new ConnectionResult(status, resolutionFor(status));
            for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(mFailedListeners)) {
                listener.onConnectionFailed(result);
            }
        }
    }

    /** Missing or outdated services are resolved on their Play Store page; disabled ones are not. */
    private PendingIntent resolutionFor(int status) {
        if (status == ConnectionResult.SERVICE_DISABLED) {
            return null;
        }
        Intent install = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE));
        return PendingIntent.getActivity(mContext, 0, install, PendingIntent.FLAG_IMMUTABLE);
    }

    public synchronized void disconnect() {
        mState = DISCONNECTED;
        mAttempt++;
    }

    public synchronized boolean isConnected() {
        return mState == CONNECTED;
    }

    public synchronized boolean isConnecting() {
        return mState == CONNECTING;
    }

    public synchronized boolean hasConnectedApi(Api api) {
        return mState == CONNECTED && mApis.contains(api);
    }

    public boolean hasScope(Scope scope) {
        return mScopes.contains(scope);
    }

    public Context getContext() {
        return mContext;
    }

    /** The account given to the Builder, or null when the device's default account is used. */
    public String getAccountName() {
        return mAccountName;
    }
}
