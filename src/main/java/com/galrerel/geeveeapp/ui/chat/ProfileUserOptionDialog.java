/*
 * Builds and shows a popup menu for one contact in a chat room, with buttons that toggle the
 * contact's favorite flag in the local contacts database, clear its chat history, toggle muting
 * through a REST call, unfriend it through the XMPP roster service and toggle blocking.
 * showDialogMenu must run first, because it sets the activity and loads the contact that the other
 * methods read. The popup's overridden show binds the roster service through createRosterAdapter
 * and start, and its dismiss unbinds it through stop. mRosterAdapter is reset to null on each show
 * and is set only once the binder connects.
 */
package com.galrerel.geeveeapp.ui.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPRosterAdapter;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPRoster;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;

public class ProfileUserOptionDialog {

    /**
     * Full contact record, loaded by _id in showDialogMenu and reloaded after a block or a
     * successful mute so the flags match what is stored; favoriteContact updates it in place
     * instead.
     */
    private Contact mContact;
    /**
     * User id of the contact passed to showDialogMenu, turned into a string whenever the contact
     * is reloaded.
     */
    private long _id;
    /**
     * Set only in showDialogMenu, so createRosterAdapter, getString, getResources and the progress
     * helpers fail if they are called before it.
     */
    private ChatRoomActivity context;

    /**
     * Stays null until onServiceConnected runs, so every user checks it before calling.
     */
    protected XMPPRosterAdapter mRosterAdapter;
    private Intent mServiceIntent;
    private ServiceConnection mServiceConnection;

    /**
     * Only prepares the roster intent and the connection; start does the binding. Clearing the
     * adapter first means the adapter from an earlier bind is not used before the new connection
     * arrives.
     */
    protected void createRosterAdapter() {
        mRosterAdapter = null;
        mServiceIntent = new Intent(context, XMPPService.class);
        mServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE.ROSTER");

        mServiceConnection = new ServiceConnection() {

            public void onServiceDisconnected(ComponentName name) {}

            public void onServiceConnected(ComponentName name, IBinder service) {
                mRosterAdapter = new XMPPRosterAdapter(IXMPPRoster.Stub.asInterface(service));
            }
        };
    }

    /**
     * Does nothing until createRosterAdapter has built the intent and connection; BIND_AUTO_CREATE
     * starts the service if it is not already running.
     */
    public void start() {
        if (mServiceConnection != null && mServiceIntent != null) {
            context.bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinding a connection that is not currently bound, for example when dismiss runs a second
     * time, throws IllegalArgumentException; it is caught here and logged.
     */
    public void stop() {
        try {
            if (mServiceConnection != null) {
                context.unbindService(mServiceConnection);
            }
        } catch (IllegalArgumentException e) {
            Logger.e(ProfileUserOptionDialog.class.getSimpleName(), "Service wasn't bound!");
        }
    }

    public void showDialogMenu(final ChatRoomActivity context, Contact contactdata) {
        this.context = context;
        _id = contactdata.getUserId();
        // The result is dereferenced below without a null check, so the contact must already exist
        // in the database.
        mContact = ContactsHelper.getHelper(context).getFullContactByUserId(String.valueOf(_id));
        // Overriding show and dismiss ties the service binding to the popup's visibility, so every
        // button path that closes the popup also unbinds.
        final Dialog d = new Dialog(context) {
            @Override
            public void show() {
                createRosterAdapter();
                start();
                super.show();
            }

            @Override
            public void dismiss() {
                stop();
                super.dismiss();
            }
        };
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features once content has been added.
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.pop_contact_profile_galrerel_friend_more);

        d.findViewById(R.id.pop_contact_profile_more_btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                d.dismiss();
            }
        });

