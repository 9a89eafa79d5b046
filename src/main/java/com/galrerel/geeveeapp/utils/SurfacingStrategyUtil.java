/*
 * Chooses at most one promotional dialog per day and builds it. showSurfacingDialog claims the
 * daily slot, counts friends, then either shows a friends prompt or walks the profile, privacy and
 * rate prompts in that order. All state lives in Settings.getAppPrefs(). Several eligibility
 * checks write preferences as they decide, so calling them changes what later calls return.
 * Dialogs come from DialogFactory, and their buttons dismiss the dialog and start an activity. The
 * caller must show the returned dialog, which may be null.
 */
package com.galrerel.geeveeapp.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.ui.addfriends.AddFriendsActivity;
import com.galrerel.geeveeapp.ui.more.MorePrivacySettingsActivity;
import com.galrerel.geeveeapp.ui.more.MoreProfileActivity;

import java.util.Calendar;

public class SurfacingStrategyUtil {
	
	private static SurfacingStrategyUtil instance;

	/**
	 * Lazily created and holds no fields, so every caller shares one object.
	 */
	public static SurfacingStrategyUtil getInstance() {
		if (instance == null)
			instance = new SurfacingStrategyUtil();

		return instance;

	}
	
	
	private SurfacingStrategyUtil() {
		
	}
	
	public Dialog showSurfacingDialog(Context context) {
		Dialog dialog = null;
		// The slot is claimed before any dialog is chosen, so a day that ends with a null dialog
		// still uses up that day.
		if (claimDailySlot()) {
			int count_f = friendsCount(context);
			// Example with 5 friends: if group one was not shown last time, tellMyFriendsDialog is
			// built and the flag flips. The next claimed day the flag flips back, and the profile,
			// privacy or rate chain runs instead. With 16 or more friends, only that chain is
			// used.
			if (showGroupOne(count_f)) {
				if (count_f < 8) {
					dialog = tellMyFriendsDialog(context);
				}else if (count_f >= 8 && count_f < 16){
					dialog = moreFunWithFriendsDialog(context);
				}
			}else {
				if(shouldShowCompleteProfile()){
					dialog = completeProfileDialog(context);
				}else if(shouldShowPrivacy()){
					dialog = privacyDialog(context);
				}else if(shouldShowRateApp()){
					dialog = rateAppDialog(context);
				}
			}
		}

		return dialog;
	}
	
	private void setDay(){
		long today = TimeUtils.getLongForToDay();
		Settings.getAppPrefs().setSurfacingDialogShownDay(today);
	}
	
	/**
	 * Returns true only when today's value from TimeUtils is greater than the stored one, and it
	 * stores today on that path. A second call on the same day therefore returns false.
	 */
	public boolean claimDailySlot(){
		boolean fisrtDay = false;
		long today = TimeUtils.getLongForToDay();
		long fd = Settings.getAppPrefs().getSurfacingDialogShownDay();
		
		if (today > fd){
			setDay();
			fisrtDay = true;
		}
		
		

		return fisrtDay;
	}
	
	/**
	 * Same once-a-day rule as claimDailySlot, kept in a separate preference.
	 */
	public boolean claimDailyLegacyPromptSlot(){
		boolean fisrtDay = false;
		long today = TimeUtils.getLongForToDay();
		long fd = Settings.getAppPrefs().getLegacyPromptShownDay();
		
		if (today > fd){
			Settings.getAppPrefs().setLegacyPromptShownDay(today);
			fisrtDay = true;
		}
		
		

		return fisrtDay;
	}
	
	// Group one alternates with the others while there are fewer than 16 friends
	private boolean showGroupOne(int count){
		// Below 16 friends the stored flag toggles on each call, and the method returns true only
		// when the flag was false before the call. At 16 or more the flag is left as it is and the
		// result is false.
		boolean show = false;
		boolean shownLastTime = Settings.getAppPrefs().isSurfacingStrategyGroupOneShown();
		if (count < 16) {
			if (shownLastTime)
				Settings.getAppPrefs().setSurfacingStrategyGroupOneShown(false);
			else {
				Settings.getAppPrefs().setSurfacingStrategyGroupOneShown(true);
				show = true;
			}
		}
		
		return show;
	}
	
