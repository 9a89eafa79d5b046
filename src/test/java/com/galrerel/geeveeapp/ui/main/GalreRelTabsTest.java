/*
 * Checks each of the four tabs of GalreRel by storing one row directly in the app's tables,
 * opening the activity on that tab and polling the visible list until a row shows the expected
 * text. logInWithAFriend clears every table, then stores account 1001 with its profile and uid,
 * plus one friend with a both-way subscription. Each test adds its own row before openTab builds
 * the activity. assertShows and collectTexts read only the visible TextViews of rows that are laid
 * out.
 */
package com.galrerel.geeveeapp.ui.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.BroadcastHelper;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Call;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.BroadcastProvider;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.schema.CallTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each tab of the main screen lists the rows stored in the app's database: a chat, a call, a
 * friend, a friend's broadcast. The rows are stored the way the XMPP layer and the call screen
 * store them. The tabs' bindings to XMPPService are refused, so the lists stand on the database
 * alone.
 */
@RunWith(RobolectricTestRunner.class)
public class GalreRelTabsTest {

	/**
	 * FRIEND is the friend's user id as text; FRIEND_JID appends XMPPAdapter.BARE_ADDRESS to it,
	 * and the chat and broadcast rows are keyed on that form.
	 */
	private static final String FRIEND = "4711";
	private static final String FRIEND_JID = FRIEND + XMPPAdapter.BARE_ADDRESS;

	private Context ctx;

	/**
	 * An account as a log-in leaves it (with its own profile) and one friend as the roster stores
	 * it. The helpers are singletons that may keep rows of earlier tests.
	 */
	@Before
	public void logInWithAFriend() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		AccountHelper.getHelper(ctx).delete(null, null);
		ChatsHelper.getHelper(ctx).delete(null, null);
		ChatMessagesHelper.getHelper(ctx).delete(null, null);
		ContactsHelper.getHelper(ctx).delete(null, null);
		ContactsProfileHelper.getHelper(ctx).delete(null, null);
		CallHelper.getHelper(ctx).delete(null, null);
		BroadcastHelper.getHelper(ctx).delete(null, null);

		// User id 1001 matches the profile stored next and the uid set below, so the screens take
		// this account as the logged-in one.
		Account account = new Account(0, "+34600000001", "sam", 1001, "h1001", "secret", "ES", "sam@mail.example", 0);
		AccountHelper.getHelper(ctx).addAccount(account);
		ContactsProfileHelper.getHelper(ctx).insertProfile(new ContactProfile(1001, "Sam", "Ray", null, "Sam Ray", "SR", null, null, null));
		Settings.getAppPrefs().setUid("1001");

