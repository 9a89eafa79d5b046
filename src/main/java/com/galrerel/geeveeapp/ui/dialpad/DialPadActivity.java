/*
 * Drives an on-screen dial pad that places calls in three ways: an automatic mode, a manual
 * direct-call tab and a manual callback tab, tracked in viewSelected. Digit buttons write into
 * whichever field txtCurrentEdit points at. A CountryValidatorTextWatcher on each field reports
 * country flags, contact lookups and rate lookups back through listener callbacks. Pressing call
 * runs callEvent, which validates the number and then goes through callDirect or a callback
 * request, the balance checks in makeCall, and finally the dialer or the callback service, saving
 * a Call record. Mode, selected countries, last callback numbers and balance persist in
 * Settings.getDialpadPrefs(), so most handlers read and write that shared store.
 */
package com.galrerel.geeveeapp.ui.dialpad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.BalanceRestConsumer;
import com.galrerel.geeveeapp.data.TelephonyServicesRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccessNumberHelper;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.helper.PhonesHelper;
import com.galrerel.geeveeapp.db.helper.TrackingInfoHelper;
import com.galrerel.geeveeapp.db.model.AccessNumber;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Call;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.galrerel.geeveeapp.db.model.Rate;
import com.galrerel.geeveeapp.db.schema.CallTable;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.components.AnimatedButton;
import com.galrerel.geeveeapp.ui.contacts.ContactsListActivity;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.ui.more.MoreCommunicationSettingsActivity;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.ConnectionDeviceUtils;
import com.galrerel.geeveeapp.utils.CountryValidatorTextWatcher;
import com.galrerel.geeveeapp.utils.DialPadUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.Sounds;
import com.galrerel.geeveeapp.utils.StringUtils;
import com.galrerel.geeveeapp.utils.TimeUtils;
import com.galrerel.geeveeapp.utils.Validator;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Locale;

public class DialPadActivity extends BaseActivity {

	/**
	 * Intent extra keys read in onCreate on a fresh start. Only one branch runs, checked in the
	 * order profile, calls, share. CALL_FROM_PROFILE and CALL_FROM_SHARE carry a number string;
	 * CALL_FROM_CALLS carries the row id of a saved Call.
	 */
	public static final String CALL_FROM_PROFILE = "CALL_FROM_PROFILE";
	public static final String CALL_FROM_SHARE = "CALL_FROM_SHARE";
	public static final String CALL_FROM_CALLS = "CALL_FROM_CALLS";

	/**
	 * Boolean extra put on the picker intents and read back from the country result. In the
	 * callback view it decides whether the picked country applies to the call-to field (true) or
	 * the call-at field (false).
	 */
	public static final String IS_CALL_TO_SELECTED = "IS_CALL_TO_SELECTED";
	private static final int REQUEST_CODE_COUNTRY = 10;
	private static final int REQUEST_CODE_CONTACT = 11;
	/**
	 * Result extras: the picked country ISO code, the picked contact number, and whether that
	 * number may be shown. False masks the number's last seven characters.
	 */
	public static final String RESULT_CODE_COUNTRY = "RESULT_CODE_COUNTRY";
	public static final String RESULT_CONTACT_NUMBER = "RESULT_CONTACT_NUMBER";
	public static final String RESULT_CONTACT_SHOW_NUMBER = "RESULT_CONTACT_SHOW_NUMBER";

	private EditText textPhoneNumber = null;
	private EditText textCallTo;
	private EditText textCallAt;
	/**
	 * Every digit, plus and backspace button edits this field; the focus listeners and the mode
	 * and tab selectors reassign it.
	 */
	private EditText txtCurrentEdit; // current edit text active
	private TextView textContactName;
	private TextView textBalance;
	private TextView textMinCost;
	private TextView textErrorFormatNumber;
	private TextView textLabelCallAt;
	private TextView textLabelCallTo;
	private RadioGroup radioGroup;
	private RadioGroup radioGroupTabsBottom;
	private RadioButton radioAuto;
	private RadioButton radioManual;
	private RadioButton radioDirectCalls;
	private RadioButton radioCallBack;
	private LinearLayout linearTabsBottom;
	private LinearLayout linearPhone;
	private LinearLayout linearCallBack;
	private ImageView imageTriangleCallAt;
	private ImageView imageTriangleCallTo;
	private ImageButton selectCountryBtn;
	private ImageButton selectCountryAtBtn;
	private ImageButton selectCountryToBtn;

	private CountryValidatorTextWatcher.FindFlagListener flagListener;
	private CountryValidatorTextWatcher.FindFlagListener flagListenerCallAt;
	private CountryValidatorTextWatcher.FindFlagListener flagListenerCallTo;
	private CountryValidatorTextWatcher.FindContactListener findContactListener;
	private CountryValidatorTextWatcher.FindRateListener findRateListener;
	private AsYouTypeFormatter formatter;
	/**
	 * ISO codes chosen for the direct field, the call-at field and the call-to field. callEvent
	 * validates each number against its own code, and saveCall stores the code as the call's
	 * region.
	 */
	private String isoCodeSelected = "";
	private String isoCodeSelectedAt = "";
	private String isoCodeSelectedTo = "";
	/**
	 * Per-number rates from the rate service in the callback view; their sum becomes rateTotal.
	 * rateTotal is kept as an unformatted string and parsed by the balance checks and saveCall. It
	 * is null until a rate arrives and "0" after setToCeroRate.
	 */
	private float rateCallTo = 0f;
	private float rateCallAt = 0f;
	private String rateTotal;

	/**
	 * Current mode; selects the validation path in callEvent, the info dialog, and how rate
	 * replies are combined.
	 */
	private ViewSelected viewSelected;

	private Account account;
	private CountryValidatorTextWatcher textWatcher;
	private CountryValidatorTextWatcher textWatcherCallTo;
	private CountryValidatorTextWatcher textWatcherCallAt;

