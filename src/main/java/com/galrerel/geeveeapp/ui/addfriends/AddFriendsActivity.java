/*
 * Builds an action bar with tabs whose pages live in a ViewPager, and TabsAdapter keeps the two in
 * step: selecting a tab moves the pager and swiping the pager selects the tab. onCreate reads the
 * incoming request count once and uses it to decide whether the requests tab goes first. It then
 * starts FriendsRequestObserver with the same Tab object that removeFriendRequestTab later takes
 * out, and onDestroy unregisters that observer from the content resolver.
 */
package com.galrerel.geeveeapp.ui.addfriends;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.addfriends.fragments.FriendsRequestFragment;
import com.galrerel.geeveeapp.ui.addfriends.fragments.InviteFriendsFragment;
import com.galrerel.geeveeapp.ui.addfriends.fragments.SearchFragment;
import com.galrerel.geeveeapp.ui.addfriends.fragments.ShareFragment;
import com.galrerel.geeveeapp.ui.addfriends.fragments.SuggestionsFragment;
import com.galrerel.geeveeapp.utils.TabsUtil;

import java.util.ArrayList;

/**
 * Finding and adding friends, in tabs: suggestions, search, invite and share, with the incoming
 * friend requests first while there are any. FriendsRequestObserver adds and removes the requests
 * tab as requests come and go.
 */
public class AddFriendsActivity extends BaseActivity {

	private TabsAdapter mTabsAdapter;
	private ActionBar.Tab requestsTab;
	private FriendsRequestObserver requestObserver;

	public TabsAdapter getmTabsAdapter() {
		return mTabsAdapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_add_friends_activity);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setTitle(R.string.invite_friend_add_friends);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		ViewPager pager = (ViewPager) findViewById(R.id.add_friends_pager);
		// At most five pages exist, so every page stays within four of the current one and keeps
		// its view while the user switches tabs.
		pager.setOffscreenPageLimit(4);
		mTabsAdapter = new TabsAdapter(this, pager);

		int incoming = ContactsHelper.getHelper(this).countGalreRelContactsIncoming();
		// Built even when there are no requests, because the observer and removeFriendRequestTab
		// work with this same Tab object; its badge shows the count read just above.
		requestsTab = actionBar.newTab().setCustomView(TabsUtil.renderAddFriendsTabView(this, incoming,
				R.string.invite_friend_friends_requests, R.drawable.img_btn_add_friend));
		// Added before the other tabs, so when present it sits at position 0 and is the first page
		// shown.
		if (incoming > 0) {
			mTabsAdapter.addTab(requestsTab, FriendsRequestFragment.class, null);
		}
		mTabsAdapter.addTab(actionBar.newTab().setCustomView(TabsUtil.renderAddFriendsTabView(this, 0,
				R.string.invite_friend_suggestions, R.drawable.ico_g_user_no_friend_on_list)), SuggestionsFragment.class, null);
		mTabsAdapter.addTab(actionBar.newTab().setCustomView(TabsUtil.renderAddFriendsTabView(this, 0,
				R.string.invite_friend_search_galrerel, android.R.drawable.ic_menu_search)), SearchFragment.class, null);
		mTabsAdapter.addTab(actionBar.newTab().setCustomView(TabsUtil.renderAddFriendsTabView(this, 0,
				R.string.invite_friend_invite_friends, R.drawable.ico_invite_someone_else_by_email)), InviteFriendsFragment.class, null);
		mTabsAdapter.addTab(actionBar.newTab().setCustomView(TabsUtil.renderAddFriendsTabView(this, 0,
				R.string.invite_friend_promote_galrerel, android.R.drawable.ic_menu_share)), ShareFragment.class, null);

