/*
 * Shows a searchable list of access numbers grouped by country and returns the one the user taps
 * to the activity that started this screen. populateCountries loads the full list into
 * AccessNumbersListAdapter and installs a filter that re-queries the helper with the text typed
 * into the action-bar SearchView. The countries field always holds the cursor currently shown, so
 * item clicks read the row at the tapped position from it. A tap hides the keyboard, sets an OK
 * result with the number and ISO code, and closes the screen.
 */
package com.galrerel.geeveeapp.ui.more;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.ui.BaseActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AccessNumbersList extends BaseActivity {

	/**
	 * Extra keys under which returnParams puts the chosen values in the result intent; the caller
	 * reads them back by these names.
	 */
	public static final String KEY_ACCESS_NUMBER = "ACCESS_NUMBER";
	public static final String KEY_ISO_CODE = "ISO_CODE";

	/**
	 * Reassigned by every filter query, so it tracks the cursor the adapter is showing and click
	 * positions stay aligned with its rows.
	 */
	private Cursor countries = null;
	private AccessNumbersListAdapter adapter;
	private StickyListHeadersListView lvCountries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_countries_list_activity);
		getSupportActionBar().setTitle(R.string.list_countries_title);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lvCountries = (StickyListHeadersListView) findViewById(R.id.lvCountriesList_list);

		lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The position refers to the current (possibly filtered) cursor, which is why the
				// filter updates this field.
				countries.moveToPosition(position);
				String number = countries.getString(countries.getColumnIndex("access_number"));
				String isocode = countries.getString(countries.getColumnIndex("country_iso_code"));

				// Hiding the keyboard before finishing stops the search keyboard from staying on
				// screen over the caller.
				View view = getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				returnParams(number, isocode);
			}

		});

		populateCountries();

	}

	public void populateCountries() {
		// Called with null here for the unfiltered list; the filter below passes the typed text
		// instead.
		countries = CountryHelperV2.getHelper(this).getCountriesAndAccessNumbersList(null);

		adapter = new AccessNumbersListAdapter(this, countries, 0);

		FilterQueryProvider filter = new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Runs on the filter's worker thread; the returned cursor replaces the adapter's
				// cursor, and the field is kept in step for onItemClick.
				countries = CountryHelperV2.getHelper(AccessNumbersList.this).getCountriesAndAccessNumbersList(constraint.toString());
				return countries;
			}

		};

		adapter.setFilterQueryProvider(filter);
		lvCountries.setAdapter(adapter);
		lvCountries.setFastScrollEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.searchable_country_list_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Re-filters on every keystroke, so each change triggers a new database query.
				adapter.getFilter().filter(newText);
				// Returning false leaves the SearchView's own handling in place.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftKeyboard(AccessNumbersList.this);
				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_skip:
			// The skip item is consumed here without further action.
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hands the selection back to the starting activity and closes this one, e.g. number and "se"
	 * arrive under KEY_ACCESS_NUMBER and KEY_ISO_CODE with RESULT_OK.
	 */
	protected void returnParams(String number, String iso_code) {
		Intent intent = new Intent();
		intent.putExtra(AccessNumbersList.KEY_ACCESS_NUMBER, number);
		intent.putExtra(AccessNumbersList.KEY_ISO_CODE, iso_code);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

}