	/**
	 * Shared progress dialog. Each service request replaces it, and the request's listener cancels
	 * whichever dialog the field holds when the reply comes.
	 */
	Dialog progressDialog = null;
	/**
	 * Contact user id found by SearchContactTask for the number being typed, or 0 when none;
	 * saveCall attaches that contact to the saved record.
	 */
	private long userIdForCall = 0;
	/**
	 * Bundle keys for the flag drawable ids stored in the tags of the call-at and call-to buttons.
	 */
	static final String STATE_FLAG_AT = "STATE_FLAG_AT";
	static final String STATE_FLAG_TO = "STATE_FLAG_TO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dial_pad_activity);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The auto/manual toggle and the info icon live in this inflated view, which is installed
		// as the action bar's custom view once its listeners are set up.
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.action_keypad_auto_manual, null);
		textBalance = (TextView) findViewById(R.id.dialpad_text_balance);
		textMinCost = (TextView) findViewById(R.id.dialpad_text_min);
		textContactName = (TextView) findViewById(R.id.dialpad_text_contact_name);
		textErrorFormatNumber = (TextView) findViewById(R.id.dialpad_text_error_format_number);
		textPhoneNumber = (EditText) findViewById(R.id.dialpad_text_phone);
		textLabelCallTo = (TextView) findViewById(R.id.txtLabelCallTo);
		textLabelCallAt = (TextView) findViewById(R.id.txtLabelCallAt);
		textCallTo = (EditText) findViewById(R.id.txtCallTo);
		textCallAt = (EditText) findViewById(R.id.txtCallAt);
		imageTriangleCallAt = (ImageView) findViewById(R.id.dialpad_image_triangle_yellow_callat);
		imageTriangleCallTo = (ImageView) findViewById(R.id.dialpad_image_triangle_yellow_callto);
		linearTabsBottom = (LinearLayout) findViewById(R.id.st_2_LinearLayout07);
		linearPhone = (LinearLayout) findViewById(R.id.layout_dialpad_Phone);
		linearCallBack = (LinearLayout) findViewById(R.id.layout_dialpad_CallBack);
		radioGroupTabsBottom = (RadioGroup) findViewById(R.id.dialpad_tabgroup_bottom);
		radioDirectCalls = (RadioButton) findViewById(R.id.keypad_btn_tab_direct_calls);
		radioCallBack = (RadioButton) findViewById(R.id.keypad_btn_tab_call_back);
		selectCountryBtn = (ImageButton) findViewById(R.id.dialpad_select_country_btn);
		selectCountryAtBtn = (ImageButton) findViewById(R.id.dialpad_select_countryAt_btn);
		selectCountryToBtn = (ImageButton) findViewById(R.id.dialpad_select_countryTo_btn);
		// Removing the key listeners stops typing from a keyboard, so these fields change only
		// through the dial pad buttons and code.
		textPhoneNumber.setKeyListener(null);
		textCallTo.setKeyListener(null);
		textCallAt.setKeyListener(null);
		imageTriangleCallTo.setVisibility(View.INVISIBLE);
		imageTriangleCallAt.setVisibility(View.INVISIBLE);
		String hint = getString(R.string.dialpad_text_enter_phone_hint);
		textPhoneNumber.setHint(Html.fromHtml("<small><small>" + hint + "</small></small>"));

		textPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					txtCurrentEdit = textPhoneNumber;
				}
			}
		});

		// The account's country seeds one AsYouTypeFormatter instance, which is handed to all
		// three watchers.
		account = AccountHelper.getHelper(this).getAccount();
		formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(account.getCountry());
		// Each flag listener stores the ISO code its watcher detected for the field and shows the
		// matching flag on that field's country button.
		flagListener = new CountryValidatorTextWatcher.FindFlagListener() {

			@Override
			public void foundIsoCode(String isoCode) {
				isoCodeSelected = isoCode;
				int flag = AppUtils.getFlagDrawableId(DialPadActivity.this, isoCode);
				if (selectCountryBtn != null) {
					selectCountryBtn.setImageResource(flag);
				}
			}
		};

		flagListenerCallAt = new CountryValidatorTextWatcher.FindFlagListener() {

			@Override
			public void foundIsoCode(String isoCode) {
				isoCodeSelectedAt = isoCode;
				int flag = AppUtils.getFlagDrawableId(DialPadActivity.this, isoCode);
				if (selectCountryAtBtn != null) {
					selectCountryAtBtn.setImageResource(flag);
				}
			}
		};

		flagListenerCallTo = new CountryValidatorTextWatcher.FindFlagListener() {

			@Override
			public void foundIsoCode(String isoCode) {
				isoCodeSelectedTo = isoCode;
				int flag = AppUtils.getFlagDrawableId(DialPadActivity.this, isoCode);
				if (selectCountryToBtn != null) {
					selectCountryToBtn.setImageResource(flag);
				}
			}
		};

		// Contact lookup runs off the UI thread in SearchContactTask. Only the direct-number
		// watcher gets this listener; the callback fields pass null.
		findContactListener = new CountryValidatorTextWatcher.FindContactListener() {

			@Override
			public void searchContactByNumber(String number) {
				SearchContactTask task = new SearchContactTask();
				task.execute(number);
			}
		};

		// In the callback view, only requests tagged "rateCallAt" or "rateCallTo" reach the rate
		// service, so the two callback fields are priced separately and then summed. In other
		// views every request goes through, with the tag appended when present.
		findRateListener = new CountryValidatorTextWatcher.FindRateListener() {

			@Override
			public void searchRateByNumber(String number, String from) {
				if (viewSelected == ViewSelected.CALLBACK) {
					if (from.equalsIgnoreCase("rateCallAt") || from.equalsIgnoreCase("rateCallTo")) {
						String[] string = { number };
						if (from != null) {
							string = new String[] { number, from };
						}
						getRateFromService(string);
					}
				}

				if (viewSelected != ViewSelected.CALLBACK) {
					String[] string = { number };
					if (from != null) {
						string = new String[] { number, from };
					}
					getRateFromService(string);
				}

			}
		};

		// The watchers are built after all listeners exist, since they take them as constructor
		// arguments.
		textWatcher = new CountryValidatorTextWatcher(formatter, textPhoneNumber, flagListener, findContactListener, findRateListener);
		textWatcherCallTo = new CountryValidatorTextWatcher(formatter, textCallTo, flagListenerCallTo, null, findRateListener);
		textWatcherCallAt = new CountryValidatorTextWatcher(formatter, textCallAt, flagListenerCallAt, null, findRateListener);
		textPhoneNumber.addTextChangedListener(textWatcher);

		// Focus decides which field the dial pad types into and marks it with the triangle and a
		// bold label; losing focus clears both.
		textCallTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					txtCurrentEdit = textCallTo;
					imageTriangleCallTo.setVisibility(View.VISIBLE);
					textLabelCallTo.setTypeface(textLabelCallTo.getTypeface(), Typeface.BOLD);
				} else {
					imageTriangleCallTo.setVisibility(View.INVISIBLE);
					textLabelCallTo.setTypeface(Typeface.DEFAULT);
				}
			}
		});

		textCallAt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					txtCurrentEdit = textCallAt;
					imageTriangleCallAt.setVisibility(View.VISIBLE);
					textLabelCallAt.setTypeface(textLabelCallAt.getTypeface(), Typeface.BOLD);
				} else {
					imageTriangleCallAt.setVisibility(View.INVISIBLE);
					textLabelCallAt.setTypeface(Typeface.DEFAULT);
				}
			}
		});

		textCallTo.addTextChangedListener(textWatcherCallTo);
		textCallAt.addTextChangedListener(textWatcherCallAt);

		ImageView icoInfo = (ImageView) mCustomView.findViewById(R.id.keypad_ico_info);
		icoInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showDialogInfo();
			}
		});

		radioGroup = (RadioGroup) mCustomView.findViewById(R.id.keypad_radiogrp);
		radioAuto = (RadioButton) mCustomView.findViewById(R.id.keypad_btnAutoKeypad);
		radioManual = (RadioButton) mCustomView.findViewById(R.id.keypad_btnManualKeypad);

		// The saved mode is applied before the change listener is attached, so this check does not
		// trigger the listener; selectAuto or selectManual is called directly instead.
		if (Settings.getDialpadPrefs().getPrefKeyModeAuto()) {
			radioGroup.check(radioAuto.getId());
			selectAuto();
		} else {
			radioGroup.check(radioManual.getId());
			selectManual();
		}

		// After any mode change, the shown rate and the stored rates reset to zero, since they
		// were computed for the previous mode's numbers.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.keypad_btnAutoKeypad:
					selectAuto();
					break;
				case R.id.keypad_btnManualKeypad:
					selectManual();
					break;
				default:
					break;
				}
				setToCeroRate();
			}
		});

		getSupportActionBar().setCustomView(mCustomView);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// Placeholders until onResume loads the balance and a rate reply arrives.
		textBalance.setText(String.format(getString(R.string.dialpad_text_balance), "0.00"));
		textMinCost.setText(String.format(getString(R.string.dialpad_text_min), "0.00"));

		// All three country buttons open the same picker with REQUEST_CODE_COUNTRY. Only the
		// IS_CALL_TO_SELECTED extra differs, and this button sends none.
		selectCountryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DialPadActivity.this, ListCountriesActivity.class);
				startActivityForResult(intent, REQUEST_CODE_COUNTRY);
			}
		});

		selectCountryAtBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DialPadActivity.this, ListCountriesActivity.class);
				intent.putExtra(IS_CALL_TO_SELECTED, false);
				startActivityForResult(intent, REQUEST_CODE_COUNTRY);
			}
		});

		selectCountryToBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DialPadActivity.this, ListCountriesActivity.class);
				intent.putExtra(IS_CALL_TO_SELECTED, true);
				startActivityForResult(intent, REQUEST_CODE_COUNTRY);
			}
		});

		// setFlags writes country prefixes into all three fields, so it must run before the saved
		// numbers and intent numbers below are put in; otherwise it would overwrite them.
		buildDialPadButtons();
		buildTabsBottom();
		setFlags();
		// After recreation, only the callback flag images are restored from the bundle; the direct
		// flag comes from setFlags reading the preferences.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_FLAG_TO)) {
				int f = savedInstanceState.getInt(STATE_FLAG_TO);
				selectCountryToBtn.setImageResource(f);
			}
			if (savedInstanceState.containsKey(STATE_FLAG_AT)) {
				int f = savedInstanceState.getInt(STATE_FLAG_AT);
				selectCountryAtBtn.setImageResource(f);
			}
		} else {

			// Params Extra from Start Activity
			setDefaultNumbersOnCallBack();
			if (getIntent().hasExtra(CALL_FROM_PROFILE)) {

				// The profile number is cleaned of invalid characters. When it has ten characters
				// or fewer, it is replaced by Validator.validateNumber's result for the account
				// country if that result is non-null. Auto mode then dials it at once.
				String n = getIntent().getStringExtra(CALL_FROM_PROFILE);
				n = DialPadUtils.deleteInvalidChars(n);

				if (n != null && n.length() <= 10) {
					String v = Validator.validateNumber(n, account.getCountry());
					if (v != null) {
						n = v;
					}
				}
				selectAuto();
				textPhoneNumber.setText(n);
				callEvent(n);

			} else if (getIntent().hasExtra(CALL_FROM_CALLS)) {
				// With the mode listener already attached, this check runs selectManual and resets
				// the rate when it changes the selection. The tab is then forced to match the
				// saved call's type, and the call's number is dialled again.
				radioGroup.check(radioManual.getId());

				// A missing extra falls back to row id 0; when getCall returns null, nothing is
				// filled in or dialled.
				long rowId = getIntent().getLongExtra(CALL_FROM_CALLS, 0);
				Call c = CallHelper.getHelper(this).getCall(rowId);
				if (c != null) {
					if (c.getType() == CallTable.CallType.DIRECT_CALL) {
						radioGroupTabsBottom.check(radioDirectCalls.getId());
						selectDirectCallTab();
						textPhoneNumber.setText(c.getPhone());
					} else {
						radioGroupTabsBottom.check(radioCallBack.getId());
						selectCallBackTab();
						textCallAt.setText(account.getAni());
						textCallTo.setText(c.getPhone());
					}
					callEvent(c.getPhone());
				}
			} else if (getIntent().hasExtra(CALL_FROM_SHARE)) {

				// A shared number skips the cleaning applied to profile numbers; callEvent still
				// validates it.
				String number = getIntent().getStringExtra(CALL_FROM_SHARE);

				radioGroup.check(radioAuto.getId());
				selectAuto();

				textPhoneNumber.setText(number);
				callEvent(number);

			}
		}
	}

	/**
	 * Resolves a typed number to a contact display name in the background. It first tries a LIKE
	 * match on the contacts ani column, then scans the phones table for a number where either one
	 * contains the other. It sets userIdForCall from the worker thread. It returns the profile
	 * display name, or "" when nothing matches or no profile exists.
	 */
	private class SearchContactTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... numbers) {
			String response = "";
			if (numbers == null || numbers.length == 0) {
				return response;
			}
			long userId = 0;
			// Strips parentheses, spaces, dashes and plus signs and keeps the last ten digits. For
			// example, "+1 (555) 123-4567" becomes "15551234567" and then "5551234567", so stored
			// numbers match with or without a country code.
			String numberformated = (numbers[0].replaceAll("[() -]", "")).replaceAll("[+]", "");

			if (numberformated != null) {
				if (numberformated.length() >= 10) {
					numberformated = numberformated.substring(numberformated.length() - 10);
				}
			}

			String[] proyection = { "user_id" };
			// quotes are doubled so the number cannot break out of the SQL literal
			Cursor cursor = ContactsHelper.getHelper(DialPadActivity.this).query("contacts", proyection, "ani LIKE '%" + numberformated.replace("'", "''") + "%'", null, null);
			// Only the first matching contact row's user_id is used.
			if (cursor != null && cursor.moveToFirst()) {
				cursor.moveToFirst();
				userId = cursor.getLong(cursor.getColumnIndex("user_id"));
			} else {
				// Fallback scan: each stored phone number has its formatting stripped and is
				// compared both ways by containment; the first hit wins.
				String[] sel = { "number", "user_id" };
				Cursor c = PhonesHelper.getHelper(DialPadActivity.this).query(sel, null, null, null);
				if (c.moveToFirst()) {
					while (true) {
						String n = c.getString(c.getColumnIndex("number")).replaceAll("[() -]", "");
						if (numberformated.contains(n) || n.contains(numberformated)) {
							userId = c.getLong(c.getColumnIndex("user_id"));
							break;
						}
						if (!c.moveToNext())
							break;
					}
					c.close();
				}
			}
			if (cursor != null) cursor.close();

			if (userId != 0) {
				userIdForCall = userId;
				ContactProfile p = ContactsProfileHelper.getHelper(DialPadActivity.this).getProfile(String.valueOf(userId));
				if (p != null) {
					response = p.getDisplayName();
				}
			} else {
				userIdForCall = 0;
				response = "";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// A non-empty name is shown and made visible; an empty result clears the text but
			// leaves the view's visibility as it was.
			if (result != null) {
				if (result.length() != 0) {
					textContactName.setText(result);
					textContactName.setVisibility(View.VISIBLE);
				} else {
					textContactName.setText(result);
				}
			}
		}
	}

	/**
	 * The direct field's country falls back to the account country in lower case, and otherwise to
	 * the SIM country.
	 */
	private void setDefaultFlags() {
		if (account != null && account.getCountry() != null) {
			isoCodeSelected = account.getCountry().toLowerCase(Locale.getDefault());
		} else {
			isoCodeSelected = getIsoCodeFromTel();
		}
		showCountryFlagSelected(isoCodeSelected, false, ViewSelected.DIRECTCALLS);
	}

	@Override
	protected void onStart() {
		super.onStart();
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Restores the last successful callback pair saved by doCallCallBack, but only when both
	 * numbers are present. Otherwise call-at gets the account ANI, and call-to keeps whatever
	 * setFlags wrote.
	 */
	private void setDefaultNumbersOnCallBack() {
		if (Settings.getDialpadPrefs().getNumberCallToSelected() != null && Settings.getDialpadPrefs().getNumberCallAtSelected() != null) {
			textCallAt.setText(Settings.getDialpadPrefs().getNumberCallAtSelected());
			textCallTo.setText(Settings.getDialpadPrefs().getNumberCallToSelected());
		} else {
			textCallAt.setText(account.getAni());
		}
	}

	/**
	 * For each of call-to, call-at and direct, uses the ISO code saved in the dial pad
	 * preferences, else the account country in lower case, else the SIM country. Each
	 * showCountryFlagSelected call replaces that field's text with "+code" and writes the code
	 * back to the preferences. isoCodeSelected serves as scratch for the fallbacks and is set for
	 * real by the final direct step.
	 */
	private void setFlags() {
		String iso_to = Settings.getDialpadPrefs().getCountryIsoCodeCallToSelected();
		if (iso_to != null) {
			showCountryFlagSelected(iso_to, true, ViewSelected.CALLBACK);
		} else {

			if (account != null && account.getCountry() != null) {
				isoCodeSelected = account.getCountry().toLowerCase(Locale.getDefault());
			} else {
				isoCodeSelected = getIsoCodeFromTel();
			}
			showCountryFlagSelected(isoCodeSelected, true, ViewSelected.CALLBACK);
		}

		String iso_at = Settings.getDialpadPrefs().getCountryIsoCodeCallAtSelected();

		if (iso_at != null) {
			showCountryFlagSelected(iso_at, false, ViewSelected.CALLBACK);
		} else {

			if (account != null && account.getCountry() != null) {
				isoCodeSelected = account.getCountry().toLowerCase(Locale.getDefault());
			} else {
				isoCodeSelected = getIsoCodeFromTel();
			}
			showCountryFlagSelected(isoCodeSelected, false, ViewSelected.CALLBACK);
		}
		String iso_dail = Settings.getDialpadPrefs().getCountryIsoCodeSelected();
		if (iso_dail != null) {
			isoCodeSelected = iso_dail;
			showCountryFlagSelected(iso_dail, false, ViewSelected.DIRECTCALLS);
		} else {
			setDefaultFlags();
		}

	}

	/**
	 * Returns "us" only when no TelephonyManager is available; otherwise it returns the SIM's
	 * country code as reported, which may be empty.
	 */
	private String getIsoCodeFromTel() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String simCountryISO = "us";
		if (tm != null) {
			simCountryISO = tm.getSimCountryIso();
		}
		return simCountryISO;
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateBalance();
		getBalanceFromService();
	}

	private void updateBalance() {
		float balance = Settings.getDialpadPrefs().getBalance();
		if (textBalance != null) {
			String b = String.format(getString(R.string.dialpad_text_balance), String.valueOf(balance));
			textBalance.setText(b);
		}
	}

	/**
	 * The info dialog follows the current mode; MANUAL has no dialog.
	 */
	private void showDialogInfo() {
		switch (viewSelected) {
		case AUTO:
			showDialogAutoInfo();
			break;
		case DIRECTCALLS:
			showDialogDirectCallInfo();
			break;
		case CALLBACK:
			showDialogCallBackInfo();
			break;
		default:
			break;
		}
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		return new Intent(this, GalreRel.class);
	}

	private void showDialogAutoInfo() {
		Dialog dialog = DialogFactory.getInstance().getDialogDialPadInfo(this);
		dialog.show();
	}

	private void showDialogDirectCallInfo() {
		Dialog dialog = DialogFactory.getInstance().getDialogDirectCallInfo(this);
		dialog.show();
	}

	private void showDialogCallBackInfo() {
		Dialog dialog = DialogFactory.getInstance().getDialogCallBackInfo(this);
		dialog.show();
	}

	/**
	 * A country pick calls showCountryFlagSelected for the current view; in the callback view, the
	 * returned flag picks call-to or call-at. A contact pick is cleaned and, at ten characters or
	 * fewer, normalised with Validator for the account country; a successful normalisation also
	 * clears the format error.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_COUNTRY && data != null && data.hasExtra(RESULT_CODE_COUNTRY)) {
			String countryIsoCode = data.getStringExtra(RESULT_CODE_COUNTRY);
			boolean isCallToSelected = data.getBooleanExtra(IS_CALL_TO_SELECTED, false);
			showCountryFlagSelected(countryIsoCode, isCallToSelected, viewSelected);
		} else if (requestCode == REQUEST_CODE_CONTACT && data != null && data.hasExtra(RESULT_CONTACT_NUMBER)) {
			String n = data.getStringExtra(RESULT_CONTACT_NUMBER);
			boolean show = data.getBooleanExtra(RESULT_CONTACT_SHOW_NUMBER, true);
			n = DialPadUtils.deleteInvalidChars(n);

			if (n != null && n.length() <= 10) {
				String v = Validator.validateNumber(n, account.getCountry());
				if (v != null) {
					n = v;

					hideErrorFormatNumber();
				}
			}
			// In the callback view, the number goes to whichever of call-to or call-at has focus;
			// if neither is focused, it is dropped.
			if (viewSelected == ViewSelected.CALLBACK) {
				if (textCallTo.isFocused()) {
					textCallTo.setText(n);

					// For a hidden number, the watcher is detached so the masking is not
					// reformatted. The last seven characters then become asterisks; a 12-character
					// text keeps only its first 5. callEvent below still receives the unmasked n.
					if (show == false) {
						textCallTo.removeTextChangedListener(textWatcherCallTo);
						int length = 0;

						length = textCallTo.getText().length() - 7;
						textCallTo.getText().replace(length, textCallTo.getText().length(), "*******");
						textCallTo.addTextChangedListener(textWatcherCallTo);
					}

				} else if (textCallAt.isFocused()) {
					textCallAt.setText(n);
				}

			} else {
				textPhoneNumber.setText(n);
				if (show == false) {
					textPhoneNumber.removeTextChangedListener(textWatcher);
					int length = 0;

					length = textPhoneNumber.getText().length() - 7;
					textPhoneNumber.getText().replace(length, textPhoneNumber.getText().length(), "*******");
					textPhoneNumber.addTextChangedListener(textWatcher);
				}
			}
			// The direct and auto views dial the picked number right away. The callback view waits
			// for the call button, since it needs both numbers.
			if (viewSelected != ViewSelected.CALLBACK) {
				callEvent(n);
			}
		}
	}

	/**
	 * The error label and the balance and rate labels share space: the error hides balance and
	 * rate, and hideErrorFormatNumber reverses that.
	 */
	private void showErrorFormatNumber() {
		textBalance.setVisibility(View.GONE);
		textMinCost.setVisibility(View.GONE);
		textErrorFormatNumber.setVisibility(View.VISIBLE);
	}

	private void hideErrorFormatNumber() {
		textBalance.setVisibility(View.VISIBLE);
		textMinCost.setVisibility(View.VISIBLE);
		textErrorFormatNumber.setVisibility(View.GONE);
	}

	/**
	 * Ignores null or empty codes and codes unknown to CountryHelperV2. For a known country, it
	 * sets the flag, replaces the field text with "+" plus the phone code, and stores the ISO code
	 * in its field and in the preferences. The call-to and direct fields also get that prefix as
	 * their tag, which lastNumberCalled treats as empty. The callback buttons keep the flag id as
	 * their tag for onSaveInstanceState. Any view other than CALLBACK updates the direct field.
	 */
	private void showCountryFlagSelected(String countryIsoCode, boolean isCallToSelected, ViewSelected view) {
		if (countryIsoCode == null || countryIsoCode.length() <= 0) {
			return;
		}
		CountryV2 country = CountryHelperV2.getHelper(this).getCountryForIsoCode(countryIsoCode);
		if (country != null) {
			int flag = AppUtils.getFlagDrawableId(this, countryIsoCode);
			switch (view) {
			case CALLBACK:
				if (isCallToSelected) {
					selectCountryToBtn.setImageResource(flag);
					selectCountryToBtn.setTag(flag);
					textCallTo.setText("");
					textCallTo.setText("+" + country.getPhoneCode());
					textCallTo.setTag("+" + country.getPhoneCode());
					isoCodeSelectedTo = country.getIsoCode();
					Settings.getDialpadPrefs().setCountryIsoCodeCallToSelected(isoCodeSelectedTo);
				} else {
					selectCountryAtBtn.setImageResource(flag);
					selectCountryAtBtn.setTag(flag);
					textCallAt.setText("");
					textCallAt.setText("+" + country.getPhoneCode());
					isoCodeSelectedAt = country.getIsoCode();
					Settings.getDialpadPrefs().setCountryIsoCodeCallAtSelected(isoCodeSelectedAt);
				}
				break;
			default:
				selectCountryBtn.setImageResource(flag);
				textPhoneNumber.setText("");
				textPhoneNumber.setText("+" + country.getPhoneCode());
				textPhoneNumber.setTag("+" + country.getPhoneCode());
				isoCodeSelected = country.getIsoCode();
				Settings.getDialpadPrefs().setCountryIsoCodeSelected(isoCodeSelected);
				break;
			}
		}
	}

	/**
	 * Switches the visible input block between the single direct field and the call-to / call-at
	 * pair.
	 */
	private void showCallBackInputPhone() {
		linearPhone.setVisibility(View.GONE);
		linearCallBack.setVisibility(View.VISIBLE);
	}

	private void hideCallBackInputPhone() {
		linearPhone.setVisibility(View.VISIBLE);
		linearCallBack.setVisibility(View.GONE);
	}

	/**
	 * Shows the auto info dialog only while its preference flag is set, clearing the flag first.
	 * It then saves auto mode, hides the tabs and types into the direct field. A number already in
	 * the field is re-priced: formatting characters and a trailing "+" are stripped, and only more
	 * than ten characters trigger a rate request. For example, "+1 (555) 123-4567" becomes
	 * "+15551234567", which has twelve.
	 */
	private void selectAuto() {
		hideErrorFormatNumber();
		if (Settings.getDialpadPrefs().getShowdialogInfoDial()) {
			Settings.getDialpadPrefs().setShowdialogInfoDial(false);
			showDialogAutoInfo();
		}

		Settings.getDialpadPrefs().setPrefKeyModeAuto(true);
		linearTabsBottom.setVisibility(View.GONE);
		viewSelected = ViewSelected.AUTO;

		hideCallBackInputPhone();
		txtCurrentEdit = textPhoneNumber;

		String unformattedPhoneNumber = textPhoneNumber.getEditableText().toString().replaceAll("[() -]", "");

		if (unformattedPhoneNumber.endsWith("+")) {
			unformattedPhoneNumber = unformattedPhoneNumber.substring(0, unformattedPhoneNumber.length() - 1);
		}
		if (findRateListener != null && unformattedPhoneNumber.length() > 10) {
			findRateListener.searchRateByNumber(unformattedPhoneNumber, null);
		}

	}

	/**
	 * Shows the bottom tabs and reopens whichever tab the preferences last recorded; each tab
	 * method sets viewSelected itself.
	 */
	private void selectManual() {
		Settings.getDialpadPrefs().setPrefKeyModeAuto(false);
		linearTabsBottom.setVisibility(View.VISIBLE);
		if (Settings.getDialpadPrefs().getPrefKeyModeManualDirect()) {
			radioGroupTabsBottom.check(radioDirectCalls.getId());
			selectDirectCallTab();
		} else {
			radioGroupTabsBottom.check(radioCallBack.getId());
			selectCallBackTab();
		}
	}

	/**
	 * The listener is attached before the initial check, so the check runs the tab handler and
	 * resets the rate whenever it changes the selection. The manual branch then calls the handler
	 * again explicitly.
	 */
	private void buildTabsBottom() {
		radioGroupTabsBottom.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.keypad_btn_tab_direct_calls:
					selectDirectCallTab();
					break;
				case R.id.keypad_btn_tab_call_back:
					selectCallBackTab();
					break;
				default:
					break;
				}
				setToCeroRate();
			}
		});

		if (Settings.getDialpadPrefs().getPrefKeyModeAuto()) {
			radioGroupTabsBottom.check(radioDirectCalls.getId());
		} else {
			if (Settings.getDialpadPrefs().getPrefKeyModeManualDirect()) {
				radioGroupTabsBottom.check(radioDirectCalls.getId());
				selectDirectCallTab();
			} else {
				radioGroupTabsBottom.check(radioCallBack.getId());
				selectCallBackTab();
			}
		}
	}

	/**
	 * Records the direct tab as the manual choice and shows the single field. It shows the tab's
	 * info dialog while its preference flag is set, and re-prices any number over ten characters,
	 * as in selectAuto.
	 */
	private void selectDirectCallTab() {
		hideErrorFormatNumber();
		Settings.getDialpadPrefs().setPrefKeyModeManualDirect(true);
		viewSelected = ViewSelected.DIRECTCALLS;
		txtCurrentEdit = textPhoneNumber;
		hideCallBackInputPhone();
		if (Settings.getDialpadPrefs().getShowdialogInfoDirectCall()) {
			Settings.getDialpadPrefs().setShowdialogInfoDirectCall(false);
			showDialogInfo();
		}

		String unformattedPhoneNumber = textPhoneNumber.getEditableText().toString().replaceAll("[() -]", "");
		if (unformattedPhoneNumber.endsWith("+")) {
			unformattedPhoneNumber = unformattedPhoneNumber.substring(0, unformattedPhoneNumber.length() - 1);
		}
		if (findRateListener != null && unformattedPhoneNumber.length() > 10) {
			findRateListener.searchRateByNumber(unformattedPhoneNumber, null);
		}
	}

	/**
	 * Records callback as the manual choice and shows the pair of fields. An empty call-to field
	 * triggers setFlags, which also rewrites call-at and the direct field with their country
	 * prefixes. Each field over ten characters is priced under its own tag, so the two rates can
	 * be summed.
	 */
	private void selectCallBackTab() {
		hideErrorFormatNumber();
		Settings.getDialpadPrefs().setPrefKeyModeManualDirect(false);
		viewSelected = ViewSelected.CALLBACK;
		showCallBackInputPhone();
		if (Settings.getDialpadPrefs().getShowdialogInfoCallBack()) {
			Settings.getDialpadPrefs().setShowdialogInfoCallBack(false);
			showDialogInfo();
		}

		if (textCallTo.getText().toString().length() == 0) {
			setFlags();
		}

		// requestFocus fires the call-to focus listener, which shows the marker and bold label;
		// the assignment after it covers a field that already had focus and so fires no listener.
		textCallTo.requestFocus();
		txtCurrentEdit = textCallTo;

		String unformattedPhoneNumber_to = textCallTo.getEditableText().toString().replaceAll("[() -]", "");
		String unformattedPhoneNumber_at = textCallAt.getEditableText().toString().replaceAll("[() -]", "");

		if (unformattedPhoneNumber_to.endsWith("+")) {
			unformattedPhoneNumber_to = unformattedPhoneNumber_to.substring(0, unformattedPhoneNumber_to.length() - 1);
		}
		if (unformattedPhoneNumber_at.endsWith("+")) {
			unformattedPhoneNumber_at = unformattedPhoneNumber_at.substring(0, unformattedPhoneNumber_at.length() - 1);
		}

		if (findRateListener != null && unformattedPhoneNumber_to.length() > 10) {
			findRateListener.searchRateByNumber(unformattedPhoneNumber_to, "rateCallTo");
		}

		if (findRateListener != null && unformattedPhoneNumber_at.length() > 10) {
			findRateListener.searchRateByNumber(unformattedPhoneNumber_at, "rateCallAt");
		}

	}

	/**
	 * Each digit, "#" and "*" button plays its sound and inserts at txtCurrentEdit's cursor while
	 * the text has at most 20 characters, so a field can reach 21. The watchers stay attached, so
	 * each insert passes through that field's CountryValidatorTextWatcher.
	 */
	private void buildDialPadButtons() {

		AnimatedButton uno = (AnimatedButton) findViewById(R.id.st_2_Button01);
		AnimatedButton dos = (AnimatedButton) findViewById(R.id.st_2_Button02);
		AnimatedButton tres = (AnimatedButton) findViewById(R.id.st_2_Button03);
		AnimatedButton cuatro = (AnimatedButton) findViewById(R.id.st_2_Button04);
		AnimatedButton cinco = (AnimatedButton) findViewById(R.id.st_2_Button05);
		AnimatedButton seis = (AnimatedButton) findViewById(R.id.st_2_Button06);
		AnimatedButton siete = (AnimatedButton) findViewById(R.id.st_2_Button07);
		AnimatedButton ocho = (AnimatedButton) findViewById(R.id.st_2_Button08);
		AnimatedButton nueve = (AnimatedButton) findViewById(R.id.st_2_Button09);
		AnimatedButton cero = (AnimatedButton) findViewById(R.id.st_2_Button11);
		AnimatedButton numeral = (AnimatedButton) findViewById(R.id.st_2_Button12);
		AnimatedButton asterisco = (AnimatedButton) findViewById(R.id.st_2_Button10);
		AnimatedButton contacts = (AnimatedButton) findViewById(R.id.st_2_Button13);
		AnimatedButton btn_call = (AnimatedButton) findViewById(R.id.st_2_Button14);
		AnimatedButton back = (AnimatedButton) findViewById(R.id.st_2_Button15);

		uno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() <= 20) {
					Sounds.play(Sounds.DialpadSounds.BOTON_1);
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "1");
				}
			}
		});

		dos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() <= 20) {
					Sounds.play(Sounds.DialpadSounds.BOTON_2);
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "2");
				}
			}
		});

		tres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() <= 20) {
					Sounds.play(Sounds.DialpadSounds.BOTON_3);
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "3");
				}
			}
		});

		cuatro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() <= 20) {
					Sounds.play(Sounds.DialpadSounds.BOTON_4);
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "4");
				}
			}
		});

		cinco.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() <= 20) {
					Sounds.play(Sounds.DialpadSounds.BOTON_5);
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "5");
				}
			}
		});

		seis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() <= 20) {
					Sounds.play(Sounds.DialpadSounds.BOTON_6);
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "6");
				}
			}
		});

		siete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() <= 20) {
					Sounds.play(Sounds.DialpadSounds.BOTON_7);
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "7");
				}
			}
		});

		ocho.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() <= 20) {
					Sounds.play(Sounds.DialpadSounds.BOTON_8);
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "8");
				}
			}
		});

		nueve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() <= 20) {
					Sounds.play(Sounds.DialpadSounds.BOTON_9);
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "9");
				}
			}
		});

		cero.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() <= 20) {
					Sounds.play(Sounds.DialpadSounds.BOTON_0);
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "0");
				}
			}
		});

		// A long press on the zero key inserts "+" only into an empty field, so a "+" can only
		// lead a number.
		cero.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (txtCurrentEdit.getText().length() == 0) {
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "+");
				}
				return true;
			}
		});

		numeral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() <= 20) {
					Sounds.play(Sounds.DialpadSounds.BOTON_NUM);
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "#");
				}
			}
		});

		asterisco.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() <= 20) {
					Sounds.play(Sounds.DialpadSounds.BOTON_AST);
					txtCurrentEdit.getText().insert(txtCurrentEdit.getSelectionStart(), "*");
				}
			}
		});

		// onActivityResult routes the contact result to the focused callback field or to the
		// direct field, regardless of the extra sent here.
		contacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(DialPadActivity.this, ContactsListActivity.class);
				intent.putExtra(IS_CALL_TO_SELECTED, false);
				startActivityForResult(intent, REQUEST_CODE_CONTACT);
			}
		});

		// While deleting, every watcher is detached from every field, so the edit is neither
		// reformatted nor looked up again; the watchers are then reattached. With the cursor at
		// the start, the cursor first moves to the end, so the last character is removed. The
		// contact name is cleared, and an emptied field is reset to "+".
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtCurrentEdit.getText().length() != 0) {
					hideErrorFormatNumber();

					textPhoneNumber.removeTextChangedListener(textWatcher);
					txtCurrentEdit.removeTextChangedListener(textWatcher);
					txtCurrentEdit.removeTextChangedListener(textWatcherCallTo);
					txtCurrentEdit.removeTextChangedListener(textWatcherCallAt);
					textCallTo.removeTextChangedListener(textWatcherCallTo);
					textCallAt.removeTextChangedListener(textWatcherCallAt);

					if (txtCurrentEdit.getSelectionStart() <= 0) {
						txtCurrentEdit.setSelection(txtCurrentEdit.length());
					}
					txtCurrentEdit.getText().delete(txtCurrentEdit.getSelectionStart() - 1, txtCurrentEdit.getSelectionEnd());
					textContactName.setText("");
					if (txtCurrentEdit.getText().length() == 0) {
						txtCurrentEdit.setText("+");
					}
					textPhoneNumber.addTextChangedListener(textWatcher);
					textCallTo.addTextChangedListener(textWatcherCallTo);
					textCallAt.addTextChangedListener(textWatcherCallAt);
				}
			}
		});

		// Removes one character at a time until the field is empty, with the watchers detached as
		// in the short press, then leaves "+". Returning true consumes the long press, so no click
		// follows.
		back.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				hideErrorFormatNumber();

				textPhoneNumber.removeTextChangedListener(textWatcher);
				txtCurrentEdit.removeTextChangedListener(textWatcher);
				txtCurrentEdit.removeTextChangedListener(textWatcherCallTo);
				txtCurrentEdit.removeTextChangedListener(textWatcherCallAt);
				textCallTo.removeTextChangedListener(textWatcherCallTo);
				textCallAt.removeTextChangedListener(textWatcherCallAt);

				while (txtCurrentEdit.getText().length() != 0) {
					txtCurrentEdit.setText(txtCurrentEdit.getText().toString().substring(0, txtCurrentEdit.getText().toString().length() - 1));
					textContactName.setText("");
				}
				if (txtCurrentEdit.getText().length() == 0) {
					txtCurrentEdit.setText("+");
				}

				textPhoneNumber.addTextChangedListener(textWatcher);
				textCallTo.addTextChangedListener(textWatcherCallTo);
				textCallAt.addTextChangedListener(textWatcherCallAt);

				return true;
			}
		});

		// The call button passes null, so callEvent reads the number from the fields.
		btn_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callEvent(null);
			}
		});

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * The intent and contact paths pass a number; the call button passes null, and the field text
	 * is used instead. If the field is empty or holds only its prefix, lastNumberCalled fills in
	 * the last dialled number, and nothing is dialled until the next press. Otherwise the number
	 * must pass Validator.validateNumber for the field's country, or the format error replaces the
	 * balance line. Auto and direct differ only in the auto flag given to callDirect; callback
	 * also validates call-at.
	 */
	private void callEvent(String number) {
		hideErrorFormatNumber();

		switch (viewSelected) {
		case AUTO:
			if (!lastNumberCalled(txtCurrentEdit)) {
				if (Validator.validateNumber(number != null ? number : txtCurrentEdit.getText().toString(), isoCodeSelected) == null) {
					showErrorFormatNumber();
					return;
				} else {
					callDirect(number == null ? txtCurrentEdit.getText().toString() : number, true);
				}
			}
			break;
		case DIRECTCALLS:
			if (!lastNumberCalled(txtCurrentEdit)) {
				if (Validator.validateNumber(number != null ? number : txtCurrentEdit.getText().toString(), isoCodeSelected) == null) {
					showErrorFormatNumber();
					return;
				} else {
					callDirect(number == null ? txtCurrentEdit.getText().toString() : number, false);
				}
			}

			break;
		case CALLBACK:
			if (!lastNumberCalled(textCallTo)) {
				if (Validator.validateNumber(number != null ? number : textCallTo.getText().toString(), isoCodeSelectedTo) == null
						|| Validator.validateNumber(textCallAt.getText().toString(), isoCodeSelectedAt) == null) {
					showErrorFormatNumber();
					return;
				} else {
					startActivityForCall(null, number == null ? textCallTo.getText().toString() : number, textCallAt.getText().toString(), CallTable.CallType.CALLBACK);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Treats the field as unfilled when it is empty, equals its prefix tag, or is just "+", such
	 * as "+1" right after picking a country whose tag is "+1". In that case it loads the call with
	 * the highest id, puts its phone in the field and returns true, so callEvent stops. With no
	 * saved calls, it returns false.
	 */
	private boolean lastNumberCalled(EditText editText) {

		boolean lastnumberexist = false;
		String number = editText.getText().toString();
		String tag = "";
		if (editText.getTag() instanceof String) {
			tag = (String) editText.getTag();
		}

		if (number.length() == 0 || number.trim().equalsIgnoreCase(tag) || number.trim().equalsIgnoreCase("+")) {

			int idCall = CallHelper.getHelper(this).getMaxIdCall();
			if (idCall > 0) {

				Call call = CallHelper.getHelper(this).getCall(idCall);
				String result = call.getPhone();
				editText.setText(result);
				lastnumberexist = true;
			}
		}
		return lastnumberexist;
	}

	private void doCallFuture() {
		if (!ConnectionDeviceUtils.getInstance().isWifiConnected()) {
			if (ConnectionDeviceUtils.getInstance().isConnected()) {
				if (!Settings.getAppPrefs().getOnlyAllowsCallsOverWifi()) {
					ConnectionDeviceUtils.getInstance().isRoaming();
				}
			} else {
				ConnectionDeviceUtils.getInstance().isRoaming();
			}
		}
	}

	/**
	 * Looks up the default access number from the preferences. Without one, manual mode shows an
	 * information dialog, and auto mode falls back to a callback from the account ANI. With one,
	 * roaming, or an account country that differs (ignoring case) from the access number's
	 * country, first shows a dialog. Its negative button opens the communication settings; its
	 * positive button goes ahead. Otherwise the call proceeds at once through doCallAuto or
	 * doCallManual.
	 */
	private void callDirect(final String number, boolean auto) {
		final AccessNumber mAccessNumberObject = AccessNumberHelper.getHelper(this).getAccessNumberByNumber(Settings.getDialpadPrefs().getDefaultAccessNumber());

		if (mAccessNumberObject == null && !auto) {
			DialogFactory.getInstance().showInformationDialog(this, getString(R.string.dialpad_text_title_without_access_number),
					getString(R.string.dialpad_text_info_without_access_number));
		} else if (mAccessNumberObject == null && auto) {
			String number_at = account.getAni();
			startActivityForCall(null, DialPadUtils.deleteInvalidChars(number), number_at, CallTable.CallType.CALLBACK);
		} else {

			if (ConnectionDeviceUtils.getInstance().isRoaming() || !account.getCountry().equalsIgnoreCase(mAccessNumberObject.getCountry())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
				builder.setMessage(getString(R.string.pop_info_roaming_on_text));
				builder.setNegativeButton(getString(R.string.pop_info_roaming_on_btn_1), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent intent = new Intent(DialPadActivity.this, MoreCommunicationSettingsActivity.class);
						startActivity(intent);
					}
				});
				builder.setPositiveButton(getString(R.string.pop_info_roaming_on_btn_2), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (auto) {
							doCallAuto(number, mAccessNumberObject);
						} else {
							doCallManual(number, mAccessNumberObject);
						}
					}
				});
				builder.show();
			} else {
				if (auto) {
					doCallAuto(number, mAccessNumberObject);
				} else {
					doCallManual(number, mAccessNumberObject);
				}
			}
		}
	}

	/**
	 * When connected, shows the progress dialog and asks the service for a speed-dial number,
	 * given the cleaned destination plus the access number's country and number. A non-empty
	 * string reply is dialled directly. An empty or non-string reply, or an error, switches the
	 * screen to the manual callback tab, fills call-at with the account ANI and call-to with the
	 * number, and requests a callback. When offline, it dials through the access number.
	 */
	private void doCallAuto(final String number, final AccessNumber accessNumberObject) {
		if (ConnectionDeviceUtils.getInstance().isConnected()) {

			TelephonyServicesRestConsumer service = new TelephonyServicesRestConsumer(GalreRelApplication.appContext, null);
			RestConsumerListener listener = new RestConsumerListener() {
				@Override
				public void responseSuccess(Object o) {
					if (progressDialog != null) {
						progressDialog.cancel();
					}

					if (o instanceof String && ((String) o).length() > 0) {
						String speedNumber = (String) o;
						Uri uri = Uri.parse("tel:" + speedNumber);
						DialPadActivity.this.startActivityForCall(uri, number, null, CallTable.CallType.DIRECT_CALL);
					} else {
						String number_at = account.getAni();
						// When they change the selection, these checks run the mode and tab
						// listeners, which set rateTotal to "0" before makeCall's balance checks
						// run.
						radioGroup.check(radioManual.getId());
						radioGroupTabsBottom.check(radioCallBack.getId());
						selectCallBackTab();
						textCallAt.setText(number_at);
						textCallTo.setText(number);
						startActivityForCall(null, number, number_at, CallTable.CallType.CALLBACK);

					}
				}

				@Override
				public void responseError(RestUtils.RestError e) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					String number_at = account.getAni();

					radioGroup.check(radioManual.getId());
					radioGroupTabsBottom.check(radioCallBack.getId());
					selectCallBackTab();
					textCallAt.setText(number_at);
					textCallTo.setText(number);
					startActivityForCall(null, number, number_at, CallTable.CallType.CALLBACK);
				}
			};

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressDialog = DialogFactory.getInstance().showProgressDialog(DialPadActivity.this, getString(R.string.loading));

				}
			});

			service.getSpeedDialNumber(listener, DialPadUtils.deleteInvalidChars(number), accessNumberObject.getCountry(), accessNumberObject.getAccess_number());

		} else {
			makeCallWithAccessNumber(number, accessNumberObject);
		}
	}

	/**
	 * Builds "tel:<access number>,<destination>" from the cleaned numbers, the comma acting as a
	 * dialer pause, and starts it as a direct call. Returns false without dialling when the access
	 * number is null; the callers ignore the result.
	 */
	private boolean makeCallWithAccessNumber(String number, AccessNumber accessNumberObject) {
		Uri uri;
		String dest_number = DialPadUtils.deleteInvalidChars(number);
		boolean dialled;
		String accessNumber = accessNumberObject.getAccess_number();
		if (accessNumber != null) {
			uri = Uri.parse("tel:" + DialPadUtils.deleteInvalidChars(accessNumber) + "," + dest_number);
			startActivityForCall(uri, number, null, CallTable.CallType.DIRECT_CALL);
			dialled = true;
		} else {
			dialled = false; // fail
		}
		return dialled;
	}

	/**
	 * Only direct calls made while the first-call preference is still set go through the
	 * explanation dialog. Both buttons go on to makeCall, but only the negative one clears the
	 * preference, so the dialog does not come back.
	 */
	private void startActivityForCall(final Uri uri, final String number, final String numberAt, final int callType) {
		if (callType == CallTable.CallType.DIRECT_CALL && Settings.getDialpadPrefs().getShowdialogInfoFirstDirectCall()) {
			DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Settings.getDialpadPrefs().setShowdialogInfoFirstDirectCall(false);

					makeCall(uri, number, numberAt, callType);

				}
			};

			DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					makeCall(uri, number, numberAt, callType);
				}
			};

			DialogFactory.getInstance().showFirstDirectCallDialog(this, negative, positive);

		} else {
			// Make normal sequence for call
			makeCall(uri, number, numberAt, callType);
		}

	}

	/**
	 * A balance below one unit of rateTotal shows the no-balance dialog and places nothing. A
	 * balance below fifteen units shows the low-balance dialog, whose OK and close buttons both
	 * still place the call. Otherwise the call goes at once. Type 2 dials the uri and saves the
	 * call; type 3 requests a callback, which saves the call on success.
	 */
	private void makeCall(final Uri uri, final String number, final String numberAt, final int callType) {
		if (balanceIsInsufficient()) {
			Dialog dialogNoBalance = DialogFactory.getInstance().getDialogNoBalanceInfo(this);
			dialogNoBalance.show();
		} else if (balanceIsLow()) {
			// The number of rate units the balance covers, passed into the low-balance dialog's
			// text.
			String b = getMinXBalance();
			final Dialog dialog = DialogFactory.getInstance().getDialogLowBalanceInfo(this, b);

			Button btnok = (Button) dialog.findViewById(R.id.pop_info_low_balance_btn_3);
			btnok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callType == 2) {
						doActionCall(uri);
						saveCall(number, 2);
					} else if (callType == 3) {
						doCallCallBack(number, numberAt);
					}

					dialog.dismiss();
				}
			});

			ImageButton dialogButton = (ImageButton) dialog.findViewById(R.id.pop_info_keypad_btn_close);
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callType == 2) {
						doActionCall(uri);
						saveCall(number, 2);
					} else if (callType == 3) {
						doCallCallBack(number, numberAt);
					}

					dialog.dismiss();
				}
			});

			dialog.show();
		} else {
			if (callType == 2) {
				doActionCall(uri);
				saveCall(number, 2);
			} else if (callType == 3) {
				doCallCallBack(number, numberAt);
			}
		}
	}

	/**
	 * Hands the tel uri to the dialer component chosen by AppUtils and records a per-day tracking
	 * entry for direct calls.
	 */
	private void doActionCall(Uri uri) {
		startActivity(AppUtils.getDefaultDialerComponent(uri));
		TrackingInfoHelper.getHelper(this).updateTrackingInfo("celular_direct_per_day", TimeUtils.getDateForTrackingInfo(), true, 0);
	}

	/**
	 * Makes the same speed-dial request as doCallAuto, but an empty reply or an error dials
	 * through the access number instead of switching to a callback.
	 */
	private void doCallManual(final String number, final AccessNumber accessNumberObject) {
		if (ConnectionDeviceUtils.getInstance().isConnected()) {

			TelephonyServicesRestConsumer service = new TelephonyServicesRestConsumer(GalreRelApplication.appContext, null);
			RestConsumerListener listener = new RestConsumerListener() {
				@Override
				public void responseSuccess(Object o) {
					if (progressDialog != null) {
						progressDialog.cancel();
					}

					if (o instanceof String && ((String) o).length() > 0) {
						String speedNumber = (String) o;
						Uri uri = Uri.parse("tel:" + speedNumber);
						DialPadActivity.this.startActivityForCall(uri, number, null, CallTable.CallType.DIRECT_CALL);
					} else {
						makeCallWithAccessNumber(number, accessNumberObject);
					}
				}

				@Override
				public void responseError(RestUtils.RestError e) {
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					makeCallWithAccessNumber(number, accessNumberObject);
				}
			};
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressDialog = DialogFactory.getInstance().showProgressDialog(DialPadActivity.this, getString(R.string.loading));

				}
			});

			service.getSpeedDialNumber(listener, DialPadUtils.deleteInvalidChars(number), accessNumberObject.getCountry(), accessNumberObject.getAccess_number());

		} else {
			makeCallWithAccessNumber(number, accessNumberObject);
		}
	}

	/**
	 * Asks the service to connect number_at with number_to, both cleaned. Any String reply counts
	 * as success: it shows the confirmation, saves a CALLBACK record and stores both numbers,
	 * which setDefaultNumbersOnCallBack reloads next time. An error only shows the failure
	 * message.
	 */
	private void doCallCallBack(final String number_to, final String number_at) {

		TelephonyServicesRestConsumer service = new TelephonyServicesRestConsumer(GalreRelApplication.appContext, null);
		RestConsumerListener listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object o) {

				if (progressDialog != null) {
					progressDialog.cancel();
				}
				if (o instanceof String) {

					DialogFactory.getInstance().showInformationDialog(DialPadActivity.this, getString(R.string.tab_call_back),
							getString(R.string.dialpad_text_info_callback_success));
					saveCall(number_to, CallTable.CallType.CALLBACK);
					Settings.getDialpadPrefs().setNumberCallAtSelected(number_at);
					Settings.getDialpadPrefs().setNumberCallToSelected(number_to);

				}
			}

			@Override
			public void responseError(RestUtils.RestError e) {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				DialogFactory.getInstance().showInformationDialog(DialPadActivity.this, getString(R.string.tab_call_back),
						getString(R.string.dialpad_text_info_callback_error));
			}
		};

		Logger.d(DialPadActivity.class.getSimpleName(), "CallBack Number At: " + number_at + " - Number To: " + number_to);
		service.getCallBack(listener, DialPadUtils.deleteInvalidChars(number_at), DialPadUtils.deleteInvalidChars(number_to));
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog = DialogFactory.getInstance().showProgressDialog(DialPadActivity.this, getString(R.string.loading));
			}
		});

	}

	/**
	 * The region comes from the field the call used: call-to for callbacks, the direct field
	 * otherwise. The display text is the found contact name, or else the number. The rate is
	 * rateTotal truncated to an int, so "0.12" is stored as 0 and "1.75" as 1. When userIdForCall
	 * is set, the matching contact is attached. Every record is saved as outgoing and finished.
	 */
	private void saveCall(String number, int type) {

		Call call = new Call();
		call.setType(type);

		if (type == CallTable.CallType.CALLBACK) {
			call.setPhone_region(isoCodeSelectedTo);
		} else if (type == CallTable.CallType.DIRECT_CALL) {
			call.setPhone_region(isoCodeSelected);
		}

		if (textContactName.getText().toString().length() > 0) {
			call.setDisplayText(textContactName.getText().toString());
		} else {
			call.setDisplayText(number);
		}
		call.setDate(System.currentTimeMillis());
		call.setPhone(number);

		if (rateTotal != null) {
			call.setRate((int) Float.parseFloat(rateTotal));
		} else {
			call.setRate(0);
		}

		if (userIdForCall != 0) {
			Contact contact = ContactsHelper.getHelper(this).getContactByIdorUserId(userIdForCall);

			ArrayList<Contact> contacts = new ArrayList<Contact>();

			contacts.add(contact);

			call.setContacts(contacts);
		}
		// CALL STATUS
		call.setCall_direction(CallTable.CallDirection.OUTGOING);
		call.setStatus(CallTable.CallStatus.FINISHED);

		CallHelper.getHelper(this).insertCall(call);
	}

	/**
	 * Low means the balance covers fewer than fifteen rate units. With rateTotal "0.10", a balance
	 * of 1.00 is low (below 1.50), and 2.00 is not. With no rate yet, the balance is never low.
	 */
	private boolean balanceIsLow() {
		boolean result = false;
		float balance = Settings.getDialpadPrefs().getBalance();

		if (rateTotal != null) {
			float ratet = Float.parseFloat(rateTotal);
			if (balance < (ratet * 15)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * The balance divided by rateTotal, rounded: 1.00 / 0.10 gives "10". Returns an empty string
	 * when no rate is known.
	 */
	private String getMinXBalance() {

		String result = "";
		float balance = Settings.getDialpadPrefs().getBalance();

		if (rateTotal != null) {
			float ratet = Float.parseFloat(rateTotal);
			float t = balance / ratet;

			result = String.valueOf(Math.round(t));
		}
		return result;
	}

	/**
	 * Insufficient means the balance is below one unit of rateTotal. A null or unparseable
	 * rateTotal throws inside the try and is swallowed, so the call is not blocked.
	 */
	private boolean balanceIsInsufficient() {
		boolean result = false;
		float balance = Settings.getDialpadPrefs().getBalance();

		try {
			float ratet = Float.parseFloat(rateTotal);
			if (balance < ratet) {
				result = true;
			}
		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Dial pad modes held in viewSelected; the mode and tab selectors set AUTO, DIRECTCALLS and
	 * CALLBACK.
	 */
	public enum ViewSelected {
		AUTO, MANUAL, DIRECTCALLS, CALLBACK
	}

	/**
	 * Saves the call-at and call-to flag drawable ids kept in the button tags. Only
	 * showCountryFlagSelected sets those tags, so a button it never updated saves nothing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		if (selectCountryAtBtn.getTag() != null && selectCountryAtBtn.getTag() instanceof Integer) {
			int f_at = (Integer) selectCountryAtBtn.getTag();
			savedInstanceState.putInt(DialPadActivity.STATE_FLAG_AT, f_at);
		}

		if (selectCountryToBtn.getTag() != null && selectCountryToBtn.getTag() instanceof Integer) {
			int f_to = (Integer) selectCountryToBtn.getTag();
			savedInstanceState.putInt(DialPadActivity.STATE_FLAG_TO, f_to);
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Runs after onStart and reapplies the same flag ids that onCreate already restored from the
	 * bundle.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(DialPadActivity.STATE_FLAG_TO)) {
			int f = savedInstanceState.getInt(DialPadActivity.STATE_FLAG_TO);
			selectCountryToBtn.setImageResource(f);
		}
		if (savedInstanceState.containsKey(DialPadActivity.STATE_FLAG_AT)) {
			int f = savedInstanceState.getInt(DialPadActivity.STATE_FLAG_AT);
			selectCountryAtBtn.setImageResource(f);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up returns to GalreRel through startActivityAfterCleanup instead of the default
		// navigation.
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			startActivityAfterCleanup(GalreRel.class);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void startActivityAfterCleanup(Class<?> cls) {
		Intent intent = new Intent(getApplicationContext(), cls);
		// CLEAR_TOP returns to an existing GalreRel instance and closes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Thousands separators are removed before parsing, so "1,234.50" becomes 1234.5. A reply that
	 * fails to parse stores 0, and an error leaves the cached balance unchanged.
	 */
	private void getBalanceFromService() {
		BalanceRestConsumer balanceService = new BalanceRestConsumer(this, null);
		RestConsumerListener listener = new RestConsumerListener() {
			@Override
			public void responseSuccess(Object o) {
				if (o instanceof String) {
					float balance = 0f;
					try {
						String value = (String) o;
						balance = Float.valueOf(value.replace(",", ""));
					} catch (Exception ignored) {
					}
					Settings.getDialpadPrefs().setBalance(balance);
					updateBalance();
				}
			}

			@Override
			public void responseError(RestUtils.RestError e) {

			}
		};
		balanceService.getBalance(listener);
	}

	/**
	 * numbers[0] is the number to price; numbers[1], when present, tags which callback field
	 * asked. Only the cleaned number is sent. The tag stays in this closure and decides which
	 * stored rate the reply updates.
	 */
	private void getRateFromService(final String[] numbers) {
		TelephonyServicesRestConsumer rest = new TelephonyServicesRestConsumer(this, null);
		if (numbers == null || numbers.length == 0) {
			return;
		}

		RestConsumerListener listener = new RestConsumerListener() {
			@Override
			public void responseSuccess(Object o) {
				if (o instanceof ArrayList) {

					@SuppressWarnings("unchecked")
					ArrayList<Rate> rates = (ArrayList<Rate>) o;
					if (rates != null && rates.size() > 0) {
						// Every entry with a non-empty region rate overwrites the display, so the
						// last such entry wins. In the callback view with a tag, the tagged rate
						// is replaced and the total is the sum of both; for example, call-at 0.02
						// plus call-to 0.10 gives about 0.12. Otherwise the entry's rate becomes
						// rateTotal directly.
						for (Rate rate : rates) {
							String result = rate.getRegion_rate();
							if (result == null || result.length() == 0) {
								continue;
							}
							if (textMinCost != null) {

								if (viewSelected == ViewSelected.CALLBACK && numbers.length > 1 && numbers[1] != null) {

									if (numbers[1].equalsIgnoreCase("rateCallTo")) {
										rateCallTo = Float.parseFloat(result);
										Logger.d(DialPadActivity.class.getSimpleName(), "rateCallTo:" + rateCallTo);
									} else if (numbers[1].equalsIgnoreCase("rateCallAt")) {
										rateCallAt = Float.parseFloat(result);
										Logger.d(DialPadActivity.class.getSimpleName(), "rateCallAt:" + rateCallAt);
									}

									float value = rateCallAt + rateCallTo;
									result = String.valueOf(value);
									rateTotal = result;

									result = StringUtils.convertTwoDecimal(result);
									Logger.d(DialPadActivity.class.getSimpleName(), "rateTotal:" + rateTotal);
									String b = String.format(getString(R.string.dialpad_text_min), result);
									updateRate(b);
								} else {
									rateTotal = result;

									result = StringUtils.convertTwoDecimal(result);
									Logger.d(DialPadActivity.class.getSimpleName(), "rateTotal:" + rateTotal);
									String b = String.format(getString(R.string.dialpad_text_min), result);
									updateRate(b);
								}

							}
						}
					}
				}
			}

			@Override
			public void responseError(RestUtils.RestError e) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Logger.e(DialPadActivity.class.getSimpleName(), "getRateNumbers error");
					}
				});
			}
		};
		String number = numbers[0];
		number = DialPadUtils.deleteInvalidChars(number);
		String[] numberss = { number };
		rest.getRateNumbers(listener, numberss);
	}

	/**
	 * Posts the text change with runOnUiThread, so it can be called from the rate listener
	 * whatever thread that listener replies on.
	 */
	private void updateRate(final String rate) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.d(DialPadActivity.class.getSimpleName(), "textMinCost:" + rate);
				textMinCost.setText(rate);
			}
		});
	}

	/**
	 * Clears both callback rates, sets rateTotal to "0" and shows 0.00. With rateTotal at "0",
	 * balanceIsInsufficient and balanceIsLow block only a negative balance.
	 */
	private void setToCeroRate() {
		if (textMinCost == null) {
			return;
		}
		rateCallAt = 0f;
		rateCallTo = 0f;
		rateTotal = "0";
		String b = String.format(getString(R.string.dialpad_text_min), "0.00");
		textMinCost.setText(b);
	}
}
