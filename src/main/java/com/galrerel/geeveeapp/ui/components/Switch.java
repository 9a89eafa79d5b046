/*
 * Draws a CompoundButton as a rounded track two thumbs wide, with a white thumb that carries the
 * on or off text. thumbPosition runs from 0 to 1 and drives both the drawing and the drag;
 * setChecked snaps it to one end. onTouchEvent leaves taps to CompoundButton, which toggles on
 * click. Once a move exceeds the touch slop, onTouchEvent takes over and picks the state from
 * where the thumb is let go.
 */
package com.galrerel.geeveeapp.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.galrerel.geeveeapp.R;

/**
 * The on/off control of the settings screens: a track with a thumb that shows the on or off text
 * (android:textOn / android:textOff, else the platform's). A tap toggles it; the thumb can also be
 * dragged, and the side it is let go on decides. Listeners hear of every change of state, as with
 * any CompoundButton.
 */
public class Switch extends CompoundButton {

	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private CharSequence textOn;
	private CharSequence textOff;
	private float density;
	private int thumbWidth;
	private int trackHeight;
	private int touchSlop;

	/** 0 with the thumb at the off (left) end, 1 at the on end. */
	private float thumbPosition;
	private boolean dragging;
	private float downX;
	private float downThumbPosition;

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] {android.R.attr.textOn, android.R.attr.textOff}, 0,
				android.R.style.Widget_Button_Toggle);
		textOn = a.getText(0);
		textOff = a.getText(1);
		a.recycle();
		// Without textOn the thumb shows no text when on; a missing textOff falls back to the
		// app's own off string.
		if (textOn == null) {
			textOn = "";
		}
		if (textOff == null) {
			textOff = context.getString(R.string.off);
		}
		density = getResources().getDisplayMetrics().density;
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
		textPaint.setFakeBoldText(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		int textWidth = (int) Math.ceil(Math.max(textPaint.measureText(textOn, 0, textOn.length()),
				textPaint.measureText(textOff, 0, textOff.length())));
		// The thumb is at least 32 dp wide, or else the wider of the two texts plus 16 dp so both
		// fit. The track is twice that width.
		thumbWidth = Math.max((int) (32 * density), textWidth + (int) (16 * density));
		trackHeight = (int) (28 * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		thumbPosition = isChecked() ? 1 : 0;
		setClickable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		thumbPosition = checked ? 1 : 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Padding plus a track two thumbs wide and trackHeight tall, never less than what
		// CompoundButton measured.
		int width = 2 * thumbWidth + getPaddingLeft() + getPaddingRight();
		int height = trackHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getMeasuredWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getMeasuredHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = (getHeight() - trackHeight) / 2f;
		float right = left + 2 * thumbWidth;
		float radius = 4 * density;
		// Anything past the middle counts as on, so during a drag the colours and text switch as
		// the thumb crosses it.
		boolean on = thumbPosition >= 0.5f;

		paint.setColor(getResources().getColor(on ? R.color.primary_color : R.color.gray_999_color));
		paint.setAlpha(isEnabled() ? 255 : 96);
		rect.set(left, top, right, top + trackHeight);
		canvas.drawRoundRect(rect, radius, radius, paint);

		float inset = 2 * density;
		// thumbPosition moves the thumb across one thumb width, from left to left + thumbWidth.
		float thumbLeft = left + thumbPosition * thumbWidth;
		paint.setColor(getResources().getColor(R.color.white_color));
		paint.setAlpha(isEnabled() ? 255 : 160);
		rect.set(thumbLeft + inset, top + inset, thumbLeft + thumbWidth - inset, top + trackHeight - inset);
		canvas.drawRoundRect(rect, radius, radius, paint);

		CharSequence text = on ? textOn : textOff;
		textPaint.setColor(getResources().getColor(on ? R.color.primary_color : R.color.gray_999_color));
		// Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
		// enough to centre the glyphs on the track's middle line.
		float baseline = top + trackHeight / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
		// rect still holds the thumb bounds, so the text is centred on the thumb.
		canvas.drawText(text, 0, text.length(), rect.centerX(), baseline, textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downThumbPosition = thumbPosition;
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag begins only after the finger moves more than the touch slop horizontally;
				// smaller moves stay a tap.
				if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
					dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
					// The drag replaces the tap: the button must not toggle on release.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (dragging) {
					// Finger travel is measured in thumb widths: with 64 px thumbs, starting at 0
					// and moving 48 px gives 0.75, clamped to 0..1.
					thumbPosition = Math.max(0, Math.min(1, downThumbPosition + (ev.getX() - downX) / thumbWidth));
					invalidate();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					// A released drag takes the side the thumb is on; a cancelled drag keeps the
					// current state.
					boolean on = ev.getActionMasked() == MotionEvent.ACTION_UP
							? thumbPosition >= 0.5f : isChecked();
					if (on != isChecked()) {
						setChecked(on);
					} else {
						// The state is unchanged, so setChecked is not called and only the thumb
						// snaps back to its end.
						thumbPosition = on ? 1 : 0;
						invalidate();
					}
					return true;
				}
				break;
		}
		// Taps, and moves still within the slop, go to CompoundButton, which toggles on click.
		return super.onTouchEvent(ev);
	}
}