		// parseToContact builds the contact and its profile from the JSON; the profile is stored
		// separately below.
		Contact friend = ChatUtils.parseToContact(new JSONObject()
				.put("user_id", Long.parseLong(FRIEND)).put("galrerel_id", "ana").put("first_name", "Ana").put("last_name", "Lee"));
		friend.setSubscriptionStatus(ContactsTable.SubscriptionStatus.BOTH);
		ContactsHelper.getHelper(ctx).insertContact(friend);
		ContactsProfileHelper.getHelper(ctx).insertProfile(friend.getProfile());

		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(XMPPService.ACTION_UPDATE_ROSTER);
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(XMPPService.ACTION_BROADCAST);
	}

	@Test(timeout = 60000)
	public void chatTabListsAChat() {
		// createFirstChat makes the chat row, then the message is inserted through the provider
		// and its id written back into the chat as last_message_id.
		ChatUtils.createFirstChat(ctx, FRIEND_JID);
		Uri sent = ctx.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(ctx)
				.composeValues(new Mensaje(FRIEND_JID, 1, "see you at six", System.currentTimeMillis(), 1)));
		ContentValues last = new ContentValues();
		// The new message's id is the last path segment of the Uri that insert returned.
		last.put("last_message_id", sent.getLastPathSegment());
		ctx.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, last, "xmpp_user=?", new String[] { FRIEND_JID });

		GalreRel main = openTab(0);

		assertShows(main, R.id.chat_list_listview, "Ana Lee");
		assertShows(main, R.id.chat_list_listview, "see you at six");
	}

	@Test(timeout = 60000)
	public void callsTabListsACall() {
		// The call starts 60000 ms before it ends and has a finished status; the contact added
		// below ties the row to the friend's user id.
		Call call = new Call();
		call.setCall_direction(1);
		call.setDate(System.currentTimeMillis() - 60000);
		call.setEnd_date(System.currentTimeMillis());
		call.setType(0);
		call.setStatus(CallTable.CallStatus.FINISHED);
		call.setPhone(FRIEND);
		call.setPhone_region("");
		call.setPhone_type("4");
		call.setDisplayText("Ana Lee");
		call.setXmlid("call-1");
		Contact callee = new Contact();
		callee.setUserId(Long.parseLong(FRIEND));
		callee.setProfile(new ContactProfile());
		call.addContact(callee);
		CallHelper.getHelper(ctx).insertCall(call);

		GalreRel main = openTab(1);

		assertShows(main, R.id.calls_list, "Ana Lee");
	}

	@Test(timeout = 60000)
	public void friendsTabListsAFriend() {
		GalreRel main = openTab(2);

		assertShows(main, R.id.friends_list_listview, "Ana Lee");
	}

	@Test(timeout = 60000)
	public void goLiveTabListsAFriendsBroadcast() {
		ContentValues invite = new ContentValues();
		// The room id is the owner's user id, an underscore and a number, and the owner jid ties
		// the broadcast to the friend, whose name the row also shows.
		invite.put("broadcast_room_id", FRIEND + "_1700000000000");
		invite.put("broadcast_owner_jid", FRIEND_JID);
		invite.put("type", 0);
		invite.put("date", System.currentTimeMillis());
		invite.put("status", 1);
		invite.put("subject", "Sunset at the beach");
		invite.put("total_users", 3);
		ctx.getContentResolver().insert(BroadcastProvider.CONTENT_URI_BROADCASTS, invite);

		GalreRel main = openTab(3);

		assertShows(main, R.id.broadcasts_listview, "Sunset at the beach");
		assertShows(main, R.id.broadcasts_listview, "Ana Lee");
	}

	private GalreRel openTab(int tab) {
		GalreRel main = Robolectric.buildActivity(GalreRel.class).setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(tab);
		// Idling after the tab is selected runs the pending work, so the tab's list exists before
		// findViewById looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * Runs the main looper (the loaders query on their own threads) until a row of the list shows
	 * the text.
	 */
	private void assertShows(GalreRel main, int listId, String text) {
		List<String> shown = new ArrayList<>();
		// At most 100 rounds, each giving 100 ms of looper time and a 20 ms real sleep, so the
		// loader threads get wall-clock time as well; the loop stops as soon as the text appears.
		for (int round = 0; round < 100 && !shown.contains(text); round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Cleared every round, so the failure message lists only the latest rows.
			shown.clear();
			ListView list = (ListView) main.findViewById(listId);
			// A list that is not shown, such as one on an unselected tab, contributes nothing.
			if (list.isShown()) {
				for (int i = 0; i < list.getChildCount(); i++) {
					collectTexts(list.getChildAt(i), shown);
				}
			}
			sleep();
		}
		assertTrue("the list shows " + shown + ", not " + text, shown.contains(text));
	}

	private static void collectTexts(View view, List<String> into) {
		// Invisible or gone views, and everything under them, are skipped, so hidden labels never
		// match.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Subclasses of TextView, such as Button and EditText, are collected as well.
			into.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared, so the thread still
			// reports the interrupt.
			Thread.currentThread().interrupt();
		}
	}
}
