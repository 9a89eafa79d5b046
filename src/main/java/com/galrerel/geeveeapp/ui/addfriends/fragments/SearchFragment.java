/*
 * Searches for users by a typed query and an optional country, then shows the matches in a list.
 * Submitting from the keyboard calls search, which hides the keyboard, shows the spinner and calls
 * UsersRestConsumer.getSearch. On success, the response is filtered against the signed-in account
 * and checked against local contacts, and then updateSearch fills the adapter. Tapping the country
 * label starts ListCountriesActivity for a result. onActivityResult stores the returned ISO code,
 * and setFlagSelected shows the country name and reruns the search if the text box is not empty.
 * countryIsoCode is the shared state passed to every search.
 */
package com.galrerel.geeveeapp.ui.addfriends.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.ui.dialpad.ListCountriesActivity;
import com.galrerel.geeveeapp.ui.invitefriends.FriendsAddSuscriptionAdapter;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.RestUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseAddFriendsFragment {

    /**
     * Extra key under which the country picker returns its ISO code to onActivityResult.
     */
    public static final String RESULT_CODE_COUNTRY = "RESULT_CODE_COUNTRY";
    /**
     * Request code that onActivityResult matches to recognise the country picker's result.
     */
    private static final int REQUEST_CODE_COUNTRY = 10;
    private View search_galrerel_user_no_found;
    private EditText text;
    private TextView search_galrerel_tip_text;
    private ListView searchList;
    private ProgressBar loading;
    private Account account;
    private FriendsAddSuscriptionAdapter adapterSearch;
    /**
     * Starts empty, which means no country is chosen; setFlagSelected does nothing while it is
     * empty.
     */
    private String countryIsoCode = "";
    private TextView search_country;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_add_friends_search_fragment, null);
        search_galrerel_user_no_found = v.findViewById(R.id.search_galrerel_user_no_found);
        search_galrerel_tip_text = (TextView) v.findViewById(R.id.search_galrerel_tip_text);
        loading = (ProgressBar) v.findViewById(R.id.search_galrerel_loading);
        search_country = (TextView) v.findViewById(R.id.add_friends_search_country_text);
        text = (EditText) v.findViewById(R.id.search_galrerel_text);
        text.setImeActionLabel("Custom text", KeyEvent.KEYCODE_ENTER);
        // Read once when the view is created; search results are compared against its user id.
        account = AccountHelper.getHelper(getActivity()).getAccount();
        TextView.OnEditorActionListener textListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // All three branches run the same search. They cover the search action, a key-down
                // whose action id equals KEYCODE_ENTER (the id given to the custom label above),
                // and a fallback that also fires for any action delivered without a key event.
                // Returning true consumes the event.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString(), countryIsoCode);
                    handled = true;
                } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == KeyEvent.KEYCODE_ENTER) {
                    search(v.getText().toString(), countryIsoCode);
                    handled = true;
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    search(v.getText().toString(), countryIsoCode);
                    handled = true;
                }
                return handled;
            }
        };
        text.setOnEditorActionListener(textListener);
        search_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ListCountriesActivity.class);
                startActivityForResult(intent, REQUEST_CODE_COUNTRY);
            }
        });
        adapterSearch = new FriendsAddSuscriptionAdapter(getActivity(), R.layout.layout_invite_friends_item_request);
        searchList = (ListView) v.findViewById(R.id.search_galrerel_list);
        searchList.setAdapter(adapterSearch);
        // The fragment serves as the row click listener through its base class.
        searchList.setOnItemClickListener(this);
        createRosterAdapter();
        return v;
    }

    private void search(String q, String country) {
        hideSoftKeyboard(getActivity());
        // A new consumer and a new listener are built for each query.
        UsersRestConsumer rest = new UsersRestConsumer(getActivity(), null);
        RestConsumerListener _listener = new RestConsumerListener() {
            @Override
            public void responseSuccess(Object o) {
                hideLoading();
                String userid = null;
                // Without an account, userid stays null, and the filter below then drops every
                // result.
                if (account != null) {
                    userid = String.valueOf(account.getUser_id());
                }
                // Only a List response updates the results; any other response just hides the
                // spinner.
                if (o instanceof List) {
                    // Collects grouping_id from each local contact row so that results can be
                    // marked as existing friends. The cursor is closed once it has been read.
                    Cursor cursor = ContactsHelper.getHelper(getActivity()).getContactListCompareSearchResult();
                    ArrayList<String> ids = new ArrayList<>();
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                ids.add(cursor.getString(cursor.getColumnIndex("grouping_id")));
                            } while (cursor.moveToNext());
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    ArrayList<FriendInfo> list = new ArrayList<>();
                    for (int i = 0; i < ((List) o).size(); i++) {
                        if (((List) o).get(i) instanceof FriendInfo) {
                            FriendInfo fi = (FriendInfo) ((List) o).get(i);
                            // Keeps each FriendInfo except the signed-in user, comparing ids as
                            // strings without regard to case. For example, with account id 42, a
                            // result with id 42 is skipped; a result with id 7 is kept, and marked
                            // as a friend if 7 is among the contact ids.
                            if (userid != null && fi != null && !userid.equalsIgnoreCase(fi.getUser_id())) {
                                if (ids.contains(fi.getUser_id())) {
                                    fi.setFriend(true);
                                }
                                list.add(fi);
                            }

                        }
                    }
                    updateSearch(list);
                }
            }

            @Override
            public void responseError(RestUtils.RestError e) {
                hideLoading();
            }
        };

        // The tip is hidden on the first search, and this fragment never shows it again.
        search_galrerel_tip_text.setVisibility(View.GONE);
        showLoading();
        rest.getSearch(_listener, q, country);

    }

    private void updateSearch(ArrayList<FriendInfo> list) {
        // An empty result shows the not-found view and hides the list, but the previous entries
        // stay in the adapter.
        if (list == null || list.size() == 0) {
            showUsersNoFounds();
        } else {
            search_country.setVisibility(View.VISIBLE);
            search_galrerel_user_no_found.setVisibility(View.GONE);
            // The adapter is cleared before it is refilled, so results from earlier searches do
            // not build up.
            adapterSearch.clear();
            searchList.setVisibility(View.VISIBLE);
            for (FriendInfo p : list) {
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

    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void setFlagSelected() {
        // Does nothing while no country code is set.
        if (countryIsoCode != null && countryIsoCode.length() > 0) {
            CountryV2 mCountry = CountryHelperV2.getHelper(getActivity()).getCountryForIsoCode(countryIsoCode);
            int flag = AppUtils.getFlagDrawableId(getActivity(), mCountry.getIsoCode());
            search_country.setText(mCountry.getName());
            // The flag drawable id is stored as the view's tag; it is not drawn on the view.
            search_country.setTag(flag);
            // Reruns the current query with the new country only when the box has text; if no
            // query has been typed, picking a country just updates the label.
            if (text != null && text.getText() != null && text.getText().toString() != null && text.getText().toString().length() > 0) {
                search(text.getText().toString(), countryIsoCode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker that returns no data, or data without the extra, leaves the country
        // unchanged.
        if (requestCode == REQUEST_CODE_COUNTRY && data != null) {
            if (data.hasExtra(RESULT_CODE_COUNTRY)) {
                countryIsoCode = data.getStringExtra(RESULT_CODE_COUNTRY);
                setFlagSelected();
            }
        }
    }

    @Override
    public void hideSoftKeyboard(Activity activity) {
        // Hides the keyboard using the window token of the view that currently has focus.
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }
}
