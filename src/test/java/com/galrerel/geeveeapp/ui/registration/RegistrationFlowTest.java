package com.galrerel.geeveeapp.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.StandInServers;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.ui.main.GalreRel;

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

	private RegistrationActivity activity;

	@Before
	public void openTheLogInScreen() throws Exception {
		StandInServers.start();
		activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		AccountHelper.getHelper(activity).delete(null, null);
		activity.findViewById(R.id.btnLogin).performClick();
	}

	@Test(timeout = 60000)
	public void logInStoresTheAccountAndOpensTheMainScreen() throws Exception {
		JSONObject user = StandInServers.signUp("login-secret");

		((EditText) activity.findViewById(R.id.eLogin_username)).setText("+" + user.getString("ani"));
		((EditText) activity.findViewById(R.id.eLogin_password)).setText("login-secret");
		activity.findViewById(R.id.btnLogin_login).performClick();
		StandInServers.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalreRel.class.getName(), next.getComponent().getClassName());
		assertTrue(AccountHelper.getHelper(activity).hasAccount());
		assertEquals(user.getLong("user_id"), AccountHelper.getHelper(activity).getAccount().getUser_id());
	}

	@Test(timeout = 60000)
	public void forgottenPasswordIsSentByTheServer() throws Exception {
		JSONObject user = StandInServers.signUp("forgotten");
		final String sent = activity.getString(R.string.dialog_registration_password_recovered_title);

		activity.findViewById(R.id.btnLogin_forgot_password).performClick();
		((EditText) activity.findViewById(R.id.eRecoverPassword_username)).setText("+" + user.getString("ani"));
		activity.findViewById(R.id.btnRecoverPassword_recover).performClick();
		StandInServers.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000);

		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(answer.isShowing());
		assertEquals(sent, shadowOf(answer).getMessage().toString());
	}
}
