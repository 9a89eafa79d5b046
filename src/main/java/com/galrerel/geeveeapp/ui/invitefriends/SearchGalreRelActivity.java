/*
 * Lets the user type a query, optionally pick a country, and shows the matching users from a
 * remote search in a list. A keyboard action or a new country calls search, which hides the
 * keyboard, shows the spinner and passes a listener to UsersRestConsumer.getSearch. On success the
 * listener keeps only the FriendInfo items and hands them to updateSearch, which either refills
 * the adapter or shows the no-results view. countryIsoCode starts empty, is replaced by the code
 * returned from ListCountriesActivity, and is sent with every query.
 */
package com.galrerel.geeveeapp.ui.invitefriends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.ui.dialpad.ListCountriesActivity;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.RestUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchGalreRelActivity extends BaseInviteFriendActivity{

	private ListView searchList;
	private EditText text;
	private FriendsAddSuscriptionAdapter adapterSearch;
	private ImageButton selectCountryBtn;
	/**
	 * Empty means no country has been picked; search still sends it as it is, but setFlagSelected
	 * does nothing while it is empty.
	 */
	private String countryIsoCode = "";
	private ProgressBar loading;
	private View search_galrerel_user_no_found;
	private TextView search_galrerel_tip_text;
	private static final int REQUEST_CODE_COUNTRY = 10;
	/**
	 * Extra key under which the country picker's reply is read; a reply without it is ignored.
	 */
	public static final String RESULT_CODE_COUNTRY = "RESULT_CODE_COUNTRY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_search_galrerel_activity);
		
		getSupportActionBar().setTitle(getString(R.string.invite_friend_search_galrerel));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		search_galrerel_user_no_found = findViewById(R.id.search_galrerel_user_no_found);
		search_galrerel_tip_text = (TextView) findViewById(R.id.search_galrerel_tip_text);
		loading = (ProgressBar) findViewById(R.id.search_galrerel_loading);
		selectCountryBtn = (ImageButton)findViewById(R.id.search_galrerel_select_country_btn);
		text = (EditText) findViewById(R.id.search_galrerel_text);
		// The action id given here is KEYCODE_ENTER, which is why the listener below also compares
		// actionId with KEYCODE_ENTER.
		text.setImeActionLabel("Custom text", KeyEvent.KEYCODE_ENTER);

		TextView.OnEditorActionListener textListener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Search action and an Enter key-down with actionId KEYCODE_ENTER both search.
				// A key event for any key other than Enter returns false. Every remaining case
				// also searches, for example a null event with another action id, or an Enter
				// key-up.
				boolean handled = true;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(v.getText().toString(), countryIsoCode);
				}
				else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == KeyEvent.KEYCODE_ENTER){
					search(v.getText().toString(), countryIsoCode);
				}
				else if (actionId != EditorInfo.IME_ACTION_SEARCH && event != null
						&& event.getKeyCode() != KeyEvent.KEYCODE_ENTER){
					handled = false;
				}
				else {
					search(v.getText().toString(), countryIsoCode);
				}
				return handled;
			}
		};

		text.setOnEditorActionListener(textListener);


		selectCountryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//open list of countries with his prefix
				Intent intent = new Intent(SearchGalreRelActivity.this, ListCountriesActivity.class);
				startActivityForResult(intent, REQUEST_CODE_COUNTRY);

			}
		});

		adapterSearch = new FriendsAddSuscriptionAdapter(this, R.layout.layout_invite_friends_item_request);
		searchList = (ListView) findViewById(R.id.search_galrerel_list);
		searchList.setAdapter(adapterSearch);
		// The activity itself is the item-click listener, so taps on rows are handled by inherited
		// code.
		searchList.setOnItemClickListener(this);

		createRosterAdapter();
	}

	/**
	 * The keyboard is hidden, the tip is removed and the spinner is shown before the request
	 * starts; both callbacks hide the spinner again.
	 */
	private void search(String query, String country) {
		hideSoftKeyboard(this);
		UsersRestConsumer rest = new UsersRestConsumer(this, null);
		RestConsumerListener listener = new RestConsumerListener() {

			@Override
			public void responseSuccess(Object response) {
				hideLoading();
				// A response that is not a List leaves the shown results unchanged. Elements that
				// are not FriendInfo are dropped, so a list holding none of them ends up as the
				// no-results view.
				if(response instanceof List<?>){
					ArrayList<FriendInfo> list = new ArrayList<FriendInfo>();
					for(int i = 0;i < ((List<?>)response).size();i++){
						if(((List<?>)response).get(i) instanceof FriendInfo){
							list.add((FriendInfo)((List<?>)response).get(i));
						}
					}
					updateSearch(list);
				}
			}

			@Override
			public void responseError(RestUtils.RestError e) {
				// On an error only the spinner is hidden; the previous results and views stay as
				// they were.
				hideLoading();
			}
		};
		// The tip is hidden on the first search, and no code here shows it again.
		search_galrerel_tip_text.setVisibility(View.GONE);
		showLoading();
		rest.getSearch(listener, query, country);
	}

	private void updateSearch(ArrayList<FriendInfo> list) {
		// On no results the adapter is not cleared, so old rows remain in it while the list is
		// hidden; the next non-empty result clears the adapter before adding rows.
		if(list == null || list.size() == 0){
			showUsersNoFounds();
		}else{
			adapterSearch.clear();
			search_galrerel_user_no_found.setVisibility(View.GONE);
			searchList.setVisibility(View.VISIBLE);
			for(FriendInfo p : list){
				adapterSearch.add(p);
			}
			adapterSearch.notifyDataSetChanged();
		}
		hideLoading();
	}




	private void showUsersNoFounds() {
		search_galrerel_user_no_found.setVisibility(View.VISIBLE);
		searchList.setVisibility(View.GONE);
	}

	private void hideLoading() {
		loading.setVisibility(View.GONE);

	}

	private void showLoading(){
		loading.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The up arrow closes the activity; other items go to the superclass, and its return value
		// is passed on.
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void setFlagSelected(){
		// A null or empty code changes nothing. Otherwise the flag is shown, its drawable id is
		// stored as the button tag, and non-empty text is searched again so that the results
		// follow the new country.
		if(countryIsoCode != null && countryIsoCode.length() > 0){
			int flag = AppUtils.getFlagDrawableId(this, countryIsoCode);
			selectCountryBtn.setImageResource(flag);
			selectCountryBtn.setTag(flag);
			if(text != null && text.getText() != null && text.getText().toString() != null
					&& text.getText().toString().length() > 0){
				search(text.getText().toString(), countryIsoCode);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked; any reply to this request that carries the extra is accepted.
		if(requestCode == REQUEST_CODE_COUNTRY && data != null && data.hasExtra(RESULT_CODE_COUNTRY)){
			countryIsoCode = data.getStringExtra(RESULT_CODE_COUNTRY);
			setFlagSelected();
		}
	}
	
	@Override
	public void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) activity.getSystemService(
	            Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(
	        activity.getCurrentFocus().getWindowToken(), 0);
	}
}
