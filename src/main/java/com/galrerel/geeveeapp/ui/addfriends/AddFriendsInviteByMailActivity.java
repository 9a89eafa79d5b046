/*
 * Shows the phone contacts that have email addresses in a searchable list with sticky headers. The
 * user can tick contacts or type one address, and invitations are sent through
 * RegistrationRestConsumer. A CursorLoader fills the adapter and is restarted with each search
 * text. Each tick comes back through onItemChecked, which keeps mSelectedCounter, the shared
 * AppUtils invitation tally and the stored selected flag in step. Sending reads addresses from the
 * contacts database and shows a progress dialog. If the request fails, the tally is reduced by the
 * amount held in mRollbackCount when the request was made.
 */
package com.galrerel.geeveeapp.ui.addfriends;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.invitefriends.BaseInviteFriendActivity;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;

import org.json.JSONArray;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddFriendsInviteByMailActivity extends BaseInviteFriendActivity implements AdapterAddFriendsInvite.Callback,
        LoaderManager.LoaderCallbacks<Cursor> {

    private TextView addFriends;
    private Button invite_friends_invite_all_btn;
    private TextView inviteByMail;
    private ProgressDialog progressDialog;
    private StickyListHeadersListView mList;
    private AdapterAddFriendsInvite mAdapter;
    private Dialog mDialog;

    /**
     * Number of ticked contacts whose user_id is not positive. It goes up and down with each tick
     * and untick in onItemChecked, and the invite-selected text is shown only while it is at least
     * one.
     */
    private int mSelectedCounter = 0;
    /**
     * How many tally increments a failed request must undo. inviteContacts copies mSelectedCounter
     * here. The single-address dialog stores -1, which responseError treats as exactly one
     * increment.
     */
    private int mRollbackCount = 0;

    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_friends_invite_sms_activity);

        getSupportActionBar().setTitle(getString(R.string.add_friends_invite_mail_list_title));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mList = (StickyListHeadersListView) findViewById(R.id.contacts_list_listview);

        addFriends = (TextView) findViewById(R.id.invite_friends_text);
        addFriends.setVisibility(View.GONE);
        invite_friends_invite_all_btn = (Button) findViewById(R.id.invite_friends_invite_all_btn);
        inviteByMail = (TextView)findViewById(R.id.friends_invite_your_friends_text);

        // The click only toggles the row inside the adapter. The adapter is expected to report the
        // change back through onItemChecked, where the counters and the database are updated.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                mAdapter.setItemChecked(v, id);
            }
        });

        // The adapter starts with no cursor. Rows appear once the loader started just below
        // delivers one to onLoadFinished.
        mAdapter = new AdapterAddFriendsInvite(this, null, 0, this);
        mList.setAdapter(mAdapter);

        getContactForMAIL();

        addFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteContacts(true);
            }
        });

        invite_friends_invite_all_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteContacts(false);
            }
        });

        // create adapter
        createRosterAdapter();
        inviteByMail.setText(R.string.add_friends_invite_by_mail_title);
        inviteByMail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_invite_someone_else_by_email, 0, 0, 0);
        inviteByMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogPopInviteByMail();
            }
        });
    }

    /**
     * The rollback amount is recorded before the request goes out. An error then undoes as many
     * increments as onItemChecked made for the ticked contacts at that moment.
     */
    private void inviteContacts(boolean onlySelected) {
        showProgress();
        mRollbackCount = mSelectedCounter;
        inviteUsersWithMail(onlySelected);
    }

    private void showProgress() {
        // Each call builds a new dialog and overwrites the field. hideProgress can therefore
        // dismiss only the most recent one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.invite_friends_sending_invites);
        progressDialog.setMessage(getString(R.string.invite_friends_processing));
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void hideDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchable_contacts_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {

                // An empty query becomes null, which gives the loader no filter text. The key is
                // still put into the bundle, so the bundle holds one entry and onCreateLoader
                // receives a one-element argument array containing null.
                String nFilter = !TextUtils.isEmpty(newText) ? newText : null;

                Bundle query = new Bundle();
                query.putString("text", nFilter);

                // Loader id 0 is the same id used by getContactForMAIL. Restarting it replaces the
                // running query rather than adding a second loader.
                getSupportLoaderManager().restartLoader(0, query, AddFriendsInviteByMailActivity.this);

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                hideSoftKeyboard(AddFriendsInviteByMailActivity.this);
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the text fires onQueryTextChange with an empty string. That reloads the
                // full, unfiltered list when the search view closes.
                if (searchView != null) {
                    searchView.setQuery(null, false);
                }
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                ret = true;
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void gotoGalreRel() {
        Intent galreRelActivity = new Intent(this, GalreRel.class);
        startActivity(galreRelActivity);
    }

    private void showDialogPopInviteByMail() {
        final Dialog dialog = DialogFactory.getInstance().getInviteFriendsSmsOrMailDialog(this);
        final EditText editText = (EditText) dialog
                .findViewById(R.id.pop_invite_friends_sms_or_mail_edittext);
        // The dialog's field is switched to email input. Its text is trimmed and checked by
        // isValidEmail before anything is sent.
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        dialog.findViewById(R.id.add_friends_invite_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (editText != null) {
                    String text = editText.getText().toString().trim();

                    if (isValidEmail(text)) {
                        showProgress();

                        JSONArray _emailArray = new JSONArray();
                        _emailArray.put(text);

                        // -1 tells responseError that this request came from the single-address
                        // path.
                        mRollbackCount = -1;
                        inviteUsersWithEmail(_emailArray);

                        // One increment per address sent here. The error path relies on this.
                        AppUtils.increaseInvitation();

                        dialog.dismiss();
                    } else {
                        editText.setError(getString(R.string.email_format_incorrect_dialog_message));
                    }
                }
            }
        });

        dialog.show();
    }

    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onItemChecked(long rowid, boolean value, long userId, String fullname) {
        // A positive userId takes the first branch, and there a tick is passed to
        // friendRequestSent, while an untick does nothing. Otherwise the contact is an invitee,
        // counted and stored as selected.
        if (userId > 0) {
            if (value)
                friendRequestSent(userId, fullname);
        } else {
            if (value) {
                mSelectedCounter++;
                if (mSelectedCounter > 0)
                    addFriends.setVisibility(View.VISIBLE);

                AppUtils.increaseInvitation();
            } else {
                mSelectedCounter--;
                if (mSelectedCounter < 1)
                    addFriends.setVisibility(View.GONE);

                AppUtils.decreaseInvitation();
            }

            // Persisting the flag lets inviteUsersWithMail find the ticked contacts with
            // contacts.selected=1, instead of reading them from the list.
            ContactsHelper.getHelper(this).updateContactSelectedState(rowid, value);
        }
    }

    private void getContactForMAIL() {
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void showDialog() {
        // Posting to the UI thread lets this be called from a background thread. The dialog is
        // kept in mDialog so hideDialog and closeScreen can close it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog = DialogFactory.getInstance().showProgressDialog(AddFriendsInviteByMailActivity.this,
                        getString(R.string.progress_loading_contacts));
                mDialog.show();
            }
        });
    }

    private void inviteUsersWithMail(boolean onlySelected) {

        // Invite-all first marks every contact as selected.
        if(!onlySelected)
            selectAllContacts();

        // Joining emails to contacts gives one row per address. A contact with two addresses
        // therefore sends two invitations.
        String table = "contacts INNER JOIN emails ON contacts._id=emails.user_id";
        String[] projection = {"emails.email"};
        // Invite-all keeps only the user_id=0 condition and adds the always-true " 1=1 ". The
        // selectAllContacts call above still stores the selected flags.
        String filter = "contacts.user_id=0 AND " + (onlySelected ? "contacts.selected=1" : " 1=1 ");

        Cursor c = ContactsHelper.getHelper(this).query(table, projection, filter, null, null);

        JSONArray _mailArray = new JSONArray();

        // With no matching rows, moveToFirst returns false. An empty array is then sent.
        if(c.moveToFirst()) {
            do {
                _mailArray.put(c.getString(0));
            } while (c.moveToNext());
        }

        c.close();

        inviteUsersWithEmail(_mailArray);
    }

    private void inviteUsersWithEmail(JSONArray emailArray) {
        // The value is copied at send time, so a later change to mRollbackCount does not alter
        // what this request's error path undoes.
        final int rollback = mRollbackCount;
        new RegistrationRestConsumer(this, new RestConsumerListener() {
            @Override
            public void responseSuccess(Object object) {
                updateInvitedContacts();
                hideProgress();
            }

            @Override
            public void responseError(RestUtils.RestError error) {
                // Negative values are clamped to zero here. The dialog's -1 adds no decrements in
                // this loop and is handled by the single step below.
                int count = Math.max(rollback, 0);
                for (int i = 0; i < count; i++) {
                    AppUtils.decreaseInvitation();
                }

                // A negative value marks a request from the single-address dialog, which
                // added exactly one to the tally, so one is taken back.
                if(rollback < 0) {
                    AppUtils.decreaseInvitation();
                }

                hideProgress();
                // The error dialog is skipped while the activity is finishing, so it is not
                // attached to a window that is going away.
                if (!isFinishing())
                    DialogFactory.getInstance().showInternetErrorInformationDialog(AddFriendsInviteByMailActivity.this);
            }
        }).sendInvitations(emailArray, "email");
    }

    private void deselectAllContacts() {
        ContactsHelper.getHelper(this).updateAllContactsSelectedState(false);
    }

    private void selectAllContacts() {
        ContactsHelper.getHelper(this).updateAllContactsSelectedState(true);
    }

    private void updateInvitedContacts() {
        ContactsHelper.getHelper(this).updateInvitedContacts();
    }

    @Override
    protected void onDestroy() {
        // Selections are cleared when the screen is destroyed, so stored selected flags do not
        // carry over to the next visit, yet stay while the app is only in the background.
        deselectAllContacts();
        super.onDestroy();
    }

    private void closeScreen() {
        // Selections are cleared before the screen closes, as in onDestroy.
        deselectAllContacts();
        if (mDialog.isShowing()) {
            mDialog.cancel();
        }
        finish();
    }

    // ===============================================================================================
    // Cursor Loader
    // ===============================================================================================
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The initial load passes a null bundle, so no selection arguments are given. A search
        // passes one argument, the text or null.
        String[] filterArgs = null;

        if (bundle != null) {
            if (bundle.size() == 1) {
                filterArgs = new String[]{bundle.getString("text")};
            }
        }

        // Both this sort string and the "contactsmailinvite" path segment are passed to
        // ContactProvider. How the provider uses them is decided there.
        String sortingOrder = "showonlymails";

        return new CursorLoader(this, Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsmailinvite"), null, null, filterArgs, sortingOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The new cursor replaces the adapter's current one. Swapping to null in onLoaderReset
        // drops the adapter's reference when the loader's data goes away.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    private int countContactsSelected() {
        String table = "contacts INNER JOIN emails ON contacts._id=emails.user_id";
        String[] projection = {"emails.email"};
        // This uses the same join as inviteUsersWithMail, so it counts addresses rather than
        // contacts. For example, one ticked contact with two emails gives 2.
        String filter = "contacts.user_id=0 AND contacts.selected=1";

        int count = 0;
        Cursor c = ContactsHelper.getHelper(this).query(table, projection, filter, null, null);
        // A null cursor leaves the count at 0. The cursor is closed here because this method is
        // the only place that holds it.
        if(c != null) {
            count = c.getCount();

            if(!c.isClosed())
                c.close();
        }

        return count;
    }
}
