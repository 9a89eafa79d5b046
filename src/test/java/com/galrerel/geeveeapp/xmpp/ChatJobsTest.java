/*
 * Runs the app's chat, group, push and picture flows end to end against StandInServers, with two
 * accounts signed up for each test. My account is stored in the account table and served by
 * XMPPService; the other account logs in through its own XMPPAdapter, and a PacketCollector reads
 * what it receives. Most tests bind the service through onBind with the action a screen uses, then
 * act through the adapters or real activities. They check the other account's inbox with next()
 * and the local database with stored(), inGroup() and the helpers. waitFor lets StandInServers
 * idle until a condition holds, and setUp and tearDown reset the accounts, Settings and the
 * background flag.
 */
package com.galrerel.geeveeapp.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.StandInServers;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ChatContactsHelper;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.gcm.GcmManager;
import com.galrerel.geeveeapp.httpfiletransfer.HttpOutgoingFileJobV2;
import com.galrerel.geeveeapp.httpfiletransfer.HttpOutgoingFileListener;
import com.galrerel.geeveeapp.receivers.GalrerelBroadCastReceiver;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.services.xmpp.XMPPChatAdapter;
import com.galrerel.geeveeapp.services.xmpp.XMPPRosterAdapter;
import com.galrerel.geeveeapp.services.xmpp.XMPPServiceCallback;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPChat;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPRoster;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPService;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPServiceCallback;
import com.galrerel.geeveeapp.ui.chat.AddContactToGroupActivity;
import com.galrerel.geeveeapp.ui.chat.ChatPushMessageActivity;
import com.galrerel.geeveeapp.ui.chat.ChatRoomActivity;
import com.galrerel.geeveeapp.ui.components.MediaGallery;
import com.galrerel.geeveeapp.ui.components.popimagegallery.PopImageGallery;
import com.galrerel.geeveeapp.utils.Settings;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AckFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.packet.MUCGVAdmin;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Chat jobs through the app's own code against the stand-in servers: the app's user ("me") runs
 * XMPPService, bound as the chat and group screens bind it; the other account is a plain
 * XMPPAdapter connection of the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    private Application app;
    /**
     * Sign-up replies from StandInServers; each account's user_id plus XMPPAdapter.BARE_ADDRESS
     * gives its JID (see jid).
     */
    private JSONObject me;
    private JSONObject other;
    /**
     * Built and created in setUp but never started; tests reach the service through onBind, and
     * one test delivers a start command.
     */
    private ServiceController<XMPPService> controller;
    /**
     * Set by connectOther and left null when a test never logs the other account in, which
     * tearDown checks before disconnecting.
     */
    private XMPPAdapter otherAdapter;

    @Before
    public void setUp() throws Exception {
        // Started before the sign-ups below, whose JSON replies describe each account.
        StandInServers.start();
        app = RuntimeEnvironment.getApplication();
        me = StandInServers.signUp("my-password");
        other = StandInServers.signUp("other-password");
        // Clears what an earlier test left before my account is added.
        forgetAccount();
        // Uses the sign-up's country upper-cased; the picture test later re-adds this account with
        // "US" and an empty email.
        AccountHelper.getHelper(app).addAccount(new Account(me.optLong("pin"), me.getString("ani"),
                me.getString("galrerel_id"), me.getLong("user_id"), me.optString("user_hash_id"), "my-password",
                me.getString("country").toUpperCase(), me.optString("email"), me.optInt("privacy_flags")));
        // The other account as a friend, as the roster sync leaves it.
        ContentValues contact = new ContentValues();
        // Stored as a string here, while the group test reads the same user_id field as a long.
        contact.put("user_id", other.getString("user_id"));
        contact.put("subscription_status", ContactsTable.SubscriptionStatus.BOTH);
        ContactsHelper.getHelper(app).insertContact(contact);
        ContentValues profile = new ContentValues();
        profile.put("user_id", other.getString("user_id"));
        profile.put("display_name", "Bea");
        profile.put("display_name_abr", "B");
        ContactsProfileHelper.getHelper(app).insertProfile(profile);
        // create() runs onCreate only; onStartCommand is delivered only in the network-change
        // test.
        controller = Robolectric.buildService(XMPPService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        // Lets queued server work finish before the other account disconnects and the service is
        // destroyed.
        StandInServers.idleUntilQueueEmpty();
        if (otherAdapter != null) {
            otherAdapter.doDisconnect();
        }
        controller.destroy();
        forgetAccount();
        // Puts the static background flag back, since most tests set the app to the foreground and
        // the flag would otherwise carry into the next test.
        GalreRelApplication.setAppInBackground(true, false);
    }

    /** Sent as ChatRoomActivity sends it, acked and stored as sent; the reply is stored and read-receipted. */
    @Test(timeout = 60000)
    public void oneToOneMessageIsAckedAndTheReplyStored() throws Exception {
        // Foreground, as with a visible chat screen; the read receipt checked at the end depends
        // on the chat counting as open.
        GalreRelApplication.setAppInBackground(false, false);
        String otherJid = jid(other);
        // The collector exists before the chat is bound, so nothing my service sends is missed.
        PacketCollector inbox = connectOther();
        XMPPChatAdapter chat = bindChat(otherJid, false);

        chat.sendMessage(otherJid, "Hello Bea", 0, false);

        // parseBareAddress drops the resource, because the service sends from a full JID.
        Message received = next(inbox, m -> "Hello Bea".equals(m.getBody()));
        assertEquals(Message.Type.chat, received.getType());
        assertEquals(jid(me), StringUtils.parseBareAddress(received.getFrom()));
        // stored() returns null until the row is written; waitFor counts the resulting
        // NullPointerException as not yet done.
        assertTrue(waitFor(() -> stored(received.getPacketID()).getStatus() == 2));

        // Built with only a recipient, type and body; Smack gives it the packet id that the stored
        // row is looked up by.
        Message reply = new Message(jid(me), Message.Type.chat);
        reply.setBody("Hi, me");
        otherAdapter.getConnection().sendPacket(reply);

        assertTrue(waitFor(() -> stored(reply.getPacketID()) != null));
        assertEquals("Hi, me", stored(reply.getPacketID()).getContent());
        assertEquals(otherJid, stored(reply.getPacketID()).getUser());
        // The chat is open, so the reply is marked as read to its sender.
        Message receipt = next(inbox, m -> m.getExtension("galrerel:event") != null);
        // The receipt's params carry the id of the message that is marked read.
        assertEquals(reply.getPacketID(), ((GalreRelPacketExtension) receipt.getExtension("galrerel:event")).getParams());
    }

    /** Bea deletes messages for me: her own listed message is blanked, a listed one of my chat with Cleo stays as it was. */
    @Test(timeout = 60000)
    public void deletedNotificationBlanksOnlyTheSendersMessages() throws Exception {
        GalreRelApplication.setAppInBackground(false, false);
        // A third account that never logs in; the message to it only has to be stored locally with
        // an xml_id.
        String cleo = jid(StandInServers.signUp("cleo-password"));
        connectOther();
        XMPPChatAdapter chat = bindChat(jid(other), false);
        chat.sendMessage(cleo, "For Cleo", 0, false);
        // A one-element array lets the lambda hand the row's xml_id out.
        String[] forCleo = new String[1];
        assertTrue(waitFor(() -> {
            try (Cursor c = ChatMessagesHelper.getHelper(app).getAllMessagesFromJid(cleo)) {
                // The assignment inside the condition records the id and makes the check true only
                // once that id is non-null.
                return c.moveToFirst() && (forCleo[0] = c.getString(c.getColumnIndex("xml_id"))) != null;
            }
        }));
        Message hers = new Message(jid(me), Message.Type.chat);
        hers.setBody("Oops");
        otherAdapter.getConnection().sendPacket(hers);
        assertTrue(waitFor(() -> stored(hers.getPacketID()) != null));

        // Bea's device lists the ids, as sendDeletedNotification sends them.
        Message delete = new Message(jid(me), Message.Type.chat);
        // Sent with a body of one space; the ids travel in the extension, joined by a comma.
        delete.setBody(" ");
        // The first id is my message to the third account and the second is the other account's
        // own message; only the second may change.
        delete.addExtension(new GalreRelPacketExtension("deleted_notification", forCleo[0] + "," + hers.getPacketID()));
        otherAdapter.getConnection().sendPacket(delete);

        // The sender's own message gets status 6 and empty content, while the listed message of
        // the other chat keeps both its content and a different status.
        assertTrue(waitFor(() -> stored(hers.getPacketID()).getStatus() == 6));
        assertEquals("", stored(hers.getPacketID()).getContent());
        assertEquals("For Cleo", stored(forCleo[0]).getContent());
        assertTrue(stored(forCleo[0]).getStatus() != 6);
    }

    /** With Bea's private chat open, her self-destructing message for the ordinary chat waits unread instead of counting down. */
    @Test(timeout = 60000)
    public void selfDestructingMessageWaitsWhileThePrivateChatIsOpen() throws Exception {
        GalreRelApplication.setAppInBackground(false, false);
        connectOther();
        // Passes true as the second argument for the private chat, where bindChat passes false.
        bindChat(jid(other), false).setActiveJID(jid(other), true, false);
        Message hers = new Message(jid(me), Message.Type.chat);
        hers.setBody("Read me soon");
        // A time-to-live of 1 makes the message self-destructing.
        hers.setTtl(1);
        otherAdapter.getConnection().sendPacket(hers);
        assertTrue(waitFor(() -> stored(hers.getPacketID()) != null));

        // Its result is ignored: the condition is expected never to hold, so this simply idles up
        // to the limit of 3000 before the status is checked.
        StandInServers.idleUntil(() -> stored(hers.getPacketID()).getStatus() >= 4, 3000);
        assertEquals("Read me soon", stored(hers.getPacketID()).getContent());
        assertTrue(stored(hers.getPacketID()).getStatus() < 4);
    }

    /** A room made through the roster binder as GroupChatActivity makes it; messages fanned out both ways. */
    @Test(timeout = 60000)
    public void groupCreatedAndItsMessagesFannedOut() throws Exception {
        GalreRelApplication.setAppInBackground(false, false);
        // A random name keeps each test's rooms apart on the shared servers.
        String room = UUID.randomUUID().toString() + XMPPAdapter.MUC_BARE_ADDRESS;
        PacketCollector inbox = connectOther();
        XMPPChatAdapter chat = bindChat(room, true);
        XMPPRosterAdapter roster = new XMPPRosterAdapter(IXMPPRoster.Stub.asInterface(
                controller.get().onBind(new Intent(app, XMPPService.class).setAction(XMPPService.ACTION_UPDATE_ROSTER))));

        // Must return true; the local chat row is then checked at once, without waiting.
        assertTrue(roster.createGroupChat(room, other.getString("user_id"), "Weekend", 2));
        assertTrue(ChatsHelper.getHelper(app).existsChatForUser(room));
        // The invite reaches the other account as a message of type group that carries the
        // gv:muc:invite extension.
        Message invite = next(inbox, m -> m.getType() == Message.Type.group);
        assertNotNull(invite.getExtension("x", "gv:muc:invite"));

        chat.sendMessage(room, "Hello all", 0, false);

        Message fanned = next(inbox, m -> "Hello all".equals(m.getBody()));
        assertEquals(Message.Type.groupchat, fanned.getType());
        // The room relays the message with a from of room/my user id, so the resource names the
        // sender.
        assertEquals(room + "/" + me.getString("user_id"), fanned.getFrom());
        assertTrue(waitFor(() -> stored(fanned.getPacketID()).getStatus() == 2));

        // Addressed to the room's bare address, so the room fans it out to me.
        Message answer = new Message(room, Message.Type.groupchat);
        answer.setBody("Hi group");
        otherAdapter.getConnection().sendPacket(answer);

        assertTrue(waitFor(() -> stored(answer.getPacketID()) != null));
        assertEquals(room, stored(answer.getPacketID()).getUser());
        // getRoomUser holds the sender's numeric id, compared as a long.
        assertEquals(other.getLong("user_id"), stored(answer.getPacketID()).getRoomUser());
    }

    /** Bea added to a group through AddContactToGroupActivity: the request runs behind the progress, then the screen closes with RESULT_OK. */
    @Test(timeout = 60000)
    @Config(qualifiers = "h1000dp")
    public void addingAFriendToAGroupWaitsBehindTheProgress() throws Exception {
        GalreRelApplication.setAppInBackground(false, false);
        String room = UUID.randomUUID().toString() + XMPPAdapter.MUC_BARE_ADDRESS;
        // A third account becomes the room's first member, so the room exists before the screen
        // opens; the screen receives that id as voips.
        String calId = StandInServers.signUp("cal-password").getString("user_id");
        bindChat(room, true);
        assertTrue(bindRoster().createGroupChat(room, calId, "Weekend", 2));
        Intent bind = new Intent(app, XMPPService.class).setAction(XMPPService.ACTION_UPDATE_ROSTER);
        // Registers the service's binder for this intent, so the activity's own bindService call
        // receives it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, XMPPService.class),
                controller.get().onBind(bind));
        AddContactToGroupActivity screen = Robolectric.buildActivity(AddContactToGroupActivity.class,
                new Intent(app, AddContactToGroupActivity.class).putExtra("groupid", room).putExtra("voips", calId))
                .setup().visible().get();
        // Row 0 is expected to be the other account, the contact setUp inserts.
        ListView rows = ((StickyListHeadersListView) screen.findViewById(R.id.video_listview)).getWrappedList();
        rows.getChildAt(0).findViewById(R.id.chk_selected).performClick();

        screen.findViewById(R.id.videocall_LinearLayout).performClick();

        // Both checks run right after the click: a showing progress dialog and an unfinished
        // screen mean the request did not run to completion inside the click.
        assertTrue("no progress while the request runs", ShadowDialog.getLatestDialog().isShowing());
        assertFalse("the request ran on the UI thread", screen.isFinishing());
        assertTrue(waitFor(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Membership is read from the local table, so this also shows the result was stored.
        assertTrue(inGroup(room, other.getString("user_id")));
    }

    /** A network change while connected (GalrerelBroadCastReceiver) reconnects; a message sent afterwards reaches the friend. */
    @Test(timeout = 60000)
    public void networkChangeWhileConnectedReconnects() throws Exception {
        GalreRelApplication.setAppInBackground(false, false);
        // Synced already, so the receiver queues no roster or access-number work.
        Settings.getAppPrefs().setRosterRunned(true);
        Settings.getAppPrefs().setAccessNumberUpdated(true);
        PacketCollector inbox = connectOther();
        // The listener is added after the other account connected, so the connection it captures
        // is the one the service makes later.
        final XMPPConnection[] mine = new XMPPConnection[1];
        XMPPConnection.addConnectionCreationListener(connection -> mine[0] = connection);
        // Callbacks arrive on service threads while the test reads the list, so a copy-on-write
        // list is used.
        final List<Boolean> statuses = new CopyOnWriteArrayList<>();
        // Binding with ACTION_SERVICE gives the IXMPPService interface that the status callback is
        // registered on.
        IXMPPService.Stub.asInterface(controller.get().onBind(new Intent(app, XMPPService.class)
                .setAction(XMPPService.ACTION_SERVICE).putExtra(XMPPService.EXTRA_NO_ACTION, true)))
                .registerRosterCallback(new IXMPPServiceCallback.Stub() {
                    @Override
                    public void connectionStatusChanged(boolean isConnected) {
                        statuses.add(isConnected);
                    }
                });
        XMPPChatAdapter chat = bindChat(jid(other), false);
        // The service counts as connected once it has said so, a little after the log-in.
        assertTrue(statuses.toString(), waitFor(() -> statuses.equals(Arrays.asList(true))));
        statuses.clear();

        // A slow network: closing the old connection waits until the receiver's start is handled.
        synchronized (mine[0]) {
            new GalrerelBroadCastReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Robolectric records the receiver's startService call instead of running it; the
            // command is delivered here with flags 0 and start id 2.
            controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        }
        // Down and up again.
        assertTrue(statuses.toString(), waitFor(() -> statuses.equals(Arrays.asList(false, true))));
        chat.sendMessage(jid(other), "Back online", 0, false);

        // next() throws unless this message arrives within its deadline, so the new connection
        // must carry chat.
        next(inbox, m -> "Back online".equals(m.getBody()));
    }

    /** A text push, with the app in the background and offline, pulls the pending message and shows it. */
    @Test(timeout = 60000)
    public void textPushPullsThePendingMessageAndNotifies() throws Exception {
        // In the background, and my service is never bound in this test, so the message can reach
        // me only through the push.
        GalreRelApplication.setAppInBackground(true, false);
        connectOther();
        Message waiting = new Message(jid(me), Message.Type.chat);
        waiting.setBody("Are you there?");
        // Waits up to 10000 for the server's ack, so the message is held on the server before the
        // push is delivered.
        assertNotNull(otherAdapter.getConnection()
                .createPacketCollectorAndSend(waiting, new AckFilter(waiting.getPacketID(), jid(me))).nextResult(10000));

        // Preview is on, so the push is shown with its text.
        Settings.getChatPrefs().setPushMessagePreview(true);
        GcmManager.getInstance(app).checkAndRegisterGCM();
        final SharedPreferences gcm = app.getSharedPreferences("GcmManager", Context.MODE_PRIVATE);
        // Registration completes off the calling thread, and the id then appears in the GcmManager
        // preferences.
        assertTrue(waitFor(() -> gcm.contains(GcmManager.PROPERTY_REG_ID)));
        Bundle push = new Bundle();
        // The fields of a text push; xmlid names the pending message to pull.
        push.putString("messagetype", "text");
        push.putString("jid", jid(other));
        push.putString("name", "Bea (push)");
        push.putString("message", "Bea: Are you there?");
        push.putString("body", "Are you there?");
        push.putString("xmlid", waiting.getPacketID());
        push.putString("sound", "false");
        // Delivered to the registration id just stored; the assertion requires deliver to report
        // success.
        assertTrue(GoogleCloudMessaging.deliver(app, gcm.getString(GcmManager.PROPERTY_REG_ID, null), push));

        assertTrue(waitFor(() -> stored(waiting.getPacketID()) != null));
        assertEquals("Are you there?", stored(waiting.getPacketID()).getContent());
        // The popup activity must start with the push's name as USER, and exactly one notification
        // must be posted.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatPushMessageActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Bea (push)", popup.getStringExtra(ChatPushMessageActivity.USER));
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** A reply typed in the push popup to a group message goes to the room; the open 1:1 chat stays 1:1. */
    @Test(timeout = 60000)
    public void pushReplyToAGroupLeavesTheOpenChatOneToOne() throws Exception {
        GalreRelApplication.setAppInBackground(false, false);
        String room = UUID.randomUUID().toString() + XMPPAdapter.MUC_BARE_ADDRESS;
        PacketCollector inbox = connectOther();
        // The 1:1 chat with the other account stays the open chat throughout.
        XMPPChatAdapter chat = bindChat(jid(other), false);
        assertTrue(bindRoster().createGroupChat(room, other.getString("user_id"), "Weekend", 2));
        // The popup binds with ACTION_SERVICE, so that intent is registered with the service's
        // binder.
        Intent bind = new Intent(app, XMPPService.class).setAction(XMPPService.ACTION_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, XMPPService.class),
                controller.get().onBind(bind));
        // VOIP holds the room address, which is where the typed reply must go.
        ChatPushMessageActivity popup = Robolectric.buildActivity(ChatPushMessageActivity.class,
                new Intent(app, ChatPushMessageActivity.class).putExtra(ChatPushMessageActivity.VOIP, room)
                        .putExtra(ChatPushMessageActivity.USER, "Weekend")
                        .putExtra(ChatPushMessageActivity.MESSAGE, "Bea: Who comes?")).setup().get();
        EditText reply = popup.findViewById(R.id.push_window_edit_text);
        reply.setText("Me");
        popup.findViewById(R.id.push_window_btn_send).performClick();
        assertEquals(Message.Type.groupchat, next(inbox, m -> "Me".equals(m.getBody())).getType());
        // Cleared once the popup's send has returned.
        assertTrue(waitFor(() -> reply.getText().length() == 0));

        // Sent after the popup's group reply; arriving as chat shows the popup did not switch the
        // open chat to the room.
        chat.sendMessage(jid(other), "And you?", 0, false);

        assertEquals(Message.Type.chat, next(inbox, m -> "And you?".equals(m.getBody())).getType());
    }

    /** A friend kicked from one group (ChatGroupProfileActivity) or leaving another stays a member of the rest. */
    @Test(timeout = 60000)
    public void leavingOneGroupKeepsTheMemberInTheOthers() throws Exception {
        GalreRelApplication.setAppInBackground(false, false);
        String otherId = other.getString("user_id");
        connectOther();
        bindChat(jid(other), false);
        XMPPRosterAdapter roster = bindRoster();
        String[] rooms = new String[3];
        for (int i = 0; i < rooms.length; i++) {
            rooms[i] = UUID.randomUUID().toString() + XMPPAdapter.MUC_BARE_ADDRESS;
            // Each room starts with the other account as its one invitee.
            assertTrue(roster.createGroupChat(rooms[i], otherId, "Group " + i, 2));
        }

        // The kick updates the local table before it returns, as the immediate checks show; the
        // second room is untouched.
        assertTrue(roster.kickUsersFromGroup(rooms[0], otherId));
        assertFalse(inGroup(rooms[0], otherId));
        assertTrue(inGroup(rooms[1], otherId));

        // Bea leaves the second group from her device.
        MUCGVAdmin leave = new MUCGVAdmin();
        leave.setType(IQ.Type.SET);
        leave.setTo(rooms[1]);
        leave.setAffiliation("none");
        leave.setItems(otherId);
        // nextResult waits up to 10000 for the reply, and a null error means the room accepted it.
        assertNull(((IQ) otherAdapter.getConnection().createPacketCollectorAndSend(leave).nextResult(10000)).getError());
        // My side learns of the departure asynchronously, so the test waits for it; the third room
        // keeps the member.
        assertTrue(waitFor(() -> !inGroup(rooms[1], otherId)));
        assertTrue(inGroup(rooms[2], otherId));
    }

    /** Two photos picked in the gallery and one received from the friend show in the room as thumbnails; a tap opens the gallery. */
    @Test(timeout = 90000)
    @Config(qualifiers = "h1000dp")
    public void roomShowsASentAndAReceivedPicture() throws Exception {
        GalreRelApplication.setAppInBackground(false, false);
        PacketCollector inbox = connectOther();
        // ChatRoomActivity binds with ACTION_CHAT itself, so that intent gets the service's
        // binder.
        Intent bind = new Intent(app, XMPPService.class).setAction(XMPPService.ACTION_CHAT);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, XMPPService.class),
                controller.get().onBind(bind));
        ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class,
                new Intent(app, ChatRoomActivity.class).putExtra("user", jid(other))).setup().visible().get();
        room.findViewById(R.id.btn_attach).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.im_select_media).performClick();
        // The gallery is built from the picker intent the room started, so its result can be fed
        // back to the room.
        Intent picker = shadowOf(room).getNextStartedActivity();
        PopImageGallery photos = Robolectric.buildActivity(PopImageGallery.class, picker).setup().get();
        // Two photos picked in a bucket, as PopImageGalleryDetail records them, then Send.
        PopImageGallery.mMap.put(1L, picture("mine.jpg", 800, 600));
        PopImageGallery.mMap.put(2L, picture("mine2.jpg", 640, 480));
        photos.findViewById(R.id.cmdOk).performClick();
        // Hands the gallery's result to the room as its activity result.
        shadowOf(room).receiveResult(picker, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        // One file-transfer message arrives for each picked photo.
        next(inbox, m -> m.getExtension("galrerel:filetransfer") != null);
        next(inbox, m -> m.getExtension("galrerel:filetransfer") != null);

        // Bea sends one back with the app's own upload, as her device would.
        AccountHelper.getHelper(app).delete(null, null);
        AccountHelper.getHelper(app).addAccount(new Account(other.optLong("pin"), other.getString("ani"),
                other.getString("galrerel_id"), other.getLong("user_id"), other.optString("user_hash_id"), "other-password", "US", "", 0));
        // Sent to my JID with an id taken from the current time; the listener proxy answers every
        // callback with null.
        new HttpOutgoingFileJobV2().sendFile(jid(me), picture("bea.jpg", 64, 48), String.valueOf(System.currentTimeMillis()), 0, false,
                (HttpOutgoingFileListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] { HttpOutgoingFileListener.class }, (proxy, method, args) -> null));
        AccountHelper.getHelper(app).delete(null, null);
        AccountHelper.getHelper(app).addAccount(new Account(me.optLong("pin"), me.getString("ani"),
                me.getString("galrerel_id"), me.getLong("user_id"), me.optString("user_hash_id"), "my-password", "US", "", 0));

        ListView list = ((StickyListHeadersListView) room.findViewById(R.id.list_chatmessages)).getWrappedList();
        List<ImageView> thumbs = new ArrayList<>();
        assertTrue(waitFor(() -> {
            thumbs.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView preview = (ImageView) list.getChildAt(i).findViewById(R.id.preview);
                // While a transfer runs its progress shows and a tap on the preview cancels it.
                if (preview != null && preview.isShown() && preview.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() <= 250
                        && preview.hasOnClickListeners() && !list.getChildAt(i).findViewById(R.id.progress_bar).isShown()) {
                    thumbs.add(preview);
                }
            }
            // Exactly three previews are needed, two sent and one received, each scaled to a width
            // of at most 250, clickable and with no progress shown.
            return thumbs.size() == 3;
        }));
        List<String> opened = new ArrayList<>();
        // Each tap must start MediaGallery; the file name from its path extra is collected.
        for (ImageView thumb : thumbs) {
            thumb.performClick();
            Intent gallery = shadowOf(room).getNextStartedActivity();
            assertEquals(MediaGallery.class.getName(), gallery.getComponent().getClassName());
            opened.add(new File(gallery.getStringExtra("path")).getName());
        }
        // containsAll accepts the three pictures in any order.
        assertTrue(opened.containsAll(Arrays.asList("mine.jpg", "mine2.jpg", "bea.jpg")));
    }

    /** A picture of that size in the app's temporary folder. */
    private static String picture(String name, int width, int height) throws Exception {
        // Overwrites any file of that name in FILES_TEMP_DIR with a blank ARGB_8888 bitmap
        // compressed as JPEG at quality 90.
        File file = new File(GalreRelApplication.FILES_TEMP_DIR, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** As the app leaves things when its account goes (MoreAccountActivity): no account, no settings. */
    private void forgetAccount() {
        // Empties the account table and all Settings values.
        AccountHelper.getHelper(app).delete(null, null);
        Settings.deleteAll();
    }

    private static String jid(JSONObject account) throws Exception {
        // For example, a user_id of 42 gives "42" followed by BARE_ADDRESS.
        return account.getString("user_id") + XMPPAdapter.BARE_ADDRESS;
    }

    /** Logs the other account in; returns what it receives. */
    private PacketCollector connectOther() throws Exception {
        // Every callback method answers null, so the other account's connection events are
        // ignored.
        XMPPServiceCallback callback = (XMPPServiceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { XMPPServiceCallback.class }, (proxy, method, args) -> null);
        otherAdapter = new XMPPAdapter(other.getString("user_id"), "other-password", app, callback);
        // Created before doConnect, so Message packets that arrive right at login are also
        // collected.
        PacketCollector inbox = otherAdapter.getConnection().createPacketCollector(new PacketTypeFilter(Message.class));
        assertTrue(otherAdapter.doConnect());
        return inbox;
    }

    /** Binds the chat interface as ChatRoomActivity does, once connected, with the chat open. */
    private XMPPChatAdapter bindChat(String jid, boolean isRoom) throws Exception {
        Intent bind = new Intent(app, XMPPService.class).setAction(XMPPService.ACTION_CHAT);
        // Binds the same way ChatRoomActivity does, through the ACTION_CHAT action.
        XMPPChatAdapter chat = new XMPPChatAdapter(IXMPPChat.Stub.asInterface(controller.get().onBind(bind)));
        // setActiveJID is called only after the service reports authentication; the second
        // argument false keeps the chat non-private.
        assertTrue(waitFor(chat::isServiceAuthenticated));
        chat.setActiveJID(jid, false, isRoom);
        return chat;
    }

    /** Binds the roster interface as the group screens do. */
    private XMPPRosterAdapter bindRoster() {
        return new XMPPRosterAdapter(IXMPPRoster.Stub.asInterface(
                controller.get().onBind(new Intent(app, XMPPService.class).setAction(XMPPService.ACTION_UPDATE_ROSTER))));
    }

    private boolean inGroup(String room, String userId) {
        return ChatContactsHelper.getHelper(app).hasContactInGroup(room, userId);
    }

    /** The next message the other account receives that matches. */
    private static Message next(PacketCollector inbox, Predicate<Message> wanted) {
        // A single deadline of 15000 covers all reads, however many non-matching messages are
        // skipped.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Math.max keeps the timeout at least 1 even when the remaining time has run out.
            Message m = (Message) inbox.nextResult(Math.max(1, deadline - System.currentTimeMillis()));
            if (m != null && wanted.test(m)) {
                return m;
            }
        }
        // Reached when no matching message arrives before the deadline; messages read on the way
        // are gone for later calls.
        throw new AssertionError("no such message received");
    }

    private Mensaje stored(String xmlId) {
        return ChatMessagesHelper.getHelper(app).getMessageByXmlId(xmlId);
    }

    private static boolean waitFor(final Callable<Boolean> done) throws Exception {
        Callable<Boolean> safe = () -> {
            try {
                return done.call();
            } catch (NullPointerException e) {
                return false;
            }
        };
        // Idles the servers' queue until the condition holds or the limit of 20000 is reached.
        StandInServers.idleUntil(safe, 20000);
        // Checks once more, so the result reflects the state after idling, whichever way it ended.
        return safe.call();
    }
}
