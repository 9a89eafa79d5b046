/*
 * Lets a caller implement only some callbacks, and serves as the listener SwipeListView installs
 * at construction and when setSwipeListViewListener gets null, so the list can call it without
 * null checks.
 */
package com.galrerel.geeveeapp.ui.components.swipelistview;

/**
 * SwipeListViewListener with a default for every callback, so a list only overrides what it
 * handles. onChangeSwipeMode answers SWIPE_MODE_DEFAULT: every row follows the list's own mode.
 */
public class BaseSwipeListViewListener implements SwipeListViewListener {

	@Override
	public void onClosed(int position, boolean fromRight) {
	}

	@Override
	public void onOpened(int position, boolean toRight) {
	}

	@Override
	public void onClickFrontView(int position) {
	}

	@Override
	public void onClickBackView(int position) {
	}

	@Override
	public void onDismiss(int[] reverseSortedPositions) {
	}

	@Override
	public void onStartOpen(int position, int action, boolean right) {
	}

	@Override
	public void onStartClose(int position, boolean right) {
	}

	@Override
	public int onChangeSwipeMode(int position) {
		// SwipeListView.modeOf treats this value as "use swipeMode", so no row overrides the list.
		return SwipeListView.SWIPE_MODE_DEFAULT;
	}

	@Override
	public void onMove(int position, float x) {
	}

	@Override
	public void onChoiceStarted() {
	}

	@Override
	public void onChoiceEnded() {
	}

	@Override
	public void onChoiceChanged(int position, boolean selected) {
	}

	@Override
	public void onListChanged() {
	}

	@Override
	public void onFirstListItem() {
	}

	@Override
	public void onLastListItem() {
	}
}
