/*
 * Lets the user pick contacts from a searchable, letter-sectioned list and starts an outgoing
 * video call to all of them. Loader 0 queries the contacts provider's "contactsmessage" path and
 * hands its cursor to VideoConferenceCursorAdapter; each change to the search text restarts that
 * loader with the new text. The adapter reports each check and uncheck through onItemChecked,
 * which keeps the names and voips lists and the selection count in step and shows or hides the
 * start button. Tapping start joins the collected user ids into one comma-separated string for
 * VoipActivity_v2.
 */
package com.galrerel.geeveeapp.ui.videocall;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.videocall.adapter.VideoConferenceCursorAdapter;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VideoConferenceActivity  extends BaseActivity implements VideoConferenceCursorAdapter.Callback, LoaderManager.LoaderCallbacks<Cursor> {

    private StickyListHeadersListView mList;
    private VideoConferenceCursorAdapter mAdapter;
    /**
     * Number of contacts currently selected. It is raised and lowered in onItemChecked and
     * compared with the limit of 10 in the item click handler.
     */
    private int mSelectedCounter = 0;
    private LinearLayout start;
    private TextView whoTo;
    /**
     * First names of the selected contacts, shown in whoTo. Entries are removed by value, so the
     * first equal name is the one that goes.
     */
    private List<String> names;
    /**
     * User ids of the selected contacts as strings, in the order they were checked, later joined
     * into the call's voip_number extra.
     */
    private List<String> voips;
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.videocall_new_conference);
        actionBar.setIcon(R.drawable.header_galrerel_logo);
        setContentView(R.layout.layout_videocall_conference_main);
        start = (LinearLayout) findViewById(R.id.videocall_LinearLayout);
        whoTo = (TextView)findViewById(R.id.textView1);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(VideoConferenceActivity.this, VoipActivity_v2.class);
                // Strips the list brackets and spaces: voips [12, 34] prints as "[12, 34]" and
                // becomes "12,34".
                String voiplist = voips.toString().replace("[", "").replace("]", "").replace(" ","");
                i.putExtra("voip_number", voiplist);
                i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
                i.putExtra("call_type", VoipActivity_v2.CallType.video);
                VideoConferenceActivity.this.startActivity(i);
            }
        });
        mList = (StickyListHeadersListView) findViewById(R.id.video_listview);
        mList.setDivider(null);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only the message is shown here. The adapter, built with the same limit of 10,
                // refuses the eleventh check itself.
                if (mSelectedCounter == 10) {
                    Toast.makeText(VideoConferenceActivity.this, R.string.voip_max_conference_participants, Toast.LENGTH_LONG).show();
                }
                // Toggles the row's checkbox. Its listener then updates the adapter's checked set
                // and calls back onItemChecked.
                mAdapter.setItemChecked(v, id);

            }
        });
        // Starts with no cursor until the loader delivers one. The last argument caps the
        // selection at 10 rows.
        this.mAdapter = new VideoConferenceCursorAdapter(this, null, 0, this, 10);
        Bundle b = new Bundle();
        // A one-entry bundle makes onCreateLoader pass only the favorites value as a selection
        // argument.
        b.putString("favorites", "false");
        getSupportLoaderManager().initLoader(0, b, this);
        names = new ArrayList<String>();
        voips = new ArrayList<String>();
        mList.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchable_contacts_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                hideSoftKeyboard(VideoConferenceActivity.this);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // Empty text becomes null, but the "text" key is still put. The bundle therefore
                // holds two entries and the loader gets a null second argument.
                String query = !TextUtils.isEmpty(s) ? s : null;
                Bundle b = new Bundle();
                b.putString("favorites", "false");
                b.putString("text", query);
                // Replaces loader 0 with one built from the new arguments; its cursor arrives in
                // onLoadFinished.
                getSupportLoaderManager().restartLoader(0, b, VideoConferenceActivity.this);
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
                // Clearing the text passes through the query listener above, which reloads the
                // list without a filter.
                if (searchView != null)
                    searchView.setQuery(null, false);
                return true;
            }
        });
        return true;
    }


    /* CALLBACK */
    @Override
    public void onItemChecked(long rowid, boolean selected) {
        // Both branches resolve the row id to a contact, then to that contact's profile by user
        // id. This way the name and id removed on uncheck match the ones added for the same row.
        if (selected) {
            Contact contact = ContactsHelper.getHelper(this).getContactById(rowid);
            ContactProfile profile = ContactsProfileHelper.getHelper(this).getProfile(String.valueOf(contact.getUserId()));
            names.add(profile.getFirsName());
            voips.add(profile.getUserId()+"");
            // Drops the list brackets, so names [Ann, Bo] becomes "Ann, Bo".
            whoTo.setText(names.toString().substring(1, names.toString().length() - 1).replace(", ", ", "));
            mSelectedCounter = mSelectedCounter + 1;

            // Shows the start button once at least one contact is selected.
            if (mSelectedCounter > 0) {
                start.setVisibility(View.VISIBLE);
            }
        } else {
            Contact contact = ContactsHelper.getHelper(this).getContactById(rowid);
            ContactProfile profile = ContactsProfileHelper.getHelper(this).getProfile(String.valueOf(contact.getUserId()));
            names.remove(profile.getFirsName());
            voips.remove(profile.getUserId()+"");
            whoTo.setText(names.toString().substring(1, names.toString().length() - 1).replace(", ",", "));
            mSelectedCounter = mSelectedCounter - 1;
            // With nothing selected, the start button hides and the label returns to its prompt
            // text.
            if (mSelectedCounter < 1) {
                start.setVisibility(View.GONE);
                whoTo.setText(R.string.who_to_video);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The up arrow closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        String[] args = null;

        // The bundle size picks the selection arguments: one entry sends only favorites, two send
        // favorites and the search text, and any other size sends none. Selection itself is null,
        // so the provider path decides how the arguments are used.
        if (bundle != null && bundle.size() == 1)
            args = new String[]{bundle.getString("favorites")};
        else
        if (bundle != null && bundle.size() == 2)
            args = new String[]{bundle.getString("favorites"),bundle.getString("text")};

        CursorLoader cLoader = new CursorLoader(this,
                Uri.withAppendedPath(ContactProvider.CONTENT_URI_CONTACTS, "contactsmessage"),
                null,
                null,
                args,
                null);

        return cLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The loader owns the cursor, so the old one returned by swapCursor is not closed here.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor reference before the loader closes it.
        mAdapter.swapCursor(null);
    }


}
