/*
 * setCount turns the number into display text and a draw flag, then asks for a redraw. draw sizes
 * a rounded rectangle from the drawable's bounds and the measured text, so one digit gives a disc
 * and longer text gives a pill.
 */
package com.galrerel.geeveeapp.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.galrerel.geeveeapp.R;

/**
 * The count badge laid over an icon (the ic_badge layer of a layer-list): a red disc in the top
 * right corner with the count in white. Nothing is drawn for a count of 0 or less; counts over 99
 * read "99+".
 */
public class BadgeDrawable extends Drawable {

	private final Paint badgePaint;
	private final Paint textPaint;
	private final Rect textBounds = new Rect();
	private final RectF badgeRect = new RectF();
	private String count = "";
	private boolean willDraw = false;

	public BadgeDrawable(Context context) {
		// 10sp converted to pixels, so the text follows the user's font scale.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				context.getResources().getDisplayMetrics());

		badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		badgePaint.setColor(context.getResources().getColor(R.color.red_color));
		badgePaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(context.getResources().getColor(R.color.white_color));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setCount(int count) {
		// For example, 150 shows "99+" and 7 shows "7"; -3 is stored as "-3" but, like 0, is never
		// drawn.
		this.count = count > 99 ? "99+" : Integer.toString(count);
		willDraw = count > 0;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		if (!willDraw) {
			return;
		}
		Rect bounds = getBounds();
		float width = bounds.width();
		float height = bounds.height();

		// The disc takes about half of the icon, against its top right corner.
		float radius = Math.max(Math.min(width, height) / 2 - 2, 1) / 2 + 2;
		textPaint.getTextBounds(count, 0, count.length(), textBounds);
		// With 48x48 bounds the radius is (24 - 2) / 2 + 2 = 13, and tiny bounds still give at
		// least 2.5. A label wider than twice the radius minus 6 px stretches the disc into a
		// pill, because halfWidth is the larger of the radius and half the text width plus 3.
		float halfWidth = Math.max(radius, textBounds.width() / 2f + 3);
		float centerX = bounds.right - halfWidth - 1;
		float centerY = bounds.top + radius + 1;

		badgeRect.set(centerX - halfWidth, centerY - radius, centerX + halfWidth, centerY + radius);
		canvas.drawRoundRect(badgeRect, radius, radius, badgePaint);
		// drawText takes a baseline, so adding half the text height to the centre puts the glyphs
		// roughly in the vertical middle.
		canvas.drawText(count, centerX, centerY + textBounds.height() / 2f, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		badgePaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		badgePaint.setColorFilter(cf);
		textPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent because most of the bounds stay undrawn.
		return PixelFormat.TRANSLUCENT;
	}
}
