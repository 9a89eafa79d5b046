/*
 * Lets the user pick members of a chat group and start an outgoing voice or video call with them.
 * onCreate reads the group id and call type from the launching intent and loads the group's
 * contacts into a sticky-header list. If the group has no contacts, it finishes at once. Row taps
 * go to the adapter, which reports back through onItemChecked, and that callback keeps mVoips and
 * count in step and shows or hides the start button. Tapping start joins the collected user ids
 * with commas and passes them to the call screen, while the search box re-queries the same group
 * with a text filter.
 */
package com.galrerel.geeveeapp.ui.chat;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.ui.chat.adapters.AddToGroupCursorAdapter;
import com.galrerel.geeveeapp.ui.contacts.BaseContactActivity;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddContactsToGroupCallActivity extends BaseContactActivity
implements AddToGroupCursorAdapter.Callback {

	private StickyListHeadersListView mList;
	SearchView searchView;
	private AddToGroupCursorAdapter mAdapter;
	private Cursor mCursor;
	/**
	 * User ids, as strings, of the ticked contacts in the order they were ticked; joined into the
	 * voip_number extra when the call starts.
	 */
	private ArrayList<String> mVoips = new ArrayList<String>();
	private LinearLayout start;
	private String group;
	/**
	 * Number of ticked rows, raised and lowered in onItemChecked together with mVoips; the row
	 * click handler compares it with 10.
	 */
	private int count =0;
	private boolean isVideoCall;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar=getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(R.string.generic_text_friends);	
		bar.setIcon(R.drawable.header_galrerel_logo);
		setContentView(R.layout.layout_videocall_add_to_call_activity);
		group= getIntent().getStringExtra("groupid");
		isVideoCall= getIntent().getBooleanExtra("calltype", false);
		start=(LinearLayout) findViewById(R.id.videocall_LinearLayout);
		
		start.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Appends each id plus a comma, then trims the last comma; ids 12 and 34 give
				// "12,34," and then "12,34". With no ids, s stays empty, no call starts, and the
				// screen still finishes.
				String s="";
				for(String voip:mVoips)
					s+=voip+",";
				if(!TextUtils.isEmpty(s))
				{
					s=s.substring(0, s.length()-1);
					
					Intent intent = new Intent(AddContactsToGroupCallActivity.this, VoipActivity_v2.class);
					intent.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
					intent.putExtra("voip_number", s);
					if (isVideoCall)
						intent.putExtra("call_type", VoipActivity_v2.CallType.video);
					else
						intent.putExtra("call_type", VoipActivity_v2.CallType.audio);
					startActivity(intent);
				}
				finish();
			}
		});
		
		mList= (StickyListHeadersListView) findViewById(R.id.video_listview);
		mList.setDivider(null);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// At 10 ticked rows a toast is shown, but setItemChecked below still runs; the
				// adapter was also built with 10 as its last argument.
				if(count==10)
				{
			Toast.makeText(AddContactsToGroupCallActivity.this, R.string.voip_max_conference_participants, Toast.LENGTH_LONG).show();
				}
						
					mAdapter.setItemChecked(view,id);
					
			}
		});

		mCursor = ChatContactsHelper.getHelper(this).getContactsByGroupId(group, null);
		// An empty group closes the cursor and returns RESULT_CANCELED, so no adapter, filter or
		// list content is set up.
		if (!mCursor.moveToFirst()) {
		    mCursor.close();
		    setResult(RESULT_CANCELED);
		    finish();
		} else {
			mAdapter= new AddToGroupCursorAdapter(this,mCursor,0,this,10);
			FilterQueryProvider filter= new FilterQueryProvider() {
				
				@Override
				public Cursor runQuery(CharSequence constraint) {
					// A null or empty constraint becomes a null filter, the same query used for
					// the full list above; mCursor is replaced by each filtered result.
					String filter=null;
					if (constraint != null && constraint.length() > 0)
						filter= constraint.toString();
					
					mCursor=ChatContactsHelper.getHelper(AddContactsToGroupCallActivity.this).getContactsByGroupId(group, filter);
					return mCursor;
				}
			};
			mAdapter.setFilterQueryProvider(filter);
			mList.setAdapter(mAdapter);
			createRosterAdapter();
		}

	}
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.searchable_contacts_menu, menu);
	        MenuItem searchItem= menu.findItem(R.id.action_search);
	        searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
	        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					// Each change of the search text runs the filter query provider set in
					// onCreate through the adapter's Filter.
					mAdapter.getFilter().filter(newText);
					mAdapter.notifyDataSetChanged();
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
					// searchView is assigned only once the menu is created; collapsing the search
					// view clears its text.
					if(searchView!=null)
						searchView.setQuery(null, false);
					
					return true;
				}
			});
	        
	        return true;
	    }

		@Override
		public void onItemChecked(long rowid, boolean selected) {
			// Looks up the contact for the row id the adapter reports and keys the selection by
			// its user id as text, so untick removes the equal string added on tick.
			Contact m = ContactsHelper.getHelper(AddContactsToGroupCallActivity.this).getFullContactById(rowid);
			String uid = String.valueOf(m.getUserId());
			if(selected)
			{
				count++;	
				mVoips.add(uid);
				start.setVisibility(View.VISIBLE);
			}
			else {
				count--;	
				mVoips.remove(uid);
				// The start button stays visible while at least one id is still selected.
				if(mVoips.size()==0)
				start.setVisibility(View.GONE);
			}
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled = true;
			switch (item.getItemId()) {
			// Up navigation cancels without starting a call.
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
			}
			return handled;
		}
}
