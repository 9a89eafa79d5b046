/*
 * onDraw works out from the time since startTime which cycle the animation is in and how far into
 * it. It paints the whole bar in one colour, draws the growing stripes over it, and schedules the
 * next frame while the view is shown; showing the view again restarts the clock.
 */
package com.galrerel.geeveeapp.ui.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.galrerel.geeveeapp.R;

/**
 * A thin indeterminate progress bar drawn across the top of an activity's content: stripes in two
 * colours grow out of the centre toward both edges, one after the other, for as long as the bar is
 * shown. getInstance lays one over the activity's content, hidden until the activity shows it.
 */
public class ButteryProgressBar extends View {

	private static final long PERIOD_MS = 1500;
	/**
	 * Three stripes per 1500 ms cycle, so a new stripe starts every 500 ms.
	 */
	private static final int STRIPES = 3;
	private static final int HEIGHT_DP = 4;

	private final Paint paint = new Paint();
	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private final int[] colors;
	private long startTime = SystemClock.uptimeMillis();

	/**
	 * Adds a bar to the top of the activity's content view (after setContentView) and returns it,
	 * INVISIBLE.
	 */
	public static ButteryProgressBar getInstance(Activity activity) {
		ButteryProgressBar bar = new ButteryProgressBar(activity);
		bar.setVisibility(View.INVISIBLE);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// 4dp converted to pixels, for example 8 px at density 2.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (HEIGHT_DP * activity.getResources().getDisplayMetrics().density), Gravity.TOP);
		content.addView(bar, params);
		return bar;
	}

	public ButteryProgressBar(Context context) {
		super(context);
		colors = new int[] {getResources().getColor(R.color.primary_color),
				getResources().getColor(R.color.primary_dark_color)};
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Also called when an ancestor's visibility changes. Each time the bar becomes visible the
		// clock restarts, so the animation begins again from the first stripe.
		if (visibility == VISIBLE) {
			startTime = SystemClock.uptimeMillis();
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		long elapsed = SystemClock.uptimeMillis() - startTime;
		// For example, 3700 ms in gives cycle 2 and fraction 0.467. The base is colorOf(5); stripe
		// 0 is fully grown (0.467 * 3 caps at 1) in colorOf(6). Stripe 1 has grown to
		// interpolation(0.4), about 0.35 of the half-width, in colorOf(7), and stripe 2 waits
		// until fraction 0.667.
		long cycle = elapsed / PERIOD_MS;
		float fraction = (elapsed % PERIOD_MS) / (float) PERIOD_MS;
		float center = width / 2f;

		// The stripe of the last cycle fills the bar; those of this cycle spread over it, each
		// started a share of the period after the one before.
		paint.setColor(colorOf(cycle * STRIPES - 1));
		canvas.drawRect(0, 0, width, height, paint);
		for (int i = 0; i < STRIPES; i++) {
			float start = i / (float) STRIPES;
			if (fraction < start) {
				break;
			}
			float grown = interpolator.getInterpolation(Math.min(1f, (fraction - start) * STRIPES));
			float half = grown * center;
			paint.setColor(colorOf(cycle * STRIPES + i));
			canvas.drawRect(center - half, 0, center + half, height, paint);
		}
		// Frames stop once the view is hidden, and onVisibilityChanged starts them again; 16 ms
		// gives about 60 frames a second.
		if (isShown()) {
			postInvalidateDelayed(16);
		}
	}

	/** Stripes take the colours in turn, counted from the first stripe drawn. */
	private int colorOf(long stripe) {
		// The double modulo keeps negative indices in range: stripe -1, the base of cycle 0, gives
		// (-1 % 2 + 2) % 2 = 1, the second colour.
		return colors[(int) ((stripe % colors.length + colors.length) % colors.length)];
	}
}
