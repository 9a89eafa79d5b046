/*
 * Draws a thin bar along its top whose width follows how far a SwipeRefreshLayout's content is
 * pulled. A touch listener on the target turns finger travel into a progress from 0 to 1, and
 * setProgress stores it and redraws. onDraw paints a centred bar covering that share of the width.
 * On release or cancel, shrink animates progress back to 0, and a new pull cancels that animation
 * first.
 */
package com.galrerel.geeveeapp.ui.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galrerel.geeveeapp.R;

/**
 * The hint of a pull on a SwipeRefreshLayout whose own spinner is hidden: a bar across the top that
 * grows out of the centre as the target is pulled and spans the whole width once the pull is far
 * enough to refresh. Let go, it shrinks back.
 */
public class SwipeRefreshHintLayout extends FrameLayout {

	/** SwipeRefreshLayout's default distance to trigger a refresh, in dp of its spinner's travel. */
	private static final float TRIGGER_DISTANCE_DP = 64;
	/** SwipeRefreshLayout moves its spinner half as far as the finger. */
	private static final float DRAG_RATE = 0.5f;
	private static final int BAR_HEIGHT_DP = 4;

	private final Paint paint = new Paint();
	private final float density;
	private float progress;
	/**
	 * The finger's y at the first move of the current pull, and -1 between pulls.
	 */
	private float pullStartY = -1;
	private ValueAnimator release;

	public SwipeRefreshHintLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		paint.setColor(getResources().getColor(R.color.primary_color));
		setWillNotDraw(false);
	}

	/** Follows the pulls on target, and draws over the views laid after this one. */
	public void setSwipeLayoutTarget(final SwipeRefreshLayout target) {
		bringToFront();
		target.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// The target only handles a touch itself while its content is being pulled.
				switch (ev.getActionMasked()) {
					case MotionEvent.ACTION_MOVE:
						if (target.isRefreshing()) {
							break;
						}
						// The start is taken at the first move of each pull, so progress measures
						// travel from there.
						if (pullStartY < 0) {
							pullStartY = ev.getY();
						}
						// Finger travel times DRAG_RATE, divided by the trigger distance in px: at
						// density 2, a 256 px pull gives 256 × 0.5 / 128 = 1, the full bar.
						setProgress((ev.getY() - pullStartY) * DRAG_RATE / (TRIGGER_DISTANCE_DP * density));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						pullStartY = -1;
						shrink();
						break;
				}
				// Returning false leaves the event to the target's own handling, so pulling and
				// refreshing work as before.
				return false;
			}
		});
	}

	private void setProgress(float p) {
		if (release != null) {
			release.cancel();
			release = null;
		}
		// Clamping means an upward pull gives 0, which draws nothing, and a pull past the trigger
		// stays at the full bar.
		progress = Math.max(0f, Math.min(1f, p));
		invalidate();
	}

	private void shrink() {
		release = ValueAnimator.ofFloat(progress, 0f);
		release.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
		release.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		release.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The bar needs at least 4 dp of height (8 px at density 2) even when the children are
		// shorter.
		int height = (int) (BAR_HEIGHT_DP * density);
		if (getMeasuredHeight() < height) {
			setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (progress <= 0) {
			return;
		}
		// Half-width of the bar: at progress 0.5 on a 1080 px view, it reaches 270 px on each side
		// of the centre.
		float half = getWidth() / 2f * progress;
		// Full opacity marks a pull far enough to refresh.
		paint.setAlpha(progress >= 1f ? 255 : 160);
		canvas.drawRect(getWidth() / 2f - half, 0, getWidth() / 2f + half, BAR_HEIGHT_DP * density, paint);
	}
}
