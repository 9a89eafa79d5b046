/*
 * Lets the user check contacts and adds them to a group through the roster adapter. The contact
 * cursor comes from ContactsHelper with the voips extra passed through, and a FilterQueryProvider
 * runs that query again for search text. Each check or uncheck reported to onItemChecked adds or
 * removes an entry keyed by user id in mMap and toggles the start button. Pressing start joins the
 * map's keys into a comma-separated list and sends it with the groupid extra on a worker thread.
 * On success the screen finishes with RESULT_OK.
 */
package com.galrerel.geeveeapp.ui.chat;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.ui.chat.adapters.AddToGroupCursorAdapter;
import com.galrerel.geeveeapp.ui.contacts.BaseContactActivity;
import com.galrerel.geeveeapp.utils.DialogFactory;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddContactToGroupActivity extends BaseContactActivity implements AddToGroupCursorAdapter.Callback {
    
    private StickyListHeadersListView mList;
    private AddToGroupCursorAdapter mAdapter;
    private Cursor mCursor;
    private LinearLayout start;
    private String voips;
    /**
     * Checked contacts keyed by user id; each value holds userid and name, but only the keys are
     * sent.
     */
    private HashMap<String, JSONObject> mMap;
    /**
     * Group id from the groupid extra, or null when the extra is absent.
     */
    private String group;
    SearchView searchView;
    JSONArray array = new JSONArray();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.generic_text_add_a_friend);
        actionBar.setIcon(R.drawable.header_galrerel_logo);
        
        setContentView(R.layout.layout_videocall_add_to_call_activity);
        
        // voips is passed unchanged to every contact query, both the first one and each filtered
        // one.
        voips = getIntent().getStringExtra("voips");
        
        if (getIntent().hasExtra("groupid"))
            group = getIntent().getStringExtra("groupid");
        else
            group = null;
        
        start = (LinearLayout) findViewById(R.id.videocall_LinearLayout);
        start.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Example: checked ids 12 and 34 build "12,34," and the trailing comma is cut,
                // giving "12,34". HashMap iteration order means the id order is not fixed.
                if (mMap.size() > 0) {
                    String users = "";
                    for (String s : mMap.keySet()) {
                        users = users + s + ",";
                    }
                    users = users.substring(0, users.length() - 1);
                    
                    final Dialog d = DialogFactory.getInstance().showProgressDialog(
                            AddContactToGroupActivity.this, null);
                    final String members = users;
                    // The request is blocking, so it runs off the UI thread; the progress dialog
                    // is dismissed once it returns.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The result of addUsersToGroup decides the outcome: an error toast
                            // that keeps the screen open, or RESULT_OK and finish.
                            final boolean ok = mRosterAdapter.addUsersToGroup(group, members);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    d.dismiss();
                                    if (!ok) {
                                        Toast.makeText(AddContactToGroupActivity.this,
                                                R.string.error_processing_request,
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    
                                    Intent data = new Intent();
                                    setResult(RESULT_OK, data);
                                    finish();
                                }
                            });
                        }
                    }).start();
                    // Returns here so the finish below does not close the screen before the
                    // request completes.
                    return;
                } else {
                    // With nothing checked, the screen closes with RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
        
        mList = (StickyListHeadersListView) findViewById(R.id.video_listview);
        
        mList.setDivider(null);
        
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The adapter toggles the row and calls back onItemChecked with the row id and its
                // new state.
                mAdapter.setItemChecked(v, id);
            }
            
        });
        mCursor = ContactsHelper.getHelper(this).getGalreRelContactList(null, false, voips);
        mCursor.moveToFirst();
        
        // With no contacts left to add, the screen reports RESULT_CANCELED and finishes. finish
        // only schedules closing, so onCreate still goes on to set up the adapter.
        if (mCursor.getCount() == 0) {
            Toast.makeText(this, R.string.generic_text_no_more_users_to_add,
                    Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
        mAdapter = new AddToGroupCursorAdapter(this, mCursor, 0, this);
        
        // Each filter run replaces mCursor with a fresh query, passing null rather than empty text
        // when the constraint is empty.
        FilterQueryProvider filter = new FilterQueryProvider() {
            
            @Override
            public Cursor runQuery(CharSequence constraint) {
                String filter = null;
                if ((constraint != null) && (constraint.length() > 0)) {
                    filter = constraint.toString();
                }
                
                mCursor = ContactsHelper.getHelper(AddContactToGroupActivity.this)
                        .getGalreRelContactList(filter, false, voips);
                return mCursor;
            }
            
        };
        mAdapter.setFilterQueryProvider(filter);
        mList.setAdapter(mAdapter);
        
        mMap = new HashMap<String, JSONObject>();
        
        // The roster adapter must exist before the start button's worker thread calls
        // addUsersToGroup.
        createRosterAdapter();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchable_contacts_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            
            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes go through the FilterQueryProvider above, which the adapter's
                // filter runs on a background thread.
                mAdapter.getFilter().filter(newText);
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
                // Clearing the query on collapse filters again with empty text, which brings back
                // the full list.
                if (searchView != null)
                    searchView.setQuery(null, false);
                return true;
            }
        });
        
        return true;
    }
    
    @Override
    public void onItemChecked(long rowid, boolean value) {
        // The contact is looked up by its cursor row id to get the user id that serves as the map
        // key.
        Contact contact = ContactsHelper.getHelper(this).getFullContactById(rowid);
        String uid = String.valueOf(contact.getUserId());
        if (value) {
            
            JSONObject o = new JSONObject();
            try {
                o.put("userid", uid);
                o.put("name", contact.getProfile().getDisplayName());
                mMap.put(uid, o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            start.setVisibility(View.VISIBLE);
        } else {
            mMap.remove(uid);
            // The start button stays visible while at least one contact is checked.
            if (mMap.size() == 0)
                start.setVisibility(View.GONE);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Up navigation cancels without sending anything, unlike the start button.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
    
}
