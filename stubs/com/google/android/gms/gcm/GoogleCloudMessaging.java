// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (no GCM
// service here). register() gives the app a registration id the stand-in makes and keeps; a push
// for that id (deliver) reaches the app as the device delivers it: an ordered broadcast of
// com.google.android.c2dm.intent.RECEIVE to the app's own receivers, with the data as extras.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_FROM = "from";

    private static final String PREFS = "com.google.android.gms.gcm.standin";
    private static final String KEY_SENDERS = "senders:";

    private static GoogleCloudMessaging sInstance;
    private static SharedPreferences sRegistrations;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /**
     * Registers the app for pushes from the given senders and returns its registration id: the one
     * already made for these senders, or a new one. Blocking, so never on the main thread.
     */
    public String register(String... senderIds) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String[] senders = senderIds.clone();
        Arrays.sort(senders);
        String key = KEY_SENDERS + TextUtils.join(",", senders);
        SharedPreferences prefs = prefs(mContext);
        synchronized (GoogleCloudMessaging.class) {
            String id = prefs.getString(key, null);
            if (id == null) {
                byte[] random = new byte[96];
                new SecureRandom().nextBytes(random);
                id = "APA91b" + Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                // Each id maps back only to its alphabetically first sender, which deliver() then
                // reports as from; real GCM names whichever sender sent the message.
                prefs.edit().putString(key, id).putString(id, senders[0]).commit();
            }
            return id;
        }
    }

    /**
     * The kind of a received GCM intent: its message_type extra, or MESSAGE_TYPE_MESSAGE for a
     * plain push; null for an intent that is not a GCM receive.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Pushes data to the app registered under registrationId, as the device would deliver it.
     * Returns false, sending nothing, for an id this stand-in never gave out.
     */
    public static boolean deliver(Context context, String registrationId, Bundle data) {
        SharedPreferences prefs = prefs(context);
        String sender = registrationId == null ? null : prefs.getString(registrationId, null);
        if (sender == null) {
            return false;
        }
        Intent push = new Intent(ACTION_RECEIVE);
        push.setPackage(context.getPackageName());
        push.putExtras(data);
        push.putExtra(EXTRA_FROM, sender);
        context.sendOrderedBroadcast(push, null);
        return true;
    }

    /**
     * The registrations, kept as the push service keeps them: once for the process, whichever
     * instance of the app's Application asks (a host such as Robolectric makes one per test).
     */
    private static synchronized SharedPreferences prefs(Context context) {
        if (sRegistrations == null) {
            sRegistrations = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
        return sRegistrations;
    }
}
