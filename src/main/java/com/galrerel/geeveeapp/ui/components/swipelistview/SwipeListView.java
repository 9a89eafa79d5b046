/*
 * Tracks one gesture at a time. startGesture picks the row on a down, and startSwipe claims the
 * gesture once it moves sideways. onTouchEvent then drags the front view within dragLimit, and
 * finishSwipe decides open or closed. slide records that state in opened and runs animateFront,
 * which keeps one animator per front view in animating. An internal scroll listener runs syncRows
 * after every layout and scroll, reapplying tap listeners and translations to recycled rows, and a
 * data observer drops state for positions past the end. endGesture resets the shared gesture
 * fields: downFrontView, downPosition, swiping and velocityTracker.
 */
package com.galrerel.geeveeapp.ui.components.swipelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * ListView whose rows slide their front view aside to show the back view under it. A row stacks
 * the two in a FrameLayout, back view first and front view last: the row itself, or the first such
 * FrameLayout down the row's last children (a row may start with a section header). A swipe toward
 * an allowed side, a long press (setSwipeOpenOnLongPress) or openAnimate opens a row; a swipe back,
 * a tap on its front view, closeAnimate or closeOpenedItems close it. An open row keeps offsetLeft
 * (opened to the left) or offsetRight pixels of its front view in sight. The open state is kept by
 * position, so a recycled row shows the state of the position it shows. Only the reveal action is
 * drawn.
 */
public class SwipeListView extends ListView {

	/** Returned by SwipeListViewListener.onChangeSwipeMode: the row follows the list's mode. */
	public static final int SWIPE_MODE_DEFAULT = -1;
	/**
	 * NONE, BOTH, RIGHT and LEFT are the list-wide modes; onChangeSwipeMode may return one of them
	 * per row.
	 */
	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;

	/**
	 * The only action startGesture accepts for a swipe; any other action makes that side not
	 * swipeable.
	 */
	public static final int SWIPE_ACTION_REVEAL = 0;

	/**
	 * Never null: setSwipeListViewListener substitutes a BaseSwipeListViewListener.
	 */
	private SwipeListViewListener swipeListViewListener = new BaseSwipeListViewListener();
	/**
	 * The caller's scroll listener; the internal one stays installed and forwards to it.
	 */
	private OnScrollListener userScrollListener;
	/**
	 * Kept so setAdapter can unregister dataObserver from the previous adapter.
	 */
	private ListAdapter observedAdapter;
	/**
	 * While the list scrolls or flings, startGesture does not arm a swipe.
	 */
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private int swipeMode = SWIPE_MODE_BOTH;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL;
	private int swipeActionRight = SWIPE_ACTION_REVEAL;
	/**
	 * With offset 0 an open row slides its front view fully out of sight.
	 */
	private float offsetLeft = 0;
	private float offsetRight = 0;
	private final long configShortAnimationTime;
	private long animationTime;
	private boolean swipeOpenOnLongPress = false;

	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;

	/** The open positions, each with its side: true when opened to the right. */
	private final SparseBooleanArray opened = new SparseBooleanArray();
	/** Front views sliding now, with their slide. */
	private final Map<View, Animator> animating = new HashMap<View, Animator>();

