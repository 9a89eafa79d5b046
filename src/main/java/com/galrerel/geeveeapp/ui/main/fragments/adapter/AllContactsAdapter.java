/*
 * Concrete adapter for the all-contacts list. Every row is inflated by newContactView and filled
 * by bindContactView in the base class, so all layout, section indexing and click handling lives
 * there and this class only routes CursorAdapter's two hooks to them.
 */
package com.galrerel.geeveeapp.ui.main.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

public class AllContactsAdapter extends BaseAllContactsAdapter {


    public AllContactsAdapter(Activity context, Cursor c, int flags) {
		super(context, c, flags);
	}


    /**
     * Supplying a callback is what lets bindContactView show invite buttons at all.
     */
    public AllContactsAdapter(Activity context, Cursor c, int flags, RequestCallbackAll requestCallback) {
        super(context, c, flags, requestCallback);
    }


    @Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {

        View v = newContactView(parent);

		return v;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
        bindContactView(view,cursor);
	}
	
}
