/*
 * Shows the chat-detail screen for one contact, whose database row id must arrive as the "id"
 * extra. onCreate binds the views, prepares the roster adapter from the base class, then
 * buildHeader loads the contact and wires the action buttons, and getLocationInfo fills the
 * weather header. The field mContact is the shared state: the actions read it, and favorite, block
 * and mute update it before relabelling their button. Deleting the chat and unfriending report
 * back to the calling screen through a RESULT_OK Intent whose "finish" extra is true.
 */
package com.galrerel.geeveeapp.ui.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.LocationInfo;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.ui.contacts.BaseContactActivity;
import com.galrerel.geeveeapp.ui.contacts.ProfileImageFullActivity;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.TimeUtils;
import com.galrerel.geeveeapp.utils.UnitLocale;

import org.jivesoftware.smack.util.StringUtils;

public class ChatUserProfileActivity extends BaseContactActivity {
	private TextView			textName, textCity, textTemp, textHour;
	private ImageView			imageProfile, imageWeather, imageStartFavorite, ivCountryFlag;
	private ProgressBar			progressLoading;
	private LinearLayout		mLinearLayout;
	/**
	 * Loaded by buildHeader. Favorite flips its starred flag in place, while block and mute
	 * replace it with a fresh copy read back from the database.
	 */
	private Contact				mContact;
	/**
	 * Contact row id taken from the "id" extra. It is used to reload the contact after block and
	 * mute, and it is passed on to the full-size image screen.
	 */
	private long				_id		= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_chat_user_profile_activity);

		// Without an "id" extra the activity finishes and returns at once, so no view is bound and
		// no contact lookup runs.
		if (getIntent() != null && getIntent().hasExtra("id")) {
			_id = getIntent().getExtras().getLong("id", 0);
		} else {
			finish();
			return;
		}

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.ico_chat_globe_navbar);

		mLinearLayout = (LinearLayout) findViewById(R.id.mLinearLayout);
		textName = (TextView) findViewById(R.id.profile_contact_name);
		textCity = (TextView) findViewById(R.id.profile_contact_city_w);
		textTemp = (TextView) findViewById(R.id.profile_contact__temp);
		textHour = (TextView) findViewById(R.id.profile_contact_hour);
		imageProfile = (ImageView) findViewById(R.id.profile_contact_image);
		progressLoading = (ProgressBar) findViewById(R.id.profile_contact_loading);
		imageWeather = (ImageView) findViewById(R.id.profile_contact_image_weather);
		ivCountryFlag = (ImageView) findViewById(R.id.country_w);
		imageStartFavorite = (ImageView) findViewById(R.id.profile_contact_start_favorite);

		// The unfriend and block handlers wired in buildHeader call mRosterAdapter, so this call
		// comes before the wiring.
		createRosterAdapter();

		// Must run before getLocationInfo, which reads mContact's weather id and user id that
		// buildHeader loads.
		buildHeader();

		getLocationInfo();
	}

	private void buildHeader() {
		// Every later step in this method and in the click handlers reads this contact, so it is
		// loaded first.
		mContact = ContactsHelper.getHelper(this).getFullContactById(_id);

		getSupportActionBar().setTitle(R.string.chat_details);
		textName.setText(mContact.getProfile().getDisplayName());
		if (mContact.getProfile().getMediumPhotoUri() != null) {
			imageProfile.setImageURI(Uri.parse(mContact.getProfile().getMediumPhotoUri()));
		}

		imageProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLargeImage();
			}
		});

		// The star icon and the favorite button both reflect isStarred, and both click targets go
		// through favoriteContact, so the two stay in step.
		if (mContact.isStarred()) {
			imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile);
		} else {
			imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile_unselected);
		}

		imageStartFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				favoriteContact();
			}
		});

		updateFavoriteButton();

		findViewById(R.id.btn_chat_detail_favorite).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				favoriteContact();
			}
		});

		updateMuteButton();
		findViewById(R.id.btn_chat_detail_mute).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog title is the mute label, a space, the display name and "?". Muting
				// runs only after OK is pressed.
				AlertDialog.Builder d = DialogFactory.getInstance().getCustomCuestionDialog(ChatUserProfileActivity.this, getString(R.string.generic_text_mute) + " " + mContact.getProfile().getDisplayName() + "?", getString(R.string.chat_details_mute_explanation));
				d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						muteContact();
					}
				});
				d.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				d.show();
			}
		});

		findViewById(R.id.btn_chat_detail_clear_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder d = DialogFactory.getInstance().getCustomCuestionDialog(ChatUserProfileActivity.this, getString(R.string.chat_details_clear_chat_history), getString(R.string.chat_details_delete_chat_room_explanation));
				d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// The chat key is the numeric user id followed by
						// XMPPAdapter.BARE_ADDRESS, the same form getUserJid builds. It matches
						// the xmpp_user column in both tables.
						String chatId = mContact.getUserId() + XMPPAdapter.BARE_ADDRESS;

						// messages
						ChatUserProfileActivity.this.getContentResolver().delete(ChatProvider.CONTENT_URI_CHAT_MESSAGES, "xmpp_user=?", new String[] { chatId });

						// chats
						ContentValues cv = new ContentValues();
						// Clearing history keeps the chat row but resets its last message pointer
						// and unread count to 0 after its messages are deleted. The screen then
						// finishes without setting a result.
						cv.put("last_message_id", 0);
						cv.put("messages_unread", 0);

						ChatUserProfileActivity.this.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?", new String[] { chatId });

						ChatUserProfileActivity.this.finish();
					}
				});

				d.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				d.show();
			}
		});

		findViewById(R.id.btn_chat_detail_delete_chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder d = DialogFactory.getInstance().getCustomCuestionDialog(ChatUserProfileActivity.this, getString(R.string.chat_details_delete_chat_room), getString(R.string.chat_details_delete_chat_room_explanation));
				d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Unlike clearing history, this removes both the messages and the chat row
						// itself for the same xmpp_user key.
						String chatId = mContact.getUserId() + XMPPAdapter.BARE_ADDRESS;

						// messages
						ChatUserProfileActivity.this.getContentResolver().delete(ChatProvider.CONTENT_URI_CHAT_MESSAGES, "xmpp_user=?", new String[] { chatId });

						// chats
						ChatUserProfileActivity.this.getContentResolver().delete(ChatProvider.CONTENT_URI_CHATS, "xmpp_user=?", new String[] { chatId });
						// The "finish" extra lets the calling screen close as well, since the chat
						// it showed no longer exists.
						Intent i = new Intent();
						i.putExtra("finish", true);
						setResult(RESULT_OK, i);
						ChatUserProfileActivity.this.finish();
					}
				});
				d.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				d.show();
			}
		});

		findViewById(R.id.btn_chat_detail_unfriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog opens before the background thread starts. It is dismissed
				// on the UI thread after either outcome.
				final Dialog dd = DialogFactory.getInstance().showProgressDialog(ChatUserProfileActivity.this, null);
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The unsubscribe call runs off the UI thread; the error dialog, or the result
						// and finish, and the progress dismissal are posted back to the UI thread.
						final boolean result = mRosterAdapter.unsubscribe(mContact.getUserId() + "");
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (result == false)
									DialogFactory.getInstance().showXmppConnectionErrorDialog(ChatUserProfileActivity.this);
								else {
									// The caller is told to finish only once unsubscribing succeeded.
									Intent i = new Intent();
									i.putExtra("finish", true);
									setResult(RESULT_OK, i);
									ChatUserProfileActivity.this.finish();
								}
								dd.dismiss();
							}
						});
					}
				}).start();
			}
		});

		updateBlockButton();
		findViewById(R.id.btn_chat_detail_block).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocking asks for confirmation first, while unblocking happens directly. Both
				// paths pass the opposite of the current flag to blockContact, then reload the
				// contact so the button shows the stored state.
				if (mContact.isBlocked() == false) {
					AlertDialog.Builder d = DialogFactory.getInstance().getCustomCuestionDialog(ChatUserProfileActivity.this, ChatUserProfileActivity.this.getString(R.string.block) + " " + mContact.getProfile().getDisplayName() + "?", ChatUserProfileActivity.this.getString(R.string.chat_details_block_explanation));
					d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							final Dialog d = DialogFactory.getInstance().showProgressDialog(ChatUserProfileActivity.this, null);
							mRosterAdapter.blockContact(mContact.getUserId() + "", !mContact.isBlocked());
							// Reloading by _id, rather than flipping the flag locally, makes
							// updateBlockButton reflect whatever blockContact wrote to the
							// database.
							mContact = ContactsHelper.getHelper(ChatUserProfileActivity.this).getFullContactById(_id);
							updateBlockButton();
							d.dismiss();
						}
					});
					d.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					d.show();
				} else {
					final Dialog d = DialogFactory.getInstance().showProgressDialog(ChatUserProfileActivity.this, null);
					mRosterAdapter.blockContact(mContact.getUserId() + "", !mContact.isBlocked());
					mContact = ContactsHelper.getHelper(ChatUserProfileActivity.this).getFullContactById(_id);
					updateBlockButton();
					d.dismiss();
				}
			}
		});

		// Both call buttons start the VoIP screen and then finish this one, so returning from the
		// call does not land back on this screen.
		findViewById(R.id.btn_audiocall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callUser();
				finish();
			}
		});

		findViewById(R.id.btn_videocall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				videoCallUser();
				finish();
			}
		});
	}

	/**
	 * Builds the contact's XMPP address from the user id plus BARE_ADDRESS. For example, user id
	 * 42 gives "42" followed by that suffix.
	 */
	private String getUserJid() {
		String user = mContact.getUserId() + XMPPAdapter.BARE_ADDRESS;
		return user;
	}

	private void callUser()
	{
		String user = getUserJid();

		Intent i = new Intent(this, VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		// Smack's parseName keeps only the name part of the address, the text before '@', so the
		// VoIP screen receives the bare user id.
		i.putExtra("voip_number", StringUtils.parseName(user));
		i.putExtra("call_type", VoipActivity_v2.CallType.audio);

		startActivity(i);
	}

	private void videoCallUser()
	{
		String user = getUserJid();

		Intent i = new Intent(this, VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		i.putExtra("voip_number", StringUtils.parseName(user));
		i.putExtra("call_type", VoipActivity_v2.CallType.video);

		startActivity(i);
	}

	/**
	 * Draws any cached weather at once, then asks the server only when needed. needRefresh starts
	 * true, so a contact without a weather id (id 0 or less) always triggers the request. A cached
	 * entry triggers it only when TimeUtils.isUpdatable reports its expiration date as due.
	 */
	private void getLocationInfo() {
		boolean needRefresh = true;

		if (mContact.getWeatherId() > 0) {
			LocationInfo l = WeatherHelper.getHelper(this).getLocationInfo(mContact.getWeatherId());
			updateWeather(l);
			needRefresh = TimeUtils.isUpdatable(l.getExpirationDate());
		}

		UsersRestConsumer rest = new UsersRestConsumer(this, null);

		// On success the spinner is hidden and the header is redrawn only when the response is a
		// LocationInfo. On error only the spinner is hidden, leaving any cached weather in place.
		RestConsumerListener _listener = new RestConsumerListener() {
			@Override
			public void responseSuccess(Object o) {
				if (progressLoading != null)
					progressLoading.setVisibility(View.GONE);

				if (o != null && o instanceof LocationInfo) {
					LocationInfo loc = (LocationInfo) o;
					updateWeather(loc);
				}
			}

			@Override
			public void responseError(RestUtils.RestError e) {
				if (progressLoading != null)
					progressLoading.setVisibility(View.GONE);
			}
		};

		// When the cache is still fresh the request is skipped, but the spinner still has to be
		// hidden here.
		if (needRefresh)
			rest.getLocationInfo(_listener, mContact.getUserId() + "");
		else if (progressLoading != null)
			progressLoading.setVisibility(View.GONE);
	}

	/**
	 * Fills the weather header from one LocationInfo. It is called both for the cached entry and
	 * for the server response, so the second call overwrites the first.
	 */
	private void updateWeather(LocationInfo l) {
		// The temperature unit follows UnitLocale's default: Imperial shows the Fahrenheit string
		// with its symbol, and any other locale shows the Celsius string with its symbol.
		if (UnitLocale.getDefault() == UnitLocale.Imperial) {
			textTemp.setText(l.getWeather().getTemp().getFahrenheit().concat(getString(R.string.generic_text_degrees_fahrenheit_symbol)));
		} else {
			textTemp.setText(l.getWeather().getTemp().getCelcius().concat(getString(R.string.generic_text_degrees_celsius_symbol)));
		}

		textCity.setText(l.getPlace());

		String date = TimeUtils.getContactHour(l.getTimezone_offset());
		textHour.setText(date);

		// The background and the icon are chosen by drawable name from the weather data.
		// getIdentifier returns 0 for a name with no matching drawable, and
		// setBackgroundResource(0) then removes the background.
		String mDrawableName = l.getWeather().getBackground_img();
		int resID = getResources().getIdentifier(mDrawableName, "drawable", getPackageName());
		mLinearLayout.setBackgroundResource(resID);

		String mIcoDrawableName = l.getWeather().getIcon_img();
		int icoresID = getResources().getIdentifier(mIcoDrawableName, "drawable", getPackageName());
		imageWeather.setImageResource(icoresID);

		String country = l.getCountry();
		// The flag lookup key is the country in lower case. The flag is shown only for a non-empty
		// country; otherwise the flag view's visibility is left unchanged.
		String icow = (country != null ? country.toLowerCase() : null);
		if (icow != null && icow.length() > 0 && ivCountryFlag != null) {
			ivCountryFlag.setVisibility(View.VISIBLE);
			ivCountryFlag.setImageResource(AppUtils.getFlagDrawableId(ChatUserProfileActivity.this, icow));
		}
	}

	/**
	 * Toggles the starred state. starred stays false when the contact was starred, and becomes
	 * true otherwise. The new value is written through ContactsHelper and then copied onto
	 * mContact. That copy must come before updateFavoriteButton, which reads mContact.
	 */
	private void favoriteContact() {
		boolean starred = false;

		if (mContact.isStarred()) {
			imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile_unselected);
		} else {
			starred = true;
			imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile);
		}

		ContactsHelper.getHelper(this).updateStarredContact(mContact, starred);
		mContact.setStarred(starred);
		updateFavoriteButton();
	}

	/**
	 * Asks the server for the opposite of the current muted flag. On success the contact is
	 * reloaded from the database before relabelling, so the button shows the stored state rather
	 * than the requested one.
	 */
	private void muteContact() {
		final Dialog d = DialogFactory.getInstance().showProgressDialog(this, null);

		MeRestConsumer rest = new MeRestConsumer(ChatUserProfileActivity.this, null);
		RestConsumerListener listener = new RestConsumerListener() {
			@Override
			public void responseSuccess(Object o) {
				d.dismiss();
				mContact = ContactsHelper.getHelper(ChatUserProfileActivity.this).getFullContactById(_id);
				updateMuteButton();
			}

			// On error the progress dialog is dismissed only if still showing. A toast appears
			// only when the error carries a display message; mContact and the button stay
			// unchanged.
			@Override
			public void responseError(RestUtils.RestError e) {
				if (d != null && d.isShowing()) {
					d.dismiss();
				}
				if (e != null && e.getDisplayMessage() != null) {
					Toast.makeText(ChatUserProfileActivity.this, e.getDisplayMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		rest.getMutingFriend(mContact.getUserId() + "", !mContact.isMuted(), listener);
	}

	/**
	 * The label and icon offer the action a tap would perform. A starred contact gets the
	 * remove-favorite text with the unselected icon, and an unstarred one gets add-to-favorite
	 * with the selected icon.
	 */
	private void updateFavoriteButton() {
		Button btn_favorite = (Button) findViewById(R.id.btn_chat_detail_favorite);
		if (mContact.isStarred()) {
			btn_favorite.setText(R.string.profile_contact_more_delete_favorite);
			btn_favorite.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ico_favorite_user_profile_unselected), null, null, null);
		} else {
			btn_favorite.setText(R.string.profile_contact_add_to_favorite);
			btn_favorite.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ico_favorite_user_profile), null, null, null);
		}
	}

	/**
	 * A muted contact's button offers to turn notifications back on; otherwise it offers muting.
	 */
	private void updateMuteButton() {
		if (mContact.isMuted()) {
			((Button) findViewById(R.id.btn_chat_detail_mute)).setText(getString(R.string.profile_contact_more_activate_notifications));
		} else {
			((Button) findViewById(R.id.btn_chat_detail_mute)).setText(getString(R.string.profile_contact_more_mute));
		}
	}

	/**
	 * A blocked contact's button offers unblocking; otherwise it offers blocking.
	 */
	private void updateBlockButton() {
		if (mContact.isBlocked()) {
			((Button) findViewById(R.id.btn_chat_detail_block)).setText(getString(R.string.profile_contact_more_unblock));
		} else {
			((Button) findViewById(R.id.btn_chat_detail_block)).setText(getString(R.string.generic_text_block_user));
		}
	}

	/**
	 * The full-size image screen receives the contact's row id under the key "KEY_CONTACT_ID".
	 */
	private void showLargeImage() {
		Intent intent = new Intent(this, ProfileImageFullActivity.class);
		intent.putExtra("KEY_CONTACT_ID", _id);
		startActivity(intent);
	}

	/**
	 * The action bar's up arrow, enabled in onCreate, just closes this screen without setting a
	 * result. Other items fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
