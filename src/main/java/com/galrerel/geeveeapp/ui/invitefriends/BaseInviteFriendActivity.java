/*
 * Base activity for screens that send, accept or reject friend subscriptions through a roster
 * interface taken from a bound XMPP service. A subclass calls createRosterAdapter so that onStart
 * can bind. onServiceConnected then fills mRosterAdapter, and onStop unbinds. List clicks and the
 * friendRequest and friendRequestSent helpers each show a confirmation dialog. Its button runs the
 * roster call on a new thread, then returns to the UI thread to update views or show an error, and
 * it dismisses the progress dialog on every path. A successful outgoing invitation from the list
 * counts against the invitation limit and is stored as a local contact by addContact.
 */
package com.galrerel.geeveeapp.ui.invitefriends;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPRosterAdapter;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPRoster;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.AsyncContactsDisplay;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.SerialExecutor;

import java.util.Date;

public class BaseInviteFriendActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Set together with mServiceIntent only by createRosterAdapter; while it is null, onStart
	 * binds nothing and onStop unbinds nothing.
	 */
	private ServiceConnection mServiceConnection;
	private Intent mServiceIntent;
	protected XMPPRosterAdapter mRosterAdapter;
	/**
	 * Taken from the clicked list in onItemClick, then used by the positive callback after the
	 * dialog to mark and remove the clicked row.
	 */
	private FriendsAddSuscriptionAdapter adapter = null;
	/**
	 * Whether the service is bound to the activity or not
	 */
	private boolean isService;

	@Override
	protected void onStart() {
		super.onStart();
		// Binding needs createRosterAdapter to have run first, and the isService check keeps a
		// later onStart from binding again while still bound. The flag holds bindService's result,
		// so a failed bind leaves it false and the next onStart tries again.
		if (mServiceConnection != null && mServiceIntent != null && !isService)
			isService = bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbinds only after a bind that succeeded, so each bindService is paired with one
		// unbindService.
		if (mServiceConnection != null && isService) {
			unbindService(mServiceConnection);
			isService = false;
		}
	}

	/**
	 * Prepares the intent and connection but does not bind. Binding happens in the next onStart,
	 * so calling this from onCreate lets the first onStart bind.
	 */
	protected void createRosterAdapter() {
		mServiceIntent = new Intent(this, XMPPService.class);
		mServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE.ROSTER");

		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Until this runs, mRosterAdapter stays null and the dialog callbacks show a toast
				// instead of calling the service.
				mRosterAdapter = new XMPPRosterAdapter(
						IXMPPRoster.Stub.asInterface(service));
				isService = true;
			}

		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FriendInfo friendInfo = null;
		// When the list has a header view, its adapter is a HeaderViewListAdapter wrapping the
		// real one, so the real adapter is unwrapped first. In both branches the item is looked up
		// by the row id, not by position.
		if (parent.getAdapter() instanceof HeaderViewListAdapter) {
			adapter=(FriendsAddSuscriptionAdapter) ((HeaderViewListAdapter) parent.getAdapter())
					.getWrappedAdapter();
			friendInfo = adapter
					.getItem((int) id);
		} else if (parent.getAdapter() instanceof FriendsAddSuscriptionAdapter) {
			adapter=(FriendsAddSuscriptionAdapter)parent.getAdapter();

			friendInfo = adapter
					.getItem((int) id);
		}

		// A click on a row whose view lacks the adapter's ViewHolder tag, or whose item is not
		// found, does nothing.
		if (friendInfo != null && view.getTag() instanceof FriendsAddSuscriptionAdapter.ViewHolder) {
			final FriendsAddSuscriptionAdapter.ViewHolder holder = (FriendsAddSuscriptionAdapter.ViewHolder) view.getTag();
			final String userId = friendInfo.getUser_id();
			final int suscriptionStatus = friendInfo.getSubscription_status();
			// These values are copied into final locals so the anonymous listeners and worker
			// threads below can capture them. The display name comes from the row's view, not from
			// the FriendInfo.
			final FriendInfo fInfo=friendInfo;
			final String name = holder.name.getText().toString();

			// Serves only as the reject button of the approve dialog: it unsubscribes on a worker
			// thread and closes the activity on success.
			DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					final Dialog dd = DialogFactory.getInstance()
							.showProgressDialog(BaseInviteFriendActivity.this,
									null);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// If no roster adapter is connected, the result short-circuits to
							// false and is reported as a connection error.
							final boolean result = mRosterAdapter != null
									&& mRosterAdapter.unsubscribe(String.valueOf(userId));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (result) {
										finish();
									} else
										DialogFactory
												.getInstance()
												.showXmppConnectionErrorDialog(
														BaseInviteFriendActivity.this);
									dd.dismiss();
								}
							});
						}
					}).start();
				}
			};
			DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// If the roster service is not connected yet, the dialog stays open and only a
					// toast is shown.
					if (mRosterAdapter != null) {
						dialog.dismiss();
						final Dialog dd = DialogFactory.getInstance()
								.showProgressDialog(
										BaseInviteFriendActivity.this, null);
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Accepting an incoming request skips the limit check; only a new
								// outgoing invitation needs an invitation left.
								if (AppUtils.hasInvitationsAvailable()
										|| suscriptionStatus == ContactsTable.SubscriptionStatus.INCOMING) {
									// An incoming request is accepted with the row's name.
									// Otherwise a subscription is sent that carries the user's own
									// display name.
									final boolean result = suscriptionStatus == ContactsTable.SubscriptionStatus.INCOMING ? mRosterAdapter
											.accept(userId, name) : mRosterAdapter
											.subscribe(
													userId,
													AccountHelper
															.getHelper(
																	BaseInviteFriendActivity.this)
															.getMyDisplayName());
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (result) {
												// Only a new outgoing invitation is counted and
												// stored as a local contact; accepting an incoming
												// request does neither.
												if (suscriptionStatus != ContactsTable.SubscriptionStatus.INCOMING) {
													AppUtils.increaseInvitation();
													addContact(fInfo);
												}
												holder.btn
														.setImageResource(R.drawable.img_btn_added_friend);
												// The item is marked invited and then removed, so
												// the row leaves the list once the request succeeds.
												adapter
														.getItem((int) id)
														.setInvited(true);
												adapter.remove(adapter.getItem((int) id));
												adapter.notifyDataSetChanged();
											} else
												DialogFactory
														.getInstance()
														.showInternetErrorInformationDialog(
																BaseInviteFriendActivity.this);
											dd.dismiss();
										}
									});
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dd.dismiss();
											DialogFactory.getInstance()
													.invitationLimitDialog(
															BaseInviteFriendActivity.this);
										}
									});
								}
							}
						}).start();
					} else {
						Toast.makeText(
								BaseInviteFriendActivity.this,
								getString(R.string.invite_friends_not_subscribe_error),
								Toast.LENGTH_LONG).show();
						// Shown when the service is not yet connected. The connection is built only
						// if missing, and binding waits for the next onStart.
						if (mServiceConnection == null)
							createRosterAdapter();
					}
				}
			};
			// An incoming request gets the approve dialog with reject and accept buttons. Every
			// other status gets the invite dialog, whose cancel button only closes it.
			if (friendInfo.getSubscription_status() == ContactsTable.SubscriptionStatus.INCOMING)
				DialogFactory.getInstance().showApproveFriendRequestDialog(
						BaseInviteFriendActivity.this, name, negative, positive);
			else {
				 DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
				DialogFactory.getInstance().showInviteFriendRequestDialog(
						BaseInviteFriendActivity.this, name, cancel, positive);
			}
		}

	}

	/**
	 * Lets a subclass handle a request from outside the list: accept true shows the approve dialog
	 * and false the reject dialog, each with a close button. The numeric user id is sent to the
	 * roster as its decimal string.
	 */
	protected void friendRequest(boolean accept, final long userId,
			final String name) {
		DialogInterface.OnClickListener unsubscribe = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final Dialog dd = DialogFactory.getInstance()
						.showProgressDialog(BaseInviteFriendActivity.this, null);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Unlike the list's reject path, success here leaves the activity open;
						// only a failure is reported.
						final boolean result = mRosterAdapter != null
								&& mRosterAdapter.unsubscribe(String.valueOf(userId));
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!result)
									DialogFactory.getInstance()
											.showXmppConnectionErrorDialog(
													BaseInviteFriendActivity.this);
								dd.dismiss();

							}
						});
					}
				}).start();
			}
		};
		DialogInterface.OnClickListener acceptfriend = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mRosterAdapter != null) {
					dialog.dismiss();
					final Dialog dd = DialogFactory.getInstance()
							.showProgressDialog(BaseInviteFriendActivity.this,
									null);
					new Thread(new Runnable() {
						@Override
						public void run() {
							final boolean result = mRosterAdapter.accept(
									String.valueOf(userId), name);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// On success, control passes to the friendAccepted hook so a
									// subclass can refresh its own views.
									if (result)
										friendAccepted();
									else
										DialogFactory
												.getInstance()
												.showInternetErrorInformationDialog(
														BaseInviteFriendActivity.this);
									dd.dismiss();
								}
							});
						}
					}).start();
				} else {
					Toast.makeText(
							BaseInviteFriendActivity.this,
							getString(R.string.invite_friends_not_subscribe_error),
							Toast.LENGTH_LONG).show();
					if (mServiceConnection == null)
						createRosterAdapter();
				}
			}
		};
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		if (accept)
			DialogFactory.getInstance().showApproveFriendRequestDialog(this,
					name, close, acceptfriend);
		else
			DialogFactory.getInstance().showRejectFriendRequestDialog(this,
					name, close, unsubscribe);
	}

	/**
	 * Shows the invite dialog for a user outside the list. A successful subscribe counts one
	 * invitation but, unlike the list path, stores no local contact.
	 */
	protected void friendRequestSent(final long userId, final String name) {
		DialogInterface.OnClickListener subscribefriend = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mRosterAdapter != null) {
					dialog.dismiss();
					final Dialog dd = DialogFactory.getInstance()
							.showProgressDialog(BaseInviteFriendActivity.this,
									null);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The limit is checked on the worker thread. With no invitations left,
							// the progress dialog closes and the limit dialog is shown.
							if (AppUtils.hasInvitationsAvailable()) {
								final boolean result = mRosterAdapter
										.subscribe(
												String.valueOf(userId),
												AccountHelper
														.getHelper(
																BaseInviteFriendActivity.this)
														.getMyDisplayName());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (result)
											AppUtils.increaseInvitation();
										else
											DialogFactory
													.getInstance()
													.showXmppConnectionErrorDialog(
															BaseInviteFriendActivity.this);
										dd.dismiss();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dd.dismiss();
										DialogFactory.getInstance()
												.invitationLimitDialog(
														BaseInviteFriendActivity.this);
									}
								});
							}
						}
					}).start();
				} else {
					Toast.makeText(
							BaseInviteFriendActivity.this,
							getString(R.string.invite_friends_not_subscribe_error),
							Toast.LENGTH_LONG).show();
					if (mServiceConnection == null)
						createRosterAdapter();
				}
			}
		};
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		DialogFactory.getInstance().showInviteFriendRequestDialog(this, name,
				close, subscribefriend);
	}

	/**
	 * Empty hook, called on the UI thread after friendRequest's accept succeeds; subclasses
	 * override it to react.
	 */
	protected void friendAccepted() {

	}

	/**
	 * Stores the friend as a local contact with an outgoing subscription, plus a profile, only
	 * when no contact with that user id exists yet, so repeated invites add no duplicate.
	 * Long.parseLong throws NumberFormatException if the user id is not numeric.
	 */
	protected void addContact(FriendInfo fi) {
		if (fi != null) {
			Contact c = ContactsHelper.getHelper(this).getContactByUserId(
					fi.getUser_id());
			if (c == null) {
				c = new Contact();
				c.setAni(fi.getAni());
				c.setBlocked(false);
				c.setCountry(fi.getCountry());
				c.setEmail(fi.getEmail());
				// friends_since is the current time in milliseconds since the epoch.
				c.setFriends_since(new Date().getTime());
				c.setGalreRelId(fi.getGalrerel_id());
				c.setSubscriptionStatus(ContactsTable.SubscriptionStatus.OUTGOING);
				c.setUserHashId(fi.getUser_hash_id());
				c.setUserId(Long.parseLong(fi.getUser_id()));

				long id = ContactsHelper.getHelper(this).insertContact(c);
				// The row id returned by the insert is kept on the contact object.
				c.setId(id);

				ContactProfile p = new ContactProfile();
				p.setUserId(c.getUserId());
				p.setFirsName(fi.getFirst_name());
				p.setLastName(fi.getLast_name());
				p.setProfileStatus(0);

				ContactsProfileHelper.getHelper(this).insertProfile(p);

				// Puts a contacts display task at the front of the serial executor's queue, then
				// notifies observers of the incoming-contacts URI so that their lists query again.
				SerialExecutor
				.getInstance()
				.putInFronToQueue(
						new AsyncContactsDisplay(this));
				getContentResolver().notifyChange(
						Uri.withAppendedPath(
								ContactProvider.CONTENT_URI_CONTACTS,
								"contactsincominglist"), null);

			}
		}
	}

}
