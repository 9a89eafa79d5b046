/*
 * Shows a dialog-style profile for one contact, identified by the row id passed in the intent
 * extra "id". onCreate binds the views and starts a cursor loader on that contact's URI, and each
 * loader delivery with a non-zero id runs build. build reads the account and contact through the
 * helpers and lays out one of two forms: an SMS invite form for contacts with no user id, or a
 * connected-user form with weather, per-number rates, a favourite star and chat, call and video
 * buttons. inflateViewPhoneNumber creates one row per phone number and fills the texts map, which
 * lets getRate's asynchronous reply write each rate into the matching row. When RETURN_RESULT_KEY
 * is true, tapping a number returns it through setResult instead of dialling it.
 */
package com.galrerel.geeveeapp.ui.dialog;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.TelephonyServicesRestConsumer;
import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.PhonesHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.LocationInfo;
import com.galrerel.geeveeapp.db.model.Rate;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.chat.ChatRoomActivity;
import com.galrerel.geeveeapp.ui.contacts.ProfileImageFullActivity;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActionCall;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.DialPadUtils;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.TimeUtils;
import com.galrerel.geeveeapp.utils.UnitLocale;
import com.galrerel.geeveeapp.utils.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;

public class MiniProfileActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Contact read again by every build call; a null result from the helper closes the activity.
	 */
	private Contact mContact;

	/**
	 * Maps a normalized number (digits only, with no plus sign) to the rate TextView of its row,
	 * so the rate callback can find the row that belongs to each returned number.
	 */
	private Hashtable<String, TextView> texts;

	private Account account;

	private TextView galrerelNumber;
	/**
	 * Prefix added to numbers before they are displayed or returned.
	 */
	private static final String PLAS = "+";

	private static final int SMS_REQUEST_CODE = 1000;
	/**
	 * Sent back with the result; build sets it to true only when the contact has a device contact
	 * id and its ani resolves to a user id.
	 */
	private boolean mShowNumber = true;

	private LinearLayout miniprofile_numbers_layout_inside;

	public static final String NUMBER_VALUE = "NUMBER_VALUE";
	public static final String RETURN_RESULT_KEY = "RETURN_RESULT_KEY";
	public static final String SHOW_NUMBER_KEY = "SHOW_NUMBER_KEY";

	/**
	 * Limits the weather request to the first build call, because build runs again on every loader
	 * delivery.
	 */
	private boolean first = false;

	private Cursor mCursor;

	/**
	 * Contact row id from the intent; the default 0 makes onLoadFinished skip build, so nothing is
	 * shown.
	 */
	private long _id;
	/**
	 * Non-null only in return-result mode or after setItemClickListener; when it is set, number
	 * rows return their tag instead of dialling.
	 */
	private View.OnClickListener itemClickListener;

	private View row_directcall_number;

	/**
	 * Has one slot per phone cursor row; slots for skipped rows stay null, and
	 * inviteUsersWithPhone passes over them.
	 */
	private String[] numbersToSendSms;

	/*
	 * Views of the mini profile
	 */
	private ImageView avatar, starred, weatherView, ivCountryFlag;
	private TextView name, place, time, temp, txtonline;
	private LinearLayout miniprofile_temp;
	private RelativeLayout dialog_close;
	private Button invite;
	private ProgressBar progressLoading;
	private View chat_video_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because a window feature cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		_id = getIntent().getLongExtra("id", 0);

		setContentView(R.layout.layout_call_mini_profile);
		// The transparent window background, together with the missing title, makes the activity
		// look like a floating dialog.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		boolean bResult = getIntent().getBooleanExtra(RETURN_RESULT_KEY, false);

		// In result mode, each clickable number view carries its number as a String tag, and this
		// listener returns that tag to the caller.
		if (bResult)
			itemClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v != null && v.getTag() instanceof String) {
						String number = (String) v.getTag();
						Intent intent = new Intent();
						intent.putExtra(NUMBER_VALUE, number);
						intent.putExtra(SHOW_NUMBER_KEY, mShowNumber);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}

				}
			};

		avatar = (ImageView) findViewById(R.id.imageView_perfil);
		starred = (ImageView) findViewById(R.id.imageView2);
		name = (TextView) findViewById(R.id.textView_nombre);
		invite = (Button) findViewById(R.id.button1);
		weatherView = (ImageView) findViewById(R.id.tv_miniprofile_weather);
		ivCountryFlag = (ImageView) findViewById(R.id.country_w);
		temp = (TextView) findViewById(R.id.tv_miniprofile_temp);

		miniprofile_temp = (LinearLayout) findViewById(R.id.miniprofile_temp_layout);
		miniprofile_numbers_layout_inside = (LinearLayout) findViewById(R.id.miniprofile_numbers_layout_inside);
		place = (TextView) findViewById(R.id.textView1);
		time = (TextView) findViewById(R.id.textView2);
		dialog_close = (RelativeLayout) findViewById(R.id.dialog_close);
		progressLoading = (ProgressBar) findViewById(R.id.profile_contact_loading);
		row_directcall_number = findViewById(R.id.row_directcall_number);
		galrerelNumber = (TextView) findViewById(R.id.miniprofile_galrerel_number);
		// These views stay hidden until build knows whether the contact is an app user and what
		// data is available.
		galrerelNumber.setVisibility(View.GONE);

		txtonline = (TextView) findViewById(R.id.tv_online);
		txtonline.setVisibility(View.GONE);

		chat_video_layout = findViewById(R.id.mini_profile_chat_video_layout);
		chat_video_layout.setVisibility(View.GONE);

		dialog_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Loader id 0; onCreateLoader builds the contact URI and onLoadFinished triggers build.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	private void build() {
		// The account is loaded first because validate reads its country while the phone rows are
		// inflated.
		account = AccountHelper.getHelper(this).getAccount();
		mContact = ContactsHelper.getHelper(this).getFullContactById(_id);
		if (mContact == null) {
			finish();
		} else {
			// Only contacts with a user id get remote profile data, and the first flag stops
			// repeat requests when the loader delivers again.
			if (mContact.getUserId() != 0 && !first) {
				getMiniProfileDataFromService(String.valueOf(mContact.getUserId()));
				first = true;
			}
			// Recreated on each build because the phone rows, and therefore the rate TextViews,
			// are rebuilt.
			texts = new Hashtable<String, TextView>();

			// Non-user contacts get no direct-call row and no star; their phones are looked up by
			// the contact row id, while users' phones are looked up by user id.
			if (mContact.getUserId() == 0) {
				findViewById(R.id.row_directcall_number).setVisibility(View.GONE);
				findViewById(R.id.row_directcall_sep).setVisibility(View.GONE);
				mCursor = PhonesHelper.getHelper(this).getPhoneForUser(_id);
				inflateViewPhoneNumber(mCursor);
				starred.setVisibility(View.GONE);

				invite.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The array is empty or null when the contact had no phone rows, so the
						// invite button then does nothing.
						if (numbersToSendSms != null && numbersToSendSms.length > 0) {
							inviteUsersWithPhone();
						}
					}
				});
				invite.setText(Html.fromHtml(getString(R.string.invite_new_friends_mini_profile)));
				if (progressLoading != null) {
					progressLoading.setVisibility(View.GONE);
				}

				miniprofile_temp.setVisibility(View.GONE);

			} else {

				/*
				 * If contact is connected show chat and video buttons
				 */
				if (mContact.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.BOTH) {
					chat_video_layout.setVisibility(View.VISIBLE);

					findViewById(R.id.profile_contact_chat_btn).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							addChatOrGoToChat(mContact.getId());
						}
					});

					findViewById(R.id.profile_contact_call_btn).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							callVoip(mContact.getUserId());
						}
					});

					findViewById(R.id.profile_contact_video_btn).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							videoCallUser(mContact.getId());
						}
					});
				}

				// Separate map so the contact's own number gets its rate in the tv_rate view of
				// the direct-call row rather than in a list row.
				Hashtable<String, TextView> textsany = new Hashtable<String, TextView>();
				// The contact's own number is shown only when it belongs to a device contact and
				// also maps back to a known user id.
				if (mContact.getAndroid_contact_id() > 0 && PhonesHelper.getHelper(this).getUserIdFromNumber(mContact.getAni()) > 0) {
					galrerelNumber.setText(" " + PLAS + Validator.formatNumber(mContact.getAni()));
					galrerelNumber.setVisibility(View.VISIBLE);
					mShowNumber = true;
				} else {
					mShowNumber = false;
				}

				String[] anynumber = { mContact.getAni() };
				TextView textnumber = (TextView) findViewById(R.id.tv_rate);
				textsany.put(mContact.getAni(), textnumber);
				getRate(anynumber, textsany);

				mCursor = PhonesHelper.getHelper(this).getPhoneForUser(mContact.getUserId());
				inflateViewPhoneNumber(mCursor);

				// The direct-call row uses the raw ani as its tag, unlike list rows, which carry
				// the plus-prefixed formatted number.
				if (itemClickListener != null) {
					row_directcall_number.setTag(mContact.getAni());
					row_directcall_number.setOnClickListener(itemClickListener);
				} else {
					row_directcall_number.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							DialPadActionCall dpCall = new DialPadActionCall(MiniProfileActivity.this);
							dpCall.callAuto(mContact.getAni());
						}
					});
				}

				// Online status 1 shows the badge, and a "web" resource labels it "W".
				boolean online = mContact.getOnlineStatus() == 1;
				String resource = mContact.getResource();
				txtonline.setVisibility((online) ? View.VISIBLE : View.GONE);
				txtonline.setText(("web".equals(resource)) ? "W" : "");

				invite.setVisibility(View.GONE);
				miniprofile_temp.setVisibility(View.VISIBLE);

				if (mContact.isStarred()) {
					starred.setImageResource(R.drawable.ico_favorite_user_profile);
				} else {
					starred.setImageResource(R.drawable.ico_favorite_user_profile_unselected);
				}

				starred.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						favoriteContact();

					}
				});

			}

			// The avatar opens the full-size image only when a medium photo URI exists.
			if (mContact.getProfile().getMediumPhotoUri() != null) {
				avatar.setImageURI(Uri.parse(mContact.getProfile().getMediumPhotoUri()));
				avatar.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showLargeImage();
					}
				});
			}
			name.setText(mContact.getProfile().getDisplayName());

		}
	}

	/**
	 * Creates the first chat record when none exists for this user, so ChatRoomActivity always
	 * opens an existing chat.
	 */
	private void addChatOrGoToChat(long id) {
		String user = ChatUtils.getUser(this, id);
		if (!ChatsHelper.getHelper(this).existsChatForUser(user)) {

			ChatUtils.createFirstChat(this, user);
		}
		Intent i = new Intent(MiniProfileActivity.this, ChatRoomActivity.class);
		i.putExtra("user", user);
		startActivity(i);
	}

	private void videoCallUser(long id) {
		String user = ChatUtils.getUser(this, id);
		Intent i = new Intent(this, VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		// Smack's parseName keeps the name part of the XMPP address, which is used as the call
		// target.
		i.putExtra("voip_number", StringUtils.parseName(user));
		i.putExtra("call_type", VoipActivity_v2.CallType.video);
		startActivity(i);
	}

	/**
	 * Obtain the contact weather data from service
	 */
	private void getMiniProfileDataFromService(String userID) {
		boolean needRefresh = true;
		if (mContact.getWeatherId() > 0) {
			LocationInfo l = WeatherHelper.getHelper(this).getLocationInfo(mContact.getWeatherId());

			updateWeather(l);
			needRefresh = TimeUtils.isUpdatable(l.getExpirationDate());
		}

		UsersRestConsumer rest = new UsersRestConsumer(this, null);
		RestConsumerListener _listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object o) {
				hideLoadingWeather();
				if (o != null) {
					if (o instanceof LocationInfo) {
						LocationInfo loc = (LocationInfo) o;
						// A successful reply with a LocationInfo redraws the weather block; any
						// other reply only hides the spinner.
						updateWeather(loc);
					}
				}

			}

			@Override
			public void responseError(RestUtils.RestError e) {
				hideLoadingWeather();
			}

		};

		if (needRefresh) {
			rest.getLocationInfo(_listener, String.valueOf(mContact.getUserId()));
		} else {
			hideLoadingWeather();
		}

	}

	/**
	 * A little helper to update the Ui with the data relative to the location service
	 */
	private void updateWeather(LocationInfo l) {

		if (UnitLocale.getDefault() == UnitLocale.Imperial) {
			if (!TextUtils.isEmpty(l.getWeather().getTemp().getFahrenheit())
					&& !l.getWeather().getTemp().getFahrenheit().trim().equalsIgnoreCase("null")) {
				temp.setText(l.getWeather().getTemp().getFahrenheit() + getString(R.string.generic_text_degrees_fahrenheit_symbol));
			} else {
				temp.setVisibility(View.GONE);
			}
		} else {
			if (!TextUtils.isEmpty(l.getWeather().getTemp().getCelcius())
					&& !l.getWeather().getTemp().getCelcius().trim().equalsIgnoreCase("null")) {
				temp.setText(l.getWeather().getTemp().getCelcius() + getString(R.string.generic_text_degrees_celsius_symbol));
			} else {
				temp.setVisibility(View.GONE);
			}
		}

		place.setText(l.getPlace());

		// Local time at the contact's location, derived from the timezone offset.
		String date = TimeUtils.getContactHour(l.getTimezone_offset());
		time.setText(date);

		// background

		int px = convertDpToPixel(10);
		String mDrawableName = l.getWeather().getBackground_img();
		// Background and icon are looked up by drawable name from the response; the background is
		// set only when decoding yields a bitmap.
		int resID = getResources().getIdentifier(mDrawableName, "drawable", getPackageName());
		Bitmap btm = BitmapFactory.decodeResource(getResources(), resID);

		if (btm != null) {
			ImageView image = (ImageView) findViewById(R.id.imageBackgroundWeather);
			// Rounded to a 288x200 dp box with a 10 dp corner radius.
			image.setImageBitmap(ImageHelper.getRoundedBitmap(btm, convertDpToPixel(288), convertDpToPixel(200), px));
		}

		// weather drawable
		String mIcoDrawableName = l.getWeather().getIcon_img();
		int icoresID = getResources().getIdentifier(mIcoDrawableName, "drawable", getPackageName());
		weatherView.setImageResource(icoresID);

		String icow = l.getCountry() != null ? l.getCountry().toLowerCase() : null;

		if (icow != null && icow.length() > 0 && ivCountryFlag != null) {
			ivCountryFlag.setVisibility(View.VISIBLE);
			int ri = AppUtils.getFlagDrawableId(this, icow);

			Bitmap btmc = BitmapFactory.decodeResource(getResources(), ri);

			// Halves the flag bitmap: a 64x48 flag becomes 32x24 (64 - 32, 48 - 24).
			int hc = btmc.getHeight() - (int) (btmc.getHeight() * 0.5);
			int wc = btmc.getWidth() - (int) (btmc.getWidth() * 0.5);

			btmc = Bitmap.createScaledBitmap(btmc, wc, hc, true);

			ivCountryFlag.setImageBitmap(btmc);
		}

	}

	/**
	 * Scales by densityDpi/160 and truncates, so 10 dp at 480 dpi gives 30 px and 288 dp at 240
	 * dpi gives 432 px.
	 */
	public int convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	/**
	 * Toggles the star: the icon is updated first, then the database, then the in-memory contact,
	 * so the next tap reads the new state.
	 */
	private void favoriteContact() {
		boolean starred = false;
		if (mContact.isStarred()) {
			this.starred.setImageResource(R.drawable.ico_favorite_user_profile_unselected);
		} else {
			starred = true;
			this.starred.setImageResource(R.drawable.ico_favorite_user_profile);
		}

		ContactsHelper.getHelper(this).updateStarredContact(mContact, starred);

		mContact.setStarred(starred);
	}

	private void showLargeImage() {
		Intent intent = new Intent(this, ProfileImageFullActivity.class);
		intent.putExtra("KEY_CONTACT_ID", _id);
		startActivity(intent);
	}

	/**
	 * Builds one row per phone in the cursor and collects the numbers for a batch rate request; a
	 * null or empty cursor leaves the existing rows untouched.
	 */
	private void inflateViewPhoneNumber(Cursor c) {
		if (c != null && c.getCount() > 0) {

			if (miniprofile_numbers_layout_inside != null) {
				miniprofile_numbers_layout_inside.removeAllViews();
			}

			String[] numbers = new String[c.getCount()];
			numbersToSendSms = new String[c.getCount()];
			c.moveToFirst();
			int i = 0;
			do {

				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.layout_call_mini_profile_listrow, null);

				TextView type = (TextView) view.findViewById(R.id.textView1);
				TextView tel = (TextView) view.findViewById(R.id.textView3);
				TextView rate = (TextView) view.findViewById(R.id.textView2);

				tel.setTextColor(getResources().getColor(R.color.gray_999_color));

				int type_string = c.getInt(c.getColumnIndex("priority"));
				String phone = c.getString(c.getColumnIndex("number"));
				String phone_parsed = c.getString(c.getColumnIndex("number_parsed"));

				final String numberToCall;

				// Prefers the parsed number when it has at least two characters, otherwise falls
				// back to the raw number.
				if (!TextUtils.isEmpty(phone_parsed) && phone_parsed.length() >= 2) {
					numberToCall = phone_parsed;
				} else {
					numberToCall = phone;
				}
				String number = numberToCall;

				// strip invalid characters
				String nphone = DialPadUtils.deleteInvalidChars(numberToCall);

				// skip the number already shown as the contact's own number
				if (mContact != null && mContact.getAni() != null) {
					// Skips numbers whose last 8 characters appear in the contact's ani, for
					// example ani 34600123456 and number 600123456 (tail 00123456). The continue
					// goes straight to moveToNext, so i is not advanced and no row is added.
					if (nphone != null && nphone.length() > 8 && mContact.getAni().contains(nphone.substring(nphone.length() - 8, nphone.length()))) {
						continue;
					}
				}

				// Priority 0, 1 and 2 map to mobile, work and home; any other value is shown as
				// unknown.
				switch (type_string) {
				case 0:
					type.setText(R.string.mobile);
					break;

				case 1:
					type.setText(R.string.work);
					break;

				case 2:
					type.setText(R.string.home);
					break;
				default:
					type.setText(R.string.unknow);
					break;
				}

				String r = "";

				// Placeholder rate text until getRate's reply replaces it.
				rate.setText("$" + r + " /Min");

				String nformat = validate(number);

				// The key is digits only, so "+1 (555) 123-4567" becomes 15551234567, which
				// getRate matches against the rate's ani. The displayed and returned form is
				// "+15551234567".
				number = nformat.replaceAll("[() -]", "").replaceAll("[+]", "");
				numbers[i] = number;
				texts.put(number, rate);
				if (!number.startsWith(PLAS)) {
					number = PLAS.concat(number);
				}

				tel.setText(number);

				if (numbersToSendSms != null && numbersToSendSms.length > i) {
					numbersToSendSms[i] = number;
				}

				i++;

				if (miniprofile_numbers_layout_inside != null) {
					miniprofile_numbers_layout_inside.addView(view);
				}
				// Result mode returns the formatted plus-prefixed number, while dialling uses the
				// unformatted numberToCall.
				if (itemClickListener != null) {
					view.setTag(number);
					view.setOnClickListener(itemClickListener);
				} else {
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View page) {
							DialPadActionCall dpCall = new DialPadActionCall(MiniProfileActivity.this);
							dpCall.callAuto(numberToCall);
						}
					});
				}

			} while (c.moveToNext());
			// Trims the array to the i rows actually kept, so skipped rows leave no null entries
			// in the request.
			getRate(Arrays.copyOf(numbers, i), texts);
		}
	}

	/**
	 * Normalizes against the account's country and returns the input unchanged when the validator
	 * gives null; account must already be set.
	 */
	private String validate(String n) {
		String r = n;
		if (n != null) {
			String v = Validator.validateNumber(n, account.getCountry());
			if (v != null) {
				r = v;
			}
		}
		return r;
	}

	/**
	 * Asks the rate service for all given numbers at once; the reply is matched to TextViews by
	 * String.valueOf of each rate's ani. Numbers with no reply, or any error, keep their
	 * placeholder text.
	 */
	private void getRate(String[] numbers, final Hashtable<String, TextView> texts) {
		TelephonyServicesRestConsumer rest = new TelephonyServicesRestConsumer(this, null);
		RestConsumerListener listener = new RestConsumerListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void responseSuccess(Object o) {
				if (o instanceof List<?>) {
					ArrayList<Rate> list = (ArrayList<Rate>) o;
					TextView t;
					for (Rate rate : list) {
						// Rate rounded to two decimals and placed into the per-minute format
						// string.
						String r = com.galrerel.geeveeapp.utils.StringUtils.convertTwoDecimal(rate.getRegion_rate());
						r = String.format(getString(R.string.dialpad_text_min), r);
						t = texts.get(String.valueOf(rate.getAni()));
						if (t != null) {
							t.setText(r);
						}
					}
				}
			}

			@Override
			public void responseError(RestUtils.RestError e) {

			}

		};
		rest.getRateNumbers(listener, numbers);
	}

	private void callVoip(long userId) {
		String voips = String.valueOf(userId);
		// Starts from the application context, which requires FLAG_ACTIVITY_NEW_TASK; voip_number
		// here is the numeric user id.
		Intent i = new Intent(GalreRelApplication.appContext, VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		i.putExtra("voip_number", voips);
		i.putExtra("call_type", VoipActivity_v2.CallType.audio);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		GalreRelApplication.appContext.startActivity(i);
	}

	/**
	 * Opens the SMS app addressed to every kept number, marks the contact as selected and reports
	 * the numbers to the registration service over the "sms" channel.
	 */
	private void inviteUsersWithPhone() {

		if (numbersToSendSms != null && numbersToSendSms.length > 0) {
			String smsphones = "";
			JSONArray _phonesArray = new JSONArray();
			for (int i = 0; i < numbersToSendSms.length; i++) {
				String n = numbersToSendSms[i];
				if (n == null) {
					continue;
				}
				// Recipients are joined with semicolons, for example "smsto:+111;+222;".
				smsphones += n;
				smsphones += ";";
				_phonesArray.put(n);
			}

			String template = getString(R.string.registration_invitefriends_smstext);
			// The account's id replaces the @username placeholder in the invite text.
			template = template.replace("@username", AccountHelper.getHelper(this).getAccount().getGalrerel_id());

			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsphones));
			smsIntent.putExtra("sms_body", template);

			startActivityForResult(smsIntent, SMS_REQUEST_CODE);

			// mark contact as selected
			ContactsHelper.getHelper(this).updateContactSelectedState(mContact.getId(), true);

			// register the sent invitations
			RegistrationRestConsumer reg = new RegistrationRestConsumer(this, new RestConsumerListener() {

				@Override
				public void responseSuccess(Object o) {

				}

				@Override
				public void responseError(RestUtils.RestError e) {

				}

			});

			// The reply is ignored both on success and on error.
			reg.sendInvitations(_phonesArray, "sms");
		}
	}

	/**
	 * Hide the weather progressBar
	 */
	private void hideLoadingWeather() {
		if (progressLoading != null) {
			progressLoading.setVisibility(View.GONE);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Watches this one contact's URI.
		CursorLoader cursorLoader = new CursorLoader(this, ContentUris.withAppendedId(ContactProvider.CONTENT_URI_CONTACTS, _id), null, null, null, null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The delivered cursor is not read; build queries the helpers itself, so each delivery
		// rebuilds the profile.
		if (_id != 0) {
			build();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	public View.OnClickListener getItemClickListener() {
		return itemClickListener;
	}

	/**
	 * Affects only rows and handlers created by later build calls.
	 */
	public void setItemClickListener(View.OnClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

}
