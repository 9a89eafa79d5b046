/*
 * Button that draws an extra drawable centred over its normal content, moved down by half of
 * paddingText. Both values come from the AnimatedButton styleable at indices 0 and 1. They are
 * skipped in the layout editor, where they stay null and 0. The setters store the new value, then
 * invalidate and request layout so the next onDraw uses it.
 */
package com.galrerel.geeveeapp.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.Button;

import com.galrerel.geeveeapp.R;

public class AnimatedButton extends Button {

    private Object mSyncObject = new Object();
    private boolean mChecked = false;
    private boolean mChecable = false;
    /**
     * LightingColorFilter multiplies each colour channel by 0xAA/0xFF, about two thirds, which
     * darkens whatever it is applied to.
     */
    ColorFilter _pressedFilter = new LightingColorFilter(0xFFAAAAAA, 1);
    Drawable drawableCenter;
    int paddingText;

    public AnimatedButton(Context context) {
        super(context);

        createView();
    }

    public AnimatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnimatedButton);
            // index 0: drawableCenter, index 1: paddingText
            drawableCenter = a.getDrawable(0);
            // The dimension is already in pixels and is truncated to an int, with 0 when the
            // attribute is absent.
            paddingText = (int) a.getDimension(1, 0);
            a.recycle();
        }
        createView();
    }

    public AnimatedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnimatedButton, defStyle, 0);
            // index 0: drawableCenter, index 1: paddingText
            drawableCenter = a.getDrawable(0);
            paddingText = (int) a.getDimension(1, 0);
            a.recycle();
        }

        createView();
    }

    private void createView() {
    }

    public void setChecable() {
        mChecable = true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawableCenter != null) {
            int left =  (getWidth() - drawableCenter.getIntrinsicWidth() ) / 2;
            // For a height of 80, an icon height of 40 and paddingText 20, top = (80 - 40 + 20) /
            // 2 = 30, which is 10 below true centre. With width 100 and icon width 40, left = 30.
            int top =  (getHeight() - drawableCenter.getIntrinsicHeight() + paddingText) / 2;
            // The bounds stay at the origin, and the translate below places the drawable.
            drawableCenter.setBounds(0, 0, drawableCenter.getIntrinsicWidth(), drawableCenter.getIntrinsicHeight());

            // Save and restore keep the translation from affecting anything drawn after this.
            canvas.save();
            canvas.translate(left, top);
            drawableCenter.draw(canvas);
            canvas.restore();
        }
    }

    public int getPaddingText() {
        return paddingText;
    }

    public void setPaddingText(int paddingText) {
        this.paddingText = paddingText;
        invalidate();
        requestLayout();
    }

    public Drawable getDrawableCenter() {
        return drawableCenter;
    }

    public void setDrawableCenter(Drawable drawableCenter) {
        this.drawableCenter = drawableCenter;
        invalidate();
        requestLayout();
    }
    protected static Animation buttonAnimation;
}
