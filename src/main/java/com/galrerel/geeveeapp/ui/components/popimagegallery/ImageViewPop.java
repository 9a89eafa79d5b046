/*
 * Makes an ImageView as tall as it is wide: after the normal measure, the measured width becomes
 * the wanted height, limited by the parent's height spec.
 */
package com.galrerel.geeveeapp.ui.components.popimagegallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The thumbnail of the image and video pickers: a square as wide as its cell, so the grid columns
 * stretched to the screen give square cells.
 */
public class ImageViewPop extends ImageView {

	public ImageViewPop(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
	}
}
