/*
 * Drives VoipActivity_v2 and RunningCallService with JSON call messages built by VoipUtils. The
 * XMPP service's voip binder is replaced by Signalling, which records every outgoing message and
 * keeps the callback the call screen registers. Setup empties the call log, contacts, profiles and
 * accounts, resets the static IN_CALL flag, and stores the own account (user 7) and contact Ana
 * (user 42). A test starts a call, delivers the other side's messages through receive, which calls
 * the registered callback and then runs the main looper, and checks the shown view, IN_CALL, the
 * last message sent and the single row in the call log.
 */
package com.galrerel.geeveeapp.ui.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Call;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.schema.CallTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.RunningCallService;
import com.galrerel.geeveeapp.services.xmpp.aidl.IVOIPCallback;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPVoip;
import com.galrerel.geeveeapp.ui.main.fragments.adapter.CallFragmentAdapter;
import com.galrerel.geeveeapp.ui.voip.views.AudioCallView;
import com.galrerel.geeveeapp.ui.voip.views.HoldCallView;
import com.galrerel.geeveeapp.utils.VoipUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VoipActivity_v2Test {

    /**
     * XMPPService's voip binder as the call screen sees it, without an XMPP server: it keeps what
     * is sent and the callback through which the messages of the other side arrive.
     */
    static class Signalling extends IXMPPVoip.Stub {
        /**
         * Each entry is {to, body}: tests read the recipient jid at index 0 and parse the JSON
         * body at index 1.
         */
        final List<String[]> sent = new ArrayList<String[]>();
        /**
         * Jids of clean messages, kept in the order they arrive.
         */
        final List<String> cleaned = new ArrayList<String>();
        /**
         * Set when the call screen binds and registers; receive needs it non-null, so messages can
         * only be delivered after the screen has started.
         */
        IVOIPCallback callback;

        @Override
        public String sendWebRTCMessage(String to, String body) {
            sent.add(new String[]{to, body});
            // Message ids count from 1, so the first send returns m1 and the third returns m3.
            return "m" + sent.size();
        }

        @Override
        public String sendMultipleWebRTCMessage(String to, String body) {
            // A multi-recipient send is recorded as one entry holding the whole to string.
            return sendWebRTCMessage(to, body);
        }

        @Override
        public void sendWebRTCCleanMessage(String jid) {
            cleaned.add(jid);
        }

        @Override
        public void registerVoipCallback(IVOIPCallback cb) {
            callback = cb;
        }

        @Override
        public void unregisterVoipCallback(IVOIPCallback cb) {
            // Drops the held callback whatever argument is passed, since only one is kept.
            callback = null;
        }

        JSONObject last() throws Exception {
            // Parses the most recent body; with nothing sent, get(-1) throws, so call it only
            // after a message went out.
            return new JSONObject(sent.get(sent.size() - 1)[1]);
        }
    }

    private Application app;
    private Signalling signalling;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CallHelper.getHelper(app).deleteAllCalls();
        ContactsHelper.getHelper(app).delete(null, null);
        ContactsProfileHelper.getHelper(app).delete(null, null);
        AccountHelper.getHelper(app).delete(null, null);
        // IN_CALL is static and survives between tests in the same JVM, so it is reset by hand.
        VoipActivity_v2.IN_CALL = false;

        // The own account is user 7, matching the {"userid":7,"name":"me"} entries in the
        // incoming-call user lists.
        AccountHelper.getHelper(app).addAccount(new Account(1, "+34600000007", "me", 7, "h7", "pw", "ES", "me@example.org", 0));
        Contact ana = new Contact();
        ana.setUserId(42);
        // Ana is stored with subscription status BOTH; user 99, used later, has no contact row.
        ana.setSubscriptionStatus(ContactsTable.SubscriptionStatus.BOTH);
        ContactsHelper.getHelper(app).insertContact(ana);
        ContactProfile profile = new ContactProfile();
        profile.setUserId(42);
        profile.setDisplayName("Ana Lee");
        ContactsProfileHelper.getHelper(app).insertProfile(profile);

        signalling = new Signalling();
        // When the activity binds with this action to the XMPPService component, Robolectric hands
        // it Signalling as the binder.
        Intent bind = new Intent("com.galrerel.geeveeapp.XMPPSERVICE.VOIP");
        bind.setClassName(app.getPackageName(), "com.galrerel.geeveeapp.services.XMPPService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app.getPackageName(), "com.galrerel.geeveeapp.services.XMPPService"), signalling);
    }

    private VoipActivity_v2 start(Intent i) {
        VoipActivity_v2 a = Robolectric.buildActivity(VoipActivity_v2.class, i).setup().get();
        // Binding and the first sends finish on the main looper, so it is drained before the
        // caller looks at Signalling.
        idle();
        return a;
    }

    /** An audio call to Ana (user 42), as the profile screens start it; returns the room. */
    private String callAna() throws Exception {
        Intent i = new Intent(app, VoipActivity_v2.class);
        i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
        // The callee is given as a user id string; the first message goes to the jid built from
        // it.
        i.putExtra("voip_number", "42");
        i.putExtra("call_type", VoipActivity_v2.CallType.audio);
        activity = start(i);
        JSONObject calling = signalling.last();
        assertEquals("42@chatservice.example", signalling.sent.get(0)[0]);
        assertEquals("calling", calling.getString("event"));
        // The roomId from the calling message is what the decline and busy replies must name.
        return calling.getString("roomId");
    }

    private VoipActivity_v2 activity;

    private void receive(String body) throws RemoteException {
        // Each incoming message gets its own xml id from nanoTime, and idle lets the screen react
        // before the caller asserts.
        signalling.callback.webrtcMessage(body, "in" + System.nanoTime());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View screen() {
        // The first child of the layout root under android.R.id.content, compared against
        // AudioCallView or HoldCallView.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private Call loggedCall() {
        List<Call> calls = CallHelper.getHelper(app).getCalls();
        // Every test makes exactly one call, so the log must hold exactly one row; a second row
        // fails here.
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    @Test(timeout = 60000)
    public void outgoingCallAnsweredGoesIntoTheCall() throws Exception {
        callAna();

        // A query from 42 is the callee's answer to the outgoing call.
        receive(VoipUtils.getJsonStringToQueryCall("42"));

        assertTrue(screen() instanceof AudioCallView);
        assertTrue(VoipActivity_v2.IN_CALL);
        Call call = loggedCall();
        assertEquals(CallTable.CallStatus.ESTABLISHED, call.getStatus());
        assertEquals(CallTable.CallDirection.OUTGOING, call.getCall_direction());
        assertEquals("Ana Lee", call.getDisplayText());
        // Ana learns that the caller is in the call as well
        assertEquals("query", signalling.last().getString("event"));
    }

    @Test(timeout = 60000)
    public void declinedCallEndsUnconnected() throws Exception {
        String room = callAna();

        receive(VoipUtils.getJsonStringToDeclineCall(room, "42"));

        assertTrue(activity.isFinishing());
        assertFalse(VoipActivity_v2.IN_CALL);
        Call call = loggedCall();
        // A declined call never connected, so its end date stays 0.
        assertEquals(CallTable.CallStatus.NOT_CONNECTED, call.getStatus());
        assertEquals(0, call.getEnd_date());
    }

    @Test(timeout = 60000)
    public void busyCalleeLeavesTheBusyScreenWithRecall() throws Exception {
        String room = callAna();

        receive(VoipUtils.getJsonStringToBusyCall(room, "42"));

        // After busy, the screen stays open and switches to the hold view with recall visible.
        assertFalse(activity.isFinishing());
        assertTrue(screen() instanceof HoldCallView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_hold_btn_recall).getVisibility());
        assertEquals(CallTable.CallStatus.BUSY, loggedCall().getStatus());
    }

    @Test(timeout = 60000)
    public void remoteHangupEndsAnAnsweredCallAndLogsIt() throws Exception {
        JSONArray users = new JSONArray("[{\"userid\":42,\"name\":\"Ana Lee\"},{\"userid\":7,\"name\":\"me\"}]");
        Intent i = new Intent(app, VoipActivity_v2.class);
        i.putExtra("mode", VoipActivity_v2.Mode.INCOMING_CALL);
        // The body names room9 and caller 42 and lists both sides, 42 and own user 7.
        i.putExtra("body", VoipUtils.getJsonStringToMakeAudioCall("room9", "42", users));
        // The xmlid given at start is the one the call log row must keep.
        i.putExtra("xmlid", "x9");
        activity = start(i);

        // Answering sends a query and switches to the audio view; then the caller's hangup
        // finishes the call.
        activity.findViewById(R.id.voip_incoming_answer).performClick();
        idle();
        assertEquals("query", signalling.last().getString("event"));
        assertTrue(screen() instanceof AudioCallView);

        receive(VoipUtils.getJsonStringToHangupCall("room9", "42"));

        assertTrue(activity.isFinishing());
        assertFalse(VoipActivity_v2.IN_CALL);
        Call call = loggedCall();
        assertEquals(CallTable.CallStatus.FINISHED, call.getStatus());
        assertEquals(CallTable.CallDirection.INCOMING, call.getCall_direction());
        assertEquals("x9", call.getXmlid());
        // The end date must not come before the start date.
        assertTrue(call.getEnd_date() >= call.getDate());
    }

    /** A caller who is not among the contacts rings and is answered like any other. */
    @Test(timeout = 60000)
    public void callFromSomebodyNotInContactsIsAnswered() throws Exception {
        // Caller 99 has no contact row, yet answering still sends the query to 99's jid.
        JSONArray users = new JSONArray("[{\"userid\":99,\"name\":\"Zoe Park\"},{\"userid\":7,\"name\":\"me\"}]");
        Intent i = new Intent(app, VoipActivity_v2.class);
        i.putExtra("mode", VoipActivity_v2.Mode.INCOMING_CALL);
        i.putExtra("body", VoipUtils.getJsonStringToMakeAudioCall("room10", "99", users));
        activity = start(i);

        activity.findViewById(R.id.voip_incoming_answer).performClick();
        idle();

        assertTrue(screen() instanceof AudioCallView);
        assertEquals("99@chatservice.example", signalling.sent.get(0)[0]);
        assertEquals("query", signalling.last().getString("event"));
    }

    /** In a conference, the callee stops ringing when the caller hangs up, though the others are still being called. */
    @Test(timeout = 60000)
    public void conferenceCallerHangingUpEndsTheRinging() throws Exception {
        // Three users are listed, so the call to the others is still going when caller 42 hangs
        // up.
        JSONArray users = new JSONArray("[{\"userid\":42,\"name\":\"Ana Lee\"},{\"userid\":43,\"name\":\"Ben Cho\"},{\"userid\":7,\"name\":\"me\"}]");
        Intent i = new Intent(app, VoipActivity_v2.class);
        i.putExtra("mode", VoipActivity_v2.Mode.INCOMING_CALL);
        i.putExtra("body", VoipUtils.getJsonStringToMakeAudioCall("room11", "42", users));
        activity = start(i);

        receive(VoipUtils.getJsonStringToHangupCall("room11", "42"));

        assertTrue(activity.isFinishing());
        assertFalse(VoipActivity_v2.IN_CALL);
        // Hung up before answering, the call is logged as LOST.
        assertEquals(CallTable.CallStatus.LOST, loggedCall().getStatus());
    }

    /** A friend added to the call is logged with it, so "call again" from the Calls tab rings everybody. */
    @Test(timeout = 60000)
    public void callAgainAfterAddingAFriendRingsEverybody() throws Exception {
        callAna();
        receive(VoipUtils.getJsonStringToQueryCall("42"));
        activity.findViewById(R.id.btn_add_users).performClick();
        // The add-users button starts an activity for result, and its result carries Ben as user
        // 43.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("users", "[{\"userid\":43,\"name\":\"Ben Cho\"}]"));
        idle();
        // The invitation to 43 is the message before the last one sent.
        assertEquals("43@chatservice.example", signalling.sent.get(signalling.sent.size() - 2)[0]);

        // Runs the Calls tab's call-again path on the logged row. The new intent's voip_number and
        // the row's phone must both list 42 and 43, joined by a comma.
        new CallFragmentAdapter(activity, null, 0).doCallBack(loggedCall());
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoipActivity_v2.class.getName(), again.getComponent().getClassName());
        assertEquals("42,43", again.getStringExtra("voip_number"));
        assertEquals("42,43", loggedCall().getPhone());
    }

    /**
     * A call that arrives while the phone line is busy is logged with the caller's name and missed,
     * unanswered or hung up by the caller; an answered one that the caller hangs up ends as finished.
     */
    @Test(timeout = 60000)
    public void callDuringAPhoneCallIsLoggedAsMissed() throws Exception {
        JSONArray users = new JSONArray("[{\"userid\":42,\"name\":\"Ana Lee\"},{\"userid\":7,\"name\":\"me\"}]");
        // As MessagesManager starts it when TelephonyManager is off-hook.
        Intent i = new Intent(app, RunningCallService.class)
                .putExtra(RunningCallService.EXTRA_ACTION, RunningCallService.ServiceAction.calling)
                .putExtra(RunningCallService.EXTRA_JSON, VoipUtils.getJsonStringToMakeAudioCall("room5", "42", users))
                .putExtra(RunningCallService.EXTRA_XMLID, "x5");
        // Started with the calling action, the way the system would start it, with start id 1.
        RunningCallService service = Robolectric.buildService(RunningCallService.class, i).create().startCommand(0, 1).get();

        // Both the foreground notification's title and the call log take the caller's name from
        // the user list.
        assertEquals("Ana Lee", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertEquals("Ana Lee", loggedCall().getDisplayText());
        assertEquals("x5", loggedCall().getXmlid());
        // Fires the next alarm the service scheduled; once it has run, the unanswered call is
        // logged as LOST.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        idle();
        assertEquals(CallTable.CallStatus.LOST, loggedCall().getStatus());

        // An audio and then a video call that the caller hangs up before the minute.
        for (String body : new String[] { VoipUtils.getJsonStringToMakeAudioCall("room6", "42", users),
                VoipUtils.getJsonStringToMakeVideoCall("room7", "42", users) }) {
            // Cleared in every round so that loggedCall sees only this round's row.
            CallHelper.getHelper(app).deleteAllCalls();
            // A copy of the calling intent with only the body changed, followed by a hang_up on
            // the same service with start id 2.
            Robolectric.buildService(RunningCallService.class, new Intent(i).putExtra(RunningCallService.EXTRA_JSON, body))
                    .create().startCommand(0, 1)
                    .withIntent(new Intent(app, RunningCallService.class)
                            .putExtra(RunningCallService.EXTRA_ACTION, RunningCallService.ServiceAction.hang_up))
                    .startCommand(0, 2);
            // Hung up by the caller before answering, both the audio and the video call end as
            // LOST.
            assertEquals(CallTable.CallStatus.LOST, loggedCall().getStatus());
        }

        // An answered call left in the background, plain or on hold, when the caller hangs up.
        for (RunningCallService.ServiceAction left : new RunningCallService.ServiceAction[] {
                RunningCallService.ServiceAction.background, RunningCallService.ServiceAction.hold }) {
            CallHelper.getHelper(app).deleteAllCalls();
            ActivityController<VoipActivity_v2> screen = Robolectric.buildActivity(VoipActivity_v2.class,
                    new Intent(app, VoipActivity_v2.class).putExtra("mode", VoipActivity_v2.Mode.INCOMING_CALL)
                            .putExtra("body", VoipUtils.getJsonStringToMakeAudioCall("room8", "42", users))
                            .putExtra("xmlid", "x8")).setup();
            activity = screen.get();
            idle();
            activity.findViewById(R.id.voip_incoming_answer).performClick();
            // Hold is pressed only in the second round.
            if (left == RunningCallService.ServiceAction.hold)
                activity.findViewById(R.id.voip_calling_hold).performClick();
            idle();
            // Cleared so the next started service can only be the one started by leaving the
            // screen.
            shadowOf(app).clearStartedServices();
            // Pausing and stopping the answered screen must start RunningCallService with the same
            // action as the round: background or hold.
            screen.pause().stop();
            Intent background = shadowOf(app).getNextStartedService();
            assertEquals(left, background.getSerializableExtra(RunningCallService.EXTRA_ACTION));
            // The service receives that intent, then a hang_up as start id 2.
            service = Robolectric.buildService(RunningCallService.class, background).create().startCommand(0, 1)
                    .withIntent(new Intent(app, RunningCallService.class)
                            .putExtra(RunningCallService.EXTRA_ACTION, RunningCallService.ServiceAction.hang_up))
                    .startCommand(0, 2).get();
            idle();
            assertTrue(activity.isFinishing());
            assertTrue(shadowOf(service).isForegroundStopped());
            // A hangup after answering ends the screen, stops the foreground notification and logs
            // FINISHED.
            assertEquals(CallTable.CallStatus.FINISHED, loggedCall().getStatus());
        }
    }
}
