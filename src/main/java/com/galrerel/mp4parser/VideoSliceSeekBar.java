/*
 * Maps progress values in 0..maxValue onto the space between the paddings, inset by half a thumb
 * at each end so that a thumb at 0 or maxValue stays fully inside the view. onDraw uses that
 * mapping to paint the dimmed ends, the frame, the two thumbs and the playing line. A touch down
 * takes the nearer thumb within touchRadius, and later moves drag it through moveSelectedThumb,
 * which limits the span and notifies only on a real change. videoPlayingProgress also blocks the
 * slice, and only setSliceBlocked(false) unblocks it; removeVideoStatusThumb hides the line but
 * leaves the thumbs blocked.
 */
package com.galrerel.mp4parser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb bar laid over the video's frame strip: the thumbs mark the start and the end of the
 * span to keep (in the same unit as setMaxValue, milliseconds for the trim screen), the rest of
 * the strip is dimmed, and while the video plays a line shows its position. Dragging a thumb keeps
 * the span between the minimum and maximum differences and reports both values.
 */
public class VideoSliceSeekBar extends View {

    /**
     * Called after each change a drag makes, with both new values; the setters called from code
     * never call it.
     */
    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftSeekPos, int rightSeekPos);
    }

    /**
     * Which thumb the current gesture drags; it goes back to SELECTED_NONE on up, on cancel and
     * when blocked.
     */
    private static final int SELECTED_NONE = 0;
    private static final int SELECTED_LEFT = 1;
    private static final int SELECTED_RIGHT = 2;

    /**
     * ARGB colors; the dim one is partly transparent so the strip below still shows.
     */
    private static final int COLOR_DIM = 0x99000000;
    private static final int COLOR_SLICE = 0xFFFF8F00;
    private static final int COLOR_PLAYING = 0xFFFFFFFF;

    /**
     * Pixel sizes, converted from dp once in the constructor.
     */
    private final float thumbWidth;
    private final float frameWidth;
    private final float playingWidth;
    /**
     * How far in pixels a touch down may land from a thumb's center and still take it, for example
     * 96 px at density 3.
     */
    private final float touchRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int maxValue;
    private int progressMinDiff;
    /**
     * Integer.MAX_VALUE means the span has no upper limit; moveSelectedThumb does this arithmetic
     * in long, so right - MAX_VALUE and left + MAX_VALUE cannot overflow.
     */
    private int progressMaxDiff = Integer.MAX_VALUE;
    private int leftProgress;
    private int rightProgress;
    private int playingProgress;
    private boolean isVideoStatusDisplay;
    /**
     * While true, onTouchEvent refuses every event.
     */
    private boolean blocked;
    private int selectedThumb = SELECTED_NONE;
    private SeekBarChangeListener listener;

    public VideoSliceSeekBar(Context context) {
        this(context, null);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Scales dp to px; for example, a 12 dp thumb is 36 px at density 3.
        float density = context.getResources().getDisplayMetrics().density;
        thumbWidth = 12 * density;
        frameWidth = 2 * density;
        playingWidth = 2 * density;
        touchRadius = 32 * density;
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxValue(int maxValue) {
        // A negative value becomes 0, which stops drawing and touches. The thumbs are pulled into
        // the new range but are not checked again against the span limits.
        this.maxValue = Math.max(0, maxValue);
        leftProgress = Math.min(leftProgress, this.maxValue);
        rightProgress = Math.min(rightProgress, this.maxValue);
        invalidate();
    }

    public void setProgressMinDiff(int progressMinDiff) {
        // With 0 the thumbs may meet on one value.
        this.progressMinDiff = Math.max(0, progressMinDiff);
    }

    public void setProgressMaxDiff(int progressMaxDiff) {
        // Stored as given; it is applied only while a thumb is dragged, never to values set from
        // code.
        this.progressMaxDiff = progressMaxDiff;
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public void setLeftProgress(int leftProgress) {
        // Clamped to the current maxValue, so setMaxValue has to come first; whether it stays left
        // of rightProgress is not checked.
        this.leftProgress = clamp(leftProgress, 0, maxValue);
        invalidate();
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public void setRightProgress(int rightProgress) {
        this.rightProgress = clamp(rightProgress, 0, maxValue);
        invalidate();
    }

    /** While blocked the thumbs do not follow touches. */
    public void setSliceBlocked(boolean blocked) {
        this.blocked = blocked;
        if (blocked) {
            // Clearing the selection means that after unblocking a drag needs a fresh touch down,
            // so a move left from the old gesture finds SELECTED_NONE.
            selectedThumb = SELECTED_NONE;
        }
    }

    /** Shows the playing position; the thumbs stay blocked while the video plays. */
    public void videoPlayingProgress(int progress) {
        isVideoStatusDisplay = true;
        playingProgress = clamp(progress, 0, maxValue);
        setSliceBlocked(true);
        invalidate();
    }

    public void removeVideoStatusThumb() {
        isVideoStatusDisplay = false;
        invalidate();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    private float left() {
        // X of progress 0: the left padding plus half a thumb, so the thumb's left edge meets the
        // padding.
        return getPaddingLeft() + thumbWidth / 2;
    }

    private float usableWidth() {
        // The width over which 0..maxValue is spread: the content width less one thumb, or 0 when
        // the view is narrower than a thumb.
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth);
    }

    private float progressToX(int progress) {
        if (maxValue <= 0) {
            return left();
        }
        // Linear mapping; with width 1000, no padding and a 36 px thumb, left() is 18 and
        // usableWidth() is 964, so progress 2500 of 10000 gives 18 + 964 * 2500 / 10000 = 259.
        return left() + usableWidth() * progress / maxValue;
    }

    private int xToProgress(float x) {
        float width = usableWidth();
        if (width <= 0) {
            return 0;
        }
        // Inverse of progressToX, rounded, with touches beyond the ends clamped to 0 or maxValue;
        // in the example above, x = 259 gives (259 - 18) * 10000 / 964 = 2500.
        return clamp(Math.round((x - left()) * maxValue / width), 0, maxValue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maxValue <= 0) {
            return;
        }
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float leftX = progressToX(leftProgress);
        float rightX = progressToX(rightProgress);

        // the parts of the strip that are cut away
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_DIM);
        // Each dimmed part reaches to a thumb's center; the thumb drawn afterwards covers the
        // seam.
        canvas.drawRect(getPaddingLeft(), top, leftX, bottom, paint);
        canvas.drawRect(rightX, top, getWidth() - getPaddingRight(), bottom, paint);

        // frame of the kept span
        paint.setColor(COLOR_SLICE);
        // Top and bottom bars frameWidth thick between the thumb centers; the thumbs, in the same
        // color, close the sides.
        canvas.drawRect(leftX, top, rightX, top + frameWidth, paint);
        canvas.drawRect(leftX, bottom - frameWidth, rightX, bottom, paint);

        // thumbs
        float radius = thumbWidth / 3;
        // Each thumb is thumbWidth wide, centered on its X and as tall as the content.
        rect.set(leftX - thumbWidth / 2, top, leftX + thumbWidth / 2, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
        rect.set(rightX - thumbWidth / 2, top, rightX + thumbWidth / 2, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);

        if (isVideoStatusDisplay) {
            // Drawn last, so the line lies over the thumbs and the dimmed parts.
            float playingX = progressToX(playingProgress);
            paint.setColor(COLOR_PLAYING);
            canvas.drawRect(playingX - playingWidth / 2, top, playingX + playingWidth / 2, bottom,
                    paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (blocked || maxValue <= 0 || !isEnabled()) {
            // Refusing the down event means the view gets no more events of that gesture.
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            float toLeft = Math.abs(x - progressToX(leftProgress));
            float toRight = Math.abs(x - progressToX(rightProgress));
            // Touches far from both thumbs are left to the views around this one.
            if (Math.min(toLeft, toRight) > touchRadius) {
                return false;
            }
            // with both thumbs on one spot, a touch left of them takes the left one
            selectedThumb = toLeft < toRight || (toLeft == toRight && x < progressToX(leftProgress))
                    ? SELECTED_LEFT : SELECTED_RIGHT;
            if (getParent() != null) {
                // Stops the parent from taking over the gesture while a thumb is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            if (selectedThumb == SELECTED_NONE) {
                return false;
            }
            moveSelectedThumb(xToProgress(x));
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (selectedThumb == SELECTED_NONE) {
                return false;
            }
            // The last position counts too, including on cancel, using whatever X the event
            // carries.
            moveSelectedThumb(xToProgress(x));
            selectedThumb = SELECTED_NONE;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        default:
            // Other actions are consumed only while a drag is in progress.
            return selectedThumb != SELECTED_NONE;
        }
    }

    /** Keeps the span between progressMinDiff and progressMaxDiff, within 0..maxValue. */
    private void moveSelectedThumb(int progress) {
        int left = leftProgress;
        int right = rightProgress;
        if (selectedThumb == SELECTED_LEFT) {
            // Left stays between right - progressMaxDiff and right - progressMinDiff; with right
            // 8000, max 5000 and min 1000, a drag to 1000 gives 3000 and a drag to 7500 gives
            // 7000.
            int min = (int) Math.max(0L, (long) right - progressMaxDiff);
            left = Math.max(0, Math.min(Math.max(progress, min), right - progressMinDiff));
        } else {
            // Mirror case: right stays between left + progressMinDiff and left + progressMaxDiff,
            // capped at maxValue; with left 2000 and the same limits, 9000 gives 7000 and 2500
            // gives 3000.
            int max = (int) Math.min((long) maxValue, (long) left + progressMaxDiff);
            right = Math.min(maxValue, Math.max(Math.min(progress, max), left + progressMinDiff));
        }
        // Unchanged values skip both the redraw and the listener, so moves within one progress
        // step report nothing.
        if (left == leftProgress && right == rightProgress) {
            return;
        }
        leftProgress = left;
        rightProgress = right;
        invalidate();
        if (listener != null) {
            listener.SeekBarValueChanged(leftProgress, rightProgress);
        }
    }
}
