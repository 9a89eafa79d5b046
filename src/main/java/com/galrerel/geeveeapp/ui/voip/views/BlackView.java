/*
 * Inflates the layblack layout into a LinearLayout and adds no behavior; with only the
 * one-argument constructor it is built from code.
 */
package com.galrerel.geeveeapp.ui.voip.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.galrerel.geeveeapp.R;

public class BlackView extends LinearLayout{

	public BlackView(Context context) {
	        super(context);
	 
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
	                Context.LAYOUT_INFLATER_SERVICE);
	        inflater.inflate(R.layout.layblack, this, true);
	}
}
