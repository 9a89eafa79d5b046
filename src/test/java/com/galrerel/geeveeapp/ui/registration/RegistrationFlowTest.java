/*
 * Drives RegistrationActivity under Robolectric the way a user would, typing into its fields and
 * clicking its buttons. Before each test, setup starts the servers in StandInServers, builds the
 * activity, clears any stored account and switches to the log-in screen. Work sent to the server
 * finishes later, so the tests use StandInServers.idleUntil to wait for a visible outcome before
 * asserting: a started activity, or a dialog that is not a progress dialog. Each test then checks
 * what the screens left behind: the stored account, the next started intent or the dialog's text.
 */
package com.galrerel.geeveeapp.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.StandInServers;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.ui.main.GalreRel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Log-in and password recovery driven through RegistrationActivity's screens, answered by the
 * stand-in REST server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFlowTest {

	/**
	 * Rebuilt before every test, so no test inherits another test's screen state.
	 */
	private RegistrationActivity activity;

	@Before
	public void openTheLogInScreen() throws Exception {
		StandInServers.start();
		activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// Runs before any log-in, so the account checked after logging in can only come from the
		// log-in in that test.
		AccountHelper.getHelper(activity).delete(null, null);
		// The log-in fields are looked up only after this click, so the click must stay last in
		// setup.
		activity.findViewById(R.id.btnLogin).performClick();
	}

	@Test(timeout = 60000)
	public void logInStoresTheAccountAndOpensTheMainScreen() throws Exception {
		// Registers a new user with this password and returns its record; the test types its ani
		// and later compares its user_id.
		JSONObject user = StandInServers.signUp("login-secret");

		((EditText) activity.findViewById(R.id.eLogin_username)).setText("+" + user.getString("ani"));
		((EditText) activity.findViewById(R.id.eLogin_password)).setText("login-secret");
		activity.findViewById(R.id.btnLogin_login).performClick();
		// The log-in completes later, so the test polls for up to 30000 ms, within the 60000 ms
		// timeout; peek leaves the queued intent in place for getNextStartedActivity below.
		StandInServers.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalreRel.class.getName(), next.getComponent().getClassName());
		// A successful log-in must both store the account and match it to the signed-up user_id.
		assertTrue(AccountHelper.getHelper(activity).hasAccount());
		assertEquals(user.getLong("user_id"), AccountHelper.getHelper(activity).getAccount().getUser_id());
	}

	/** After sign-up, Continue opens the invitations of the friends who invited the user; one without a last name too. */
	@Test(timeout = 60000)
	public void invitationFromAFriendWithoutLastNameOpens() throws Exception {
		// A leading 9 before eight digits from uniqueDigits gives the friend's id; for example, 9
		// and 00000042 give 900000042. The same id later finds the stored profile.
		long id = Long.parseLong("9" + StandInServers.uniqueDigits(8));
		JSONObject friend = new JSONObject().put("pin", 1).put("ani", "34600000099").put("user_id", id)
				.put("user_hash_id", "h" + id).put("country", "es").put("galrerel_id", "ana" + id)
				.put("email", "ana@mail.example").put("first_name", "Ana").put("last_name", "");
		// As the sign-up leaves the screen when the server names who invited the user.
		activity.setInvitedByFriends(new JSONArray().put(friend).toString());
		// Jumps straight to the screen shown after an account is created, with no sign-up request.
		activity.goToSignUpCreatedAccount();
		// The ViewFlipper is the first child of the layout root under android.R.id.content, and
		// Continue is looked up only inside the page it currently shows.
		ViewFlipper screens = (ViewFlipper) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		screens.getCurrentView().findViewById(R.id.btnSignUp_continue).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegistrationAcceptInvitationsActivity.class.getName(), next.getComponent().getClassName());

		// Starting the invitations screen with the intent from Continue is what stores the
		// friend's profile that is read below.
		Robolectric.buildActivity(RegistrationAcceptInvitationsActivity.class, next).setup();

		ContactProfile stored = ContactsProfileHelper.getHelper(activity).getProfile(id);
		// With an empty last name, the expected display name keeps a trailing space after Ana, and
		// the abbreviation is only A.
		assertEquals("Ana ", stored.getDisplayName());
		assertEquals("A", stored.getDisplayNameAbr());
	}

	@Test(timeout = 60000)
	public void forgottenPasswordIsSentByTheServer() throws Exception {
		JSONObject user = StandInServers.signUp("forgotten");
		// The success title string is the text the answer dialog is expected to carry as its
		// message.
		final String sent = activity.getString(R.string.dialog_registration_password_recovered_title);

		activity.findViewById(R.id.btnLogin_forgot_password).performClick();
		((EditText) activity.findViewById(R.id.eRecoverPassword_username)).setText("+" + user.getString("ani"));
		activity.findViewById(R.id.btnRecoverPassword_recover).performClick();
		// ProgressDialog is a subclass of AlertDialog, so waiting for any alert could stop on the
		// progress dialog. The wait ends only on a later alert of another kind.
		StandInServers.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000);

		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(answer.isShowing());
		// The message is compared, not the title, because the recovered-password title string is
		// what appears as the dialog's message.
		assertEquals(sent, shadowOf(answer).getMessage().toString());
	}
}
