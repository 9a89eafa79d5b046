/*
 * Displays its drawable through one Matrix. fitImage resets the matrix to a centred fit whenever
 * the image or size changes, pinch zoom scales it around the focus, and one-finger moves translate
 * it while zoomed in. After each change, keepInView measures the mapped image and shifts it so it
 * stays centred on a short axis and edge to edge on a long one. canScrollHorizontally reports
 * whether the image extends past an edge, so a surrounding pager can decide whether to take a
 * drag.
 */
package com.galrerel.geeveeapp.ui.components.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for a full-screen image: the image is fitted and centred, pinched to zoom up to
 * four times that and dragged around while zoomed, never leaving a gap on a side it overflows.
 * A pager around it gets the horizontal drags the image cannot follow any further.
 */
public class TouchImageView extends ImageView {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final RectF imageRect = new RectF();
	private final ScaleGestureDetector scaleDetector;
	/** The zoom over the fitted size. */
	private float zoom = 1f;
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	private float lastX;
	private float lastY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// super is used because the image matrix only takes effect with ScaleType.MATRIX.
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				if (getParent() != null) {
					// Stops the parent from taking the gesture over while a pinch is going on.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zoom is clamped to 1..4, and the matrix is scaled by the ratio actually
				// applied: at zoom 3 a pinch factor of 2 gives 4, so the matrix grows by 4/3.
				float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				// The focus is shifted by the padding because the image matrix maps into the
				// content area.
				matrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(),
						detector.getFocusY() - getPaddingTop());
				keepInView();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Scales the image to fit the view, centred, with no zoom. */
	private void fitImage() {
		Drawable d = getDrawable();
		int viewWidth = contentWidth();
		int viewHeight = contentHeight();
		// Called from the ImageView constructor too, before the fields are set.
		if (matrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
				|| viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		// The smaller ratio fits the whole image: a 2000×1000 image in a 1000×1000 view gets 0.5,
		// making it 500 px high and moved down 250 px.
		float scale = Math.min(viewWidth / (float) d.getIntrinsicWidth(), viewHeight / (float) d.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((viewWidth - d.getIntrinsicWidth() * scale) / 2f,
				(viewHeight - d.getIntrinsicHeight() * scale) / 2f);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getDrawable() == null) {
			return super.onTouchEvent(ev);
		}
		// The detector sees every event, so it can start a pinch as soon as a second finger lands.
		scaleDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = ev.getPointerId(0);
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE: {
				int index = ev.findPointerIndex(activePointerId);
				if (index < 0) {
					break;
				}
				float x = ev.getX(index);
				float y = ev.getY(index);
				// Moves only pan when zoomed in and not pinching, but lastX and lastY are still
				// updated so the next pan does not jump.
				if (!scaleDetector.isInProgress() && zoom > MIN_ZOOM) {
					matrix.postTranslate(x - lastX, y - lastY);
					keepInView();
				}
				lastX = x;
				lastY = y;
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// The drag goes on with a finger still down.
				int upIndex = ev.getActionIndex();
				if (ev.getPointerId(upIndex) == activePointerId) {
					// The drag carries on with the finger at index 0, or at index 1 if the lifted
					// finger was 0.
					int newIndex = upIndex == 0 ? 1 : 0;
					activePointerId = ev.getPointerId(newIndex);
					lastX = ev.getX(newIndex);
					lastY = ev.getY(newIndex);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				break;
		}
		// Every event is consumed, including the down, so the rest of the gesture comes to this
		// view.
		return true;
	}

	/** Centres the image on an axis it does not fill, and closes any gap on one it overflows. */
	private void keepInView() {
		currentImageRect();
		matrix.postTranslate(correction(imageRect.left, imageRect.right, contentWidth()),
				correction(imageRect.top, imageRect.bottom, contentHeight()));
		setImageMatrix(matrix);
	}

	private static float correction(float start, float end, int size) {
		// When the image is no longer than the view, shift it to the centre: a 300 px image
		// starting at 100 in a 1000 px view moves by 350 − 100 = 250.
		if (end - start <= size) {
			return (size - (end - start)) / 2f - start;
		}
		// Otherwise the image overflows: close a gap at the start, or else one at the end, or else
		// leave it.
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	private void currentImageRect() {
		Drawable d = getDrawable();
		imageRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(imageRect);
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (getDrawable() == null) {
			return false;
		}
		currentImageRect();
		// Scrolling left is possible while the image's left edge is beyond the view's left, and
		// scrolling right while its right edge is beyond the content width. The half-pixel slack
		// absorbs float rounding.
		return direction < 0 ? imageRect.left < -0.5f : imageRect.right > contentWidth() + 0.5f;
	}

	private int contentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int contentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}
}
