/*
 * Shows the call history as a swipeable list fed by a cursor loader over the calls provider's
 * all-calls path, with buttons that open the conference call, video call and dial pad screens.
 * onCreateView builds and configures the views, onActivityCreated attaches an empty adapter and
 * starts loader 0, and onLoadFinished swaps in the cursor and switches between the list and an
 * empty-calls layout. Becoming visible sets the title and sends an update to the lost-calls path;
 * becoming hidden turns the host pager's paging back on, which a loaded list turns off.
 */
package com.galrerel.geeveeapp.ui.main.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.model.Call;
import com.galrerel.geeveeapp.db.provider.CallProvider;
import com.galrerel.geeveeapp.ui.call.ConferenceCallActivity;
import com.galrerel.geeveeapp.ui.components.swipelistview.BaseSwipeListViewListener;
import com.galrerel.geeveeapp.ui.components.swipelistview.SwipeListView;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActivity;
import com.galrerel.geeveeapp.ui.main.GalreRel;
import com.galrerel.geeveeapp.ui.main.fragments.adapter.CallFragmentAdapter;
import com.galrerel.geeveeapp.ui.videocall.VideoConferenceActivity;
import com.galrerel.geeveeapp.utils.ImageHelper;

public class CallFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private SwipeListView swipeListView;
	private ImageButton buttonStartCall,buttonStartVideoCall;
	private ImageButton buttonStartDialPad;
	private View calls_list_layout;
	private CallFragmentAdapter adapter;
	private LinearLayout nocallsLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onPrepareOptionsMenu is called for this fragment, where the menu is cleared.
		setHasOptionsMenu(true);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Inflated with a null parent, so layout parameters from the fragment container are not
		// applied to the root view.
		View v = inflater.inflate(R.layout.layout_calls_list_tab_fragment,
				null);

		nocallsLayout=((LinearLayout) v.findViewById(R.id.calls_no_calls_layout));
		calls_list_layout=v.findViewById(R.id.calls_list_layout);

		buttonStartCall = ((ImageButton) v.findViewById(R.id.calls_button_start_call));
		buttonStartCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each start button works only when hosted by GalreRel; under any other activity the
				// click does nothing.
				if(getActivity() instanceof GalreRel){
					startActivity(new Intent(getActivity(),ConferenceCallActivity.class));
				}
			}
		});

		buttonStartVideoCall = ((ImageButton) v.findViewById(R.id.calls_button_start_videocall));
		buttonStartVideoCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity() instanceof GalreRel){
					startActivity(new Intent(getActivity(),VideoConferenceActivity.class));
				}
			}
		});

		buttonStartDialPad = (ImageButton) v.findViewById(R.id.calls_button_start_dialpad);
		buttonStartDialPad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity() instanceof GalreRel){
					startActivity(new Intent(getActivity(),DialPadActivity.class));
				}
			}
		});

		swipeListView = (SwipeListView) v.findViewById(R.id.calls_list);
		swipeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {		    

			@Override
			public void onOpened(int position, boolean toRight) {
				swipeListView.closeOpenedItemsLess(position);
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}

			@Override
			public void onStartClose(int position, boolean right) {
			}

			@Override
			public void onClickFrontView(int position) {
				// The adapter is read back from the list and type-checked instead of using the
				// field, so a click with no adapter or a different adapter does nothing.
				if(swipeListView!=null && swipeListView.getAdapter()!=null && swipeListView.getAdapter() instanceof CallFragmentAdapter){
					CallFragmentAdapter ad=(CallFragmentAdapter)swipeListView.getAdapter();
					Cursor cursor=ad.getCursor();
					// moveToPosition returns false for a position outside the cursor, for example
					// 5 on a three-row cursor, and the click is then ignored.
					if(cursor!=null && cursor.moveToPosition(position)){
						Call c=CallHelper.getHelper(getActivity()).serializeRow(cursor);
						ad.doCallBack(c);
					}					
				}
			}

			@Override
			public void onClickBackView(int position) {
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				// A dismiss only refreshes the list; no row is removed from the cursor here.
				adapter.notifyDataSetChanged();
			}

		});

		swipeListView.setSwipeMode(3);
		swipeListView.setSwipeActionLeft(0);
		swipeListView.setSwipeActionRight(0);
		// Both offsets are 40dp converted to pixels, so they scale with screen density.
		swipeListView.setOffsetLeft(ImageHelper.convertDpToPixel(40f));
		swipeListView.setOffsetRight(ImageHelper.convertDpToPixel(40f));
		swipeListView.setAnimationTime(0);
		swipeListView.setSwipeOpenOnLongPress(true);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter starts with a null cursor; rows appear only after onLoadFinished swaps one
		// in.
		adapter = new CallFragmentAdapter(getActivity(), null, 0);
		swipeListView.setAdapter(adapter);

		// Loader id 0 is shared with setUserVisibleHint, so the initLoader call there reuses this
		// loader instead of creating a second one.
		getLoaderManager().initLoader(0, null, this);
	}
	

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is attached; with no activity the visible branch
        // is skipped, and withPager's instanceof check then fails, so nothing happens.
        if (isVisibleToUser && getActivity() != null) {
    		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.generic_text_calls);
    		getLoaderManager().initLoader(0, null, this);
    		// The update carries no values or selection; only the appended path segment tells the
    		// provider what to act on.
    		getActivity().getContentResolver().update(
					Uri.withAppendedPath(CallProvider.CONTENT_URI_CALLS, "callslosts"), 
					null,null,null);
        }
        else{
        	withPager();        	
        }
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing every item leaves this tab with no options from the activity or other
		// fragments.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Both pager helpers act only when hosted by GalreRel; under any other activity they do
	 * nothing.
	 */
	private void withoutPager(){
		if(getActivity() instanceof GalreRel){
			GalreRel act=(GalreRel)getActivity();
			act.getmPager().setPagingEnabled(false);
		}
	}

	private void withPager(){
		if(getActivity() instanceof GalreRel){
			GalreRel act=(GalreRel)getActivity();
			act.getmPager().setPagingEnabled(true);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No projection, selection or sort order is given, so the provider decides the columns and
		// row order.
		return new CursorLoader(
				getActivity(), 
				Uri.withAppendedPath(CallProvider.CONTENT_URI_CALLS, "callsall"), 
				null,
				null, 
				null, 
				null
				);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty cursor is treated like no cursor: it is not swapped in, so the adapter keeps
		// its previous cursor while the empty layout is shown, for example after the last call is
		// removed and the count drops to 0.
		if(cursor!=null && cursor.getCount()!=0){
			adapter.swapCursor(cursor);
			adapter.notifyDataSetChanged();
			// Closes rows left swiped open so none stays open against the new data.
			swipeListView.closeOpenedItems();
			nocallsLayout.setVisibility(View.GONE);
			calls_list_layout.setVisibility(View.VISIBLE);

			// Paging is turned off while the swipeable list is shown
			withoutPager();
		}
		else{
			nocallsLayout.setVisibility(View.VISIBLE);
			calls_list_layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter holds no reference to it once the loader releases it.
		adapter.swapCursor(null);
	}

}
