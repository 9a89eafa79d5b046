package com.galrerel.geeveeapp.ui.main.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.main.fragments.friends.FriendsAllFragment;

/**
 * The Friends tab: all contacts (FriendsAllFragment) or the favourites (FavoritesFriendsFragment),
 * switched by the two buttons on top. The page shown is a child fragment, so its menu follows
 * this tab's visibility in the main pager.
 */
public class FriendsFragmentV2 extends Fragment {

	private static final String TAG_ALL = "friends_all";
	private static final String TAG_FAVORITES = "friends_favorites";

	private RadioGroup tabs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_friends_fragment_v2, container, false);
		v.setBackgroundColor(getResources().getColor(R.color.white_color));

		tabs = (RadioGroup) v.findViewById(R.id.friends_v2_tabs);
		// After a restore the child fragment manager already holds the page that was shown.
		if (getChildFragmentManager().findFragmentById(R.id.friends_v2_container) == null) {
			tabs.check(R.id.btn_call_tab_all);
			showPage(TAG_ALL);
		} else {
			Fragment current = getChildFragmentManager().findFragmentById(R.id.friends_v2_container);
			tabs.check(TAG_FAVORITES.equals(current.getTag()) ? R.id.btn_call_tab_favorites : R.id.btn_call_tab_all);
		}
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showPage(checkedId == R.id.btn_call_tab_favorites ? TAG_FAVORITES : TAG_ALL);
			}
		});
		return v;
	}

	private void showPage(String tag) {
		Fragment page = TAG_FAVORITES.equals(tag) ? new FavoritesFriendsFragment() : new FriendsAllFragment();
		page.setMenuVisibility(isMenuVisible());
		getChildFragmentManager().beginTransaction().replace(R.id.friends_v2_container, page, tag).commit();
	}

	/**
	 * The pager hides the menu of the tabs not shown; the page inside has its own menu (search,
	 * invite), which must be hidden along with this tab.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (isAdded()) {
			Fragment current = getChildFragmentManager().findFragmentById(R.id.friends_v2_container);
			if (current != null) {
				current.setMenuVisibility(menuVisible);
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && getActivity() != null) {
			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.generic_text_friends);
		}
	}
}
