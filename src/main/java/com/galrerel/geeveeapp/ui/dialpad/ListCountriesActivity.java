package com.galrerel.geeveeapp.ui.dialpad;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.ui.BaseActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lets the user pick a country from a searchable list with sticky headers. Returns its ISO code
 * and the IS_CALL_TO_SELECTED flag it was started with.
 */
public class ListCountriesActivity extends BaseActivity {

	private ListCountryStickyAdapter adapter;
	private StickyListHeadersListView lvCountries;
	/**
	 * Always the cursor the adapter is showing. The filter replaces it, so the click handler reads
	 * the same filtered rows the user sees.
	 */
	private Cursor countries = null;
	private boolean isCallToSelected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_countries_list_activity);
		getSupportActionBar().setTitle(R.string.list_countries_title);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// get views
		lvCountries = (StickyListHeadersListView) findViewById(R.id.lvCountriesList_list);

		// listener to make actions when pressing listview items
		lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The position indexes the current, possibly filtered, cursor. It only matches
				// while countries is the adapter's cursor.
				countries.moveToPosition(position);
				String isoCode = countries.getString(countries.getColumnIndex("country_iso_code"));
				View view2 = getCurrentFocus();
				if (view2 != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				returnParams(isoCode);

			}
		});

		// tells whether the selection is for the "call to" country; returned with the result
		isCallToSelected = getIntent().getBooleanExtra("IS_CALL_TO_SELECTED", false);

		// populate list of countries
		populateCountries();
	}

	public void populateCountries() {
		// The first load passes no constraint. Later loads come from the filter below.
		countries = CountryHelperV2.getHelper(this).getCountryList(null);
		adapter = new ListCountryStickyAdapter(this, countries, 0);

		// this will enable the capacity to filter country names
		FilterQueryProvider filter = new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Reassigning the field keeps the click handler in step with the filtered rows
				// this query hands to the adapter.
				countries = CountryHelperV2.getHelper(ListCountriesActivity.this).getCountryList(constraint.toString());
				return countries;
			}
		};
		adapter.setFilterQueryProvider(filter);
		lvCountries.setAdapter(adapter);
		lvCountries.setFastScrollEnabled(true);
	}

	// Creates actionbar menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.searchable_country_list_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		// remember to use SearchView from android.support.v7.widget.SearchView
		// to make Search functionality work in ActionBarCompat
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			// filter names
			@Override
			public boolean onQueryTextChange(String newText) {
				adapter.getFilter().filter(newText);
				// Returning false leaves the SearchView to its default handling. The filter
				// already ran above.
				return false;
			}

			// hide keyboard when user submits a query
			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftKeyboard(ListCountriesActivity.this);
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			// The skip item is reported as handled, so it never reaches the base class.
			case R.id.action_skip:
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * (Method used to return a code from selection for country. Finishes the current activity)
	 *
	 * @param code Code which is returned to parent activity (e.g. Country ISO selected)
	 */
	protected void returnParams(String code) {
		// The caller reads these two extra keys, so renaming either one breaks the result.
		Intent intent = new Intent();
		intent.putExtra("RESULT_CODE_COUNTRY", code);
		intent.putExtra("IS_CALL_TO_SELECTED", isCallToSelected);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		Intent i = new Intent(this, DialPadActivity.class);
		// Going up sets RESULT_CANCELED, so the caller gets no country code.
		setResult(Activity.RESULT_CANCELED, i);
		return i;
	}

	/**
	 * Forces hiding keyboard when it is shown after a search
	 *
	 * @param activity Current activity
	 */
	@Override
	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}
}
