/*
 * Lets the user send, accept, resend or cancel friend requests through a bound XMPP roster
 * service, and invite people by SMS or email through a REST call. Subclasses call
 * createRosterAdapter to build the service intent and connection, onStart binds when no adapter
 * exists yet, and the connection's callback fills mRosterAdapter. Each action shows a confirmation
 * dialog from DialogFactory, and the confirm listener runs the roster call on a new thread, then
 * posts the result to the UI thread. There it closes the progress dialog and adjusts the
 * invitation counter in AppUtils. If the adapter isn't connected yet, a toast shows and
 * createRosterAdapter is called instead, which only prepares the binding for the next onStart.
 */
package com.galrerel.geeveeapp.ui.addfriends.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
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
import com.galrerel.geeveeapp.ui.invitefriends.FriendsAddSuscriptionAdapter;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.AsyncContactsDisplay;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.SerialExecutor;

import java.util.Date;

import org.json.JSONArray;

public class BaseAddFriendsFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Request code for startActivityForResult when the SMS composer opens after the server accepts
	 * phone invitations.
	 */
	private static final int SMS_REQUEST_CODE = 1000;
	/**
	 * Set only in onServiceConnected; while it is null, every roster action falls back to the
	 * toast and createRosterAdapter.
	 */
	protected XMPPRosterAdapter mRosterAdapter = null;
	protected Intent mServiceIntent = null;
	protected ServiceConnection mServiceConnection;
	/**
	 * Set true in onServiceConnected and false in onServiceDisconnected; onStop unbinds only while
	 * it is true.
	 */
	protected boolean isService;
	/**
	 * Adapter of the list last clicked, kept so the confirm callback can mark and remove the
	 * chosen row later.
	 */
	private FriendsAddSuscriptionAdapter adapter = null;

	/**
	 * Binds only after createRosterAdapter has built both the intent and the connection, and only
	 * while no roster adapter exists, so a fragment already holding one does not bind again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (mServiceConnection != null && mServiceIntent != null && mRosterAdapter == null)
			getActivity().bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * unbindService throws IllegalArgumentException for a connection that isn't registered; that
	 * case is caught and logged instead of crashing the fragment.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			if (mServiceConnection != null && isService)
				getActivity().unbindService(mServiceConnection);
		} catch (IllegalArgumentException ex) {
			Logger.e(BaseAddFriendsFragment.class.getSimpleName(), "Service wasn't bound!");
		}
	}

	/**
	 * The mServiceIntent null check builds the intent and connection once, so repeated calls from
	 * the not-connected branches keep the same connection object that onStart bound. Binding
	 * itself happens in onStart, not here.
	 */
	protected void createRosterAdapter() {
		if (mServiceIntent == null) {
			mServiceIntent = new Intent(getActivity(), XMPPService.class);
			mServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE.ROSTER");

			mServiceConnection = new ServiceConnection() {
				public void onServiceDisconnected(ComponentName name) {
					isService = false;
				}

				public void onServiceConnected(ComponentName name, IBinder service) {
					// Wraps the binder returned by IXMPPRoster.Stub.asInterface; the roster calls
					// in this class run on background threads.
					mRosterAdapter = new XMPPRosterAdapter(IXMPPRoster.Stub.asInterface(service));
					isService = true;
				}
			};
		}
	}

	/**
	 * Finds the FriendInfo for the clicked row, then shows an approve/reject dialog for incoming
	 * requests or an invite dialog for users who are not friends yet. Rows with id -1 are ignored,
	 * which is the id HeaderViewListAdapter reports for header and footer views.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (id != -1) {
			FriendInfo friendInfo = null;
			// A ListView with header or footer views wraps its adapter in HeaderViewListAdapter,
			// so the real adapter is unwrapped first. In both branches the row id, cast to int, is
			// the item index.
			if (parent.getAdapter() instanceof HeaderViewListAdapter) {
				adapter = (FriendsAddSuscriptionAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter();
				friendInfo = adapter.getItem((int) id);
			} else if (parent.getAdapter() instanceof FriendsAddSuscriptionAdapter) {
				adapter = (FriendsAddSuscriptionAdapter) parent.getAdapter();
				friendInfo = adapter.getItem((int) id);
			}
			// The row's tag must be the adapter's ViewHolder, because the display name and the
			// button image both come from it.
			if (friendInfo != null && view.getTag() instanceof FriendsAddSuscriptionAdapter.ViewHolder) {
				final FriendsAddSuscriptionAdapter.ViewHolder holder = (FriendsAddSuscriptionAdapter.ViewHolder) view.getTag();
				final String userId = friendInfo.getUser_id();
				final int suscriptionStatus = friendInfo.getSubscription_status();
				final FriendInfo fInfo = friendInfo;
				// The name shown in the dialogs and sent with accept is read from the row's text,
				// not from FriendInfo.
				final String name = holder.name.getText().toString();
				
				
				// Used as the reject button of the incoming-request dialog: it unsubscribes the
				// user, finishes the hosting activity on success, and shows a connection error
				// dialog on failure.
				DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						if (mRosterAdapter == null) {
							Toast.makeText(getActivity(), getString(R.string.invite_friends_not_subscribe_error), Toast.LENGTH_LONG).show();
							createRosterAdapter();
							return;
						}
						final Dialog dd = DialogFactory.getInstance().showProgressDialog(getActivity(), null);

						new Thread(new Runnable() {
							
							@Override
							public void run() {
								final boolean result = mRosterAdapter.unsubscribe(String.valueOf(userId));
								// The fragment may have detached while the roster call ran;
								// getActivity then returns null and the UI update is skipped.
								final Activity activity = getActivity();
								if (activity == null)
									return;
								activity.runOnUiThread(new Runnable() {
									public void run() {
										dd.dismiss();
										if(result){
											activity.finish();
										}else{
											DialogFactory.getInstance().showXmppConnectionErrorDialog(activity);
										}
									}
								});
							}
						}).start();
					}
				};
				
				// Accepts an incoming request or sends a new subscription. A new subscription
				// needs a free invitation from AppUtils, and accepting an incoming request does
				// not.
				DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mRosterAdapter != null) {
							dialog.dismiss();

							final Dialog dd = DialogFactory.getInstance().showProgressDialog(getActivity(), null);
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									// The invitation-limit check runs on the background thread,
									// and incoming requests bypass it.
									if (!AppUtils.hasInvitationsAvailable() &&
											suscriptionStatus != ContactsTable.SubscriptionStatus.INCOMING) {
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												dd.dismiss();
												DialogFactory.getInstance().invitationLimitDialog(getActivity());
											}
										});
									} else {
										
										final boolean result;
										// An INCOMING status means the other user already sent a
										// request, so accept is called with the row's name.
										// Otherwise a subscription is sent that carries this
										// account's display name.
										if (suscriptionStatus == ContactsTable.SubscriptionStatus.INCOMING) {
											// this friend has invite me
											result = mRosterAdapter.accept(userId, name);
										} else {
											result = mRosterAdapter.subscribe(userId, AccountHelper.getHelper(getActivity()).getMyDisplayName());
										}

										final Activity activity = getActivity();
										if (activity == null)
											return;
										activity.runOnUiThread(new Runnable() {
											public void run() {
												if (result) {
													// Only outgoing invites consume an invitation and
													// create a local contact through addContact.
													if (suscriptionStatus != ContactsTable.SubscriptionStatus.INCOMING) {
														AppUtils.increaseInvitation();
														// this is a new
														// contact
														addContact(fInfo);
													}
													holder.btn.setImageResource(R.drawable.img_btn_added_friend);
													// The row is marked invited and then removed from
													// the adapter, so it leaves the list after
													// notifyDataSetChanged. The id captured from
													// onItemClick indexes the same adapter that was
													// stored in the field.
													adapter.getItem((int) id).setInvited(true);
													adapter.remove(adapter.getItem((int) id));
													adapter.notifyDataSetChanged();
												} else {
													DialogFactory.getInstance().showXmppConnectionErrorDialog(activity);
												}
												dd.dismiss();
											}
										});
									}
								}
							}).start();

						} else {
							Toast.makeText(getActivity(), getString(R.string.invite_friends_not_subscribe_error), Toast.LENGTH_LONG).show();
							createRosterAdapter();
						}
					}
				};
				// An INCOMING status gets the approve dialog with the reject and confirm
				// listeners. Any other status gets the invite dialog with a plain cancel, and
				// users who are already friends get no dialog.
				if (friendInfo.getSubscription_status() == ContactsTable.SubscriptionStatus.INCOMING) {
					DialogFactory.getInstance().showApproveFriendRequestDialog(getActivity(), name, negative, positive);
				} else {
					DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					};
					if (!friendInfo.isFriend())
						DialogFactory.getInstance().showInviteFriendRequestDialog(getActivity(), name, cancel, positive);
				}
			}
		}
	}

	/**
	 * Shows the approve dialog when accept is true and the reject dialog otherwise. The confirmed
	 * action runs accept or unsubscribe on a new thread and shows a connection error dialog only
	 * on failure. Unlike onItemClick, it leaves the list and the invitation count unchanged.
	 */
	protected void acceptOrRemoveSubscription(boolean accept, final long userId, final String name) {
		DialogInterface.OnClickListener unsubscribe = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Unsubscribe
				if (mRosterAdapter != null) {
					dialog.dismiss();
					final Dialog dd = DialogFactory.getInstance().showProgressDialog(getActivity(), null);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							final boolean result = mRosterAdapter.unsubscribe(String.valueOf(userId));
							final Activity activity = getActivity();
							if (activity == null)
								return;
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (!result) {
										DialogFactory.getInstance().showXmppConnectionErrorDialog(activity);
									}
									dd.dismiss();
								}
							});
						}
					}).start();

				} else {
					Toast.makeText(getActivity(), getString(R.string.invite_friends_not_subscribe_error), Toast.LENGTH_LONG).show();
					createRosterAdapter();
				}
			}
		};
		DialogInterface.OnClickListener acceptfriend = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Accept
				if (mRosterAdapter != null) {
					dialog.dismiss();
					final Dialog dd = DialogFactory.getInstance().showProgressDialog(getActivity(), null);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// The long userId is turned into the string form that the roster
							// adapter methods take.
							final boolean result = mRosterAdapter.accept(String.valueOf(userId), name);
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										if (!result) {
											DialogFactory.getInstance().showXmppConnectionErrorDialog(getActivity());
										}
										dd.dismiss();
									}
								});
							}
						}
					}).start();
				} else {
					Toast.makeText(getActivity(), getString(R.string.invite_friends_not_subscribe_error), Toast.LENGTH_LONG).show();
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

		if (accept) {
			DialogFactory.getInstance().showApproveFriendRequestDialog(getActivity(), name, close, acceptfriend);
		} else {
			DialogFactory.getInstance().showRejectFriendRequestDialog(getActivity(), name, close, unsubscribe);
		}
	}

	/**
	 * A userId of 0 goes to resendInvitation, which works from the local row id and the contact's
	 * phones or emails instead of the roster. For any other userId, resend true offers to
	 * subscribe again and false offers to cancel the pending request.
	 */
	protected void friendRequestSent(final long id, final long userId, final String name, boolean resend) {
		if(userId==0){
			resendInvitation(id, name, resend);
		} else {
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		if (resend) {
			DialogInterface.OnClickListener subscribefriend = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Subscribe
					if (mRosterAdapter != null) {
						dialog.dismiss();
						final Dialog dd = DialogFactory.getInstance().showProgressDialog(getActivity(), null);
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								// The contact is loaded from the local database on the background
								// thread to read its current subscription status; when no contact
								// is found, only the progress dialog is closed.
								final Contact contact = ContactsHelper.getHelper(getActivity()).getContactByUserId(String.valueOf(userId));
								
								if(contact!=null){
								// A contact already in OUTGOING status is resent without the limit
								// check and without counting a new invitation, while any other
								// status needs one and uses it up. Example: OUTGOING with no
								// invitations left still subscribes, but NONE with none left gets
								// the limit dialog.
								if (!AppUtils.hasInvitationsAvailable() && contact.getSubscriptionStatus() != ContactsTable.SubscriptionStatus.OUTGOING) {
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											dd.dismiss();
											DialogFactory.getInstance().invitationLimitDialog(getActivity());
										}
									});
								} else {
									final boolean result = mRosterAdapter.subscribe(String.valueOf(userId), AccountHelper.getHelper(getActivity()).getMyDisplayName());
									final Activity activity = getActivity();
									if (activity == null)
										return;
									activity.runOnUiThread(new Runnable() {
										public void run() {
											if (result) {
												if (contact.getSubscriptionStatus() != ContactsTable.SubscriptionStatus.OUTGOING) {
													AppUtils.increaseInvitation();
												}
											} else {
												DialogFactory.getInstance().showXmppConnectionErrorDialog(activity);
											}
											dd.dismiss();
										}
									});
								}
								} else if(dd.isShowing()){
									dd.dismiss();
								}
							}
						}).start();
					} else {
						Toast.makeText(getActivity(), getString(R.string.invite_friends_not_subscribe_error), Toast.LENGTH_LONG).show();
						createRosterAdapter();
					}
				}

			};
			DialogFactory.getInstance().showResendFriendRequestDialog(getActivity(), name, close, subscribefriend);
		} else {
			// Cancelling a pending request unsubscribes on the server and, on success, returns the
			// invitation through decreaseInvitation.
			DialogInterface.OnClickListener unsubscribe = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mRosterAdapter == null) {
						Toast.makeText(getActivity(), getString(R.string.invite_friends_not_subscribe_error), Toast.LENGTH_LONG).show();
						createRosterAdapter();
						return;
					}
					dialog.dismiss();
					final Dialog dd = DialogFactory.getInstance().showProgressDialog(getActivity(), null);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							final boolean result = mRosterAdapter.unsubscribe(String.valueOf(userId));
							final Activity activity = getActivity();
							if (activity == null)
								return;
							activity.runOnUiThread(new Runnable() {
								public void run() {
									
									if (result) {
										AppUtils.decreaseInvitation();
									} else {
										DialogFactory.getInstance().showXmppConnectionErrorDialog(activity);
									}
									dd.dismiss();
								}
							});
						}
					}).start();
				}
			};
			DialogFactory.getInstance().showCancelInviteFriendDialog(getActivity(), name, close, unsubscribe);
		}
	}
	}

	/**
	 * Handles contacts identified only by the local row id. Resend sends SMS or email invitations
	 * again. Cancel sets the local subscription_status back to NONE and frees an invitation,
	 * without any server call.
	 */
	private void resendInvitation(final long id, final String name, boolean resend) {
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		if (resend) {
			DialogInterface.OnClickListener resendInvitation = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//invite
					resendInvitedSmsOrMail(id);
					
				}
			};
			DialogFactory.getInstance().showResendFriendRequestDialog(getActivity(), name, close, resendInvitation);
		} else {
			DialogInterface.OnClickListener cancelInvitation = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					//cancel invitation
					String iduser=String.valueOf(id);
					ContentValues values = new ContentValues();
					values.put("subscription_status", ContactsTable.SubscriptionStatus.NONE);
					// The update goes through the content provider and matches _id against the
					// local row id passed in.
					getActivity().getContentResolver().update(ContactProvider.CONTENT_URI_CONTACTS, values, "_id=?", new String[]{iduser});
					AppUtils.decreaseInvitation();
				}
			};
			DialogFactory.getInstance().showCancelInviteFriendDialog(getActivity(), name, close, cancelInvitation);
		}
	}

	/**
	 * Phones take priority: if the contact has any phone rows, only SMS invitations are sent, and
	 * the email query runs only when there are no phone rows. The queries are the same as in
	 * getContactPhones and getContactMail.
	 */
	protected void resendInvitedSmsOrMail(long id) {
		String table = "contacts INNER JOIN phones ON contacts._id=phones.user_id";
		String[] projection = { "number_parsed", "number" };
		String where = "contacts._id=" + id + " AND 1=1";
		Cursor c = ContactsHelper.getHelper(getActivity()).query(table, projection, where, null, null);
		JSONArray _phonesArray = new JSONArray();
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			String smsphones = "";
			do {
				String number = c.getString(0);
				// The raw number is used when the parsed form is empty or a single character.
				// Example: number_parsed "" with number "555 1234" gives "555 1234".
				if (TextUtils.isEmpty(number) || number.length() < 2) {
					number = c.getString(1);
				}
				// Numbers are joined with ';' for the smsto URI, so two numbers a and b give
				// "a;b;". The JSON array holds the same numbers for the server.
				smsphones += number;
				smsphones += ";";
				_phonesArray.put(number);
			} while (c.moveToNext());
			c.close();
			JSONArray _emailArray = new JSONArray();
			if (smsphones != null && smsphones.length() > 0) {
				inviteUsersWithPhone(smsphones, _phonesArray, _emailArray);
			}

		} else {
			String table2 = "contacts INNER JOIN emails ON contacts._id=emails.user_id";
			String[] projection2 = { "emails.email" };
			String where2 = "contacts._id=" + id + " AND 1=1 ";
			Cursor c2 = ContactsHelper.getHelper(getActivity()).query(table2, projection2, where2, null, null);
			JSONArray _emailArray = new JSONArray();
			// With no email rows, inviteUsersWithEmail is still called, with an empty array.
			if (c2.moveToFirst()) {
				do {
					_emailArray.put(c2.getString(0));
				} while (c2.moveToNext());
			}
			c2.close();
			inviteUsersWithEmail(_emailArray);
		}

	}

	/**
	 * Sends phones to server so server will send them invitations. Opens sms activity on success.
	 * 
	 * @param phones
	 */
	private void inviteUsersWithPhone(String phones, JSONArray array, JSONArray emailArray) {
		// The server call comes first, and only its success opens the SMS composer, addressed to
		// all the numbers and prefilled with the template.
		showProgress();

		String template = getString(R.string.registration_invitefriends_smstext);
		// "@username" in the template is replaced with this account's GalreRel id.
		template = template.replace("@username", AccountHelper.getHelper(getActivity()).getAccount().getGalrerel_id());

		// ACTION_SENDTO with an smsto: URI opens an SMS app with the recipients filled in, and the
		// sms_body extra supplies the message text.
		final Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phones));
		smsIntent.putExtra("sms_body", template);

		
		RegistrationRestConsumer regConsumer = new RegistrationRestConsumer(getActivity(), new RestConsumerListener() {

			@Override
			public void responseSuccess(Object data) {
				hideProgress();
				startActivityForResult(smsIntent, SMS_REQUEST_CODE);
			}

			@Override
			public void responseError(RestUtils.RestError error) {
				hideProgress();
				showError();
			}
		});

		// The numbers are sent with "sms" as the invitation type; the listener then closes the
		// progress dialog and either opens SMS or shows the error.
		regConsumer.sendInvitations(array, "sms");

	}

	
	/**
	 * Sends the email addresses with "email" as the invitation type. Success only closes the
	 * progress dialog; nothing else opens.
	 */
	private void inviteUsersWithEmail(JSONArray array) {
		showProgress();
		
		RegistrationRestConsumer regConsumer = new RegistrationRestConsumer(getActivity(), new RestConsumerListener() {

			@Override
			public void responseSuccess(Object data) {
				hideProgress();

			}

			@Override
			public void responseError(RestUtils.RestError error) {
				hideProgress();
				showError();

			}
		});

		regConsumer.sendInvitations(array, "email");

	}
	/**
	 * Shared by showProgress and hideProgress. Each showProgress replaces the reference with a new
	 * dialog, so hideProgress closes the most recent one.
	 */
	private ProgressDialog progressDialog;

	private void showProgress() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(R.string.invite_friends_sending_invites);
		progressDialog.setMessage(getString(R.string.invite_friends_processing));
		progressDialog.show();
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Posts the dialog through runOnUiThread, so it is shown on the UI thread whichever thread
	 * calls showError.
	 */
	private void showError() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// show error
				DialogFactory.getInstance().showXmppConnectionErrorDialog(getActivity());
			}
		});
	}
	
	/**
	 * A simpler invite flow: it needs a free invitation before subscribing, with no exception for
	 * OUTGOING status, and counts one invitation on success.
	 */
	protected void friendRequestSent(final long userId, final String name) {
		DialogInterface.OnClickListener subscribefriend = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Subscribe
				if (mRosterAdapter != null) {
					dialog.dismiss();
					final Dialog dd = DialogFactory.getInstance().showProgressDialog(getActivity(), null);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							if (AppUtils.hasInvitationsAvailable()) {
								final boolean result = mRosterAdapter.subscribe(String.valueOf(userId), AccountHelper.getHelper(getActivity()).getMyDisplayName());
								final Activity activity = getActivity();
								if (activity == null)
									return;
								activity.runOnUiThread(new Runnable() {
									public void run() {

										if (result) {
											AppUtils.increaseInvitation();
										} else {
											DialogFactory.getInstance().showXmppConnectionErrorDialog(activity);
										}
										dd.dismiss();
									}
								});

							} else {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										dd.dismiss();
										DialogFactory.getInstance().invitationLimitDialog(getActivity());
									}
								});
							}
						}
					}).start();
				} else {
					Toast.makeText(getActivity(), getString(R.string.invite_friends_not_subscribe_error), Toast.LENGTH_LONG).show();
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

		DialogFactory.getInstance().showInviteFriendRequestDialog(getActivity(), name, close, subscribefriend);
	}
	
	/**
	 * Creates a local contact and profile only when no contact exists for the user id, with status
	 * OUTGOING and friends_since set to now. An existing contact is left unchanged.
	 */
	protected void addContact(FriendInfo fi) {
		if (fi != null) {
			Contact c = ContactsHelper.getHelper(getActivity()).getContactByUserId(fi.getUser_id());
			if (c == null) {
				c = new Contact();
				c.setAni(fi.getAni());
				c.setBlocked(false);
				c.setCountry(fi.getCountry());
				c.setEmail(fi.getEmail());
				c.setFriends_since((new Date()).getTime());
				c.setGalreRelId(fi.getGalrerel_id());
				c.setSubscriptionStatus(ContactsTable.SubscriptionStatus.OUTGOING);
				c.setUserHashId(fi.getUser_hash_id());
				// Long.parseLong throws NumberFormatException if the user id string is not
				// numeric.
				c.setUserId(Long.parseLong(fi.getUser_id()));

				// The insert returns the new row id, which is stored on the contact; the profile
				// is keyed by user id instead.
				long id = ContactsHelper.getHelper(getActivity()).insertContact(c);
				c.setId(id);

				ContactProfile p = new ContactProfile();
				p.setUserId(c.getUserId());

				p.setFirsName(fi.getFirst_name());
				p.setLastName(fi.getLast_name());
				p.setProfileStatus(0);

				ContactsProfileHelper.getHelper(getActivity()).insertProfile(p);
				
				// Puts a contacts display refresh at the front of the serial executor's queue and
				// notifies observers of the incoming-list URI so those lists reload.
				SerialExecutor.getInstance().putInFronToQueue(new AsyncContactsDisplay(getActivity()));
				getActivity().getContentResolver().notifyChange(
						Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsincominglist"), null);
			}
		}
	}

	

	/**
	 * The same phone-to-SMS flow as the first branch of resendInvitedSmsOrMail, but with no email
	 * fallback when the contact has no phones.
	 */
	protected void inviteBySms(long id){
		Cursor c = getContactPhones(id);
		JSONArray _phonesArray = new JSONArray();
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			String smsphones = "";
			do {
				String number = c.getString(0);
				if (TextUtils.isEmpty(number) || number.length() < 2) {
					number = c.getString(1);
				}
				smsphones += number;
				smsphones += ";";
				_phonesArray.put(number);

			} while (c.moveToNext());
			c.close();
			JSONArray _emailArray = new JSONArray();
			if (smsphones != null && smsphones.length() > 0) {
				inviteUsersWithPhone(smsphones, _phonesArray, _emailArray);
			}
		}
	}
	
	/**
	 * Sends all of the contact's email rows as invitations; an empty result still sends an empty
	 * array.
	 */
	protected void inviteByEmail(long id){
		Cursor c2 = getContactMail(id);
		JSONArray _emailArray = new JSONArray();
		if (c2.moveToFirst()) {
			do {
				_emailArray.put(c2.getString(0));
			} while (c2.moveToNext());
		}
		c2.close();
		inviteUsersWithEmail(_emailArray);
	}

	
	/**
	 * Joins contacts to phones on the local row id, with column 0 as number_parsed and column 1 as
	 * number. The caller owns and closes the cursor.
	 */
	protected Cursor getContactPhones(long id){
		String table = "contacts INNER JOIN phones ON contacts._id=phones.user_id";
		String[] projection = { "number_parsed", "number" };
		String where = "contacts._id=" + id + " AND 1=1";
		Cursor c = ContactsHelper.getHelper(getActivity()).query(table, projection, where, null, null);
		
		return c;
		
	}
	
	/**
	 * Joins contacts to emails on the local row id, with column 0 as the address. The caller
	 * closes the cursor.
	 */
	protected Cursor getContactMail(long id){
		String table2 = "contacts INNER JOIN emails ON contacts._id=emails.user_id";
		String[] projection2 = { "emails.email" };
		String where2 = "contacts._id=" + id + " AND 1=1 ";
		Cursor c2 = ContactsHelper.getHelper(getActivity()).query(table2, projection2, where2, null, null);
		return c2;
		
	}
	
	/**
	 * Hides the soft keyboard using the window token of the activity's focused view.
	 */
	protected void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) activity.getSystemService(
	            Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(
	        activity.getCurrentFocus().getWindowToken(), 0);
	}
}
