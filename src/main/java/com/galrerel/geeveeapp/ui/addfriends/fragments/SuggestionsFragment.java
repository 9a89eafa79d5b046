/*
 * Shows a paged list of suggested friends. onCreateView builds the list with a loading footer,
 * reads the ids of existing contacts from the local database and asks MeRestConsumer for page 1
 * with 15 entries. Each successful response is filtered against the signed-in account and those
 * contact ids, appended to the adapter, and moves the page counter forward. An inner scroll
 * listener asks for the next page when the end of the list comes within the threshold. The loading
 * flag is shared by the response handler and the scroll listener, so only one request is out at a
 * time, and an empty result or a first-page error shows a centred no-suggestions text instead.
 */
package com.galrerel.geeveeapp.ui.addfriends.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.db.model.FriendsSuggestions;
import com.galrerel.geeveeapp.ui.invitefriends.FriendsAddSuscriptionAdapter;
import com.galrerel.geeveeapp.utils.RestUtils;

import java.util.ArrayList;

public class SuggestionsFragment extends BaseAddFriendsFragment {
	
	private TextView empty;
	
	/**
	 * Next page to request, counting from 1; it only grows after a page with people arrives, so
	 * after an error it still holds the page that failed.
	 */
	private int mPagenumber = 1;
	
	/**
	 * Starts true so the scroll listener asks for nothing until the first page has arrived; the
	 * listener sets it again before each later request, and only a response with people clears it.
	 */
	private boolean loading = true;
	
	/**
	 * Copied from the last response that had people; once it is true the scroll listener asks for
	 * no more pages.
	 */
	private boolean mIsLastPage;
	
	/**
	 * How many rows from the end of the list the next page is requested; it is handed to
	 * EndlessScrollListener.
	 */
	private int visibleThreshold = 5;
	
    private ListView listView = null;

    private FriendsAddSuscriptionAdapter adapter = null;
    
    private ProgressBar loadingList;
    
    private View footerView;
    
    /**
     * Ids of people already in the contact list, filled by getIds and checked by getInfoCompare so
     * those people are left out of the suggestions.
     */
    private ArrayList<String> ids = new ArrayList<String>();
    
