/*
 * Wraps the main screen's pager so that touch paging can be turned off, and so that every adapter
 * handed to it goes through AttachFirstAdapter. setAdapter swaps in the wrapper, which forwards
 * all calls and completes the wrapped adapter's pending update before setPrimaryItem. The touch
 * overrides only decide whether the pager sees swipes; page changes made in code are unaffected.
 */
package com.galrerel.geeveeapp.ui.main;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The main screen's pager. Swiping between tabs can be switched off (the Calls tab does so while
 * its swipeable list is shown); tab selection still moves it through setCurrentItem.
 *
 * The tabs' fragments use their activity in setUserVisibleHint(true). The support library they were
 * written against attached a page's fragment there at once; the one built with (25.x) only marks a
 * fragment that is not yet added, so the page the pager first shows would have no activity. The
 * pager therefore commits the adapter's pending pages before it makes one of them the shown page.
 */
public class CustomViewPager extends ViewPager {

	/**
	 * While false, both touch overrides return false, so swipes pass through to the page and the
	 * pager never starts a drag.
	 */
	private boolean pagingEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		// A null adapter is passed through, so the pager can still be cleared. Afterwards
		// getAdapter returns the wrapper, not the adapter passed in.
		super.setAdapter(adapter != null ? new AttachFirstAdapter(adapter) : null);
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The short-circuit keeps the super call from running while paging is off, so the pager's
		// drag tracking never starts.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}

	/**
	 * Hands everything to the pager's adapter; only setPrimaryItem first finishes the update
	 * (FragmentPagerAdapter commits its added pages there), as populate does right after it.
	 */
	private static class AttachFirstAdapter extends PagerAdapter {

		private final PagerAdapter adapter;

		AttachFirstAdapter(PagerAdapter adapter) {
			this.adapter = adapter;
			// The pager observes only the wrapper, so changes in the wrapped adapter reach it
			// through the wrapper's notifyDataSetChanged.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public void startUpdate(ViewGroup container) {
			adapter.startUpdate(container);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return adapter.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			adapter.destroyItem(container, position, object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// finishUpdate runs before setPrimaryItem, so pages added in this pass are committed
			// and the page being made visible has its activity. populate calls finishUpdate again
			// right after, and by then FragmentPagerAdapter has nothing left to commit.
			adapter.finishUpdate(container);
			adapter.setPrimaryItem(container, position, object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			adapter.finishUpdate(container);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return adapter.isViewFromObject(view, object);
		}

		@Override
		public int getItemPosition(Object object) {
			// The wrapped adapter's answer decides whether the pager keeps, moves or drops each
			// page after a data change.
			return adapter.getItemPosition(object);
		}

		@Override
		public Parcelable saveState() {
			return adapter.saveState();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			adapter.restoreState(state, loader);
		}
	}
}
