/*
 * Keeps the GCM registration token in sync between the device and the app's server.
 * registerBackground reads the token stored in private preferences. When none is valid for the
 * current app version, it queues a WorkerThread on SerialExecutor, which either sends a supplied
 * token or fetches a new one from GCM and then pushes it to the server. The token is saved only
 * after the server accepts it, so a failed push leaves nothing stored and the next call tries
 * again.
 */
package com.galrerel.geeveeapp.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmManager {

    private final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String EXTRA_MESSAGE = "message";

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Both registerBackground and the worker overwrite this field; it holds the last stored or
     * newly fetched token.
     */
    private String regid;
    private final String TAG = "GCM";
    private GoogleCloudMessaging gcm;

    private static GcmManager m_manager = null;

    /**
     * The context argument is not used. The instance always reads GalreRelApplication.appContext.
     */
    public static GcmManager getInstance(Context context) {
        if (m_manager == null) {
            m_manager = new GcmManager();
        }

        return m_manager;
    }

    private GcmManager() {

    }

    /**
     * Passing null makes the worker fetch a fresh token from GCM instead of sending a given one.
     */
    public void checkAndRegisterGCM() {
        registerBackground(null);
    }

    /**
     * Stores the token together with the current versionCode, which getRegistrationId later
     * compares to invalidate the token after an app update. commit writes synchronously on the
     * calling thread.
     */
    public void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);

        int appVersion = getAppVersion(context);
        Logger.d(TAG, "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns an empty string for a missing token or one saved under a different versionCode. For
     * example, a token saved at versionCode 12 reads as empty once the app runs as 13. The
     * Integer.MIN_VALUE default makes a token with no stored version count as stale.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Logger.d(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Logger.d(TAG, "App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    /**
     * The id argument is used only when no valid token is stored. If one is stored, the call does
     * nothing, even if id differs.
     */
    public void registerBackground(String id) {

        regid = getRegistrationId(GalreRelApplication.appContext);
        Logger.d(TAG, "Token :" + regid);

        if (regid.isEmpty()) {
            SerialExecutor.getInstance().execute(new WorkerThread(id));
        }
    }

    /**
     * The versionCode from PackageManager ties a stored token to one build of the app.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private SharedPreferences getGCMPreferences(Context context) {

        return context.getSharedPreferences(GcmManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Runs one registration and blocks its own thread until the server's callback arrives.
     */
    private class WorkerThread extends Thread {

        private String id;
        private final String LOG_TAG = GcmManager.class.getSimpleName();
        /**
         * Either REST callback sets mResponded while holding mLockObject. Waiting on a flag rather
         * than a bare wait means a callback that arrives before wait is not missed.
         */
        private final Object mLockObject = new Object();
        private boolean mResponded = false;

        public WorkerThread(String id) {

            setName("GcmManagerThread");
            setPriority(Thread.MIN_PRIORITY);

            this.id = id;
        }

        @Override
        public void run() {

            Logger.i("Runnable " + LOG_TAG, "Process running");

            // A supplied token is sent as is. Otherwise GCM register is called on this thread, and
            // that call blocks on the network.
            if (!TextUtils.isEmpty(id)) {
                sendDataToServer(id);
            } else {

                try {

                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(GalreRelApplication.appContext);
                    }
                    // An IOException from register skips the send entirely and leaves nothing
                    // stored, so a later registerBackground retries.
                    regid = gcm.register(SENDER_ID);
                    sendDataToServer(regid);

                    String msg = "New Token :" + regid;
                    Logger.d(TAG, msg);

                } catch (IOException ex) {
                    String msg = "Error :" + ex.getMessage();
                    Logger.d(TAG, msg);
                }
            }
        }

        @Override
        public boolean equals(Object o) {

            if (this == o)
                return true;
            if (getName().equals(((Thread) o).getName()))
                return true;
            if (o instanceof WorkerThread)
                return true;
            return false;
        }

        /**
         * Both callbacks wake the waiting thread, but only success saves the token.
         */
        private void sendDataToServer(final String regid) {

            new MeRestConsumer(GalreRelApplication.appContext, new RestConsumerListener() {

                @Override
                public void responseSuccess(Object o) {

                    // Save the regID - no need to register again.
                    setRegistrationId(GalreRelApplication.appContext, regid);

                    synchronized (mLockObject) {
                        mResponded = true;
                        mLockObject.notify();
                    }
                }

                @Override
                public void responseError(RestUtils.RestError error) {

                    synchronized (mLockObject) {
                        mResponded = true;
                        mLockObject.notify();
                    }
                }

            }).pushGCMToken(regid);

            // Block until the server has answered
            synchronized (mLockObject) {
                try {
                    // The loop re-checks the flag so a spurious wakeup does not end the wait; an
                    // interrupt ends it early without a response.
                    while (!mResponded) {
                        mLockObject.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
