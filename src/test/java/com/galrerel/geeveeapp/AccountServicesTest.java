/*
 * Runs end-to-end Robolectric tests of account features against the servers that StandInServers
 * starts, with a fresh sign-up and login before each test. Each test drives real activities and
 * REST consumers, then polls with StandInServers.idleUntil until the asynchronous work shows up in
 * the database, the preferences or the latest dialog, and only then asserts. The shared helpers
 * set up the dial pad and wait for its balance and rate, capture each REST callback in a one-slot
 * array, and check that a blocked call neither starts ACTION_CALL nor adds a call row.
 */
package com.galrerel.geeveeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrerel.geeveeapp.data.BalanceRestConsumer;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccessNumberHelper;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.helper.PrivacySettingsHelper;
import com.galrerel.geeveeapp.db.helper.RatesHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Call;
import com.galrerel.geeveeapp.db.model.Faq;
import com.galrerel.geeveeapp.db.model.InAppProduct;
import com.galrerel.geeveeapp.db.model.LocationInfo;
import com.galrerel.geeveeapp.db.model.PrivacySettings;
import com.galrerel.geeveeapp.db.schema.CallTable;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActivity;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.ui.main.fragments.adapter.CallFragmentAdapter;
import com.galrerel.geeveeapp.ui.more.MoreHelpFaqActivity;
import com.galrerel.geeveeapp.ui.more.MoreHelpFaqAnswerActivity;
import com.galrerel.geeveeapp.ui.more.MoreNotificationsSettingsActivity;
import com.galrerel.geeveeapp.utils.AsyncAccessNumbers;
import com.galrerel.geeveeapp.utils.DialPadUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs of a logged-in account against the stand-in servers, through the app's own screens and REST
 * consumers: a paid call from the dial pad, notification settings, the FAQ, a recharge and the own
 * location's weather.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {

	/**
	 * The application context that every helper, preference and REST consumer in these tests works
	 * against.
	 */
	private Application app;
	/**
	 * The account row as read back after logIn inserts it; its country and ani select the default
	 * access number.
	 */
	private Account account;

	@Before
	public void logIn() throws Exception {
		StandInServers.start();
		app = (Application) GalreRelApplication.appContext;
		String password = "services-password";
		JSONObject user = StandInServers.signUp(password);
		// A failed login fails the test during setup, before any of its steps run.
		assertTrue(StandInServers.logIn(app, user, password));
		// The helpers keep the database of the first test in this JVM: one account row at a time.
		AccountHelper.getHelper(app).delete(null, null);
		// optLong, optString and optInt give defaults for missing fields, while getString and
		// getLong throw if the sign-up answer lacks them; the country is upper-cased before
		// storing.
		AccountHelper.getHelper(app).addAccount(new Account(user.optLong("pin"), user.getString("ani"),
				user.getString("galrerel_id"), user.getLong("user_id"), user.optString("user_hash_id"), password,
				user.getString("country").toUpperCase(), user.optString("email"), user.optInt("privacy_flags")));
		account = AccountHelper.getHelper(app).getAccount();
	}

	/** The rate of the dialled number is looked up, and the stand-in's zero balance blocks the call. */
	@Test(timeout = 90000)
	public void dialPadCallWithoutBalanceIsBlocked() throws Exception {
		// The access numbers as a connection loads them (off the main thread, where Volley answers),
		// and the default one as a login sets it.
		Settings.getAppPrefs().setAccessNumberUpdated(false);
		// The loader runs on its own thread while this thread polls; the flag reset just above
		// keeps a true left by an earlier load from ending the poll at once.
		new Thread(() -> new AsyncAccessNumbers(app).start()).start();
		StandInServers.idleUntil(() -> Settings.getAppPrefs().getAccessNumberUpdated(), 20000);
		String accessNumber = AccessNumberHelper.getHelper(app).getDefaultAccessNumber(account.getCountry(), account.getAni());
		assertNotNull(accessNumber);
		// The highest call id before dialling, which the no-balance check expects to find
		// unchanged.
		int lastCall = CallHelper.getHelper(app).getMaxIdCall();

		// A balance left from earlier: the dial pad replaces it with the stand-in's zero.
		DialPadActivity pad = dialPad(accessNumber, 0f);
		// The looked-up rate is stored under the number without its plus sign, with three
		// decimals, while the screen shows two.
		assertEquals("0.060", RatesHelper.getHelper(app).getRate("34612345678").getRegion_rate());

		pad.findViewById(R.id.st_2_Button14).performClick();
		assertNoBalance(pad, lastCall);
	}

	/** With enough balance the dial pad dials through the access number, logs the call, and the Calls tab rates it. */
	@Test(timeout = 90000)
	public void dialPadCallWithBalanceIsLoggedAndRated() throws Exception {
		// Final so the polling lambda below can read it.
		final int lastCall = CallHelper.getHelper(app).getMaxIdCall();
		String accessNumber = defaultAccessNumber();
		DialPadActivity pad = dialPad(accessNumber, 5f);
		pad.findViewById(R.id.st_2_Button14).performClick();
		// The call row is written asynchronously, so the test waits for an id above the one seen
		// before dialling.
		StandInServers.idleUntil(() -> CallHelper.getHelper(app).getMaxIdCall() > lastCall, 20000);
		final Call call = CallHelper.getHelper(app).getCall(CallHelper.getHelper(app).getMaxIdCall());
		assertEquals(CallTable.CallType.DIRECT_CALL, call.getType());
		// The stored phone is passed through DialPadUtils.deleteInvalidChars before it is compared
		// with the bare digits.
		assertEquals("34612345678", DialPadUtils.deleteInvalidChars(call.getPhone()));
		Intent dialled = shadowOf(pad).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dialled.getAction());
		// The phone dials the access number with a leading plus, not the number typed into the
		// dial pad.
		assertEquals("tel:+" + accessNumber, dialled.getDataString());

		// The adapter is built over all stored calls, and the rate button of its first row is
		// clicked; the first button of the rating dialog then has to store a rate of 1, which is
		// GOOD_QUALITY.
		View row = new CallFragmentAdapter(pad, CallHelper.getHelper(app).getAllCalls(), 0).getView(0, null, new ListView(pad));
		row.findViewById(R.id.calls_item_button_rate_call).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pop_info_rate_call_btn_1).performClick();
		StandInServers.idleUntil(() -> CallHelper.getHelper(app).getCall(call.getId_call()).getRate() == 1, 20000);
		assertEquals(CallTable.CallRate.GOOD_QUALITY, CallHelper.getHelper(app).getCall(call.getId_call()).getRate());
	}

	/** In auto mode with no usable access number the callback fallback still meets the balance check. */
	@Test(timeout = 90000)
	public void autoCallWithoutAccessNumberOrBalanceIsBlocked() throws Exception {
		int lastCall = CallHelper.getHelper(app).getMaxIdCall();
		// Access number "0" leaves no usable number, so auto mode takes the callback path, and the
		// zero balance blocks it there.
		DialPadActivity pad = dialPad("0", 0f);
		pad.findViewById(R.id.st_2_Button14).performClick();
		assertNoBalance(pad, lastCall);
	}

	/** A tel: intent with no usable access number falls back to a callback, whose rate blocks it without balance. */
	@Test(timeout = 90000)
	public void callbackWithoutBalanceIsBlocked() throws Exception {
		int lastCall = CallHelper.getHelper(app).getMaxIdCall();
		// Set before the activity is built, because the tel: intent is handled while setup() runs.
		Settings.getDialpadPrefs().setDefaultAccessNumber("0");
		Settings.getDialpadPrefs().setBalance(0f);
		GalreRel main = Robolectric.buildActivity(GalreRel.class, new Intent(Intent.ACTION_CALL, Uri.parse("tel:+34612345678")))
				.setup().get();
		assertNoBalance(main, lastCall);
	}

	/** A notification setting switched off is saved to the server and read back from it. */
	@Test(timeout = 60000)
	public void notificationSettingIsSavedAndReadBack() throws Exception {
		// One-slot array that listener fills and await polls.
		final Object[] fetched = new Object[1];
		new MeRestConsumer(app, null).getPrivacySettings(listener(fetched));
		// The server starts with push sounds allowed, so the single switch click below turns them
		// off.
		assertTrue(((PrivacySettings) await(fetched)).isAllow_push_sounds());
		// The saved settings are applied to the XMPP connection through the bound service.
		XMPPService service = Robolectric.buildService(XMPPService.class).create().get();
		Intent bind = new Intent(app, XMPPService.class).setAction(XMPPService.ACTION_SERVICE)
				.putExtra(XMPPService.EXTRA_NO_ACTION, true);
		// The shadow application answers bindService for this exact intent with the created
		// service's binder, so the screen binds to it without starting the service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, XMPPService.class),
				service.onBind(bind));

		final MoreNotificationsSettingsActivity screen = Robolectric.buildActivity(MoreNotificationsSettingsActivity.class)
				.setup().visible().get();
		screen.findViewById(R.id.more_notifications_settings_sounds_switch).performClick();
		// Leaving the screen saves the settings; the poll waits until it is finishing before the
		// stored values are checked.
		screen.onBackPressed();
		StandInServers.idleUntil(() -> screen.isFinishing(), 20000);
		assertTrue(screen.isFinishing());
		// The local copy is checked first, then the server's copy read back below.
		assertFalse(PrivacySettingsHelper.getHelper(app).getPrivacySettings().isAllow_push_sounds());

		final Object[] readBack = new Object[1];
		new MeRestConsumer(app, null).getPrivacySettings(listener(readBack));
		PrivacySettings server = (PrivacySettings) await(readBack);
		assertFalse(server.isAllow_push_sounds());
		// Vibration stays allowed, which shows that only the clicked setting changed.
		assertTrue(server.isAllow_push_vibration());
	}

	/** The FAQ screen lists the stand-in's questions and opens an answer. */
	@Test(timeout = 60000)
	public void faqListIsLoadedAndOpensAnAnswer() throws Exception {
		final MoreHelpFaqActivity screen = Robolectric.buildActivity(MoreHelpFaqActivity.class).setup().visible().get();
		final ListView list = (ListView) screen.findViewById(R.id.help_and_faq_list);
		// The header form is the list's first row.
		StandInServers.idleUntil(() -> list.getAdapter().getCount() > 1, 20000);
		// Nine rows: the header form plus eight questions.
		assertEquals(9, list.getAdapter().getCount());
		Faq first = (Faq) list.getAdapter().getItem(1);
		assertEquals("How do I add a friend?", first.getQuestion());

		// Position 1 is the first question, since position 0 is the header form.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		Intent answer = shadowOf(screen).getNextStartedActivity();
		assertEquals(MoreHelpFaqAnswerActivity.class.getName(), answer.getComponent().getClassName());
		assertEquals(first.getAnswer(), answer.getStringExtra(MoreHelpFaqAnswerActivity.ANSWER));
		assertTrue(answer.getStringExtra(MoreHelpFaqAnswerActivity.ANSWER).startsWith("Open Friends"));
	}

	/** The recharge lists the stand-in's products; the billing stand-in leaves a purchase unpaid. */
	@Test(timeout = 60000)
	public void rechargePurchaseUnpaidLeavesTheBalance() throws Exception {
		// Cleared first, so the null check at the end shows that this purchase left nothing
		// pending.
		Settings.getAppPrefs().setBillingPendingToSend(null);
		// The server's balance before the purchase, compared with the one read after it.
		String before = balance();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();

		DialogFactory.getInAppProducts(activity);
		// The product dialog appears only once the products have loaded, so the poll waits for an
		// AlertDialog that has a list.
		StandInServers.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 20000);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		ListAdapter products = list.getAdapter();
		assertEquals(3, products.getCount());
		assertEquals("Recharge 5 USD", ((InAppProduct) products.getItem(0)).getReference_name());
		assertEquals("recharge_20", ((InAppProduct) products.getItem(2)).getProduct_id());

		// Clicks the second product; the dialog message that follows must be the not-completed
		// text.
		list.performItemClick(products.getView(1, null, list), 1, products.getItemId(1));
		final String notCompleted = activity.getString(R.string.pop_recharge_purchase_not_completed);
		StandInServers.idleUntil(() -> notCompleted.equals(message(ShadowDialog.getLatestDialog())), 20000);
		assertEquals(notCompleted, message(ShadowDialog.getLatestDialog()));
		assertNull(Settings.getAppPrefs().getBillingPendingToSend());
		assertEquals(before, balance());
	}

	/** The own location's weather is fetched and stored against the account. */
	@Test(timeout = 60000)
	public void locationWeatherIsFetchedAndStored() throws Exception {
		final Object[] result = new Object[1];
		new MeRestConsumer(app, null).getLocationInfo(listener(result));
		LocationInfo info = (LocationInfo) await(result);
		assertEquals("US", info.getCountry());

		// Fetching the location info also stores its weather and links it to the account, so the
		// account's weather id is positive afterwards.
		long weatherId = AccountHelper.getHelper(app).getAccount().getWeatherId();
		assertTrue(weatherId > 0);
		LocationInfo stored = WeatherHelper.getHelper(app).getLocationInfo(weatherId);
		assertEquals("US", stored.getCountry());
		assertEquals(info.getTimezone_offset(), stored.getTimezone_offset());
		assertEquals(info.getWeather().getTemp().getCelcius(), stored.getWeather().getTemp().getCelcius());
		assertTrue(stored.getWeather().getIcon_img_url().startsWith("https://api.service.example/weather/ic_"));
	}

	/** The default access number as a connection loads the access numbers and a login sets it. */
	private String defaultAccessNumber() throws Exception {
		Settings.getAppPrefs().setAccessNumberUpdated(false);
		new Thread(() -> new AsyncAccessNumbers(app).start()).start();
		StandInServers.idleUntil(() -> Settings.getAppPrefs().getAccessNumberUpdated(), 20000);
		// Looked up by the country and ani of the account that logIn stored.
		return AccessNumberHelper.getHelper(app).getDefaultAccessNumber(account.getCountry(), account.getAni());
	}

	/**
	 * The dial pad in auto mode with +34612345678 and its rate shown, after it loaded the stand-in's
	 * balance (always 0: its billing is unpaid); the given balance then stands in for a recharge.
	 */
	private DialPadActivity dialPad(String accessNumber, float balance) throws Exception {
		Settings.getDialpadPrefs().setDefaultAccessNumber(accessNumber);
		Settings.getDialpadPrefs().setPrefKeyModeAuto(true);
		Settings.getDialpadPrefs().setShowdialogInfoDial(false);
		Settings.getDialpadPrefs().setShowdialogInfoFirstDirectCall(false);
		// A balance of 50 lets the wait below notice the dial pad replacing it with the server's
		// 0; a balance already at 0 could end the wait before the load.
		Settings.getDialpadPrefs().setBalance(50f);
		DialPadActivity pad = Robolectric.buildActivity(DialPadActivity.class).setup().visible().get();
		((EditText) pad.findViewById(R.id.dialpad_text_phone)).setText("+34612345678");
		final TextView minCost = (TextView) pad.findViewById(R.id.dialpad_text_min);
		// The expected text is the screen's own string resource filled with the two-decimal rate
		// 0.06.
		final String rate = String.format(pad.getString(R.string.dialpad_text_min), "0.06");
		// Waits for both the balance load and the rate lookup, which may finish in either order.
		StandInServers.idleUntil(() -> Settings.getDialpadPrefs().getBalance() == 0f
				&& rate.equals(minCost.getText().toString()), 20000);
		assertEquals(rate, minCost.getText().toString());
		// Set only after loading, so the dial pad's own balance fetch cannot overwrite the balance
		// the test wants.
		Settings.getDialpadPrefs().setBalance(balance);
		return pad;
	}

	/** "No balance" is shown, nothing is dialled and no call is logged. */
	private void assertNoBalance(Activity screen, int lastCall) throws Exception {
		final String noBalance = screen.getString(R.string.pop_info_no_balance_title);
		// The popup is identified by the text of its tv_header view.
		StandInServers.idleUntil(() -> noBalance.equals(header(ShadowDialog.getLatestDialog())), 20000);
		assertEquals(noBalance, header(ShadowDialog.getLatestDialog()));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Intent started;
		// Reads every started intent: any ACTION_CALL fails the test, while other started
		// activities are allowed.
		while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
			assertFalse(Intent.ACTION_CALL.equals(started.getAction()));
		}
		assertEquals(lastCall, CallHelper.getHelper(app).getMaxIdCall());
	}

	private String balance() throws Exception {
		final Object[] result = new Object[1];
		// The server's balance as its string, so before and after can be compared as text.
		new BalanceRestConsumer(app, null).getBalance(listener(result));
		return (String) await(result);
	}

	/** Keeps the answer, or the error, of one REST call in result[0]. */
	private static RestConsumerListener listener(final Object[] result) {
		return new RestConsumerListener() {
			@Override
			public void responseSuccess(Object object) {
				// A success with null is stored as TRUE so that await, which waits for a non-null
				// value, still ends.
				result[0] = object == null ? Boolean.TRUE : object;
			}

			@Override
			public void responseError(RestUtils.RestError error) {
				// A null error becomes an empty RestError, so await still ends and then fails on
				// it.
				result[0] = error == null ? new RestUtils.RestError() : error;
			}
		};
	}

	private static Object await(final Object[] result) throws Exception {
		StandInServers.idleUntil(() -> result[0] != null, 20000);
		assertNotNull(result[0]);
		// listener stores errors instead of throwing them, so this assertion turns one into a
		// failure whose message is its string.
		assertFalse(String.valueOf(result[0]), result[0] instanceof RestUtils.RestError);
		return result[0];
	}

	private static String header(Dialog dialog) {
		// Null when there is no dialog or no tv_header view, so the polls that use it keep waiting
		// instead of throwing.
		TextView header = dialog == null ? null : (TextView) dialog.findViewById(R.id.tv_header);
		return header == null ? null : header.getText().toString();
	}

	private static String message(Dialog dialog) {
		// Reads android.R.id.message, where an AlertDialog shows its message text; null when there
		// is no dialog or no such view.
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}
}
