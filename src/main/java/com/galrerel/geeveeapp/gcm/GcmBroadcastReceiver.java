/*
 * Receives Google Cloud Messaging broadcasts and turns them into local notifications while the app
 * is in the background; in the foreground the push is only acknowledged. Chat pushes are
 * dispatched on their messagetype extra to ChatUtils or VoipUtils, and text, file and location
 * pushes also request pending notifications from the server. Other GCM message types are treated
 * as registration results, and their token is handed to GcmManager. A blocked account or app
 * suppresses all of this and shows the blocked notice instead.
 */
package com.galrerel.geeveeapp.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.VoipUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.jivesoftware.smack.util.StringUtils;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // Pushes that arrive while the app is in the foreground skip all handling and fall through
        // to the acknowledgement at the end.
        if (GalreRelApplication.isAppInBackground()) {

            String messageType = gcm.getMessageType(intent);
            Logger.d("Received: " + intent.getExtras().toString());

            // An empty or null type ends the call without setting a result code.
            if (TextUtils.isEmpty(messageType)) {
                return;
            }
            // Blocking takes priority over any payload: the push is acknowledged and then dropped
            // after the blocked notice.
            if (Settings.getAppPrefs().isAccountBlocked() || Settings.getAppPrefs().isAppBlocked()) {
                AppUtils.notifyApplicationBlocked();
                if (isOrderedBroadcast()) {
                    setResultCode(Activity.RESULT_OK);
                }
                return;
            }

            // messageType is non-null here because the empty check returned earlier, so the second
            // equals cannot throw.
            if ("gcm".equals(messageType) || messageType.equals("message")) {

                // The extras below are read without null checks. A missing messagetype or filetype
                // throws inside this try and is only printed, so no notification is shown.
                try {

                    String jid = intent.getStringExtra("jid");
                    String messagetype = intent.getStringExtra("messagetype");
                    boolean mprivate = Boolean.getBoolean(intent.getStringExtra("messagetype"));
                    // parseBoolean returns false for null or any text other than "true", so a
                    // missing sound extra passes false.
                    boolean mSound = Boolean.parseBoolean(intent.getStringExtra("sound"));

                    // A messagetype value that matches none of these branches is ignored.
                    if (messagetype.equals("text")) {
                        getOfflineMessages();
                        String message = intent.getStringExtra("message");
                        String name = intent.getStringExtra("name");
                        String body = intent.getStringExtra("body");
                        String xmlid = intent.getStringExtra("xmlid");
                        boolean showWindow = true;

                        // Team messages are shown as coming from the system account, without a chat window
                        if (jid.contains("team." + XMPPAdapter.DOMAIN_SERVICE)) {
                            jid = "1000000000" + XMPPAdapter.BARE_ADDRESS;
                            showWindow = false;

                        }
                        ChatUtils.notifyMessagesFromPush(GalreRelApplication.appContext, message, jid, name, body, xmlid, mprivate, showWindow, mSound);
                    } else if (messagetype.equals("file")) {
                        getOfflineMessages();
                        String body;
                        String filetype = intent.getStringExtra("filetype");
                        String message = intent.getStringExtra("message");
                        String name = intent.getStringExtra("name");
                        String xmlid = intent.getStringExtra("xmlid");
                        // The notification body is a localized label for the attachment kind, not
                        // the message content. Any filetype other than the four listed gets the
                        // unknow string.
                        if (filetype.equals("audio")) {
                            body = GalreRelApplication.appContext.getResources().getString(R.string.audio);
                        } else if (filetype.equals("video")) {
                            body = GalreRelApplication.appContext.getResources().getString(R.string.video);
                        } else if (filetype.equals("image")) {
                            body = GalreRelApplication.appContext.getResources().getString(R.string.generic_text_image);
                        } else if (filetype.equals("contact")) {
                            body = GalreRelApplication.appContext.getResources().getString(R.string.contact);
                        } else {
                            body = GalreRelApplication.appContext.getResources().getString(R.string.unknow);
                        }
                        ChatUtils.notifyMessagesFromPush(GalreRelApplication.appContext, message, jid, name, body, xmlid, mprivate, true, mSound);
                    } else if (messagetype.equals("location")) {
                        getOfflineMessages();
                        String message = intent.getStringExtra("message");
                        String name = intent.getStringExtra("name");
                        String xmlid = intent.getStringExtra("xmlid");
                        String body = GalreRelApplication.appContext.getResources().getString(R.string.location);
                        ChatUtils.notifyMessagesFromPush(GalreRelApplication.appContext, message, jid, name, body, xmlid, mprivate, true, mSound);
                    } else if (messagetype.equals("subscription")) {
                        String message = intent.getStringExtra("message");
                        String name = intent.getStringExtra("name");
                        ChatUtils.notifySubscription(context, name, message, jid, mSound);
                    } else if (messagetype.equals("subscribed")) {
                        String message = intent.getStringExtra("message");
                        String name = intent.getStringExtra("name");
                        ChatUtils.notifySubscribed(context, name, message, jid, mSound);
                    } else if (messagetype.equals("muc_subscription")) {
                        String message = intent.getStringExtra("message");
                        String name = intent.getStringExtra("name");

                        // Group invitations pass the bare address, which drops any resource part
                        // of the jid.
                        ChatUtils.notifyMUCSubscription(context, name, message, StringUtils.parseBareAddress(jid), mSound);
                    } else if (messagetype.equals("call")) {
                        String voip = StringUtils.parseName(jid);
                        String message = intent.getStringExtra("message");
                        String xmlid = intent.getStringExtra("xmlid");
                        VoipUtils.notifyMessage(GalreRelApplication.appContext, message, voip, xmlid);
                    } else if (messagetype.equals("videocall")) {
                        String message = intent.getStringExtra("message");
                        String voip = StringUtils.parseName(jid);
                        String xmlid = intent.getStringExtra("xmlid");

                        VoipUtils.notifyMessage(GalreRelApplication.appContext, message, voip, xmlid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any other non-empty type, including SERVICE_NOT_AVAILABLE, is handled as a
                // registration callback; the error case is logged before the token check.
                if ("SERVICE_NOT_AVAILABLE".equals(messageType)) {
                    Logger.e(GcmBroadcastReceiver.class.getSimpleName(), "Service not available...");
                }
                String registrationId = intent.getExtras().getString(GcmManager.PROPERTY_REG_ID);
                // GcmManager queues a send only when it has no stored token for the current app
                // version, so a token delivered while one is stored is not resent.
                if (!TextUtils.isEmpty(registrationId)) {
                    GcmManager.getInstance(context).registerBackground(registrationId);
                }
            }
        }
        // This is reached on every path except the empty-type and blocked returns, and the blocked
        // path sets the same result itself.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }

    /**
     * Fires a pull-notifications request whose success and error callbacks are empty, so nothing
     * here waits for or reads the answer.
     */
    private void getOfflineMessages() {
        new MeRestConsumer(GalreRelApplication.appContext, new RestConsumerListener() {
            @Override
            public void responseSuccess(Object o) {

            }

            @Override
            public void responseError(RestUtils.RestError error) {

            }
        }).getPullNotifications();
    }

}