	private float downX;
	private float downY;
	private float swipeStartX;
	private float swipeStartTranslation;
	private int downPosition = INVALID_POSITION;
	private View downFrontView;
	private boolean allowLeft;
	private boolean allowRight;
	private boolean swiping;
	private VelocityTracker velocityTracker;

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		// A fling must be four times the system minimum; with a minimum of 50 px/s, for example,
		// it needs 200 px/s.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		configShortAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		animationTime = configShortAnimationTime;
		// Installed directly on super so syncRows runs even when no caller listener is set.
		super.setOnScrollListener(scrollListener);
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		swipeListViewListener = listener != null ? listener : new BaseSwipeListViewListener();
	}

	/** One of SWIPE_MODE_NONE, _BOTH, _RIGHT (swipes to the right only) or _LEFT. */
	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	/** What a swipe to the left does; SWIPE_ACTION_REVEAL opens the row, anything else nothing. */
	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	public void setSwipeActionRight(int swipeActionRight) {
		this.swipeActionRight = swipeActionRight;
	}

	/** Pixels of the front view left in sight when a row is open to the left. */
	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setOffsetRight(float offsetRight) {
		this.offsetRight = offsetRight;
	}

	/** Duration of the open and close slides; 0 or less uses the system's short animation time. */
	public void setAnimationTime(long animationTime) {
		// For example, setAnimationTime(0) restores the system's short animation time.
		this.animationTime = animationTime > 0 ? animationTime : configShortAnimationTime;
	}

	public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
		this.swipeOpenOnLongPress = swipeOpenOnLongPress;
		// Only the rows now in sight change here; the rest pick up the long-press setting on the
		// next onScroll.
		syncRows();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		userScrollListener = l;
		// Re-installs the internal listener and keeps the caller's one as its delegate.
		super.setOnScrollListener(scrollListener);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataObserver);
		}
		// Open positions mean nothing for a new adapter's data.
		opened.clear();
		observedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		super.setAdapter(adapter);
	}

	/** Slides the row at position open, to the left unless its mode only swipes to the right. */
	public void openAnimate(int position) {
		// An open row is left as it is, with no callbacks.
		if (opened.indexOfKey(position) >= 0) {
			return;
		}
		// Every mode but SWIPE_MODE_RIGHT, SWIPE_MODE_NONE included, opens to the left here.
		boolean toRight = modeOf(position) == SWIPE_MODE_RIGHT;
		swipeListViewListener.onStartOpen(position, toRight ? swipeActionRight : swipeActionLeft, toRight);
		slide(position, true, toRight);
	}

	public void closeAnimate(int position) {
		if (opened.indexOfKey(position) < 0) {
			return;
		}
		// The side the row opened to, passed to the listener and to slide.
		boolean fromRight = opened.get(position);
		swipeListViewListener.onStartClose(position, fromRight);
		slide(position, false, fromRight);
	}

	public void closeOpenedItems() {
		closeOpenedItemsLess(INVALID_POSITION);
	}

	/** Closes every open row but the one at position. */
	public void closeOpenedItemsLess(int position) {
		// The keys are copied first, because closeAnimate deletes from opened and would shift the
		// indices of a live loop.
		int[] open = new int[opened.size()];
		for (int i = 0; i < open.length; i++) {
			open[i] = opened.keyAt(i);
		}
		for (int p : open) {
			if (p != position) {
				closeAnimate(p);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Every down starts a new gesture; startGesture also clears the previous one.
				startGesture(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				// Null here means the down hit no swipeable row.
				if (downFrontView != null) {
					velocityTracker.addMovement(ev);
					// Returning true takes the rest of the gesture from the children, such as the
					// front view's click, and sends it to onTouchEvent.
					if (!swiping && startSwipe(ev)) {
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endGesture();
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Events the list gets directly, because no child took the down, may still become a swipe
		// here.
		if (!swiping) {
			if (downFrontView != null) {
				if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
					velocityTracker.addMovement(ev);
					if (startSwipe(ev)) {
						return true;
					}
				} else if (ev.getActionMasked() == MotionEvent.ACTION_UP
						|| ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					endGesture();
				}
			}
			return super.onTouchEvent(ev);
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// With a start translation of 0 and the finger moved from x 100 to 40, the new
				// translation is -60, then clamped by dragLimit.
				float x = dragLimit(swipeStartTranslation + ev.getX() - swipeStartX);
				downFrontView.setTranslationX(x);
				swipeListViewListener.onMove(downPosition, x);
				break;
			case MotionEvent.ACTION_UP:
				finishSwipe(false);
				break;
			case MotionEvent.ACTION_CANCEL:
				finishSwipe(true);
				break;
		}
		// A swipe consumes all of its events.
		return true;
	}

	private void startGesture(MotionEvent ev) {
		endGesture();
		downX = ev.getX();
		downY = ev.getY();
		// A down during a scroll records its position but arms no swipe.
		if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			return;
		}
		int position = pointToPosition((int) downX, (int) downY);
		View front = frontViewAt(position);
		// A front view that is still sliding cannot be grabbed.
		if (front == null || animating.containsKey(front)) {
			return;
		}
		int mode = modeOf(position);
		allowLeft = (mode == SWIPE_MODE_BOTH || mode == SWIPE_MODE_LEFT) && swipeActionLeft == SWIPE_ACTION_REVEAL;
		allowRight = (mode == SWIPE_MODE_BOTH || mode == SWIPE_MODE_RIGHT) && swipeActionRight == SWIPE_ACTION_REVEAL;
		// An open row can always be swiped closed, even when neither side is allowed now.
		if (!allowLeft && !allowRight && opened.indexOfKey(position) < 0) {
			return;
		}
		downPosition = position;
		downFrontView = front;
		// Recycled in endGesture.
		velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
	}

	/**
	 * Takes the gesture as a swipe once it has gone mostly sideways past the touch slop, toward a
	 * side the row may open to, or back toward closed when it is open.
	 */
	private boolean startSwipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// With a touch slop of 16, dx 30 and dy 10 start a swipe; dy 20 does not, since 40 exceeds
		// 30.
		if (Math.abs(dx) <= touchSlop || Math.abs(dy) * 2 > Math.abs(dx)) {
			return false;
		}
		boolean toRight = dx > 0;
		boolean isOpen = opened.indexOfKey(downPosition) >= 0;
		// An open row may only be swiped toward the side opposite the one it opened to; a closed
		// row only toward an allowed side.
		if (isOpen ? opened.get(downPosition) == toRight : !(toRight ? allowRight : allowLeft)) {
			return false;
		}
		swiping = true;
		swipeStartX = ev.getX();
		swipeStartTranslation = downFrontView.getTranslationX();
		// The list itself must not go on with a scroll, tap or long press of this gesture.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		// Keeps parents from taking the gesture while the row is dragged.
		requestDisallowInterceptTouchEvent(true);
		if (isOpen) {
			swipeListViewListener.onStartClose(downPosition, opened.get(downPosition));
		} else {
			swipeListViewListener.onStartOpen(downPosition,
					toRight ? swipeActionRight : swipeActionLeft, toRight);
		}
		return true;
	}

	/** Ends a swipe: a fling or a slide past half the way opens or closes the row, else it goes back. */
	private void finishSwipe(boolean cancelled) {
		View front = downFrontView;
		int position = downPosition;
		float x = front.getTranslationX();
		boolean wasOpen = opened.indexOfKey(position) >= 0;
		// For a closed row, the side comes from the sign of the drag.
		boolean toRight = wasOpen ? opened.get(position) : x > 0;
		float openX = openTranslation(front, toRight);
		// Units of 1000 give pixels per second, capped at the maximum fling velocity.
		velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
		float vx = velocityTracker.getXVelocity();
		boolean flungOpen = Math.abs(vx) >= minFlingVelocity && (toRight ? vx > 0 : vx < 0);
		boolean flungClosed = Math.abs(vx) >= minFlingVelocity && (toRight ? vx < 0 : vx > 0);
		boolean open;
		if (cancelled || x == 0) {
			// A cancel or a drag back to 0 keeps an open row open only if it is still off 0; a
			// closed row stays closed.
			open = wasOpen && x != 0;
		} else if (wasOpen) {
			// With openX -300, a drag back to -100 is 200 from the open place, more than 150, so
			// the row closes.
			open = !flungClosed && Math.abs(x - openX) <= Math.abs(openX) / 2;
		} else {
			// With openX -300, a drag to -160 opens the row, while a drag to -100 opens it only
			// with a leftward fling.
			open = flungOpen || Math.abs(x) > Math.abs(openX) / 2;
		}
		// The gesture fields are cleared here, which is why front and position were copied into
		// locals first.
		endGesture();
		if (open == wasOpen) {
			// The state is unchanged, so the row settles back without open or close callbacks.
			animateFront(front, open ? openX : 0, null);
		} else {
			slide(position, open, toRight);
		}
	}

	private void endGesture() {
		swiping = false;
		downFrontView = null;
		downPosition = INVALID_POSITION;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * Records the row at position as open or closed and slides its front view there, telling the
	 * listener once it is. A row out of sight takes the state at once.
	 */
	private void slide(final int position, final boolean open, final boolean right) {
		// The state is recorded before the animation, so taps and syncRows see it at once.
		if (open) {
			opened.put(position, right);
		} else {
			opened.delete(position);
		}
		final View front = frontViewAt(position);
		Runnable done = new Runnable() {
			@Override
			public void run() {
				if (open) {
					swipeListViewListener.onOpened(position, right);
				} else {
					swipeListViewListener.onClosed(position, right);
				}
			}
		};
		// A row out of sight takes its translation from syncRows when it scrolls in.
		if (front == null) {
			done.run();
		} else {
			animateFront(front, open ? openTranslation(front, right) : 0, done);
		}
	}

	private void animateFront(final View front, float x, final Runnable done) {
		// The cancelled slide skips its callback, so only the latest slide on a view reports.
		Animator running = animating.remove(front);
		if (running != null) {
			running.cancel();
		}
		final ObjectAnimator slide = ObjectAnimator.ofFloat(front, "translationX", x);
		slide.setDuration(animationTime);
		slide.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// A newer slide on the same view may have replaced this one, and its entry must
				// stay.
				if (animating.get(front) == slide) {
					animating.remove(front);
				}
				if (!cancelled && done != null) {
					done.run();
				}
			}
		});
		animating.put(front, slide);
		slide.start();
	}

	private float openTranslation(View front, boolean right) {
		// Before layout the front view has width 0, so the list's width is used. With width 480
		// and offsets of 80, the open places are -400 and 400.
		int width = front.getWidth() > 0 ? front.getWidth() : getWidth();
		return right ? width - offsetRight : -(width - offsetLeft);
	}

	/** Keeps a dragged front view between closed and the open place of the sides it may go to. */
	private float dragLimit(float x) {
		boolean isOpen = opened.indexOfKey(downPosition) >= 0;
		boolean openRight = isOpen && opened.get(downPosition);
		// A closed row allowed only to the left can be dragged between -(width - offsetLeft) and
		// 0; an open row only between its open place and 0.
		float min = (isOpen ? !openRight : allowLeft) ? openTranslation(downFrontView, false) : 0;
		float max = (isOpen ? openRight : allowRight) ? openTranslation(downFrontView, true) : 0;
		return Math.max(min, Math.min(max, x));
	}

	private int modeOf(int position) {
		int mode = swipeListViewListener.onChangeSwipeMode(position);
		return mode == SWIPE_MODE_DEFAULT ? swipeMode : mode;
	}

	private View frontViewAt(int position) {
		if (position == INVALID_POSITION) {
			return null;
		}
		// A child index is a position minus the first visible one; positions out of sight give
		// null.
		View row = getChildAt(position - getFirstVisiblePosition());
		ViewGroup stack = row != null ? stackOf(row) : null;
		return stack != null ? stack.getChildAt(stack.getChildCount() - 1) : null;
	}

	/** The FrameLayout holding a row's back and front views, or null for a row without one. */
	private static ViewGroup stackOf(View row) {
		View v = row;
		// Only the last child is followed at each level. For a LinearLayout holding a header and a
		// FrameLayout of back and front views, the FrameLayout is found.
		while (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			if (group instanceof FrameLayout && group.getChildCount() >= 2) {
				return group;
			}
			if (group.getChildCount() == 0) {
				return null;
			}
			v = group.getChildAt(group.getChildCount() - 1);
		}
		return null;
	}

	/**
	 * Puts every row in sight in the state of its position (rows are recycled) and hooks the taps
	 * of its front and back views.
	 */
	private void syncRows() {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			ViewGroup stack = stackOf(getChildAt(i));
			if (stack == null) {
				continue;
			}
			View front = stack.getChildAt(stack.getChildCount() - 1);
			View back = stack.getChildAt(0);
			// Set on every pass, since the adapter may hand out new or reused row views.
			front.setOnClickListener(frontClickListener);
			front.setOnLongClickListener(swipeOpenOnLongPress ? frontLongClickListener : null);
			front.setLongClickable(swipeOpenOnLongPress);
			back.setOnClickListener(backClickListener);
			// A sliding or dragged front view is left where it is.
			if (animating.containsKey(front) || front == downFrontView) {
				continue;
			}
			int position = first + i;
			front.setTranslationX(opened.indexOfKey(position) >= 0
					? openTranslation(front, opened.get(position)) : 0);
		}
	}

	private final OnClickListener frontClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (position == INVALID_POSITION) {
				return;
			}
			// A tap on an open row closes it instead of reporting a click.
			if (opened.indexOfKey(position) >= 0) {
				closeAnimate(position);
			} else {
				swipeListViewListener.onClickFrontView(position);
			}
		}
	};

	private final OnLongClickListener frontLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int position = getPositionForView(v);
			// Returning false leaves the long press to the view's normal handling.
			if (position == INVALID_POSITION || opened.indexOfKey(position) >= 0) {
				return false;
			}
			openAnimate(position);
			return true;
		}
	};

	private final OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (position != INVALID_POSITION) {
				swipeListViewListener.onClickBackView(position);
			}
		}
	};

	private final OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int state) {
			// startGesture reads this to refuse swipes while the list moves.
			scrollState = state;
			// A gesture that scrolls the list is no swipe.
			if (state != OnScrollListener.SCROLL_STATE_IDLE && !swiping) {
				endGesture();
			}
			if (userScrollListener != null) {
				userScrollListener.onScrollStateChanged(view, state);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Called after every layout and scroll step, once the rows in sight are in place.
			syncRows();
			if (userScrollListener != null) {
				userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	};

	/** Drops the state of positions the data no longer has. */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Iterates backwards because removeAt shifts later entries. With opened {2, 7} and 5
			// items, 7 is dropped.
			int count = observedAdapter != null ? observedAdapter.getCount() : 0;
			for (int i = opened.size() - 1; i >= 0; i--) {
				if (opened.keyAt(i) >= count) {
					opened.removeAt(i);
				}
			}
			swipeListViewListener.onListChanged();
		}

		@Override
		public void onInvalidated() {
			// Invalidated data has no valid positions, so every open state goes.
			opened.clear();
			swipeListViewListener.onListChanged();
		}
	};
}