	private int friendsCount(Context context){
		int count = 0;
		// Counts rows of the GalreRel contact list; a null cursor counts as 0. The cursor is
		// closed after counting.
		Cursor c = ContactsHelper.getHelper(context).getGalreRelContactList(null, false, null);
		
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}
	
	/**
	 * Stays eligible until the privacy button is tapped in privacyDialog.
	 */
	private boolean shouldShowPrivacy(){
		boolean privacyShown = Settings.getAppPrefs().isSurfacingStrategyPrivacySettingsShown();
		boolean show = !privacyShown;
		
		return show;
		
		
	}
	
	private boolean shouldShowCompleteProfile(){
		boolean profileShown = Settings.getAppPrefs().isSurfacingStrategyProfileShown();
		boolean show = !profileShown;
		
		if (show) {
			// Needs at least 7 whole days since the stored date. When eligible, it stores now, so
			// the next eligibility is 7 or more days later. Example: stored 3 days ago gives days
			// = 3, and the prompt is skipped.
			Calendar today = Calendar.getInstance();
			long milis = today.getTimeInMillis() - Settings.getAppPrefs().getSurfacingStrategyShowProfileDate();
			// Integer division floors, so 6.9 days counts as 6.
			long days = milis / DateUtils.DAY_IN_MILLIS;

			if (days < 7) {
				show = false;
			} else {
				Settings.getAppPrefs().setSurfacingStrategyShowProfileDate(today.getTimeInMillis());	
			}
		}
		
		return show;
	}
	
	/**
	 * Stays eligible until the rate button is tapped in rateAppDialog.
	 */
	private boolean shouldShowRateApp(){
		boolean rateShown = Settings.getAppPrefs().isSurfacingStrategyRateShown();
		boolean show = !rateShown;
		
		return show;
		
	}
	