    private Account account;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_add_friends_suggestions_fragment, null);
		listView = (ListView) v.findViewById(R.id.friends_list_suggestions);
		adapter = new FriendsAddSuscriptionAdapter(getActivity(), R.layout.layout_invite_friends_item_request);
		
        footerView = inflater.inflate(R.layout.footer_list_suggestions_friend, null);
        TextView txtViewFooter = (TextView) footerView.findViewById(R.id.invite_friends_list_title);
        txtViewFooter.setText(R.string.progress_loading);
        footerView.setVisibility(View.VISIBLE);
        
        // The footer is added before setAdapter, because ListView on older platform releases only
        // accepts footers added before the adapter is set.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new EndlessScrollListener(visibleThreshold));
		listView.setOnItemClickListener(this);

        listView.setScrollingCacheEnabled(false);
        listView.setAnimationCacheEnabled(false);

        createRosterAdapter();
        
        // The account and the contact ids are loaded before the first request, because
        // getInfoCompare reads both when the response arrives.
        account = AccountHelper.getHelper(getActivity()).getAccount();
        getIds();
        getFriendsSuggestions(mPagenumber, 15);
		return v;
	}
	
	// Drops the own user and people already in the contact list
	private ArrayList<FriendInfo> getInfoCompare(ArrayList<FriendInfo> list){
		String userid = null;
		if(account != null){
			userid = String.valueOf(account.getUser_id());
		}
		ArrayList<FriendInfo> listresult = new ArrayList<FriendInfo>();
		for(int i = 0; i < list.size(); i++){
			FriendInfo fi = list.get(i);
			if(fi != null){
				// The own id is compared as text, ignoring case, and with no stored account only
				// the contact check applies. Example: account 42 and a page of 42, 7 and 9, with 9
				// in ids, gives just 7.
				if(userid == null || !(userid.equalsIgnoreCase(fi.getUser_id()))){
					if(!ids.contains(fi.getUser_id())){
						listresult.add(fi);
					}
				}
			}
		}
		return listresult;
	}
	
	private void updateFriendsSuggestionsList(FriendsSuggestions f){
		if(f != null && f.getPeople() != null && f.getPeople().size() > 0){
    		if(empty != null) {
    			((RelativeLayout) listView.getParent()).removeView(empty);
    			empty = null;
    		}
			// The page counter moves forward even when filtering leaves nothing, so a page made
			// only of known contacts still advances paging.
			ArrayList<FriendInfo> list = getInfoCompare(f.getPeople());
			for(FriendInfo finfo: list){
				adapter.add(finfo);
			}
			adapter.notifyDataSetChanged();
			// Clearing loading only here lets the scroll listener ask for the next page; an empty
			// page or an error leaves it true.
			loading = false;
    		mPagenumber++;
    		mIsLastPage = f.isLast_page();
		} else {
    		// The null check keeps repeated empty responses from adding a second text view.
    		if(empty == null){
    			empty = new TextView(getActivity());
    			empty.setText(R.string.add_friends_no_suggestions);
    			empty.setGravity(Gravity.CENTER_HORIZONTAL);
    			RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    			((LinearLayout) listView.getParent()).addView(empty, l);
    		}
		}
	}
	
	private void getFriendsSuggestions(int page, int page_size){
		RestConsumerListener listener = new RestConsumerListener() {
			
			@Override
			public void responseSuccess(Object o) {
				hideLoadingList();
				// The footer is hidden before the activity check, so it goes away even when the
				// fragment is detached; the result is only used while attached and when it is a
				// FriendsSuggestions.
				footerView.setVisibility(View.GONE);
				if(getActivity() != null && o instanceof FriendsSuggestions){
					FriendsSuggestions f = (FriendsSuggestions)o;
					updateFriendsSuggestionsList(f);
				}
			}
			
			@Override
			public void responseError(RestUtils.RestError e) {
				hideLoadingList();
				if(getActivity() != null && footerView != null){
					footerView.setVisibility(View.GONE);
					// The empty text only appears when the first page fails; an error on a later
					// page keeps the entries already shown.
					if(empty == null && mPagenumber == 1){
		    			empty = new TextView(getActivity());
		    			empty.setText(R.string.add_friends_no_suggestions);
		    			empty.setGravity(Gravity.CENTER_HORIZONTAL);
		    			RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		    			((LinearLayout) listView.getParent()).addView(empty, l);
					}
				}
			}
		};
		
    	MeRestConsumer rest = new MeRestConsumer(getActivity(), null);
    	rest.getFriendsSuggestions(page, page_size, listener);
	}
	
	/**
	 * Adds the grouping_id of each cursor row to ids and then closes the cursor; a null cursor
	 * leaves ids as they were.
	 */
	private void getIds(){
		Cursor cursor = ContactsHelper.getHelper(getActivity()).getContactListCompareSearchResult();
		if(cursor != null){
			if(cursor.moveToFirst()){
				do{
					ids.add(cursor.getString(cursor.getColumnIndex("grouping_id")));
				}while(cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
    // Loads the next page once the end of the list comes within the threshold
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = 5;

        public EndlessScrollListener() {
        }
        
        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Fires when no request is out, more pages exist, and the rows past the visible window
            // are at most the threshold plus the first visible position; the total counts the
            // footer. Example: 16 rows, 8 visible, first visible 3 gives 16 - 8 = 8 <= 5 + 3 = 8,
            // so the next page is requested.
            if (!loading && !mIsLastPage
                    && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
                // Setting loading before the request keeps later scroll callbacks from sending the
                // same page again.
                loading = true;
                footerView.setVisibility(View.VISIBLE);
                // Later pages ask for 15 entries, the same page size as the first page.
                getFriendsSuggestions(mPagenumber, 15);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
    
    private void hideLoadingList() {
        // Hides the progress bar only when one has been set.
        if (loadingList != null) {
            loadingList.setVisibility(View.GONE);
        }
    }

}
