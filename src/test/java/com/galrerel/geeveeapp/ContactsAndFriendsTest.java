/*
 * Drives the app's contact sync, subscription and invite code under Robolectric against
 * StandInServers. Each test starts the servers, signs users up, logs in or opens XMPP connections,
 * and seeds the app's contact tables. It then polls with StandInServers.idleUntil until the app's
 * background work changes a database row or a view. The nested AddressBook provider plays the
 * device's contacts provider for the sync tests; its static row and unanswered counter are shared
 * between the test methods and the provider instance. The cleanup after each test drains queued
 * work before it wipes contacts, emails and settings.
 */
package com.galrerel.geeveeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.galrerel.geeveeapp.account.service.ContactSyncAdapter;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.EmailsHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.Email;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.services.xmpp.XMPPServiceCallback;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPService;
import com.galrerel.geeveeapp.ui.addfriends.AddFriendsInviteByMailActivity;
import com.galrerel.geeveeapp.ui.chat.ChatUserProfileActivity;
import com.galrerel.geeveeapp.ui.invitefriends.MainInviteFriendsActivity;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.xmpp.PresenceManager;
import com.galrerel.geeveeapp.xmpp.SubscriptionManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The address-book sync matching device contacts against the stand-in's users, and a friend request
 * sent and accepted over the stand-in XMPP server, through the app's own sync and roster classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsAndFriendsTest {

	/**
	 * The Robolectric application context that every helper, consumer, service and activity in
	 * these tests is built on.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** No job of this test, such as the presences' profile refresh, outlives it; no contact or setting is left. */
	@After
	public void finishTheJobs() throws Exception {
		// Drained first, so a job still queued cannot write rows after the deletions below.
		StandInServers.idleUntilQueueEmpty();
		ContactsHelper.getHelper(app).delete(null, null);
		EmailsHelper.getHelper(app).delete(null, null);
		// Settings go last, after every job that might read them has finished.
		Settings.deleteAll();
	}

	/**
	 * The 90-second limit covers the sign-ups and the 60-second poll below together.
	 */
	@Test(timeout = 90000)
	public void syncFindsAnAddressBookNumberAmongTheUsers() throws Exception {
		StandInServers.start();
		JSONObject me = StandInServers.signUp("sync-secret");
		final JSONObject friend = StandInServers.signUp("friend-secret");
		logIn(me, "sync-secret");
		// The address-book number is the friend's ani with a leading plus. The sync must therefore
		// match the international form to the user. The value stays in the static row, where the
		// provider reads it.
		AddressBook.row.put(Phone.NUMBER, "+" + friend.getString("ani"));
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		// Registering under ContactsContract.AUTHORITY routes the sync's content-resolver queries
		// for device contacts to AddressBook.
		Robolectric.buildContentProvider(AddressBook.class).create(info);

		// The sync runs off the test thread, so its result is seen only by polling the contacts
		// table.
		ContactSyncAdapter.runOnDemand(app, true);
		// Waits up to 60000 ms for a contact row with the friend's user_id.
		StandInServers.idleUntil(() -> ContactsHelper.getHelper(app).hasContact(friend.getString("user_id")), 60000);

		Contact found = ContactsHelper.getHelper(app).getContactByUserId(friend.getString("user_id"));
		assertNotNull(found);
		assertEquals(friend.getString("ani"), found.getAni());
	}

	/** A sync that fails because the contacts provider answers nothing leaves a later forced sync free to import. */
	@Test(timeout = 90000)
	public void aForcedSyncAfterAFailedOneImportsTheContact() throws Exception {
		StandInServers.start();
		JSONObject me = StandInServers.signUp("retry-secret");
		final JSONObject friend = StandInServers.signUp("friend-secret");
		logIn(me, "retry-secret");
		AddressBook.row.put(Phone.NUMBER, "+" + friend.getString("ani"));
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(AddressBook.class).create(info);
		// At 1, the very next provider query returns null and later ones return data, because
		// query counts down and never below zero.
		AddressBook.unanswered.set(1);

		// The first sync gets no cursor and fails; once it has ended, the user forces another.
		ContactSyncAdapter.runOnDemand(app, true);
		// The poll waits both for the null answer to be used up and for isSyncRunning to turn
		// false. The second runOnDemand therefore starts only after the failed run has ended.
		StandInServers.idleUntil(() -> AddressBook.unanswered.get() == 0 && !ContactSyncAdapter.isSyncRunning, 20000);
		ContactSyncAdapter.runOnDemand(app, true);
		StandInServers.idleUntil(() -> ContactsHelper.getHelper(app).hasContact(friend.getString("user_id")), 30000);

		Contact found = ContactsHelper.getHelper(app).getContactByUserId(friend.getString("user_id"));
		assertNotNull(found);
		assertEquals(friend.getString("ani"), found.getAni());
	}

	@Test(timeout = 90000)
	public void aFriendRequestAcceptedByTheOtherSideEndsAsFriends() throws Exception {
		StandInServers.start();
		JSONObject ann = StandInServers.signUp("ann-secret");
		JSONObject bob = StandInServers.signUp("bob-secret");
		final String annId = ann.getString("user_id");
		final String bobId = bob.getString("user_id");
		// Both accounts share this one app database. status(bobId) reads Ann's row for Bob, and
		// status(annId) reads the row made for Ann as Bob's side sees her.
		XMPPAdapter annSide = connect(annId, "ann-secret");
		XMPPAdapter bobSide = connect(bobId, "bob-secret");
		// Ann holds Bob as a contact who is no friend yet, as a search or the address book leaves him.
		storeContact(bobId, ContactsTable.SubscriptionStatus.NONE, "Bob");

		// The status is asserted right after subscribe without polling, so subscribe must already
		// have marked the row OUTGOING.
		assertTrue(new SubscriptionManager(app, annSide.getConnection()).subscribe(bobId, "Ann"));
		assertEquals(ContactsTable.SubscriptionStatus.OUTGOING, status(bobId));
		// Bob's side sees the request and accepts it.
		StandInServers.idleUntil(() -> status(annId) == ContactsTable.SubscriptionStatus.INCOMING, 20000);
		// Accepting on Bob's connection is what moves the row for Bob to BOTH, which the next poll
		// waits for.
		assertTrue(new SubscriptionManager(app, bobSide.getConnection()).accept(annId, "Ann"));
		StandInServers.idleUntil(() -> status(bobId) == ContactsTable.SubscriptionStatus.BOTH, 20000);

		assertEquals(ContactsTable.SubscriptionStatus.BOTH, status(bobId));
		// Both connections are closed so neither outlives the test.
		annSide.doDisconnect();
		bobSide.doDisconnect();
	}

	/** Unfriending a friend whose account is gone fails: the profile stays open and shows the chat error. */
	@Test(timeout = 90000)
	public void aFailedUnfriendKeepsTheProfileOpenWithItsError() throws Exception {
		StandInServers.start();
		JSONObject me = StandInServers.signUp("me-secret");
		JSONObject bea = StandInServers.signUp("bea-secret");
		// Bea deletes her account from her device; then the user logs in on his.
		final Boolean[] deleted = new Boolean[1];
		// Logging in as Bea first makes the consumer act with her token, so deleteAccount removes
		// her account.
		StandInServers.logIn(app, bea, "bea-secret");
		new MeRestConsumer(app, null).deleteAccount(new RestConsumerListener() {
			public void responseSuccess(Object o) { deleted[0] = true; }
			public void responseError(RestUtils.RestError e) { deleted[0] = false; }
		});
		// deleted[0] stays null until either callback runs. The assert then requires the success
		// callback.
		StandInServers.idleUntil(() -> deleted[0] != null, 20000);
		assertEquals(true, deleted[0]);
		// The user's login replaces Bea's token and account row, so the rest of the test runs as
		// the user.
		logIn(me, "me-secret");
		long row = storeContact(bea.getString("user_id"), ContactsTable.SubscriptionStatus.BOTH, "Bea");
		ServiceController<XMPPService> service = Robolectric.buildService(XMPPService.class).create();
		Intent bind = new Intent(app, XMPPService.class).setAction(XMPPService.ACTION_UPDATE_ROSTER);
		// The service's own binder is registered for ACTION_UPDATE_ROSTER, so the app's
		// bindService calls with that action reach this service instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, XMPPService.class),
				service.get().onBind(bind));
		// A second binder, with EXTRA_NO_ACTION set, gives the test an IXMPPService handle it uses
		// only to read the connection state.
		IXMPPService state = IXMPPService.Stub.asInterface(service.get().onBind(new Intent(app, XMPPService.class)
				.setAction(XMPPService.ACTION_SERVICE).putExtra(XMPPService.EXTRA_NO_ACTION, true)));
		StandInServers.idleUntil(() -> state.getConnectionState() == XMPPService.AUTHENTICATED, 20000);
		// The profile opens on the contact row id stored above, passed as the id extra.
		ChatUserProfileActivity screen = Robolectric.buildActivity(ChatUserProfileActivity.class,
				new Intent(app, ChatUserProfileActivity.class).putExtra("id", row)).setup().get();

		screen.findViewById(R.id.btn_chat_detail_unfriend).performClick();
		// The poll ends once the latest dialog is no longer a ProgressDialog, that is, once the
		// unfriend attempt has ended.
		StandInServers.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 20000);

		assertFalse("the profile closed although unfriending failed", screen.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The alert must carry the XMPP connection error text.
		assertEquals(app.getString(R.string.pop_xmpp_connection_error_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		service.destroy();
	}

	/** Ann has Add friends open with Bob's request listed; Carl's request arriving over XMPP joins the list. */
	@Test(timeout = 90000)
	public void aFriendRequestArrivingWhileAddFriendsIsOpenIsListed() throws Exception {
		StandInServers.start();
		JSONObject ann = StandInServers.signUp("ann-secret");
		logIn(ann, "ann-secret");
		final String annId = ann.getString("user_id");
		final String bobId = StandInServers.signUp("bob-secret").getString("user_id");
		final String carlId = StandInServers.signUp("carl-secret").getString("user_id");
		XMPPAdapter annSide = connect(annId, "ann-secret");
		XMPPAdapter carlSide = connect(carlId, "carl-secret");
		// Bob's earlier request waits for Ann; Carl is a contact of hers who is no friend yet.
		storeContact(bobId, ContactsTable.SubscriptionStatus.INCOMING, "Bob");
		storeContact(carlId, ContactsTable.SubscriptionStatus.NONE, "Carl");
		// MainInviteFriendsActivity lists pending requests in its suggestions list. The list fills
		// asynchronously, hence the polls.
		final ListView list = (ListView) Robolectric.buildActivity(MainInviteFriendsActivity.class).setup().get()
				.findViewById(R.id.invite_friends_list_suggestions);
		// Each call re-reads the adapter and collects, in adapter order, the user ids of
		// FriendInfo rows flagged isInviteme. Rows of any other type are skipped.
		final Callable<List<String>> requests = () -> {
			List<String> ids = new ArrayList<String>();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object row = list.getAdapter().getItem(i);
				if (row instanceof FriendInfo && ((FriendInfo) row).isInviteme()) {
					ids.add(((FriendInfo) row).getUser_id());
				}
			}
			return ids;
		};
		StandInServers.idleUntil(() -> requests.call().contains(bobId), 20000);
		// At first exactly Bob is listed, because Carl's row is still NONE.
		assertEquals(Arrays.asList(bobId), requests.call());

		// Carl subscribes to Ann from his own connection. Ann's presence listener, on the same
		// database, must turn Carl's row INCOMING.
		assertTrue(new SubscriptionManager(app, carlSide.getConnection()).subscribe(annId, "Carl"));
		StandInServers.idleUntil(() -> requests.call().contains(carlId), 20000);

		assertEquals(ContactsTable.SubscriptionStatus.INCOMING, status(carlId));
		// containsAll is used so the order of the two rows does not matter. The list is printed as
		// the failure message.
		assertTrue(requests.call().toString(), requests.call().containsAll(Arrays.asList(bobId, carlId)));
		annSide.doDisconnect();
		carlSide.doDisconnect();
	}

	/** Ann checks an address-book contact to invite by mail, goes Home and back, then taps Invite selected: he is invited. */
	@Test(timeout = 90000)
	public void aMailInviteSelectedBeforeGoingHomeIsSent() throws Exception {
		StandInServers.start();
		logIn(StandInServers.signUp("mail-secret"), "mail-secret");
		// Mia, as the address-book sync stores a contact with an email who is no user.
		Contact mia = new Contact();
		mia.setAndroid_contact_id(4712L);
		mia.setAndroid_display_name_source("Mia Mail");
		// Mia's row carries no user id, only an Android contact id and a display-name source.
		long rowId = ContactsHelper.getHelper(app).insertAddressBookContact(mia);
		ContactsProfileHelper.getHelper(app).insertOrUpdateProfileFromAddressBook(
				new ContactProfile(rowId, null, null, null, "Mia Mail", "MM", null, null, null), true);
		// The email row is tied to Mia's contact by rowId.
		EmailsHelper.getHelper(app).insertEmailFromAddressBook(new Email(rowId, "mia@example.org", 0), false);

		ActivityController<AddFriendsInviteByMailActivity> controller = Robolectric.buildActivity(AddFriendsInviteByMailActivity.class).setup();
		// getWrappedList gives the plain ListView inside the sticky-header view, whose children
		// are the rendered rows.
		final ListView rows = ((StickyListHeadersListView) controller.get().findViewById(R.id.contacts_list_listview)).getWrappedList();
		StandInServers.idleUntil(() -> rows.getChildCount() > 0, 20000);
		// Ticks the first rendered row, Mia's, since she is the only contact stored.
		rows.getChildAt(0).findViewById(R.id.chk_selected).performClick();
		// Pause, stop, restart and resume act out going Home and back. The tick made before must
		// survive this cycle.
		controller.pause().stop().restart().resume();
		// Runs the work posted to the main looper by the resume before the tap.
		shadowOf(Looper.getMainLooper()).idle();
		controller.get().findViewById(R.id.invite_friends_text).performClick();
		// Drains queued jobs so the invite has finished before the status is read.
		StandInServers.idleUntilQueueEmpty();

		// A sent invite leaves Mia's row OUTGOING.
		assertEquals(ContactsTable.SubscriptionStatus.OUTGOING, ContactsHelper.getHelper(app).getContactById(rowId).getSubscriptionStatus());
	}

	/** A contact row with its profile, as a search, the address book or the roster sync leaves it; returns the row id. */
	private long storeContact(String userId, int status, String displayName) {
		Contact contact = new Contact();
		// userId must parse as a long; a non-numeric id throws NumberFormatException here.
		contact.setUserId(Long.parseLong(userId));
		contact.setSubscriptionStatus(status);
		long row = ContactsHelper.getHelper(app).insertContact(contact);
		ContactProfile profile = new ContactProfile();
		profile.setUserId(Long.parseLong(userId));
		profile.setDisplayName(displayName);
		// The profile is linked to the contact by user id, not by the returned row id.
		ContactsProfileHelper.getHelper(app).insertProfile(profile);
		return row;
	}

	private int status(String userId) {
		Contact contact = ContactsHelper.getHelper(app).getContactByUserId(userId);
		// Returns -1 when the user id has no contact row.
		return contact == null ? -1 : contact.getSubscriptionStatus();
	}

	private XMPPAdapter connect(String userId, String password) throws Exception {
		// Every callback method returns null from this proxy. A method with a primitive return
		// type would throw if it were called.
		XMPPServiceCallback callback = (XMPPServiceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { XMPPServiceCallback.class }, (proxy, method, args) -> null);
		XMPPAdapter adapter = new XMPPAdapter(userId, password, app, callback);
		// Presence listening starts before doConnect, so the listener is in place for packets that
		// arrive as soon as the connection is up.
		new PresenceManager(app, callback).startListeningPresences(adapter.getConnection());
		assertTrue(adapter.doConnect());
		return adapter;
	}

	/** Logs in through the app's consumer (token stored) and stores the account as a log-in does. */
	private void logIn(JSONObject user, String password) throws Exception {
		StandInServers.logIn(app, user, password);
		// Only one account row is kept: any earlier one is removed before this user's is added.
		AccountHelper.getHelper(app).delete(null, null);
		// The country is stored upper-cased.
		AccountHelper.getHelper(app).addAccount(new Account(user.getLong("pin"), user.getString("ani"),
				user.getString("galrerel_id"), user.getLong("user_id"), user.getString("user_hash_id"), password,
				user.getString("country").toUpperCase(), user.getString("email"), 0));
	}

	/** The device's contacts provider holding one contact with a mobile number, as the sync reads it. */
	public static class AddressBook extends ContentProvider {
		/**
		 * Static, so test methods can set what the provider instance that Robolectric creates will
		 * serve. Values persist across tests in the same JVM, so each sync test puts the number it
		 * needs.
		 */
		static final Map<String, Object> row = new HashMap<String, Object>();
		/** This many next queries get no cursor, as while the device's contacts provider cannot answer. */
		static final AtomicInteger unanswered = new AtomicInteger();

		static {
			// The keys are the column names the sync projects. A projected column missing from
			// this map is returned as null.
			row.put(ContactsContract.Data._ID, 1L);
			row.put(ContactsContract.Data.CONTACT_ID, 4711L);
			row.put(ContactsContract.RawContactsEntity.DATA_ID, 1L);
			row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			row.put(Phone.TYPE, Phone.TYPE_MOBILE);
			row.put(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, "Bob Mobile");
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// getAndUpdate returns the old count and lowers it, floored at zero. From 1, this
			// query gets null and the counter becomes 0; from 0, it stays 0 and the query answers.
			if (unanswered.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
				return null;
			}
			// Without a projection, the cursor has only an _id column and no rows.
			MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] { "_id" });
			String table = uri.getPathSegments().get(0);
			// Only raw_contact_entities and contacts queries get the single row. Any other table
			// answers with an empty cursor.
			if (projection != null && (table.equals("raw_contact_entities") || table.equals("contacts"))) {
				MatrixCursor.RowBuilder values = cursor.newRow();
				for (String column : projection) {
					values.add(row.get(column));
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * The provider only answers queries; writes change nothing and return no Uri.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
