/*
 * Runs whole user paths from the main GalreRel screen against StandInServers, moving between
 * screens by clicking a view and building the activity that the click started. setUp starts the
 * servers, wipes Settings and makes the two XMPPService actions unbindable. Each test then calls
 * logIn, which stores the token, account, own profile and uid the screens read, before building
 * GalreRel. call turns the app's callback-style REST consumers into a waiting call for setup and
 * checks, and finishTheJobs drains queued work after each test so none of it spills into the next.
 */
package com.galrerel.geeveeapp.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.StandInServers;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.ui.invitefriends.FindFriendsGoogleListActivity;
import com.galrerel.geeveeapp.ui.registration.GalreRelIdLegacyUsersActivity;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.PlusStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Paths that start on the main screen, logged in against the stand-in servers: the Google contacts
 * list of Add friends, and the daily legacy-id prompt. The tabs' bindings to XMPPService are
 * refused, as in GalreRelTabsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class GalreRelJobsTest {

	/**
	 * Taken from GalreRelApplication.appContext and cast to Application so that shadowOf gives the
	 * application shadow used in setUp.
	 */
	private final Application app = (Application) GalreRelApplication.appContext;

	@Before
	public void setUp() throws Exception {
		StandInServers.start();
		// Clears preferences left by earlier tests, such as the uid that logIn sets.
		Settings.deleteAll();
		shadowOf(app).declareActionUnbindable(XMPPService.ACTION_UPDATE_ROSTER);
		shadowOf(app).declareActionUnbindable(XMPPService.ACTION_BROADCAST);
	}

	/** No job that the main screen queued outlives the test. */
	@After
	public void finishTheJobs() throws Exception {
		StandInServers.idleUntilQueueEmpty();
	}

	/** Chat tab → add friends → Invite friends → Google contacts lists the stand-in's Google+ people who are users. */
	@Test(timeout = 90000)
	public void googleContactsListTheGooglePlusPeopleWhoAreUsers() throws Exception {
		// The logged-in account is separate from the one found through Google+, and the password
		// given to logIn must match the one given to signUp.
		logIn(StandInServers.signUp("plus-secret"), "plus-secret", null);
		String plusId = "1" + StandInServers.uniqueDigits(20);
		// The extra query fields tie this second account to plusId as its Google+ user id, which
		// is how the Google list can find it.
		JSONObject user = StandInServers.signUp("gus-secret", "&social_network=googleplus&social_network_user_id=" + plusId);
		// PlusStore is static, so it is cleared before this test's three people are added; only
		// the first has an account, and the other two exist to be invited.
		PlusStore.clear();
		PlusStore.addVisiblePerson(new PlusStore.StoredPerson(plusId, "Gus Plus"));
		String nina = "1" + StandInServers.uniqueDigits(20), otto = "1" + StandInServers.uniqueDigits(20);
		PlusStore.addVisiblePerson(new PlusStore.StoredPerson(nina, "Nina Nouser"));
		PlusStore.addVisiblePerson(new PlusStore.StoredPerson(otto, "Otto Nouser"));
		// The countries as the first address-book sync leaves them.
		CountryHelperV2.getHelper(app).initializeCountries();

		GalreRel main = Robolectric.buildActivity(GalreRel.class).setup().get();
		// Navigation item 0 selects the chat tab, where the add-contact button lives.
		main.getSupportActionBar().setSelectedNavigationItem(0);
		Activity addFriends = next(main, R.id.btn_chat_list_addcontact);
		Activity invite = next(addFriends, R.id.add_friends_invite_friends_btn);
		Activity google = next(invite, R.id.invite_friends_gmail_contacts);
		assertEquals(FindFriendsGoogleListActivity.class, google.getClass());

		final ListView list = (ListView) google.findViewById(R.id.find_friends_invite_list);
		// The list fills asynchronously after a server lookup, so the loopers run until the
		// adapter has rows, for at most 30000 ms.
		StandInServers.idleUntil(() -> list.getAdapter().getCount() > 0, 30000);
		List<String> listed = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items are FriendInfo objects, and only their user ids are collected, so the check
			// passes even if other users are listed.
			listed.add(((FriendInfo) adapter.getItem(i)).getUser_id());
		}
		// Passing the list as the message shows what was listed if the expected id is missing.
		assertTrue(listed.toString(), listed.contains(user.getString("user_id")));

		// Invite Google friends → Google contacts lists the people; one picked is invited alone, then Invite all.
		Activity people = next(next(google, R.id.find_friends_invite_btn), R.id.invite_friends_gmail_contacts);
		ListView rows = ((StickyListHeadersListView) people.findViewById(R.id.contacts_list_listview)).getWrappedList();
		// getChildCount counts only rows that are laid out, so the loop below sees only those, and
		// at least three must be present first.
		StandInServers.idleUntil(() -> rows.getChildCount() >= 3, 30000);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Rows without a tv_display_name view are skipped by the null check before their text
			// is read.
			if (row.findViewById(R.id.tv_display_name) != null
					&& "Nina Nouser".equals(((TextView) row.findViewById(R.id.tv_display_name)).getText().toString())) {
				// performItemClick picks the person in the same way a tap on the row would.
				rows.performItemClick(row, i, rows.getItemIdAtPosition(i));
			}
		}
		people.findViewById(R.id.invite_friends_text).performClick();
		// The recipient ids of the started share intent hold exactly the one picked person.
		assertEquals(Arrays.asList(nina), shadowOf(people).getNextStartedActivity().getStringArrayListExtra(PlusShare.EXTRA_RECIPIENT_IDS));
		// A newly built screen with nothing picked, so Invite all is not affected by the earlier
		// pick.
		people = next(next(google, R.id.find_friends_invite_btn), R.id.invite_friends_gmail_contacts);
		people.findViewById(R.id.invite_friends_invite_all_btn).performClick();
		List<String> all = shadowOf(people).getNextStartedActivity().getStringArrayListExtra(PlusShare.EXTRA_RECIPIENT_IDS);
		// containsAll rather than equality, so the recipients may also include other people, such
		// as the one who has an account.
		assertTrue(all.toString(), all.containsAll(Arrays.asList(nina, otto)));
	}

	/** A legacy user (id equal to the user id) opening GalreRel gets the prompt; "Choose my ID" sets a new id on the server. */
	@Test(timeout = 90000)
	public void aLegacyUserIsPromptedAndChoosesANewId() throws Exception {
		JSONObject user = StandInServers.signUp("legacy-secret");
		String userId = user.getString("user_id");
		// Passing userId as the galrerel id stores a local account whose id equals its user id,
		// which is the legacy case.
		logIn(user, "legacy-secret", userId);
		// The server is also given galrerel_id equal to the user id; call returns FALSE only on
		// responseError, so any successful payload passes.
		assertNotEquals(Boolean.FALSE, call(done -> new MeRestConsumer(app, null).updateUserInfo(done, new JSONObject().put("galrerel_id", userId), null)));

		GalreRel main = Robolectric.buildActivity(GalreRel.class).setup().get();
		// One second of looper time lets the main screen show its prompt, and ShadowDialog returns
		// the latest dialog shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.findViewById(R.id.pop_galrerel_id_legacy_btn).performClick();
		Intent choose = shadowOf(main).getNextStartedActivity();
		assertEquals(GalreRelIdLegacyUsersActivity.class.getName(), choose.getComponent().getClassName());
		// Built from the intent the click started, so the activity gets the same extras the app
		// passed.
		Activity legacy = Robolectric.buildActivity(GalreRelIdLegacyUsersActivity.class, choose).setup().get();
		// The letter n followed by nine digits from uniqueDigits gives an id that does not clash
		// with earlier runs.
		String newId = "n" + StandInServers.uniqueDigits(9);
		((EditText) legacy.findViewById(R.id.more_account_galrerel_id)).setText(newId);
		legacy.findViewById(R.id.more_account_save_btn).performClick();
		// The save reaches the server asynchronously, and the activity finishes only after that,
		// so the test waits on isFinishing for up to 30000 ms.
		StandInServers.idleUntil(legacy::isFinishing, 30000);

		assertTrue(legacy.isFinishing());
		// getExistence answering TRUE confirms that the server now knows the new id.
		assertEquals(Boolean.TRUE, call(done -> new UsersRestConsumer(app, null).getExistence(done, newId)));
	}

	/** More tab → profile opens the own profile, also one stored with only the small photo. */
	@Test(timeout = 90000)
	public void moreTabOpensTheOwnProfileWithOnlyASmallPhoto() throws Exception {
		JSONObject user = StandInServers.signUp("photo-secret");
		logIn(user, "photo-secret", null);
		// The profile that logIn inserted is loaded by user id and given only a small photo path,
		// without any file written there.
		ContactProfile own = ContactsProfileHelper.getHelper(app).getProfile(user.getLong("user_id"));
		own.setSmallPhotoUri(app.getFilesDir() + "/profile_90.jpg");
		ContactsProfileHelper.getHelper(app).updateProfile(own);

		GalreRel main = Robolectric.buildActivity(GalreRel.class).setup().get();
		// Navigation item 4 selects the More tab, which holds the profile entry.
		main.getSupportActionBar().setSelectedNavigationItem(4);
		Activity profile = next(main, R.id.more_profile);

		assertFalse(profile.isFinishing());
		// The expected name is the display name that logIn stored in the own profile.
		assertEquals("Test User", ((TextView) profile.findViewById(R.id.profile_contact_name)).getText().toString());
	}

	/** Logs in through the app's consumer (token stored) and stores the account and profile as a log-in does. */
	private void logIn(JSONObject user, String password, String galrerelId) throws Exception {
		// Logging in through the app stores the token that the REST consumers later use; the test
		// fails here if the server refuses.
		assertTrue(StandInServers.logIn(app, user, password));
		// All account rows are deleted first, so the one added next is the only account.
		AccountHelper.getHelper(app).delete(null, null);
		// The galrerel id falls back to the server's value unless the caller passes one, and the
		// country is upper-cased before it is stored.
		AccountHelper.getHelper(app).addAccount(new Account(user.getLong("pin"), user.getString("ani"),
				galrerelId != null ? galrerelId : user.getString("galrerel_id"), user.getLong("user_id"),
				user.getString("user_hash_id"), password, user.getString("country").toUpperCase(), user.getString("email"), 0));
		ContactsProfileHelper.getHelper(app).insertProfile(new ContactProfile(user.getLong("user_id"), "Test", "User",
				null, "Test User", "TU", null, null, null));
		Settings.getAppPrefs().setUid(user.getString("user_id"));
	}

	/**
	 * A REST call written as a lambda that receives the listener, so call can supply a listener
	 * that records the answer.
	 */
	private interface Call {
		void start(RestConsumerListener done) throws Exception;
	}

	/** Runs a REST call of the app and waits for it: its result, or true for an empty success, false for an error. */
	private static Object call(Call call) throws Exception {
		// A one-element array lets the anonymous listener store the result; null means no answer
		// yet, which is why an empty success is mapped to TRUE.
		final Object[] result = new Object[1];
		call.start(new RestConsumerListener() {
			@Override
			public void responseSuccess(Object object) {
				result[0] = object == null ? Boolean.TRUE : object;
			}

			@Override
			public void responseError(RestUtils.RestError error) {
				result[0] = Boolean.FALSE;
			}
		});
		// Runs the loopers until either listener method has stored a value, waiting at most 20000
		// ms.
		StandInServers.idleUntil(() -> result[0] != null, 20000);
		return result[0];
	}

	/** Clicks the view and opens the screen it starts. */
	private static Activity next(Activity from, int viewId) throws Exception {
		// Idles the main looper first, so posted work finishes before the click.
		shadowOf(Looper.getMainLooper()).idle();
		from.findViewById(viewId).performClick();
		// The intent the click started names the next screen; its class is loaded by name and
		// built with that same intent.
		Intent started = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
				.setup().get();
	}
}
