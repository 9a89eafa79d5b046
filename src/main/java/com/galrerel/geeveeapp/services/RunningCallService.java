/*
 * Runs a foreground service that keeps an ongoing notification for a VoIP call, driven by the
 * ServiceAction carried in each start intent. A calling start with a JSON body records the call in
 * the call table with status CALLING, loops the busy tone, and arms a one-minute alarm whose
 * receiver marks the call missed and releases everything. The background and hold starts only
 * re-post the notification, pointing back to the call screen in IN_CALL mode. A hang_up start
 * cancels a pending alarm (marking that call missed), broadcasts a kill action and releases the
 * service. releaseRingtoneAndForeground is the shared cleanup, also run from onDestroy.
 */
package com.galrerel.geeveeapp.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Call;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.schema.CallTable;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.VoipUtils;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class RunningCallService extends Service {
    public final static String LOG_TAG = RunningCallService.class.getSimpleName();
    /**
     * Extra keys a caller fills on the start intent; EXTRA_ACTION must hold a ServiceAction, which
     * as an enum is Serializable.
     */
    public final static String EXTRA_ACTION = "EXTRA_ACTION";
    public final static String EXTRA_JSON = "EXTRA_JSON";
    public final static String EXTRA_XMLID = "EXTRA_XMLID";
    public final static String EXTRA_DISPLAY_TEXT = "EXTRA_DISPLAY_TEXT";

    /**
     * Id passed to startForeground, so each start replaces the same ongoing notification rather
     * than adding another.
     */
    private final static int NOTIFICATION_ID = 0xFFFD;

    /**
     * Action of the most recent start command.
     */
    private ServiceAction mAction;

    /**
     * Stream id returned by SoundPool.play; 0 means nothing is playing, and
     * releaseRingtoneAndForeground only stops a stream when it is above 0.
     */
    private int streamIDRingtone=0;
    private int soundIDRingtone = 0;
    private SoundPool mSoundPool;

    /**
     * Set by addConnectedCallMessageToDB; updateCallMissed reads its id, so it must have run
     * first.
     */
    private Call mCall=null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String ALARM = "alarm";
    private PendingIntent mPendingIntent = null;
    /**
     * Implicit broadcast with the ALARM action; the receiver registered in onStartCommand matches
     * it with an IntentFilter on the same string.
     */
    private Intent alarmIntent = new Intent(ALARM);
    private BroadcastReceiver receiver = null;

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its extras must be non-null and carry EXTRA_ACTION, otherwise this line
        // throws before anything else runs.
        mAction = (ServiceAction) intent.getExtras().get(EXTRA_ACTION);

        String json = intent.getStringExtra(EXTRA_JSON);
        String xmlid = intent.getStringExtra(EXTRA_XMLID);
        String displayText = intent.getStringExtra(EXTRA_DISPLAY_TEXT);

        String tickerText = null;

        // Current user's id as a string, handed to VoipUtils.getUsers together with the call JSON.
        String mMyVoip = String.valueOf(AccountHelper.getHelper(this).getAccount().getUser_id());

        // Becomes the notification's content intent, so tapping the notification opens the call
        // screen in the mode set below.
        Intent i = new Intent(this, VoipActivity_v2.class);

        if (mAction.equals(ServiceAction.background)) {
            tickerText = GalreRelApplication.appContext.getResources().getString(R.string.call_in_curse);

            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("from_service", true);
            i.putExtra("mode", VoipActivity_v2.Mode.IN_CALL);

        } else if (mAction.equals(ServiceAction.calling)) {
            tickerText = GalreRelApplication.appContext.getResources().getString(R.string.generic_text_incoming_call);

            i.putExtra("mode", VoipActivity_v2.Mode.INCOMING_CALL);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without a JSON body there is no call record, tone or alarm; only the notification is
            // posted, using the display text from the extras.
            if (json != null) {
                VoipActivity_v2.CallType calltype = null;
                // The type is chosen by a plain substring search on the raw JSON, and audio is
                // tested first, so a body containing both words counts as audio.
                if (json.contains("audio")) {
                    calltype = VoipActivity_v2.CallType.audio;
                } else if (json.contains("video")) {
                    calltype = VoipActivity_v2.CallType.video;
                }

                i.putExtra("from_service", true);
                i.putExtra("body", json);

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(json);

                    Map<Long, VoipActivity_v2.User> users = VoipUtils.getUsers(mMyVoip, jsonObject);

                    addConnectedCallMessageToDB(users, calltype, VoipActivity_v2.Mode.INCOMING_CALL, xmlid);

                    // The caller-supplied display text is replaced by the names built in
                    // addConnectedCallMessageToDB.
                    displayText = mCall.getDisplayText();
                    playBusyRingtone();

                    // When the alarm fires, the unanswered call is marked as missed
                    receiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {
                            updateCallMissed();
                            releaseRingtoneAndForeground();

                        }

                    };

                    // Registered on the application context, so releaseRingtoneAndForeground must unregister it on
                    // that same context.
                    getApplicationContext().registerReceiver(receiver, new IntentFilter(ALARM));

                    // Request code 0 and FLAG_ONE_SHOT: the pending intent can be sent once, and
                    // hang_up cancels this same object.
                    mPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);

                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);


                    // RTC_WAKEUP lets the alarm fire while the device sleeps, one minute after
                    // now.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS, mPendingIntent);
                } catch (Exception e) {
                    // The notification is still posted below after this cleanup, since execution
                    // falls through the catch.
                    releaseRingtoneAndForeground();
                }


            }
        } else if (mAction.equals(ServiceAction.hold)) {
            tickerText = GalreRelApplication.appContext.getResources().getString(R.string.voip_call_on_hold_text);

            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("from_service", true);
            i.putExtra("mode", VoipActivity_v2.Mode.IN_CALL);

        } else if (mAction.equals(ServiceAction.hang_up)) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // mPendingIntent is set only by a calling start on this same instance. For that
            // ringing call this cancels the pending missed-call timeout; the caller gave up, so
            // the call is missed. An answered call keeps what the call screen stores.
            if (mPendingIntent != null) {
                alarmManager.cancel(mPendingIntent);
                updateCallMissed();
            }

            // Tells any component listening for this action that the call is over.
            Intent killIntent = new Intent("com.galrerel.geeveeapp.action.kill");
            sendBroadcast(killIntent);
            this.releaseRingtoneAndForeground();
            // Returns before a notification is built, so hang_up never re-posts it.
            return START_NOT_STICKY;
        }

        Notification note = makeNotification(displayText, tickerText, i);

        // Makes the service foreground with the ongoing notification; releaseRingtoneAndForeground
        // removes it with stopForeground(true).
        startForeground(NOTIFICATION_ID, note);

        return START_NOT_STICKY;
    }

    private static final int REQUEST_ID_MUTE = 0xFFFC;
    private static final int REQUEST_ID_SPEAKER = 0xFFFB;
    private static final int REQUEST_ID_HOLD = 0xFFFA;
    private static final int REQUEST_ID_END = 0xFFF9;

    @Override
    public void onDestroy() {
        // Frees the tone, the alarm receiver and the notification if the service is destroyed
        // without a hang_up.
        releaseRingtoneAndForeground();
    }

    /**
     * Each field is nulled after release, so a second call only repeats stopForeground; the
     * receiver must be unregistered here because it was registered on the application context.
     */
    private void releaseRingtoneAndForeground() {
        if(mSoundPool != null)
        {
            if(streamIDRingtone>0)
            {
                mSoundPool.stop(streamIDRingtone);
                streamIDRingtone=0;
            }

            mSoundPool.release();
        }
        mSoundPool = null;

        if (receiver != null) {
            getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }

        stopForeground(true);
    }

    /**
     * Builds the incoming call record and inserts it. Phone holds every user id joined with
     * commas, including the current user, e.g. keys 12 and 34 give "12,34"; the display text lists
     * only the other users' names, each followed by ", ".
     */
    private void addConnectedCallMessageToDB(Map<Long, VoipActivity_v2.User> users, VoipActivity_v2.CallType callType, VoipActivity_v2.Mode callDirection,String xmlId) {
        mCall = new Call();

        mCall.setCall_direction(callDirection.ordinal());
        mCall.setDate((new Date()).getTime());
        mCall.setType(callType.ordinal());
        mCall.setStatus(CallTable.CallStatus.CALLING);
        mCall.setPhone_type("4");
        mCall.setPhone(TextUtils.join(",", users.keySet()));

        String displayName = "";
        long me = AccountHelper.getHelper(this).getAccount().getUser_id();

        for(VoipActivity_v2.User u : users.values())
        {
            // The current user is skipped for contacts, display names and the last-contacted
            // update.
            if (u.userid != me) {
                Contact contact = new Contact();
                contact.setUserId(u.userid);

                ContactProfile cp = new ContactProfile();
                cp.setDisplayName(u.name);
                contact.setProfile(cp);

                mCall.addContact(contact);

                displayName += u.name+ ", ";

                ContactsHelper.getHelper(this).updateLastTimeContacted(String.valueOf(u.userid));
            }
        }

        // Drops the trailing ", ", e.g. "A, B, " becomes "A, B". If no other user is present the
        // string is empty and substring throws, which the caller's catch handles.
        mCall.setDisplayText(displayName.substring(0, displayName.length() - 2));
        // Counts the current user too, so three users (self plus two) make a conference.
        mCall.setConference((users.size()>2));
        mCall.setXmlid(xmlId);

        // The row id returned by insertCall is kept so later updates can match on _id.
        mCall.setId_call(CallHelper.getHelper(this).insertCall(mCall));

        Logger.d(LOG_TAG, "Add Connected Call");
    }

    private void updateFinishedCall()
    {
        int status = 7;
        mCall.setStatus(status);

        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("end_date", (new Date()).getTime());

        CallHelper.getHelper(this).updateCall(cv, "_id=?", new String[]{String.valueOf(mCall.getId_call())});
    }

    /**
     * Writes the missed status to the in-memory call and its row by _id. Both callers reach it
     * only after mPendingIntent was set, which happens after the call row was inserted, so mCall
     * is present.
     */
    private void updateCallMissed()
    {
        int status = 5;
        mCall.setStatus(status);

        ContentValues cv = new ContentValues();
        cv.put("status", status);

        CallHelper.getHelper(this).updateCall(cv, "_id=?", new String[]{String.valueOf(mCall.getId_call())});
    }

    @SuppressWarnings("deprecation")
    private Notification makeNotification(String extenTitle, String extendText, Intent callingIntent) {
        Notification mNotification;

        // Before API 11 the legacy fields and setLatestEventInfo are used, and only this path
        // copies the title and text into the calling intent as extras.
        if (Build.VERSION.SDK_INT < 11) {
            mNotification = new Notification();
            mNotification.icon = R.drawable.ico_call_minimized;
            mNotification.tickerText = extendText;
            mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

            callingIntent.putExtra("extendedTitle", extenTitle);
            callingIntent.putExtra("extendedText", extendText);

            PendingIntent intent = PendingIntent.getActivity(GalreRelApplication.appContext, 0, callingIntent, 0);

            mNotification.setLatestEventInfo(GalreRelApplication.appContext, extenTitle, extendText, intent);
        } else {

            // FLAG_UPDATE_CURRENT makes a repeated start with request code 0 replace the extras of
            // the existing pending intent.
            PendingIntent intent = PendingIntent.getActivity(GalreRelApplication.appContext, 0, callingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = new Notification.Builder(GalreRelApplication.appContext);

            builder.setContentTitle(extenTitle)
            .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher))
            .setContentText(extendText)
            .setSmallIcon(R.drawable.ico_call_minimized)
            .setWhen(System.currentTimeMillis())
            .setTicker(extendText)
            .setContentIntent(intent);

            // Builder.build exists from API 16; earlier versions use the deprecated
            // getNotification.
            if (Build.VERSION.SDK_INT < 16) {
                mNotification = builder.getNotification();
            } else {
                mNotification = builder.build();
            }

            // Marks the notification ongoing and not clearable by the user.
            mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        }

        return mNotification;
    }

    private void playBusyRingtone()
    {
        // One stream on the ring channel. The tone loops (-1) until releaseRingtoneAndForeground stops it.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        // Playback starts only in the load-complete callback, because a sample cannot play until
        // SoundPool has finished loading it.
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                streamIDRingtone = soundPool.play(soundIDRingtone, 1f, 1f, 1, -1, 1f);
            }
        });
        soundIDRingtone = mSoundPool.load(this, R.raw.busy_tone, 1);
    }

    private void playIncomingRingtone()
    {
        mSoundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                streamIDRingtone = soundPool.play(soundIDRingtone, 1f, 1f, 1, -1, 1f);
            }
        });
        soundIDRingtone = mSoundPool.load(this, R.raw.ringtone_incoming, 1);
    }

    /**
     * Values sent through EXTRA_ACTION, each picking one branch in onStartCommand.
     */
    public enum ServiceAction {
        calling, background, hold, hang_up
    }
}
