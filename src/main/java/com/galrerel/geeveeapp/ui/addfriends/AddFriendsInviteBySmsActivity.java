/*
 * Lists address-book contacts that can be invited by SMS, lets the user check them, and sends
 * invitations either to the checked contacts or to every contact that is not a GalreRel user.
 * Selection lives in the contacts table, not in memory: onItemChecked writes each contact's
 * selected flag, sendInvitationsForSMS reads the flags back through a contacts-phones join, and
 * onDestroy clears them. Phone numbers are posted to the server first. Only after a successful
 * response are the contacts marked invited and the SMS app opened with all the numbers. Any SMS
 * result closes the screen. Typing in the search box restarts loader 0 with a "text" argument,
 * which onCreateLoader turns into selection args.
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
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.invitefriends.BaseInviteFriendActivity;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;

import org.json.JSONArray;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Receives check events from the adapter and the contact cursor from loader 0.
 */
public class AddFriendsInviteBySmsActivity extends BaseInviteFriendActivity implements AdapterAddFriendsInvite.Callback, LoaderManager.LoaderCallbacks<Cursor>  {


  private TextView inviteBySms;
  private ProgressDialog progressDialog;
  private StickyListHeadersListView mList;
  private AdapterAddFriendsInvite mAdapter;
  /**
   * Counts checked contacts that are not GalreRel users; addFriends is shown only while it is at
   * least 1.
   */
  private int mSelectedCounter = 0;
  private TextView addFriends;
  private Button invite_friends_invite_all_btn;
  private Dialog mDialog;
  private Account mAccount;
  SearchView searchView;
  /**
   * Request code shared by both SMS intents; onActivityResult closes the screen for this code
   * whatever the resultCode, including a cancel.
   */
  private static final int SMS_REQUEST_CODE = 1000;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_add_friends_invite_sms_activity);
    getSupportActionBar().setTitle(getString(R.string.add_friends_invite_sms_list_title));
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    mList = (StickyListHeadersListView) findViewById(R.id.contacts_list_listview);
    addFriends = (TextView) findViewById(R.id.invite_friends_text);
    // Stays hidden until mSelectedCounter reaches 1 in onItemChecked.
    addFriends.setVisibility(View.GONE);
    invite_friends_invite_all_btn =  (Button) findViewById(R.id.invite_friends_invite_all_btn);
    inviteBySms = (TextView) findViewById(R.id.friends_invite_your_friends_text);
    mAccount =  AccountHelper.getHelper(this).getAccount();
    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        mAdapter.setItemChecked(v, id);
      }
    });
    // The adapter starts with no cursor; onLoadFinished swaps the loaded one in.
    mAdapter = new AdapterAddFriendsInvite(this,null, 0, this);// onItemChecked
    mList.setAdapter(mAdapter);
    // First load runs without args, so the list starts unfiltered.
    getContactForSMS();

    addFriends.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // true limits sending to rows whose contacts.selected flag is 1.
        inviteContacts(true);
      }
    });

    invite_friends_invite_all_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // false first marks every contact selected, then sends to all non-user contacts.
        inviteContacts(false);
      }
    });

    inviteBySms.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {


            String template = getString(R.string.registration_invitefriends_smstext);
            // The "@username" placeholder in the template is replaced with the account's GalreRel
            // id.
            template = template.replace("@username", mAccount.getGalrerel_id());
            // "smsto:" carries no recipient, so recipients are picked in the SMS app; the result
            // then closes this screen through onActivityResult.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            smsIntent.putExtra("sms_body", template);
            startActivityForResult(smsIntent, SMS_REQUEST_CODE);
        }
    });

    createRosterAdapter();
  }

  /**
   * The dialog is shown before the database query; hideProgress dismisses it from whichever REST
   * callback runs.
   */
  private void inviteContacts(boolean isInviteSelected){
    progressDialog = new ProgressDialog(AddFriendsInviteBySmsActivity.this);
    progressDialog.setTitle(R.string.invite_friends_sending_invites);
    progressDialog.setMessage(getString(R.string.invite_friends_processing));
    progressDialog.setCancelable(true);
    progressDialog.show();
    sendInvitationsForSMS(isInviteSelected);
  }

  private void hideProgress(){
    // Dismissal is posted to the UI thread so hideProgress can be called from the REST listener
    // callbacks.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(progressDialog!=null && progressDialog.isShowing())
          progressDialog.dismiss();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.searchable_contacts_menu, menu);

    final MenuItem searchItem = menu.findItem(R.id.action_search);
    searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

      @Override
      public boolean onQueryTextSubmit(String query) {
        hideSoftKeyboard(AddFriendsInviteBySmsActivity.this);
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {

        // Empty text still yields a one-key bundle whose "text" value is null, so onCreateLoader
        // receives a selection arg of {null}.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

        Bundle bundle = new Bundle();
        bundle.putString("text", newFilter);
        // Restarting id 0 replaces the running load; the new cursor arrives in onLoadFinished.
        getSupportLoaderManager().restartLoader(0, bundle, AddFriendsInviteBySmsActivity.this);
        return false;
      }
    });

    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {

        if (searchView != null) {
          // Clearing the query on collapse goes through onQueryTextChange with empty text, which
          // reloads the unfiltered list.
          searchView.setQuery(null, false);
        }

        return true;
      }
    });

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }

  }

  @Override
  public void onItemChecked(long contact, boolean isChecked, long userId, String from) {
    // userId > 0 means the contact is already a GalreRel user. Checking sends a friend request at
    // once, unchecking does nothing, and the counter is left alone.
    if (userId > 0) {// GalreRel Contact invite
      if (isChecked)
        friendRequestSent(userId,from);
    } else {// Normal SMS contact
      if (isChecked) {
        // Example: check two contacts, giving 2 with the button shown; uncheck one, giving 1 and
        // the button stays; uncheck the other, giving 0 and the button hides.
        mSelectedCounter++;

        if (mSelectedCounter > 0)
          addFriends.setVisibility(View.VISIBLE);

        // The AppUtils tally moves in step with mSelectedCounter so that responseError can roll it
        // back by the counter's value.
        AppUtils.increaseInvitation();
      } else {
        mSelectedCounter--;
        if (mSelectedCounter < 1)
          addFriends.setVisibility(View.GONE);

        AppUtils.decreaseInvitation();
      }
      // This persisted flag is what the "contacts.selected=1" filter in sendInvitationsForSMS
      // reads.
      ContactsHelper.getHelper(this).updateContactSelectedState(contact, isChecked);
    }
  }

  private void getContactForSMS() {
    // initLoader reuses an existing loader 0 instead of starting a new query.
    getSupportLoaderManager().initLoader(0, null, this);
  }

  private void showDialog() {
    runOnUiThread(new Runnable() {
      public void run() {
        mDialog = DialogFactory.getInstance().showProgressDialog(AddFriendsInviteBySmsActivity.this, getString(R.string.progress_loading_contacts));
        mDialog.show();
      }
    });
  }

  private void sendInvitationsForSMS(boolean isInviteSelected) {
      // Selecting all matters even though the where clause then ignores selection. The flag feeds
      // updateInvitedContacts on success.
      if(!isInviteSelected){ // Choose All is clicked
        selectAllContacts();
      }

    // The join yields one row per phone number, so a contact with two numbers becomes two
    // recipients.
    final String table = "contacts INNER JOIN phones ON contacts._id=phones.user_id";
    final String[] projection = new String[]{"number_parsed", "number"};
    // user_id=0 keeps only contacts not linked to a GalreRel user. "1=1" keeps the clause valid when
    // no selection filter applies.
    final String where = "contacts.user_id=0 AND " + (isInviteSelected ? "contacts.selected=1 " : " 1=1");
    Cursor c = ContactsHelper.getHelper(this).query(table, projection, where, null, null);

    JSONArray _phonesArray = new JSONArray();
    JSONArray _emailArray = new JSONArray();
    String smsphones = "";
    if (c != null) {
      if (c.moveToFirst()) {
        do {
          // Fall back to the raw number when no parsed number is stored
          String number = c.getString(0);
          // Numbers shorter than two characters also fall back: a parsed value of "" or "5" is
          // replaced by the raw number column.
          if (TextUtils.isEmpty(number) || number.length() < 2) {
            number = c.getString(1);
          }

          // Builds the recipient list for the smsto URI, e.g. numbers A and B give "A;B;".
          smsphones += number;
          smsphones += ";";

          _phonesArray.put(number);
        } while (c.moveToNext());
      }
      c.close();

      // With no matching rows, neither the REST call nor the SMS intent happens.
      if (smsphones != null && smsphones.length() > 0) {
        inviteUsersWithPhone(smsphones,_phonesArray, _emailArray);
      }
    }
  }

  private void inviteUsersWithPhone(String smsphones, final JSONArray _phonesArray, final JSONArray _emailArray) {
      String template = getString(R.string.registration_invitefriends_smstext);
      template = template.replace("@username", mAccount.getGalrerel_id());
      // The intent is prepared here but started only from responseSuccess.
      final Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsphones));
      smsIntent.putExtra("sms_body", template);

      // Only the phone array is sent, tagged with the "sms" channel.
      new RegistrationRestConsumer(AddFriendsInviteBySmsActivity.this, new RestConsumerListener() {

          @Override
          public void responseSuccess(Object responseObj) {
              hideProgress();
              // Contacts are marked invited before the SMS app opens, so the mark does not depend
              // on whether the user actually sends the message.
              updateInvitedContacts();
              startActivityForResult(smsIntent, SMS_REQUEST_CODE);
          }

          @Override
          public void responseError(RestUtils.RestError error) {

              // The invitation tally is rolled back once per contact counted when it was checked.
              int count = Math.max(mSelectedCounter, 0);
              for (int i = 0 ; i < count ; i++)
                  AppUtils.decreaseInvitation();
              hideProgress();

            // The error dialog must be built on the UI thread, because the listener's thread is
            // not fixed here.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                DialogFactory.getInstance().showInternetErrorInformationDialog(AddFriendsInviteBySmsActivity.this);
              }
            });
          }
      }).sendInvitations(_phonesArray, "sms");
  }

    /**
     * Method that deselects all selected contacts
     */
    private void deselectAllContacts() {
        // Clears the selected flag on every contact row, not only on those shown in the filtered
        // list.
        ContactsHelper.getHelper(this).updateAllContactsSelectedState(false);
    }

    /**
     * Method that selects all contacts
     */
    private void selectAllContacts() {
        ContactsHelper.getHelper(this).updateAllContactsSelectedState(true);
    }

    /**
     * Method that marks as invited the selected contacts
     */
    private void updateInvitedContacts() {
        ContactsHelper.getHelper(this).updateInvitedContacts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SMS_REQUEST_CODE) {
            // Finishing here leads to onDestroy, which clears the persisted selection.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs when the screen is destroyed, as after the SMS app's result finishes it, and not
        // while it is only hidden. Invited flags are written before that, in responseSuccess.
        deselectAllContacts();
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // A search bundle holds exactly one key, "text". Any other bundle leaves termSearch null,
        // which means no filter.
        String[] termSearch = null;
        if(args != null) {
            if (args.size() == 1) {
                termSearch = new String[]{args.getString("text")};
            }
        }
        String showsms = "onlysms";
        // The search term travels as selectionArgs and "onlysms" in the sortOrder slot. The
        // provider path "contactssmsinvite" decides how both are read, since no selection string
        // is given.
        return new CursorLoader(this, Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactssmsinvite"),
                null, null, termSearch, showsms);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the previous cursor open; the loader owns it and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Counts joined phone rows of selected non-GalreRel contacts. A selected contact with two
     * numbers counts as 2.
     */
    private int countContactsSelected(){
        int count = 0;
        final String table = "contacts INNER JOIN phones ON contacts._id=phones.user_id";
        final String[] projection = new String[]{"number_parsed", "number"};
        final String where = "contacts.user_id=0 AND contacts.selected=1 ";
        Cursor c = ContactsHelper.getHelper(this).query(table, projection, where, null, null);
        if(c != null){
            // getCount gives the number of joined phone rows; the cursor is closed before
            // returning.
            count = c.getCount();
            if(!c.isClosed())
                c.close();
        }
        return count;
    }

}
