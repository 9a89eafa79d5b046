package com.galrerel.geeveeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.addlive.platform.ADL;
import com.addlive.service.MediaType;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.BroadcastHelper;
import com.galrerel.geeveeapp.db.helper.BroadcastUsersHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.TrackingInfoHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Broadcast;
import com.galrerel.geeveeapp.db.provider.BroadcastProvider;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.receivers.LocationAlarmReceiver;
import com.galrerel.geeveeapp.receivers.TrackingInfoReceiver;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.services.xmpp.XMPPBroadcastAdapter;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPBroadcast;
import com.galrerel.geeveeapp.ui.golive.BroadcastMainFragmentActivity;
import com.galrerel.geeveeapp.ui.golive.adapters.AddUsersToBroadcastCursorAdapter;
import com.galrerel.geeveeapp.utils.BroadcastUtils;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.TimeUtils;
import com.galrerel.geeveeapp.xmpp.WebRTCPacketExtension;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.jivesoftware.smack.filter.AckFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;

/**
 * Go Live invites and usage tracking through the app's own code against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class GoLiveAndTrackingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<XMPPService> service;
	/** The broadcast owner's device, on its own connection. */
	private XMPPAdapter owner;

	@Before
	public void setUp() throws Exception {
		StandInServers.start();
		reset();
	}

	@After
	public void tearDown() throws Exception {
		StandInServers.idleUntilQueueEmpty();
		if (service != null) {
			service.destroy();
		}
		if (owner != null) {
			owner.doDisconnect();
		}
		reset();
	}

	/** A friend's broadcast, sent as BroadcastMainFragmentActivity sends it, reaches me as a live invite. */
	@Test(timeout = 90000)
	public void aFriendsBroadcastReachesMeAsALiveInvite() throws Exception {
		JSONObject me = StandInServers.signUp("my-password");
		JSONObject friend = StandInServers.signUp("friend-password");
		String room = UUID.randomUUID().toString();

		// The friend's device goes live to me.
		XMPPBroadcastAdapter friendSide = bindBroadcast(friend, "friend-password");
		String myJid = me.getString("user_id") + XMPPAdapter.BARE_ADDRESS;
		assertNotNull(friendSide.sendBroadcastMessageSequentially(myJid,
				BroadcastUtils.getJsonStringToInvite(room, "Live from the beach", "1")));
		assertNotNull(friendSide.sendBroadcastMessageSequentially(myJid, BroadcastUtils.getJsonStringToStart(room)));
		service.destroy();
		service = null;

		// My device, as the Go Live tab binds it, gets the invite and the start.
		bindBroadcast(me, "my-password");
		StandInServers.idleUntil(() -> BroadcastHelper.getHelper(app).getBroadcastIncomingCounter() == 1, 20000);

		Broadcast invite = BroadcastHelper.getHelper(app).getBroadcast(room);
		assertNotNull(invite);
		assertEquals(friend.getString("user_id") + XMPPAdapter.BARE_ADDRESS, StringUtils.parseBareAddress(invite.getOwnerJid()));
		assertEquals(1, invite.getTotalUsers());
		assertEquals(1, BroadcastHelper.getHelper(app).getBroadcastIncomingCounter());
	}

	/** The daily tracking alarm sends the past days' counters, and they go once acknowledged. */
	@Test(timeout = 60000)
	public void trackingAlarmSendsThePastDaysCounters() throws Exception {
		JSONObject me = StandInServers.signUp("tracked-password");
		logIn(me, "tracked-password");
		String today = TimeUtils.getDateForTrackingInfo();
		String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis() - AlarmManager.INTERVAL_DAY));
		TrackingInfoHelper tracking = TrackingInfoHelper.getHelper(app);
		// As ContactProfileActivity counts a profile view, on two days.
		tracking.updateTrackingInfo("profile_per_day", yesterday, true, 0);
		tracking.updateTrackingInfo("profile_per_day", today, true, 0);
		assertEquals(1, tracking.getNumberOfProfilesPerDay(today).length());

		// As GalreRel sets the alarm; delivered when due.
		GalreRelApplication.setTrackingInfoAlarm(app);
		fireAlarms(TrackingInfoReceiver.class);
		StandInServers.idleUntil(() -> tracking.getNumberOfProfilesPerDay(today) == null, 20000);

		assertNull(tracking.getNumberOfProfilesPerDay(today));
		assertEquals(1, tracking.getNumberOfProfilesPerDay(yesterday).length());
	}

	/** The half-hourly location alarm on a device without Play services and no GPS fix yet: later serial jobs still run. */
	@Test(timeout = 60000)
	public void locationAlarmWithoutAFixLetsTheNextJobRun() throws Exception {
		// No Play services; the GPS is on but has no fix yet.
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// As GalreRel sets the alarm; delivered when due, it queues the lookup.
		GalreRelApplication.setLocationAlarm(app);
		fireAlarms(LocationAlarmReceiver.class);
		shadowOf(Looper.getMainLooper()).idle();
		final boolean[] ran = { false };
		// Any job queued after it, as the app queues its jobs.
		SerialExecutor.getInstance().execute(new Thread() {
			@Override
			public void run() {
				ran[0] = true;
			}
		});
		StandInServers.idleUntil(() -> ran[0], 20000);

		assertTrue(ran[0]);
	}

	/** An owner on the air who leaves the screen stops sending the microphone too, and sends it again on return. */
	@Test(timeout = 60000)
	public void leavingTheLiveScreenPausesTheMicrophone() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		String room = "7_" + System.currentTimeMillis();
		// As the Go Live list relaunches an own broadcast.
		Intent relaunch = new Intent(app, BroadcastMainFragmentActivity.class).putExtra("owner", true)
				.putExtra("resume", false).putExtra("relaunch", true).putExtra("room", room);
		ActivityController<BroadcastMainFragmentActivity> screen = Robolectric.buildActivity(BroadcastMainFragmentActivity.class, relaunch).setup();
		StandInServers.idleUntil(() -> ADL.isInitialized() && ADL.getService().isPublished(room, MediaType.AUDIO), 10000);
		assertTrue(ADL.getService().isPublished(room, MediaType.AUDIO));

		screen.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ADL.getService().isPublished(room, MediaType.AUDIO));
		assertFalse(ADL.getService().isPublished(room, MediaType.VIDEO));

		screen.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ADL.getService().isPublished(room, MediaType.AUDIO));
		assertTrue(ADL.getService().isPublished(room, MediaType.VIDEO));
		screen.pause().stop().destroy();
	}

	/** Watching a friend's broadcast: when the owner pauses it my message input is disabled, and enabled again on resume. */
	@Test(timeout = 90000)
	public void theOwnersPauseDisablesTheViewersMessageInput() throws Exception {
		JSONObject me = StandInServers.signUp("my-password");
		JSONObject friend = StandInServers.signUp("friend-password");
		String room = friend.getString("user_id") + "_" + System.currentTimeMillis();
		String myJid = me.getString("user_id") + XMPPAdapter.BARE_ADDRESS;
		// My device is connected; the friend's device goes live to me.
		bindBroadcast(me, "my-password");
		owner = new XMPPAdapter(friend.getString("user_id"), "friend-password", app, null);
		assertTrue(owner.doConnect());
		ownerSends(myJid, BroadcastUtils.getJsonStringToInvite(room, "Live from the beach", "1"));
		ownerSends(myJid, BroadcastUtils.getJsonStringToStart(room));
		StandInServers.idleUntil(() -> BroadcastHelper.getHelper(app).getBroadcastIncomingCounter() == 1, 20000);

		// I open it as its notification does, with the service bound as the screen binds it.
		Intent bind = new Intent(app, XMPPService.class).setAction(XMPPService.ACTION_BROADCAST);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, XMPPService.class), service.get().onBind(bind));
		ActivityController<BroadcastMainFragmentActivity> screen = Robolectric.buildActivity(BroadcastMainFragmentActivity.class,
				new Intent(app, BroadcastMainFragmentActivity.class).putExtra("owner", false).putExtra("room", room)).setup();
		StandInServers.idleUntil(() -> ADL.isInitialized() && ADL.getService().isConnected(room), 10000);
		View input = screen.get().findViewById(R.id.et_message);
		TextView status = (TextView) screen.get().findViewById(R.id.tv_broadcast_status_title);
		View overlay = screen.get().findViewById(R.id.lay_broadcast_disconnected);
		assertTrue(input.isEnabled());

		ownerSends(myJid, BroadcastUtils.getJsonStringToHold(room));
		String paused = app.getString(R.string.broadcast_is_paused_upper);
		StandInServers.idleUntil(() -> overlay.getVisibility() == View.VISIBLE && paused.contentEquals(status.getText()), 20000);
		assertEquals(paused, status.getText().toString());
		assertFalse("the message input stays enabled while the broadcast is paused", input.isEnabled());

		ownerSends(myJid, BroadcastUtils.getJsonStringToResume(room));
		StandInServers.idleUntil(() -> overlay.getVisibility() == View.GONE, 20000);
		assertEquals(View.GONE, overlay.getVisibility());
		assertTrue(input.isEnabled());
		screen.pause().stop().destroy();
	}

	/** On a user picker limited to one, ticking a second friend is refused and reported: only the first waits to join. */
	@Test(timeout = 60000)
	public void aTickPastThePickersLimitIsRefused() throws Exception {
		for (String friend : new String[] { "2000000001", "2000000002" }) {
			ContentValues contact = new ContentValues();
			contact.put("user_id", friend);
			contact.put("subscription_status", ContactsTable.SubscriptionStatus.BOTH);
			ContactsHelper.getHelper(app).insertContact(contact);
			ContentValues profile = new ContentValues();
			profile.put("user_id", friend);
			profile.put("display_name", "Friend " + friend);
			ContactsProfileHelper.getHelper(app).insertProfile(profile);
		}
		// The picker's own query for a broadcast not made yet, and its adapter, limited to one.
		Cursor friends = app.getContentResolver().query(BroadcastProvider.CONTENT_URI_BROADCASTS_SELECTION_USERS, null, null,
				new String[] { "-1", null, "false", "false" }, null);
		assertEquals(2, friends.getCount());
		final int[] overflows = { 0 };
		AddUsersToBroadcastCursorAdapter picker = new AddUsersToBroadcastCursorAdapter(app, friends, 0,
				new AddUsersToBroadcastCursorAdapter.Callback() {
					@Override
					public void onCountOverflow() {
						overflows[0]++;
					}

					@Override
					public void onItemChecked(String userid, boolean isAdd) {
					}
				}, 1, "-1");
		picker.setItemChecked(0);
		picker.setItemChecked(1);
		friends.close();

		assertEquals(1, BroadcastUsersHelper.getHelper(app).countUsersInBroadcast("-1"));
		assertEquals(1, overflows[0]);
	}

	/** The account's device as XMPPService runs it, bound as the Go Live screens bind it, once connected. */
	private XMPPBroadcastAdapter bindBroadcast(JSONObject user, String password) throws Exception {
		AccountHelper.getHelper(app).delete(null, null);
		AccountHelper.getHelper(app).addAccount(new Account(user.getLong("pin"), user.getString("ani"),
				user.getString("galrerel_id"), user.getLong("user_id"), user.getString("user_hash_id"), password,
				user.getString("country").toUpperCase(), user.getString("email"), 0));
		service = Robolectric.buildService(XMPPService.class).create();
		XMPPBroadcastAdapter adapter = new XMPPBroadcastAdapter(IXMPPBroadcast.Stub.asInterface(service.get()
				.onBind(new Intent(app, XMPPService.class).setAction(XMPPService.ACTION_BROADCAST))));
		StandInServers.idleUntil(adapter::isXmppConnected, 20000);
		assertTrue(adapter.isXmppConnected());
		return adapter;
	}

	/** The owner's device sends a broadcast event as MessagesManager.sendBroadcastMessageSequentially does; acknowledged. */
	private void ownerSends(String to, String body) throws Exception {
		Message event = new Message("webrtc" + XMPPAdapter.BARE_ADDRESS, Message.Type.vbroadcast);
		event.setBody(body);
		event.addExtension(new WebRTCPacketExtension(to));
		assertNotNull(owner.getConnection().createPacketCollectorAndSend(event, new AckFilter(event.getPacketID(), event.getTo()))
				.nextResult(10000));
	}

	/** Fires the scheduled alarms of the receiver, as when they fall due. */
	private void fireAlarms(Class<?> receiver) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (receiver.getName().equals(intent.getComponent().getClassName())) {
				alarms.fireAlarm(alarm);
			}
		}
	}

	/** Logs in through the app's consumer, which stores the access token. */
	private void logIn(JSONObject user, String password) throws Exception {
		StandInServers.logIn(app, user, password);
		assertTrue(Settings.getAppPrefs().getAccessToken() != null);
	}

	/** No account, settings, contacts, broadcasts or tracking counters left over; Play services present. */
	private void reset() {
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
		AccountHelper.getHelper(app).delete(null, null);
		Settings.deleteAll();
		ContactsHelper.getHelper(app).delete(null, null);
		ContactsProfileHelper.getHelper(app).delete(null, null);
		BroadcastHelper.getHelper(app).delete(null, null);
		BroadcastUsersHelper.getHelper(app).delete(null, null);
		TrackingInfoHelper.getHelper(app).delete(null, null);
	}
}