	private Dialog tellMyFriendsDialog(final Context context) {
		final Dialog dialog = DialogFactory.getInstance().getDialogSurfacingTellMyFriends(context);
		dialog.findViewById(R.id.pop_surfacing_strategy_tell_my_friends_btn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent(context, AddFriendsActivity.class);
						context.startActivity(intent);
					}
				});
		return dialog;
	}
	
	private Dialog moreFunWithFriendsDialog(final Context context) {
		final Dialog dialog = DialogFactory.getInstance().getDialogSurfacingMoreFunWithFriends(context);
		TextView txtFriendscount = (TextView) dialog.findViewById(R.id.pop_surfacing_strategy_let_your_friends_text);

		int count = 0 ;
		// This count covers the full contact list, not the GalreRel-only list used by friendsCount.
		Cursor c = ContactsHelper.getHelper(context).getFullContactList(null, true, false);
		
		if (c != null) {
			count = c.getCount();
		}

		
		// Passed to the string as the second argument, next to the contact count.
		int forinvite = ContactsHelper.getHelper(context).getCountFindGalreRelContact();
		
		String textfriends = context.getString(
				R.string.pop_surfacing_strategy_galrerel_is_more_fun_with_friends_text_2,
				String.valueOf(count), String.valueOf(forinvite));
		// Picks the singular string when exactly one contact is found.
		if (count == 1) {
			textfriends = context.getString(R.string.pop_surfacing_strategy_galrerel_is_more_fun_with_friends_text_1,
					String.valueOf(count), String.valueOf(forinvite));
		}
		txtFriendscount.setText(textfriends);
		
		// All eight photo slots are hidden first, so slots without a photo stay invisible.
		ImageView f1 = (ImageView) dialog.findViewById(R.id.profile_contact_mutual_friends_1);
		f1.setVisibility(View.INVISIBLE);
		ImageView f2 = (ImageView) dialog.findViewById(R.id.profile_contact_mutual_friends_2);
		f2.setVisibility(View.INVISIBLE);
		ImageView f3 = (ImageView) dialog.findViewById(R.id.profile_contact_mutual_friends_3);
		f3.setVisibility(View.INVISIBLE);
		ImageView f4 = (ImageView) dialog.findViewById(R.id.profile_contact_mutual_friends_4);
		f4.setVisibility(View.INVISIBLE);
		ImageView f5 = (ImageView) dialog.findViewById(R.id.profile_contact_mutual_friends_5);
		f5.setVisibility(View.INVISIBLE);
		ImageView f6 = (ImageView) dialog.findViewById(R.id.profile_contact_mutual_friends_6);
		f6.setVisibility(View.INVISIBLE);
		ImageView f7 = (ImageView) dialog.findViewById(R.id.profile_contact_mutual_friends_7);
		f7.setVisibility(View.INVISIBLE);
		ImageView f8 = (ImageView) dialog.findViewById(R.id.profile_contact_mutual_friends_8);
		f8.setVisibility(View.INVISIBLE);
		
		// Show the photos of the first eight contacts that have one
		if (count > 0 && c != null) {
			c.moveToFirst();
			int i = 0;
			do {
				String uri = c.getString(c.getColumnIndex("small_photo_uri"));

				if (uri != null && uri.length() > 0) {
					switch (i) {
						case 0: {
							f1.setImageURI(Uri.parse(uri));
							f1.setVisibility(View.VISIBLE);
						} break;
						case 1: {
							f2.setImageURI(Uri.parse(uri));
							f2.setVisibility(View.VISIBLE);
						}break;
						case 2: {
							f3.setImageURI(Uri.parse(uri));
							f3.setVisibility(View.VISIBLE);
						}break;
						case 3: {
							f4.setImageURI(Uri.parse(uri));
							f4.setVisibility(View.VISIBLE);
						}break;
						case 4: {
							f5.setImageURI(Uri.parse(uri));
							f5.setVisibility(View.VISIBLE);
						}break;
						case 5: {
							f6.setImageURI(Uri.parse(uri));
							f6.setVisibility(View.VISIBLE);
						}break;
						case 6: {
							f7.setImageURI(Uri.parse(uri));
							f7.setVisibility(View.VISIBLE);
						}break;
						case 7: {
							f8.setImageURI(Uri.parse(uri));
							f8.setVisibility(View.VISIBLE);
						}break;
						
						default:{
							
						}break;
					}
					i++;
				}
			} while (c.moveToNext());

		}
		
		
		
		dialog.findViewById(R.id.pop_surfacing_strategy_galrerel_is_more_fun_with_friends_get_more_friends_btn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent(context, AddFriendsActivity.class);
						context.startActivity(intent);
					}
				});
		return dialog;
	}
	
	

	private Dialog completeProfileDialog(final Context context) {
		final Dialog dialog = DialogFactory.getInstance().getDialogSurfacingCompleteProfile(context);

		Account account = AccountHelper.getHelper(context).getAccount();
		// The profile may be null; then no photo URI is used and the blue gradient background is
		// shown.
		ContactProfile profile = ContactsProfileHelper.getHelper(context).getProfile(account.getUser_id());

		ImageView imageProfile = (ImageView) dialog.findViewById(R.id.profile_photo);
		String uri = null;
		if (profile != null) {
			uri = profile.getMediumPhotoUri();
		}
		if (uri != null) {
			imageProfile.setImageURI(Uri.parse(uri));
		} else {
			imageProfile.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
		}
		
		
		dialog.findViewById(R.id.pop_surfacing_strategy_galrerel_let_your_friends_find_your_complete_profile_btn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent(context, MoreProfileActivity.class);
						context.startActivity(intent);
						
					}
				});
		
		return dialog;
	}
	
	private Dialog privacyDialog(final Context context){
		final Dialog dialog = DialogFactory.getInstance().getDialogSurfacingPrivacy(context);
		dialog.findViewById(
				R.id.pop_surfacing_strategy_a_little_privacy_please_tweak_privacy_settings_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent(context, MorePrivacySettingsActivity.class);
						context.startActivity(intent);
						// Set after the activity is started, and only from this button.
						Settings.getAppPrefs().setSurfacingStrategyPrivacySettingsShown(true);
					}
				});
		
		return dialog;
	}
	
	private Dialog rateAppDialog(final Context context){
		final Dialog dialog  = DialogFactory.getInstance().getDialogSurfacingRateApp(context);
		dialog.findViewById(R.id.pop_surfacing_strategy_like_galrerel_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						final String appPackageName = context.getPackageName();
						try {
							// The market: scheme is tried first. If no app handles it,
							// ActivityNotFoundException falls back to the web store URL.
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + appPackageName)));
						} catch (ActivityNotFoundException anfe) {
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
						}
						
						// Reached after either branch, unless the fallback also throws, in which
						// case the flag stays false.
						Settings.getAppPrefs().setSurfacingStrategyRateShown(true);
					}
				});
		
		
		
		return dialog;
	}
}