		// new Handler() binds to the looper of the thread running onCreate, which is the main
		// thread, so the observer's callbacks are delivered there.
		requestObserver = new FriendsRequestObserver(new Handler(), requestsTab, this);
		requestObserver.observe(this);
	}

	/**
	 * Called by FriendsRequestObserver once no request is left.
	 */
	public void removeFriendRequestTab() {
		// If the tab is not in the adapter, nothing changes except the selection check.
		mTabsAdapter.removeTab(requestsTab);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the resolver from calling requestObserver after the activity is gone.
		getContentResolver().unregisterContentObserver(requestObserver);
	}

	/**
	 * Pages follow the action bar tabs. Tabs can be inserted and removed while the screen is up
	 * (the requests tab), so each page keeps an id of its own instead of its position.
	 */
	public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

		private final Context mContext;
		private final ActionBar mActionBar;
		private final ViewPager mViewPager;
		/**
		 * An index in mTabs is both the pager position and the action bar tab index; every add and
		 * remove changes the list and the bar at the same index.
		 */
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		/**
		 * Ids only grow and are never reused. FragmentPagerAdapter names its fragments by
		 * getItemId, so if the requests tab took id 0 and is removed, suggestions keeps id 1 at
		 * position 0 and its fragment is found again.
		 */
		private long nextId = 0;
		/**
		 * True while addTab or removeTab changes the bar and the pager, so the tab and page
		 * listeners ignore the selections those changes fire instead of moving each other.
		 */
		private boolean mUpdating = false;

		final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;
			private final long id;

			TabInfo(Class<?> _class, Bundle _args, long _id) {
				clss = _class;
				args = _args;
				id = _id;
			}
		}

		public TabsAdapter(ActionBarActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mActionBar = activity.getSupportActionBar();
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
			addTab(tab, clss, args, mTabs.size());
		}

		public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, int index) {
			TabInfo info = new TabInfo(clss, args, nextId++);
			tab.setTag(info);
			tab.setTabListener(this);
			mUpdating = true;
			mTabs.add(index, info);
			// The bar is told not to select the new tab; selectCurrentTab below makes its
			// selection match the page the pager shows.
			mActionBar.addTab(tab, index, false);
			notifyDataSetChanged();
			mUpdating = false;
			selectCurrentTab();
		}

		public void removeTab(ActionBar.Tab tab) {
			mUpdating = true;
			// The tab is found by TabInfo identity, since TabInfo has no equals of its own.
			if (mTabs.remove(tab.getTag())) {
				mActionBar.removeTab(tab);
				notifyDataSetChanged();
			}
			mUpdating = false;
			selectCurrentTab();
		}

		/**
		 * While tabs and pages are added or removed the bar and the pager disagree on positions;
		 * afterwards the bar follows the page the pager kept.
		 */
		private void selectCurrentTab() {
			if (!mTabs.isEmpty() && mActionBar.getSelectedNavigationIndex() != mViewPager.getCurrentItem()) {
				// For example, with the pager on page 1 and the bar on tab 2, tab 1 is selected.
				// mUpdating is false again by now, so onTabSelected passes this to the pager,
				// which is already on that page.
				mActionBar.setSelectedNavigationItem(mViewPager.getCurrentItem());
			}
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Creates a new fragment on each call; FragmentPagerAdapter only calls this when no
			// fragment with this item id exists yet.
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		@Override
		public long getItemId(int position) {
			return mTabs.get(position).id;
		}

		/**
		 * A page whose tab is gone is dropped; the others move with their tabs.
		 */
		@Override
		public int getItemPosition(Object object) {
			for (int i = 0; i < mTabs.size(); i++) {
				// Matched by exact fragment class; each class is used by one tab here, so the
				// class identifies the page.
				if (mTabs.get(i).clss == object.getClass()) {
					return i;
				}
			}
			// Makes the pager destroy the page of a removed tab.
			return POSITION_NONE;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (!mUpdating) {
				mActionBar.setSelectedNavigationItem(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			int position = mTabs.indexOf(tab.getTag());
			// indexOf gives -1 for a tab whose TabInfo is no longer in the list.
			if (!mUpdating && position >= 0) {
				mViewPager.setCurrentItem(position);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
