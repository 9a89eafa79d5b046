/*
 * Shows a group chat's detail screen: subject, image, member count and a member list read from the
 * local database, with buttons for audio and video calls, editing, muting, clearing history,
 * leaving or deleting the group, and adding members. onCreate takes the group id from the intent
 * and calls layoutMembers before buildButtons, because the buttons read ownership and mute state
 * from the mChat that layoutMembers loads. Kicking, leaving, deleting and friend requests call
 * mRosterAdapter on a background thread and post their results back with runOnUiThread. The edit
 * and add-member screens are started for a result, and a RESULT_OK return rebuilds the member
 * list. Leaving through back or up sets RESULT_OK, and a successful leave or delete also puts
 * finish=true in the result intent.
 */
package com.galrerel.geeveeapp.ui.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ChatContactsHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Chat;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.ui.contacts.BaseContactActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileGalreRelFriendActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileGalreRelNoFriendActivity;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.ConnectionDeviceUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;

public class ChatGroupProfileActivity extends BaseContactActivity {
	/**
	 * Group row from ChatsHelper, reloaded by layoutMembers and after a mute change; owner, mute
	 * state, room id and member count are all read from it.
	 */
	private Chat mChat;
	/**
	 * Group id from the "id" extra; it is the key for getChatbyUserid, the room_id filter of the
	 * member query, and the "groupid" extra passed to the edit and add screens.
	 */
	private String groupid;
	// Comma-separated user ids of the group members, used for group calls
	private String mVoips = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_chat_group_profile_activity);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.ico_chat_globe_navbar);
		getSupportActionBar().setTitle(R.string.chat_details);

		// The "id" extra is required here, since getExtras() is dereferenced without a check.
		groupid = getIntent().getExtras().getString("id");
		// The image section is shown unless the intent carries "image" set to false; a missing
		// extra counts as true.
		boolean isImage = true;
		if (getIntent().getExtras().containsKey("image")) {
			isImage = getIntent().getExtras().getBoolean("image");
		}

		if (isImage == false) {
			findViewById(R.id.mLinearLayout).setVisibility(View.GONE);
		}

		// Order matters: buildButtons and updateMuteButton dereference mChat, which is only set
		// inside layoutMembers.
		layoutMembers();
		buildButtons();
		createRosterAdapter();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes (1 for adding members, 2 for editing) arrive here; any RESULT_OK
		// reloads the group and its members, and other results leave the screen unchanged.
		if (resultCode == RESULT_OK) {
			layoutMembers();
		}
	}

	/**
	 * Rebuilds the header and member rows from the database and recomputes mVoips; it is called
	 * again after a kick or a returning screen, so it starts from an empty list each time.
	 */
	private void layoutMembers() {
		mChat = ChatsHelper.getHelper(this).getChatbyUserid(groupid);

		((TextView) findViewById(R.id.profile_contact_name)).setText(mChat.getSubject());
		if (!TextUtils.isEmpty(mChat.getRoomImageUri())) {
			((ImageView) findViewById(R.id.profile_contact_image)).setImageBitmap(BitmapFactory
					.decodeFile(mChat.getRoomImageUri()));
		}
		((TextView) findViewById(R.id.profile_members)).setText(mChat.getRoomCount() + " "
				+ getString(R.string.generic_text_members_minus));

		// The inner joins keep only room members that have both a contacts row (for
		// subscription_status) and a contacts_profile row (for name and photo).
		String table = "chat_contacts INNER JOIN contacts ON chat_contacts.user_id = contacts.user_id"
				+ " INNER JOIN contacts_profile ON chat_contacts.user_id = contacts_profile.user_id";
		String[] proj = new String[] { "subscription_status",
				"contacts_profile.display_name",
				"display_name_abr", "small_photo_uri",
				"chat_contacts.user_id" };
		// Members are filtered by the group id as room_id and sorted by profile display name, A to
		// Z.
		String selString = "room_id=?";
		((LinearLayout) findViewById(R.id.lay_users)).removeAllViews();
		// Resetting the list and the id string before the loop keeps repeated calls from
		// duplicating rows or ids.
		mVoips = "";
		Cursor c = null;
		c = ChatContactsHelper.getHelper(this).query(table, proj, selString,
				new String[] { groupid }, "contacts_profile.display_name ASC");

		if (c.moveToFirst()) {
			do {

				View v = getLayoutInflater().inflate(R.layout.layout_add_contact_row, null);
				int status = c.getInt(c
						.getColumnIndex("subscription_status"));
				final String name = c.getString(c
						.getColumnIndex("display_name"));
				String abr = c.getString(c
						.getColumnIndex("display_name_abr"));
				String uri = c.getString(c
						.getColumnIndex("small_photo_uri"));
				final long uid = c.getLong(c.getColumnIndex("user_id"));

				((TextView) v.findViewById(R.id.tv_name)).setText(name);
				((TextView) v.findViewById(R.id.tv_abbr_name)).setText(abr);
				// Without a photo path the abbreviated name is shown; with one, it is hidden and
				// the image file becomes the row background.
				if (TextUtils.isEmpty(uri)) {
					v.findViewById(R.id.tv_abbr_name).setVisibility(View.VISIBLE);
				}
				else {
					v.findViewById(R.id.tv_abbr_name).setVisibility(View.GONE);
					v.findViewById(R.id.lay_container).setBackgroundDrawable(Drawable.createFromPath(uri));
				}
				final ImageView btn_add = (ImageView) v.findViewById(R.id.btn_add_friend);
				ImageView btn_delete_member = (ImageView) v
						.findViewById(R.id.btn_delete_group_member);
				// The tag carries the member id to the click handler, which turns it back into a
				// string for suscribe.
				btn_add.setTag(uid);
				btn_add.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The icon switches to "added" and the listener is cleared as soon as the
						// invite dialog is shown, before the user answers it, so the row can't
						// open a second request.
						suscribe(String.valueOf(v.getTag()), name);
						btn_add.setImageResource(R.drawable.img_btn_added_friend);
						btn_add.setOnClickListener(null);
					}
				});

				TextView tv_admin = (TextView) v.findViewById(R.id.tv_mutuals_friends);
				// The owner id is held as a string; when present it is parsed to a long and
				// compared with the member id, and only that member gets the red admin label.
				if (!TextUtils.isEmpty(mChat.getOwner())
						&& uid == Long.parseLong(mChat.getOwner())) {
					tv_admin.setText(getString(R.string.generic_text_group_admin));
					tv_admin.setTextColor(getResources().getColor(R.color.red_color));
					tv_admin.setVisibility(View.VISIBLE);
				}
				else {
					tv_admin.setVisibility(View.GONE);
				}

				// Any status from INCOMING through ACCEPTING, inclusive, hides the add button,
				// which relies on the numeric order of those constants.
				if (status >= ContactsTable.SubscriptionStatus.INCOMING
						&& status <= ContactsTable.SubscriptionStatus.ACCEPTING) {
					btn_add.setVisibility(View.GONE);
				}
				// Only the group owner gets a working remove-member control on each row.
				if (!mChat.isOwner()) {
					btn_delete_member.setVisibility(View.GONE);
				}
				else {
					btn_delete_member.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							deleteMember(name, String.valueOf(uid));
						}
					});
				}
				// Tapping a member opens the friend profile when the subscription is BOTH,
				// otherwise the non-friend profile; a member with no local contact row opens
				// nothing.
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Contact contact = ContactsHelper.getHelper(ChatGroupProfileActivity.this)
								.getContactByUserId(String.valueOf(uid));
						if (contact != null) {
							Intent i = null;
							if (contact.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.BOTH) {
								i = new Intent(ChatGroupProfileActivity.this,
										ContactProfileGalreRelFriendActivity.class);
							}
							else {
								i = new Intent(ChatGroupProfileActivity.this,
										ContactProfileGalreRelNoFriendActivity.class);
							}
							if (i != null) {
								i.putExtra("id", contact.getId());
								startActivity(i);
							}
						}

					}
				});
				((LinearLayout) findViewById(R.id.lay_users)).addView(v);

				// Example: members 12 and 34 build "12,34,", which the trim after the loop turns
				// into "12,34".
				mVoips += String.valueOf(uid) + ",";
			} while (c.moveToNext());
			// The trailing comma is removed only when at least one row was read; with no rows the
			// string stays empty.
			mVoips = mVoips.substring(0, mVoips.length() - 1);
		}
		c.close();
	}

	/**
	 * Wires the action buttons; both call buttons start the call, then close this screen with
	 * RESULT_CANCELED.
	 */
	private void buildButtons() {
		findViewById(R.id.btn_audiocall).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callUser();
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.btn_videocall).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				videoCallUser();
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.btn_group_detail_edit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editGroup();
			}
		});

		findViewById(R.id.btn_group_detail_mute).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMuteGroup();
			}
		});
		updateMuteButton();

		findViewById(R.id.btn_group_detail_clear_history).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clearHistory();
					}
				});

		findViewById(R.id.btn_group_detail_delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One button serves both cases: the owner deletes the group, any other member
				// leaves it.
				if (mChat.isOwner()) {
					deleteGroup();
				}
				else {
					leaveGroup();
				}
			}
		});
		// Non-owners see the leave icon and label instead of delete.
		if (!mChat.isOwner()) {
			Button b = (Button) findViewById(R.id.btn_group_detail_delete);
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_leave_chat, 0, 0, 0);
			b.setText(R.string.generic_text_leave_group);

		}

		findViewById(R.id.btn_group_detail_add_member).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						addMembers();
					}
				});
	}

	/**
	 * Starts an outgoing audio call to the whole group by passing the comma-separated member ids
	 * as "voip_number".
	 */
	private void callUser() {
		Intent i = new Intent(this, VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		i.putExtra("voip_number", mVoips);
		i.putExtra("call_type", VoipActivity_v2.CallType.audio);
		startActivity(i);
	}

	/**
	 * Same as callUser but with the video call type.
	 */
	private void videoCallUser() {
		Intent i = new Intent(this, VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		i.putExtra("voip_number", mVoips);
		i.putExtra("call_type", VoipActivity_v2.CallType.video);
		startActivity(i);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up navigation reports RESULT_OK, as the back key does in onKeyDown.
		case android.R.id.home: {
			setResult(RESULT_OK);
			finish();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// RESULT_OK is set on the back key's down event, before the base class handles the key.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
			setResult(RESULT_OK);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void deleteMember(String name, final String userid) {
		String titl = getString(R.string.chat_message_remove_user);
		String mess = getString(R.string.chat_message_remove_user_explanation).replace("@user",
				name);

		AlertDialog.Builder deletecuestion = DialogFactory.getInstance().getCustomCuestionDialog(
				this, titl, mess);

		deletecuestion.setNegativeButton(getString(R.string.generic_text_nevermind),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		deletecuestion.setPositiveButton(getString(R.string.generic_text_do_it),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						final Dialog d = DialogFactory.getInstance().showProgressDialog(
								ChatGroupProfileActivity.this, null);
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The kick call blocks, so it runs off the UI thread; dismissing
								// the dialog, the toast and the list rebuild go through
								// runOnUiThread.
								final boolean ok = mRosterAdapter.kickUsersFromGroup(
										mChat.getRoomId(), userid);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										d.dismiss();

										if (!ok) {
											Toast.makeText(ChatGroupProfileActivity.this,
													R.string.error_processing_request,
													Toast.LENGTH_LONG).show();
										}
										else {
											layoutMembers();
										}
									}
								});
							}
						}).start();

					}
				});

		deletecuestion.show();
	}

	private void clearHistory() {
		// Delegates the clear-conversation dialog to DialogFactory using the chat's user value.
		DialogFactory.getInstance().getDialogForClearConversation(this, mChat.getUser());
	}

	/**
	 * Leaves the group as the signed-in account, whose user id comes from AccountHelper; the
	 * dialog reuses the delete-room description text.
	 */
	private void leaveGroup() {

		String titl = getString(R.string.pop_leave_chat_room_title);
		String mess = getString(R.string.pop_delete_chat_room_desc);

		AlertDialog.Builder deletecuestion = DialogFactory.getInstance().getCustomCuestionDialog(
				this, titl, mess);

		deletecuestion.setNegativeButton(getString(R.string.generic_text_nevermind),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		deletecuestion.setPositiveButton(getString(R.string.generic_text_do_it),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						final Dialog d = DialogFactory.getInstance().showProgressDialog(
								ChatGroupProfileActivity.this, null);
						new Thread(new Runnable() {
							@Override
							public void run() {
								final boolean ok = mRosterAdapter.leaveGroup(mChat.getRoomId(),
										String.valueOf(AccountHelper.getHelper(
												ChatGroupProfileActivity.this).getAccount()
												.getUser_id()));
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										d.dismiss();

										if (!ok) {
											Toast.makeText(ChatGroupProfileActivity.this,
													R.string.error_processing_request,
													Toast.LENGTH_LONG).show();
										}
										else {
											Intent i = new Intent();
											i.putExtra("finish", true);
											setResult(RESULT_OK, i);
											finish();
										}
									}
								});
							}
						}).start();

					}
				});

		deletecuestion.show();
	}

	/**
	 * Owner-only path that deletes the whole room, with the same confirm, progress and result
	 * handling as leaveGroup.
	 */
	private void deleteGroup() {

		String titl = getString(R.string.pop_delete_chat_room_title);
		String mess = getString(R.string.pop_delete_chat_room_desc);

		AlertDialog.Builder deletecuestion = DialogFactory.getInstance().getCustomCuestionDialog(
				this, titl, mess);

		deletecuestion.setNegativeButton(getString(R.string.generic_text_nevermind),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		deletecuestion.setPositiveButton(getString(R.string.generic_text_do_it),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						final Dialog d = DialogFactory.getInstance().showProgressDialog(
								ChatGroupProfileActivity.this, null);
						new Thread(new Runnable() {
							@Override
							public void run() {
								final boolean ok = mRosterAdapter.deleteGroupChat(mChat.getRoomId());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										d.dismiss();

										if (!ok) {
											Toast.makeText(ChatGroupProfileActivity.this,
													R.string.error_processing_request,
													Toast.LENGTH_LONG).show();
										}
										else {
											Intent i = new Intent();
											i.putExtra("finish", true);
											setResult(RESULT_OK, i);
											finish();
										}
									}
								});
							}
						}).start();

					}
				});
		deletecuestion.show();

	}

	/**
	 * Asks the server for the opposite of the current mute state; on success mChat is reloaded
	 * from the database rather than flipped locally, then the button label is refreshed.
	 */
	private void setMuteGroup() {
		final Dialog d = DialogFactory.getInstance().showProgressDialog(this, null);
		MeRestConsumer rest = new MeRestConsumer(this, null);
		RestConsumerListener listener = new RestConsumerListener() {
			@Override
			public void responseSuccess(Object o) {
				d.dismiss();
				mChat = ChatsHelper.getHelper(ChatGroupProfileActivity.this).getChatbyUserid(
						groupid);
				updateMuteButton();
			}

			@Override
			public void responseError(RestUtils.RestError e) {
				// On error the progress dialog is closed if still showing, and a toast appears
				// only when the error carries a display message.
				if ((d != null) && d.isShowing())
					d.dismiss();
				if ((e != null) && (e.getDisplayMessage() != null))
					Toast.makeText(ChatGroupProfileActivity.this, e.getDisplayMessage(),
							Toast.LENGTH_SHORT).show();
			}
		};
		rest.getMutingFriend(mChat.getRoomId(), !mChat.isMuted(), listener);
	}

	/**
	 * The label names the action a tap would take: a muted group offers to turn notifications back
	 * on, an unmuted one offers to mute.
	 */
	private void updateMuteButton() {
		Button btnMute = (Button) findViewById(R.id.btn_group_detail_mute);
		if (mChat.isMuted()) {
			btnMute.setText(R.string.profile_contact_more_activate_notifications);
		}
		else {
			btnMute.setText(R.string.profile_contact_more_mute);
		}
	}

	private void editGroup() {
		Intent i = new Intent(this, ChatGroupEditProfileActivity.class);
		i.putExtra("groupid", groupid);
		// Request code 2 marks the edit screen's result in onActivityResult.
		startActivityForResult(i, 2);
	}

	private void addMembers() {
		// Adding is allowed only while the group has fewer than 100 members; at 100 or more a
		// limit dialog is shown, and with no connection a no-internet dialog is shown instead.
		if (mChat.getRoomCount() < 100) {
			if (!ConnectionDeviceUtils.getInstance().isConnected()) {
				DialogFactory.getInstance().showInformationDialog(this, R.string.app_name,
						R.string.message_no_internet);
			}
			else {
				Intent i = new Intent(this, AddContactToGroupActivity.class);
				// The picker gets the current count, the comma-separated member ids and the group
				// id, and is started with request code 1.
				i.putExtra("count", mChat.getRoomCount());
				i.putExtra("voips", mVoips);
				i.putExtra("groupid", groupid);
				startActivityForResult(i, 1);
			}
		}
		else {
			DialogFactory.getInstance().showInformationDialog(this, R.string.app_name,
					R.string.generic_text_max_users_reached);
		}

	}

	/**
	 * Shows the invite dialog for one member; on confirmation it checks the invitation allowance
	 * on a worker thread and sends a subscribe request with the user's own display name.
	 */
	private void suscribe(final String userid, final String name) {

		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no roster adapter available the request is not sent and only an error toast
				// is shown.
				if (mRosterAdapter != null) {
					dialog.dismiss();
					final Dialog dd = DialogFactory.getInstance().showProgressDialog(
							ChatGroupProfileActivity.this, null);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// When no invitations are left, the request is skipped and the limit
							// dialog is shown after the progress dialog closes.
							if (AppUtils.hasInvitationsAvailable()) {
								final boolean result = mRosterAdapter
										.subscribe(
												userid,
												AccountHelper
														.getHelper(ChatGroupProfileActivity.this)
														.getMyDisplayName());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The invitation counter is raised only after a successful
										// request; a failed one shows the connection error dialog
										// instead.
										if (result) {
											AppUtils.increaseInvitation();
										}
										else {
											DialogFactory.getInstance()
													.showXmppConnectionErrorDialog(
															ChatGroupProfileActivity.this);
										}
										dd.dismiss();
									}
								});
							}
							else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dd.dismiss();
										DialogFactory.getInstance().invitationLimitDialog(
												ChatGroupProfileActivity.this);
									}
								});
							}
						}
					}).start();
				}
				else {
					Toast.makeText(ChatGroupProfileActivity.this,
							getString(R.string.invite_friends_not_subscribe_error),
							Toast.LENGTH_LONG).show();
				}
			}
		};
		DialogFactory.getInstance()
				.showInviteFriendRequestDialog(this, name, cancel, positive);
	}
}