        final Button btnAdd = (Button) d.findViewById(R.id.pop_contact_profile_galrerel_friend_more_add_btn);
        // Label and icon follow the current flag: a starred contact gets the remove-favorite text
        // with the unselected icon, an unstarred one the add text with the selected icon.
        if (mContact.isStarred()) {
            btnAdd.setText(R.string.profile_contact_more_delete_favorite);
            btnAdd.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ico_favorite_user_profile_unselected), null, null, null);
        } else {
            btnAdd.setText(R.string.profile_contact_add_to_favorite);
            btnAdd.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ico_favorite_user_profile), null, null, null);
        }
        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The label is not updated here because the popup closes at once; the next
                // showDialogMenu rebuilds it from the stored flag.
                favoriteContact();
                d.dismiss();
            }
        });

        Button btnClearHistory = (Button) d.findViewById(R.id.pop_contact_profile_galrerel_friend_more_clear_btn);
        btnClearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // create message
                AlertDialog.Builder confirmDelete = DialogFactory.getInstance()
                        .getCustomCuestionDialog(context, getString(R.string.chat_details_delete_chat_room),
                                getString(R.string.chat_details_delete_chat_room_explanation));
                confirmDelete.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The history is deleted only after OK; the application context is used
                        // for the deletion. Cancel closes the confirmation but leaves the menu
                        // open.
                        ChatUtils.deleteChatContentForUser(context.getApplicationContext(), String.valueOf(mContact.getUserId()));
                        d.dismiss();
                    }
                });

                confirmDelete.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                confirmDelete.show();
            }
        });

        // The layout supplies the default text; it is replaced only when the contact is already
        // muted.
        final Button btnMuted = (Button) d.findViewById(R.id.pop_contact_profile_galrerel_friend_more_mute_btn);
        if (mContact.isMuted()) {
            btnMuted.setText(getString(R.string.profile_contact_more_activate_notifications));
        }
        btnMuted.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // For example, for a contact named Ana the title reads as the mute string, a
                // space, "Ana" and "?"; a muted contact gets the unmute title and description
                // instead.
                String title = getString(R.string.generic_text_mute) + " " + mContact.getProfile().getDisplayName() + "?";
                String desc = getString(R.string.chat_details_mute_explanation);

                if (mContact.isMuted()) {
                    title = getString(R.string.generic_text_unmute) + " " + mContact.getProfile().getDisplayName() + "?";
                    desc = getString(R.string.chat_details_unmute_explanation);
                }

                // create message
                AlertDialog.Builder dialogmute = DialogFactory.getInstance()
                        .getCustomCuestionDialog(context, title, desc);

                dialogmute.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The label flips before the request completes, so a muted contact shows
                        // the mute label at once; responseSuccess later sets it again from the
                        // reloaded record.
                        if (mContact.isMuted()) {
                            btnMuted.setText(getString(R.string.profile_contact_more_mute));
                        } else {
                            btnMuted.setText(getString(R.string.profile_contact_more_activate_notifications));
                        }
                        // The menu is passed along so the REST listener can find the mute button
                        // and close the menu when the response arrives.
                        muteContact(d);
                    }
                });

                dialogmute.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogmute.show();
            }
        });
        Button btnUnfriend = (Button) d.findViewById(R.id.pop_contact_profile_galrerel_friend_more_unfriend_btn);
        btnUnfriend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The menu stays open, and the roster service stays bound, until the confirmation
                // is answered and the unsubscribe below has finished.
                String titl = getString(R.string.pop_unfriend_user_title);
                String mess = getString(R.string.pop_unfriend_user_desc);

                AlertDialog.Builder unfriendcuestion = DialogFactory.getInstance()
                        .getCustomCuestionDialog(context, titl, mess);

                unfriendcuestion.setNegativeButton(getString(R.string.generic_text_nevermind), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Answering "nevermind" closes the menu as well as the confirmation.
                        dialog.cancel();
                        d.dismiss();
                    }
                });
                unfriendcuestion.setPositiveButton(getString(R.string.generic_text_do_it), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The progress dialog is shown on the UI thread while the unsubscribe call
                        // runs on a separate thread.
                        final Dialog dd = DialogFactory.getInstance().showProgressDialog(context, null);
                        new Thread(new Runnable() {
                            public void run() {
                                // The field is read once into a local, so the null check and the
                                // call use the same adapter even if the connection callback
                                // replaces it meanwhile; with no adapter the result is false.
                                final XMPPRosterAdapter adapter = mRosterAdapter;
                                final boolean result = adapter != null && adapter.unsubscribe(String.valueOf(mContact.getUserId()));

                                context.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (result) {
                                            // Success closes the chat room activity; failure,
                                            // including a service that never connected, shows the
                                            // XMPP connection error dialog.
                                            context.finish();
                                        } else {
                                            DialogFactory.getInstance().showXmppConnectionErrorDialog(context);
                                        }
                                        // Both outcomes close the progress dialog and the menu,
                                        // and closing the menu unbinds the roster service.
                                        dd.dismiss();
                                        d.dismiss();

                                    }
                                });
                            }
                        }).start();
                    }
                });
                unfriendcuestion.show();
            }
        });

        Button btnBlock = (Button) d.findViewById(R.id.pop_contact_profile_galrerel_friend_more_block_btn);

        if (mContact.isBlocked()) {
            btnBlock.setText(getString(R.string.profile_contact_more_unblock));
        }

        btnBlock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // create message
                AlertDialog.Builder dialogblock = DialogFactory.getInstance()
                        .getCustomCuestionDialog(context, mContact.isBlocked() ? getString(R.string.chat_unblock_explanation_title) : getString(R.string.chat_block_explanation_title),
                                mContact.isBlocked() ? getString(R.string.chat_unblock_explanation_desc) : getString(R.string.chat_block_explanation_desc));
                dialogblock.setPositiveButton(R.string.generic_text_do_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final Dialog dd = DialogFactory.getInstance().showProgressDialog(context, null);
                        // The negated flag is sent, so a blocked contact is unblocked and vice
                        // versa; this runs synchronously on the UI thread, and without a connected
                        // adapter only the error dialog is shown.
                        if (mRosterAdapter != null) {
                            mRosterAdapter.blockContact(String.valueOf(mContact.getUserId()), !mContact.isBlocked());
                        } else {
                            DialogFactory.getInstance().showXmppConnectionErrorDialog(context);
                        }
                        // The record is reloaded so mContact carries the stored block flag, then
                        // the activity refreshes its view of the contact's status.
                        mContact = ContactsHelper.getHelper(context).getFullContactByUserId(String.valueOf(_id));
                        if (context != null) {
                            context.refreshContactStatus();
                        }
                        dd.dismiss();
                        d.dismiss();
                    }
                });
                dialogblock.setNegativeButton(R.string.generic_text_nevermind, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        d.dismiss();
                    }
                });
                dialogblock.show();
                // The menu stays open, and the roster service stays bound, until the confirmation
                // is answered.
            }
        });

        // A new progress dialog is made on each showDialogMenu; only the mute path shows it, and
        // it can be cancelled with back.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.progress_proccessing));
        progressDialog.setCancelable(true);

        d.show();
    }

    private Resources getResources()
    {
        return context.getResources();
    }

    private String getString(int resID)
    {
        return context.getString(resID);
    }

    /**
     * Shows the progress dialog, then asks the REST consumer to set the opposite of the current
     * mute state; both callbacks hide the progress dialog and close the menu if it is still
     * showing.
     */
    private void muteContact(final Dialog d) {
        showProgressDialog();
        MeRestConsumer rest = new MeRestConsumer(context, null);
        RestConsumerListener listener = new RestConsumerListener() {

            @Override
            public void responseSuccess(Object obj) {
                // Reloading takes the stored mute flag, which then decides the final label: muted
                // shows the activate-notifications text, unmuted the mute text.
                mContact = ContactsHelper.getHelper(context).getFullContactByUserId(String.valueOf(_id));
                Button btnMuted = (Button) d.findViewById(R.id.pop_contact_profile_galrerel_friend_more_mute_btn);
                if (mContact.isMuted()) {
                    btnMuted.setText(getString(R.string.profile_contact_more_activate_notifications));
                } else {
                    btnMuted.setText(getString(R.string.profile_contact_more_mute));
                }
                dismissProgressDialog();
                if (d != null && d.isShowing()) {
                    d.dismiss();
                }
            }

            @Override
            public void responseError(RestUtils.RestError e) {
                // A toast appears only when the error carries a display message; otherwise the
                // failure is silent apart from closing the dialogs.
                if (e != null && e.getDisplayMessage() != null) {
                    Toast.makeText(context, e.getDisplayMessage(), Toast.LENGTH_LONG).show();
                }
                dismissProgressDialog();
                if (d != null && d.isShowing()) {
                    d.dismiss();
                }
            }
        };
        // The requested state is the negation of the current one, e.g. a muted contact sends false
        // to unmute.
        rest.getMutingFriend(String.valueOf(mContact.getUserId()), !mContact.isMuted(), listener);
    }

    /**
     * Flips the starred flag, writes it to the database through ContactsHelper, then copies it
     * onto the in-memory contact so later reads match.
     */
    private void favoriteContact() {
        boolean starred = false;
        if (!mContact.isStarred()) {
            starred = true;
        }
        ContactsHelper.getHelper(context).updateStarredContact(mContact, starred);
        mContact.setStarred(starred);
    }

    private ProgressDialog progressDialog;

    /**
     * Skipped when the activity is finishing, when no progress dialog was created, or when it is
     * already showing, so repeated calls do not stack windows.
     */
    private void showProgressDialog() {
        if (!context.isFinishing() && progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Uses the same guards as showProgressDialog, so calling it when nothing is showing does
     * nothing.
     */
    private void dismissProgressDialog() {
        if (!context.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
