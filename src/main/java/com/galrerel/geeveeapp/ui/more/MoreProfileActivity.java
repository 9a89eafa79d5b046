/*
 * Shows the signed-in user's own profile: the account and its stored profile are loaded, then the
 * profile fields, a weather and place header, up to six friend thumbnails and a
 * profile-completeness percentage are filled in. onCreate binds every view, closes the screen when
 * no profile is stored, and otherwise runs getLocationInfo, buildView and buidFriends in that
 * order. Those methods share the account, profile and locationInfo fields. getLocationInfo can set
 * locationInfo from cached weather before buildView reads it, so buildView counts the location
 * only if cached weather was applied before it ran.
 */
package com.galrerel.geeveeapp.ui.more;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.helper.TrackingInfoHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.galrerel.geeveeapp.db.model.LocationInfo;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.contacts.ProfileImageFullActivity;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.TimeUtils;
import com.galrerel.geeveeapp.utils.UnitLocale;

public class MoreProfileActivity extends BaseActivity {

	private LinearLayout mLinearLayout;
	private View profile_contact_buttons_layout;

	private View lineEducation, lineHobbies, lineApps, lineSexFemme, labelEducation, labelJob,
			labelHobbies, labelApps, labelGames;
	private ImageView imageProfile, imageWeather, ivCountryFlag, imgMutualFriends_1,
			imgMutualFriends_2, imgMutualFriends_3, imgMutualFriends_4, imgMutualFriends_5,
			imgMutualFriends_6;
	private ProgressBar progressLoading, profile_contact_progress_profile;
	private TextView textName, textCity, textTemp, textHour, txtFriendscount;
	private TextView txtIamAt, txtFrom, txtSexFemme, txtBirthday, txtEducation, txtJob, txtHobbies,
			txtApps, txtGames;

	/**
	 * Loaded once in onCreate for the account's user id; null means the screen finishes without
	 * filling anything.
	 */
	private ContactProfile profile;
	private Account account;

