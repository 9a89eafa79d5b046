/*
 * Keeps children only for the window from getScrollX() to getScrollX() plus the width, with child
 * i standing for adapter position firstPosition + i. Scrolling changes the view's own scroll
 * offset, and onScrollChanged then calls fill to add items at either edge and recycle those that
 * left. contentRight stays -1 until the last item has been laid out, so maxScrollX has no bound
 * until then and moveTo clamps again once the end appears. Glides and flings advance through
 * scrollStep once per animation frame.
 */
package com.galrerel.geeveeapp.ui.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * An AdapterView that lays its adapter's views in a row, left to right, and scrolls it sideways by
 * drag and fling. Only the views in sight are kept; the others go back to the adapter as convert
 * views. A tap on a view that does not take it itself reaches the OnItemClickListener.
 * scrollToEnd and scrollToStart glide the row to either end.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private static final int GLIDE_MS = 800;

	private ListAdapter adapter;
	/**
	 * One deque of spare views per adapter view type, indexed by getItemViewType and sized in
	 * setAdapter.
	 */
	private final List<ArrayDeque<View>> recycled = new ArrayList<ArrayDeque<View>>();
	/** Adapter position of the first child. */
	private int firstPosition;
	/** Right edge of the last item once it has been laid out, else -1. */
	private int contentRight = -1;
	/**
	 * Starts true so the first layout builds the row.
	 */
	private boolean dataChanged = true;
	/**
	 * Set by setSelection and cleared by setAdapter; getSelectedView returns null while this item
	 * is out of sight.
	 */
	private int selectedPosition = INVALID_POSITION;

	private final OverScroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	/**
	 * Non-null only between startTouch and endTouch; onTouchEvent uses this to tell whether the
	 * current touch has been started.
	 */
	private VelocityTracker velocityTracker;
	/**
	 * downX measures the distance against touch slop, and lastX gives each move's scroll delta.
	 */
	private float downX;
	private float lastX;
	private boolean dragging;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Both a change and an invalidation make the next onLayout drop all children and lay
			// out the row again.
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			dataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		setWillNotDraw(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		recycled.clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
			for (int i = 0; i < adapter.getViewTypeCount(); i++) {
				recycled.add(new ArrayDeque<View>());
			}
		}
		removeAllViewsInLayout();
		scroller.forceFinished(true);
		// The spare views belonged to the old adapter's types, and the old offset means nothing
		// for the new items, so both are reset and any glide is stopped.
		scrollTo(0, 0);
		selectedPosition = INVALID_POSITION;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		if (selectedPosition < firstPosition || selectedPosition >= firstPosition + getChildCount()) {
			return null;
		}
		return getChildAt(selectedPosition - firstPosition);
	}

	/** Selects the item at position and glides it into sight. */
	@Override
	public void setSelection(int position) {
		if (adapter == null || position < 0 || position >= adapter.getCount()) {
			return;
		}
		selectedPosition = position;
		int left = getPaddingLeft();
		// Sums the widths of all earlier items, measuring those out of sight, so the cost grows
		// with position. For example, with items 100 px wide, padding 10 and position 3: left is
		// 310 and right is 410. With scroll 0, width 300 and no right padding, the row glides to
		// 110.
		for (int i = 0; i < position; i++) {
			left += itemWidth(i);
		}
		int right = left + itemWidth(position);
		// An item left of the window is aligned to the left edge and one right of it to the right
		// edge; an item already in sight does not move.
		if (left < getScrollX() + getPaddingLeft()) {
			glideTo(left - getPaddingLeft());
		} else if (right > getScrollX() + getWidth() - getPaddingRight()) {
			glideTo(right - getWidth() + getPaddingRight());
		}
	}

	public void scrollToStart() {
		glideTo(0);
	}

	public void scrollToEnd() {
		if (adapter == null || adapter.getCount() == 0 || getChildCount() == 0) {
			return;
		}
		if (contentRight < 0) {
			// Measure what lies past the last child to find where the row ends.
			int right = getChildAt(getChildCount() - 1).getRight();
			for (int p = firstPosition + getChildCount(); p < adapter.getCount(); p++) {
				right += itemWidth(p);
			}
			// For example, with the last child ending at 500 and two 100 px items after it, right
			// is 700 and a 300 px wide view glides to 400. moveTo trims the target if the measured
			// end comes out shorter.
			glideTo(right + getPaddingRight() - getWidth());
		} else {
			glideTo(maxScrollX());
		}
	}

	private void glideTo(int x) {
		// Negative targets become 0; the far end is left to moveTo during the glide.
		int target = Math.max(0, x);
		scroller.forceFinished(true);
		scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, GLIDE_MS);
		startScrolling();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null
				&& adapter.getCount() > 0) {
			// Wrapped: as tall as the first item.
			View item = obtainView(0);
			// The spec size caps the item, and the view then goes back to the spare pool so the
			// first layout can reuse it.
			measureItem(item, MeasureSpec.getSize(heightMeasureSpec));
			int height = item.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			recycle(0, item);
			setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (adapter == null) {
			removeAllViewsInLayout();
			return;
		}
		if (changed || dataChanged) {
			// Lay the row again from its first item, keeping the scroll where the row allows.
			// Views of data that changed may not fit its positions any more: they are dropped.
			for (int i = getChildCount() - 1; i >= 0; i--) {
				View child = getChildAt(i);
				removeViewInLayout(child);
				if (!dataChanged) {
					recycle(firstPosition + i, child);
				}
			}
			if (dataChanged) {
				for (ArrayDeque<View> views : recycled) {
					views.clear();
				}
			}
			dataChanged = false;
			// fill builds from position 0 at the left padding out to the current window and
			// recycles what lies left of it. moveTo then pulls the offset back if the row now ends
			// sooner.
			firstPosition = 0;
			contentRight = -1;
			fill();
			moveTo(getScrollX());
		} else if (getChildCount() > 0) {
			// A child asked for a new layout: measure the row again from where it starts.
			int childLeft = getChildAt(0).getLeft();
			// The first child's left edge stays put and each later child starts where the one
			// before ends, so a child that grew pushes the rest to the right.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				measureItem(child, getHeight() - getPaddingTop() - getPaddingBottom());
				child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
						getPaddingTop() + child.getMeasuredHeight());
				childLeft += child.getMeasuredWidth();
			}
			// Widths may have changed, so the end has to be found again.
			contentRight = -1;
			fill();
			moveTo(getScrollX());
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Every scroll change, whether from a drag, glide, fling or moveTo, refills the window.
		fill();
	}

	/** Adds the items that came into sight and gives back those that left it. */
	private void fill() {
		if (adapter == null || getWidth() == 0) {
			return;
		}
		int count = adapter.getCount();
		// The adapter shrank below firstPosition, so the row starts again from position 0.
		if (firstPosition >= count) {
			firstPosition = 0;
			for (int i = getChildCount() - 1; i >= 0; i--) {
				View child = getChildAt(i);
				removeViewInLayout(child);
				recycle(i, child);
			}
		}
		if (count == 0) {
			// An empty row ends at the left padding, so maxScrollX is 0 unless the two paddings
			// together are wider than the view.
			contentRight = getPaddingLeft();
			return;
		}
		int viewLeft = getScrollX();
		int viewRight = viewLeft + getWidth();
		if (getChildCount() == 0) {
			// One child at the left padding gives the loop an edge to grow from.
			addItem(firstPosition, true, getPaddingLeft());
		}
		boolean changed = true;
		// Each pass adds at most one item and gives back at most one item at each end, repeating
		// until nothing changes.
		while (changed) {
			changed = false;
			View last = getChildAt(getChildCount() - 1);
			int lastPosition = firstPosition + getChildCount() - 1;
			if (last.getRight() < viewRight && lastPosition < count - 1) {
				addItem(lastPosition + 1, true, last.getRight());
				changed = true;
			}
			View first = getChildAt(0);
			if (first.getLeft() > viewLeft && firstPosition > 0) {
				addItem(firstPosition - 1, false, first.getLeft());
				changed = true;
			}
			// A child is given back only while another one stays, so the row keeps its place.
			if (getChildCount() > 1 && getChildAt(0).getRight() <= viewLeft) {
				View child = getChildAt(0);
				removeViewInLayout(child);
				recycle(firstPosition, child);
				firstPosition++;
				changed = true;
			}
			if (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= viewRight) {
				View child = getChildAt(getChildCount() - 1);
				removeViewInLayout(child);
				// The count has already dropped by one, so firstPosition plus the count is the
				// removed child's position. For example, with first position 2 and children 2 to
				// 5, removing the last leaves three, and 2 + 3 = 5.
				recycle(firstPosition + getChildCount(), child);
				changed = true;
			}
		}
		// The end is known only once the adapter's last item is a child.
		if (firstPosition + getChildCount() == count) {
			contentRight = getChildAt(getChildCount() - 1).getRight();
		}
	}

	private void addItem(int position, boolean atEnd, int edge) {
		View child = obtainView(position);
		LayoutParams lp = child.getLayoutParams();
		// This runs inside layout and scrolling, so the layout request is suppressed; the child is
		// measured and placed by hand below.
		addViewInLayout(child, atEnd ? -1 : 0, lp, true);
		measureItem(child, getHeight() - getPaddingTop() - getPaddingBottom());
		int width = child.getMeasuredWidth();
		// Prepended items end where the old first child began.
		int left = atEnd ? edge : edge - width;
		int top = getPaddingTop();
		child.layout(left, top, left + width, top + child.getMeasuredHeight());
		if (!atEnd) {
			firstPosition = position;
		}
	}

	private View obtainView(int position) {
		int type = adapter.getItemViewType(position);
		// Types outside the pool, such as Adapter.IGNORE_ITEM_VIEW_TYPE, get no convert view.
		View convert = type >= 0 && type < recycled.size() ? recycled.get(type).poll() : null;
		View child = adapter.getView(position, convert, this);
		if (child.getLayoutParams() == null) {
			child.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		return child;
	}

	private void recycle(int position, View child) {
		// A position past the end or a type outside the pool means the view is not kept.
		int type = position < adapter.getCount() ? adapter.getItemViewType(position) : -1;
		if (type >= 0 && type < recycled.size()) {
			recycled.get(type).add(child);
		}
	}

	private void measureItem(View child, int availableHeight) {
		LayoutParams lp = child.getLayoutParams();
		// A fixed width is kept; wrap_content and match_parent both measure at the item's natural
		// width.
		int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec;
		// For height, a fixed size wins, match_parent takes the full height inside the padding,
		// and anything else may use up to that height. When no height is known, the item picks its
		// own.
		if (lp.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else if (lp.height == LayoutParams.MATCH_PARENT && availableHeight > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY);
		} else if (availableHeight > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(widthSpec, heightSpec);
	}

	private int itemWidth(int position) {
		// Items in sight use their laid-out width; other items are built, measured and sent back
		// to the pool.
		if (position >= firstPosition && position < firstPosition + getChildCount()) {
			return getChildAt(position - firstPosition).getWidth();
		}
		View item = obtainView(position);
		measureItem(item, getHeight() - getPaddingTop() - getPaddingBottom());
		int width = item.getMeasuredWidth();
		recycle(position, item);
		return width;
	}

	private int maxScrollX() {
		// For example, content ending at 700 with right padding 10 in a 300 px view allows
		// scrolling to 410.
		return contentRight < 0 ? Integer.MAX_VALUE : Math.max(0, contentRight + getPaddingRight() - getWidth());
	}

	/** Scrolls to x within the row; the end may turn up while the items on the way are added. */
	private void moveTo(int x) {
		// For example, asked for 10000 while the end is unknown, scrolling there makes fill walk
		// to the last item. contentRight becomes, say, 700, and with padding 10 and width 300 the
		// second check pulls back to 410.
		scrollTo(Math.max(0, Math.min(x, maxScrollX())), 0);
		if (getScrollX() > maxScrollX()) {
			scrollTo(maxScrollX(), 0);
		}
	}

	/** One frame of a glide or fling, posted again until the scroller stops or the row ends. */
	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				moveTo(scroller.getCurrX());
				// A clamped position means the row ended, so the glide or fling stops there.
				if (getScrollX() != scroller.getCurrX()) {
					scroller.forceFinished(true);
				} else {
					ViewCompat.postOnAnimation(HorizontalListView.this, this);
				}
			}
		}
	};

	private void startScrolling() {
		// Drops any frame already posted, so only one chain of frames runs.
		removeCallbacks(scrollStep);
		ViewCompat.postOnAnimation(this, scrollStep);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				// A tap that stops a glide only stops it.
				return dragging;
			case MotionEvent.ACTION_MOVE:
				trackTouch(ev);
				// Once dragging is true the row takes the gesture, and the child under the finger
				// gets a cancel.
				return dragging;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endTouch();
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (adapter == null || !isEnabled()) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Already started when onInterceptTouchEvent saw it.
				if (velocityTracker == null) {
					startTouch(ev);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (velocityTracker == null) {
					startTouch(ev);
				}
				trackTouch(ev);
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					velocityTracker.addMovement(ev);
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					float velocity = velocityTracker.getXVelocity();
					if (Math.abs(velocity) >= minFlingVelocity) {
						// Negated because a finger moving right scrolls toward the start. The
						// upper bound may be Integer.MAX_VALUE while the end is unknown, and
						// scrollStep stops the fling when the row runs out.
						scroller.fling(getScrollX(), 0, (int) -velocity, 0, 0, maxScrollX(), 0, 0);
						startScrolling();
					}
				} else {
					// Only a touch that never became a drag counts as a tap.
					tap(ev.getX(), ev.getY());
				}
				endTouch();
				return true;
			case MotionEvent.ACTION_CANCEL:
				endTouch();
				return true;
		}
		return true;
	}

	private void startTouch(MotionEvent ev) {
		endTouch();
		downX = lastX = ev.getX();
		// Catching a moving row holds it and makes this touch a drag.
		dragging = !scroller.isFinished();
		scroller.forceFinished(true);
		velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
	}

	private void trackTouch(MotionEvent ev) {
		if (velocityTracker == null) {
			return;
		}
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		if (!dragging && Math.abs(x - downX) > touchSlop) {
			dragging = true;
			if (getParent() != null) {
				// Keeps a parent, such as a vertical scroller, from taking the gesture once it is
				// a drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		if (dragging) {
			// A finger moving left scrolls right: lastX 200 and x 150 add 50 to the offset.
			moveTo(getScrollX() + (int) (lastX - x));
			lastX = x;
		}
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void tap(float x, float y) {
		// Children sit in content coordinates, so the scroll offset is added to x; y needs nothing
		// because the row never scrolls vertically.
		int contentX = (int) x + getScrollX();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (contentX >= child.getLeft() && contentX < child.getRight() && y >= child.getTop()
					&& y < child.getBottom()) {
				int position = firstPosition + i;
				performItemClick(child, position, adapter.getItemId(position));
				return;
			}
		}
	}

	@Override
	protected float getLeftFadingEdgeStrength() {
		// The left edge fades whenever the row is scrolled at all.
		return getScrollX() > 0 ? 1f : 0f;
	}

	@Override
	protected float getRightFadingEdgeStrength() {
		// The right edge fades while more of the row lies ahead, including the whole time the end
		// is still unknown.
		return getScrollX() < maxScrollX() ? 1f : 0f;
	}
}
