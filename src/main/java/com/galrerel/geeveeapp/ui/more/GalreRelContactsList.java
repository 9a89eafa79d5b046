package com.galrerel.geeveeapp.ui.more;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.ui.BaseActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Picks a friend to block: lists the friends not blocked yet, searchable by name, and returns
 * the chosen contact's row id as "id".
 */
public class GalreRelContactsList extends BaseActivity {

	private StickyListHeadersListView mList;
	private View mEmpty;
	private ContactBlockedAdapter mAdapter;
	private SearchView searchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_galrerel_contacts_list);
		getSupportActionBar().setTitle(R.string.generic_text_block_user);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mList = (StickyListHeadersListView) findViewById(R.id.galrerel_contacts_list);
		mEmpty = findViewById(R.id.galrerel_contacts_list_empty);

		Cursor cursor = ContactsHelper.getHelper(this).getGalreRelContactsBlockedOff(null);
		mEmpty.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
		mAdapter = new ContactBlockedAdapter(this, cursor, 0);
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String filter = constraint != null && constraint.length() > 0 ? constraint.toString() : null;
				return ContactsHelper.getHelper(GalreRelContactsList.this).getGalreRelContactsBlockedOff(filter);
			}
		});
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("id", id);
				setResult(RESULT_OK, data);
				finish();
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
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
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
				if (searchView != null)
					searchView.setQuery(null, false);
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Cursor cursor = mAdapter.getCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