	/**
	 * Set only by updateWeather; buildView reads it to decide whether the location counts toward
	 * the completeness percentage.
	 */
	private LocationInfo locationInfo;
	private TextView profile_contact_percent_profile;
	private Button profile_my_account_btn, profile_edit_profile_btn, profile_privacy_btn;
	private View profile_contact_interested_in_layout, profile_contact_w_and_e_layout,
			profile_contact_progress_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_more_profile_activity);
		getSupportActionBar().setTitle(getString(R.string.more_my_profile));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		account = AccountHelper.getHelper(this).getAccount();
		// The profile is found by the account's user id, so the screen always shows the signed-in
		// user and never another contact.
		profile = ContactsProfileHelper.getHelper(this).getProfile(account.getUser_id());

		mLinearLayout = (LinearLayout) findViewById(R.id.mLinearLayout);

		profile_contact_buttons_layout = findViewById(R.id.profile_contact_buttons_layout);

		textName = (TextView) findViewById(R.id.profile_contact_name);
		textCity = (TextView) findViewById(R.id.profile_contact_city_w);
		textTemp = (TextView) findViewById(R.id.profile_contact__temp);
		textHour = (TextView) findViewById(R.id.profile_contact_hour);

		imageProfile = (ImageView) findViewById(R.id.profile_contact_image);
		progressLoading = (ProgressBar) findViewById(R.id.profile_contact_loading);
		imageWeather = (ImageView) findViewById(R.id.profile_contact_image_weather);
		ivCountryFlag = (ImageView) findViewById(R.id.country_w);

		profile_contact_progress_profile = (ProgressBar) findViewById(R.id.profile_contact_progress_profile);
		profile_contact_percent_profile = (TextView) findViewById(R.id.profile_contact_percent_profile);

		profile_my_account_btn = (Button) findViewById(R.id.profile_my_account_btn);
		profile_edit_profile_btn = (Button) findViewById(R.id.profile_edit_profile_btn);
		profile_privacy_btn = (Button) findViewById(R.id.profile_privacy_btn);

		txtIamAt = (TextView) findViewById(R.id.profile_contact_iam_at);
		txtFrom = (TextView) findViewById(R.id.profile_contact_from);
		txtSexFemme = (TextView) findViewById(R.id.profile_contact_about_sex_femme);
		txtBirthday = (TextView) findViewById(R.id.profile_contact_birthday);
		txtEducation = (TextView) findViewById(R.id.profile_contact_education);
		txtJob = (TextView) findViewById(R.id.profile_contact_job);
		txtHobbies = (TextView) findViewById(R.id.profile_contact_hobbies);
		txtApps = (TextView) findViewById(R.id.profile_contact_apps);
		txtGames = (TextView) findViewById(R.id.profile_contact_games);
		txtFriendscount = (TextView) findViewById(R.id.profile_contact_friends_count);

		profile_contact_interested_in_layout = findViewById(R.id.profile_contact_interested_in_layout);
		profile_contact_w_and_e_layout = findViewById(R.id.profile_contact_w_and_e_layout);

		imgMutualFriends_1 = (ImageView) findViewById(R.id.profile_contact_mutual_friends_1);
		imgMutualFriends_2 = (ImageView) findViewById(R.id.profile_contact_mutual_friends_2);
		imgMutualFriends_3 = (ImageView) findViewById(R.id.profile_contact_mutual_friends_3);
		imgMutualFriends_4 = (ImageView) findViewById(R.id.profile_contact_mutual_friends_4);
		imgMutualFriends_5 = (ImageView) findViewById(R.id.profile_contact_mutual_friends_5);
		imgMutualFriends_6 = (ImageView) findViewById(R.id.profile_contact_mutual_friends_6);

		lineSexFemme = findViewById(R.id.profile_contact_about_sex_femme_line);
		lineEducation = findViewById(R.id.profile_contact_education_line);
		lineHobbies = findViewById(R.id.profile_contact_hobbies_line);
		lineApps = findViewById(R.id.profile_contact_apps_line);

		labelEducation = findViewById(R.id.profile_contact_education_label);
		labelJob = findViewById(R.id.profile_contact_job_label);
		labelApps = findViewById(R.id.profile_contact_apps_label);
		labelHobbies = findViewById(R.id.profile_contact_hobbies_label);
		labelGames = findViewById(R.id.profile_contact_games_label);

		profile_contact_progress_layout = findViewById(R.id.profile_contact_progress_layout);

		// Views are already bound at this point, but with no stored profile nothing is filled and
		// the activity closes straight away.
		if (profile == null) {
			finish();
		} else {

			textName.setText(profile.getDisplayName());

			// The photo opens full size on tap only when a medium photo URI exists; without one
			// there is nothing larger to open, so a gradient circle background is shown instead.
			String uri = profile.getMediumPhotoUri();
			if (uri != null) {
				imageProfile.setImageURI(Uri.parse(uri));

				imageProfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLargeImage();
					}
				});
			} else {
				imageProfile.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
			}

			profile_my_account_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MoreProfileActivity.this,
							MoreAccountActivity.class);
					startActivity(intent);
				}
			});

			profile_edit_profile_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MoreProfileActivity.this,
							MoreEditProfileActivity.class);
					startActivity(intent);
				}
			});

			profile_privacy_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MoreProfileActivity.this,
							MorePrivacySettingsActivity.class);
					startActivity(intent);
				}
			});

			// The order matters: getLocationInfo may set locationInfo from cached weather, and
			// buildView reads that field when it counts completed fields.
			getLocationInfo();
			buildView();
			buidFriends();

			// Records one tracking entry named "own_profile_per_day" under the date string
			// TimeUtils gives for tracking.
			TrackingInfoHelper.getHelper(this).updateTrackingInfo("own_profile_per_day",
					TimeUtils.getDateForTrackingInfo(), true, 0);
		}
	}

	/**
	 * Shows the total contact count and fills the six thumbnail slots from the first six rows of
	 * the full contact list, in cursor order. A null cursor counts as zero, so the label reads 0
	 * and no slot is touched.
	 */
	private void buidFriends() {

		int count = 0;
		Cursor cursor = ContactsHelper.getHelper(this).getFullContactList(null, true, false);

		if (cursor != null) {
			count = cursor.getCount();
		}

		txtFriendscount.setText(String.valueOf(count));

		// A count above zero guarantees the cursor is non-null and that moveToFirst lands on a
		// row.
		if (count > 0) {

			cursor.moveToFirst();

			int i = 0;
			do {
				String uri = cursor.getString(cursor.getColumnIndex("small_photo_uri"));

				// The row index picks the slot. With 8 contacts, rows 0 to 5 fill slots 1 to 6 and
				// rows 6 and 7 match no case, while the label still reads 8. A slot whose URI is
				// null or empty is still made visible and keeps its layout image.
				switch (i) {
					case 0:
						if (uri != null && uri.length() > 0) {
							imgMutualFriends_1.setImageURI(Uri.parse(uri));
						}
						imgMutualFriends_1.setVisibility(View.VISIBLE);
						break;
					case 1:
						if (uri != null && uri.length() > 0) {
							imgMutualFriends_2.setImageURI(Uri.parse(uri));
						}
						imgMutualFriends_2.setVisibility(View.VISIBLE);
						break;
					case 2:
						if (uri != null && uri.length() > 0) {
							imgMutualFriends_3.setImageURI(Uri.parse(uri));
						}
						imgMutualFriends_3.setVisibility(View.VISIBLE);
						break;
					case 3:
						if (uri != null && uri.length() > 0) {
							imgMutualFriends_4.setImageURI(Uri.parse(uri));
						}
						imgMutualFriends_4.setVisibility(View.VISIBLE);
						break;
					case 4:
						if (uri != null && uri.length() > 0) {
							imgMutualFriends_5.setImageURI(Uri.parse(uri));
						}
						imgMutualFriends_5.setVisibility(View.VISIBLE);
						break;
					case 5:
						if (uri != null && uri.length() > 0) {
							imgMutualFriends_6.setImageURI(Uri.parse(uri));
						}
						imgMutualFriends_6.setVisibility(View.VISIBLE);
						break;
				}

				i++;

			} while (cursor.moveToNext());
		}
	}

	/**
	 * When the account already has a weather id, the cached LocationInfo is shown at once and its
	 * expiration date decides whether to ask the server again. Without a weather id there is no
	 * cache, so a refresh is always requested for the user's id.
	 */
	private void getLocationInfo() {
		boolean needRefresh = true;
		if (account.getWeatherId() > 0) {
			LocationInfo info = WeatherHelper.getHelper(this)
					.getLocationInfo(account.getWeatherId());
			updateWeather(info);
			needRefresh = TimeUtils.isUpdatable(info.getExpirationDate());
		}

		UsersRestConsumer rest = new UsersRestConsumer(this, null);
		RestConsumerListener _listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object response) {
				// The spinner is hidden on any reply, including a response that is not a
				// LocationInfo.
				hideLoadingWeather();
				if (response != null && response instanceof LocationInfo) {
					LocationInfo loc = (LocationInfo) response;
					if (account != null) {
						// An existing weather row is overwritten in place. Otherwise a new row is
						// added and its id is stored on the account, so the next visit takes the
						// cached path.
						if (account.getWeatherId() > 0) {
							WeatherHelper.getHelper(MoreProfileActivity.this).updateWeather(loc,
									account.getWeatherId());
						} else {
							long id = WeatherHelper.getHelper(MoreProfileActivity.this)
									.addWeather(loc);
							AccountHelper.getHelper(MoreProfileActivity.this).insertWheather(
									account.getUser_id(), id);
						}
					}
					updateWeather(loc);
				}
			}

			@Override
			public void responseError(RestUtils.RestError error) {
				hideLoadingWeather();
			}
		};

		// When the cache has not expired no request is made, and the spinner has to be hidden here
		// because no callback will do it.
		if (needRefresh)
			rest.getLocationInfo(_listener, String.valueOf(account.getUser_id()));
		else
			hideLoadingWeather();
	}

	/**
	 * Counts how many of nine profile items are filled, shows or hides each section to match, and
	 * turns the count into a percentage. The nine items are: location, country, gender, birthday,
	 * education, job, hobbies, apps and games.
	 */
	private void buildView() {
		if (profile == null) {
			finish();

		} else {
			int percent = 0;

			// Non-null only if updateWeather ran before this point. A server reply that arrives
			// later updates the header but does not raise the percentage.
			if (locationInfo != null) {
				percent++;
				txtIamAt.setText(locationInfo.getPlace());
			}

			// The country comes from the account's ISO code, not from the profile.
			CountryV2 mCountry = CountryHelperV2.getHelper(this).getCountryForIsoCode(
					account.getCountry());
			if (mCountry != null) {
				txtFrom.setText(getString(R.string.profile_contact_from).concat(" ")
						.concat(mCountry.getName()));
				percent++;
			}

			// Any non-empty gender counts toward the percentage. "m" also switches the icon to the
			// male one, "f" sets only the text, and any other value leaves the text view as it is.
			if (profile.getGender() != null && profile.getGender().length() != 0) {
				if (profile.getGender().equalsIgnoreCase("m")) {
					txtSexFemme.setText(getString(R.string.profile_contact_male));
					txtSexFemme.setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.ico_about_sex_male), null, null, null);
				} else if (profile.getGender().equalsIgnoreCase("f")) {
					txtSexFemme.setText(getString(R.string.profile_contact_female));
				}
				percent++;
			} else {
				txtSexFemme.setVisibility(View.GONE);
				lineSexFemme.setVisibility(View.GONE);
			}

			if (profile.getDob() != null && profile.getDob().length() != 0) {
				String b = TimeUtils.getBirtday(profile.getDob());
				txtBirthday.setText(b);
				percent++;
			} else {
				txtBirthday.setVisibility(View.GONE);
			}

			boolean isEducation = true;

			String education = profile.getEducation();

			if (education != null && education.length() != 0) {
				percent++;
				txtEducation.setText(education);
			} else {
				isEducation = false;
				labelEducation.setVisibility(View.GONE);
				lineEducation.setVisibility(View.GONE);
			}

			boolean isJob = true;

			String job = profile.getJobs();

			if (job != null && job.length() != 0) {
				percent++;
				txtJob.setText(job);
			} else {
				isJob = false;
				labelJob.setVisibility(View.GONE);
			}

			// The work and education block is hidden only when both education and job are empty;
			// if one is present, only the other one's label goes.
			if (!isEducation && !isJob) {
				profile_contact_w_and_e_layout.setVisibility(View.GONE);
			}

			boolean isHobbie = true;

			String hobbies = profile.getHobbies();

			if (hobbies != null && hobbies.length() != 0) {
				percent++;
				txtHobbies.setText(hobbies);
			} else {
				isHobbie = false;
				labelHobbies.setVisibility(View.GONE);
				lineHobbies.setVisibility(View.GONE);
			}

			boolean isApps = true;

			String apps = profile.getApps();

			if (apps != null && apps.length() != 0) {
				percent++;
				txtApps.setText(apps);
			} else {
				isApps = false;
				labelApps.setVisibility(View.GONE);
				lineApps.setVisibility(View.GONE);
			}

			boolean isGame = true;

			String games = profile.getGames();

			if (games != null && games.length() != 0) {
				percent++;
				txtGames.setText(games);
			} else {
				isGame = false;
				labelGames.setVisibility(View.GONE);
			}

			// The interests block is hidden only when hobbies, apps and games are all empty.
			if (!isHobbie && !isApps && !isGame) {
				profile_contact_interested_in_layout.setVisibility(View.GONE);
			}

			int total = 9;
			// Integer division truncates. For example, 7 filled items give 700 / 9 = 77, and only
			// all 9 reach 100.
			int per = percent * 100 / total;

			profile_contact_progress_profile.setProgress(per);
			profile_contact_percent_profile.setText(new StringBuilder(String.valueOf(per))
					.append("%").toString());

			// At 100% the progress bar is hidden and the preference is set to true. Below 100% the
			// preference is set to false and the buttons layout is hidden.
			if (per == 100) {
				profile_contact_progress_layout.setVisibility(View.GONE);
				Settings.getAppPrefs().setSurfacingStrategyProfileShown(true);

			} else {
				Settings.getAppPrefs().setSurfacingStrategyProfileShown(false);
				profile_contact_buttons_layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies one LocationInfo to the header: it stores it in locationInfo, then sets the
	 * temperature, place, local hour, background, weather icon and country flag.
	 */
	private void updateWeather(LocationInfo info) {
		locationInfo = info;

		// Fahrenheit is shown for the Imperial locale and Celsius for every other locale. A value
		// that is empty, or reads "null" once trimmed (in any case), hides the temperature view.
		if (UnitLocale.getDefault() == UnitLocale.Imperial) {
			if (!TextUtils.isEmpty(info.getWeather().getTemp().getFahrenheit())
					&& !info.getWeather().getTemp().getFahrenheit().trim()
							.equalsIgnoreCase("null")) {
				textTemp.setText(info.getWeather().getTemp().getFahrenheit()
						.concat(getString(R.string.generic_text_degrees_fahrenheit_symbol)));
			} else {
				textTemp.setVisibility(View.GONE);
			}
		} else {
			if (!TextUtils.isEmpty(info.getWeather().getTemp().getCelcius())
					&& !info.getWeather().getTemp().getCelcius().trim().equalsIgnoreCase("null")) {
				textTemp.setText(info.getWeather().getTemp().getCelcius()
						.concat(getString(R.string.generic_text_degrees_celsius_symbol)));
			} else {
				textTemp.setVisibility(View.GONE);
			}
		}

		textCity.setText(info.getPlace());

		if (txtIamAt != null) {
			txtIamAt.setText(info.getPlace());
		}

		// The local hour is derived from the location's timezone offset, not from the device
		// clock.
		String date = TimeUtils.getContactHour(info.getTimezone_offset());
		textHour.setText(date);

		String mDrawableName = info.getWeather().getBackground_img();
		// getIdentifier returns 0 when no drawable has that name, and in that case the light blue
		// gradient is used instead.
		int resID = getResources().getIdentifier(mDrawableName, "drawable", getPackageName());
		if (resID > 0) {
			mLinearLayout.setBackgroundResource(resID);
		} else {
			mLinearLayout.setBackgroundResource(R.drawable.shape_rectangle_lightblue_gradient);
		}

		String mIcoDrawableName = info.getWeather().getIcon_img();
		int icoresID = getResources().getIdentifier(mIcoDrawableName, "drawable", getPackageName());
		imageWeather.setImageResource(icoresID);

		String icow = info.getCountry();

		if (icow != null && icow.length() > 0) {
			if (ivCountryFlag != null) {
				ivCountryFlag.setVisibility(View.VISIBLE);

				// The flag drawable is looked up by the lowercased country code.
				int ri = AppUtils.getFlagDrawableId(this, icow.toLowerCase());
				Bitmap btmc = BitmapFactory.decodeResource(this.getResources(), ri);

				// shrink the flag to 65% of its original size
				int hc = btmc.getHeight() - ((int) (btmc.getHeight() * 0.35));
				// Each side loses 35%, truncated. For example, a width of 30 gives 30 - (int) 10.5
				// = 20.
				int wc = btmc.getWidth() - ((int) (btmc.getWidth() * 0.35));

				// With filtering on, the downscaled flag is smoothed rather than pixelated.
				btmc = Bitmap.createScaledBitmap(btmc, wc, hc, true);

				ivCountryFlag.setImageBitmap(btmc);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		MenuItem edit = menu.findItem(R.id.action_edit);
		// The edit action opens the profile editor and finishes this screen, so coming back does
		// not land on the profile as it was before editing. Returning false lets normal menu
		// handling continue to onOptionsItemSelected, which only acts on home.
		edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(MoreProfileActivity.this, MoreEditProfileActivity.class);
				startActivity(intent);
				MoreProfileActivity.this.finish();
				return false;
			}
		});
		edit.setVisible(true);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up navigation simply closes this screen.
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The full-size viewer gets the profile's user id under "KEY_CONTACT_ID". This is reachable
	 * only when a photo URI exists.
	 */
	private void showLargeImage() {
		Intent intent = new Intent(this, ProfileImageFullActivity.class);
		intent.putExtra("KEY_CONTACT_ID", profile.getUserId());
		startActivity(intent);
	}

	private void hideLoadingWeather() {
		// The guard keeps the method usable even if the spinner view was not found in the layout.
		if (progressLoading != null)
			progressLoading.setVisibility(View.GONE);
	}
}
