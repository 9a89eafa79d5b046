/*
 * Binds contact rows with a photo or abbreviation, an online marker and a checkbox, grouped under
 * sticky headers by the first character of the "ordering" column. itemChecked keeps each row's
 * checked state by _id across cursor swaps: the constructor and changeCursor add unknown ids as
 * unchecked, so ticks survive filtering. A checkbox change updates the table and notifies the
 * Callback. setItemChecked flips a row's checkbox, which goes through that same listener.
 */
package com.galrerel.geeveeapp.ui.voip.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filterable;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

import java.util.Hashtable;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AddToCallCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter, Filterable {

	private final String ORDERING_KEY = "ordering";
	private final String ID_KEY = BaseColumns._ID;
	
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Entries are only ever added or updated, never removed, so ids hidden by a filter keep their
	 * state.
	 */
	private Hashtable<Long, Boolean> itemChecked = new Hashtable<Long, Boolean>();
	private Callback mCallback;

	public interface Callback {
		public void onItemChecked(long rowid, boolean selected);
	}

	public AddToCallCursorAdapter(Context context, Cursor c, int flags, Callback callback) {
		super(context, c, flags);
		mContext = context;
		inflater = LayoutInflater.from(context);
		mCallback = callback;

		// Put the ids in the hashtable
		if (c.moveToFirst()) {
			do {
				itemChecked.put(c.getLong(c.getColumnIndex(ID_KEY)), false);
			} while (c.moveToNext());
		}
		// The id scan leaves the cursor past its last row, so it is moved back to the first row.
		c.moveToFirst();

	}

	public Hashtable<Long, Boolean> getItemChecked() {
		return itemChecked;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		long id = cursor.getLong(cursor.getColumnIndex(ID_KEY));

		holder.abbr_name.setText(
				cursor.getString(cursor.getColumnIndex(ORDERING_KEY)));

		holder.name.setText(
				cursor.getString(cursor.getColumnIndex("display_name")));

		String bfp = cursor.getString(cursor.getColumnIndex("small_photo_uri"));

		// A stored photo path hides the abbreviation; without one, a gradient circle with the
		// abbreviation is shown.
		if(bfp != null) {
			holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(bfp));
			holder.abbr_name.setVisibility(View.GONE);
		} else {
			holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
			holder.abbr_name.setVisibility(View.VISIBLE);
		}

		boolean online = cursor.getInt(cursor.getColumnIndex("online_status")) == 1;
		String resource = cursor.getString(cursor.getColumnIndex("resource"));

		// Set the "Online" indicator visible
		holder.online.setVisibility(online?View.VISIBLE:View.GONE);
		// Shows "W" when the contact's resource is "web", otherwise no text.
		holder.online.setText("web".equals(resource)?"W":"");
		// Ids missing from the table count as unchecked.
		boolean checked = itemChecked.get(id) != null ? itemChecked.get(id) : false;
		holder.chk.setChecked(checked);
		// A fresh listener is attached on every bind because recycled views must report this row's
		// id, not the one they last showed.
		holder.chk.setOnCheckedChangeListener(new chkOnCheckedChangeListener(id));
	}

	private class chkOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		private long _id;

		public chkOnCheckedChangeListener(long id){
			_id=id;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// A change is recorded and reported only while the checkbox is shown on screen.
			if (buttonView.isShown()) {
				itemChecked.put(_id, isChecked);
				mCallback.onItemChecked(_id, isChecked);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View v = inflater.inflate(R.layout.layout_chat_groupchat_listrow, parent, false);

		holder.profile_image = v.findViewById(R.id.lay_container);
		holder.abbr_name = (TextView) v.findViewById(R.id.tv_display_name_abbr);
		holder.name = (TextView) v.findViewById(R.id.tv_display_name);
		holder.chk = (CheckBox) v.findViewById(R.id.chk_selected);
		holder.online = (TextView) v.findViewById(R.id.tv_online);
		v.setTag(holder);
		return v;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// Rows of the incoming cursor, such as a filter result, that are not yet known are added as
		// unchecked before the adapter switches to it.
		if (cursor.moveToFirst()) {
			do {
				long id = cursor.getLong(cursor.getColumnIndex(ID_KEY));
				// Ids already known keep their checked state; only new ones start unchecked.
				if (!itemChecked.containsKey(id)) {
					itemChecked.put(id, false);
				}
			} while (cursor.moveToNext());
		}
		cursor.moveToFirst();
		super.changeCursor(cursor);
	}


	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.layout_generic_list_header, parent, false);
			holder.header = (TextView) convertView.findViewById(R.id.tv_header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// An ordering value that starts with a space gets the "close buddies" title instead of the
		// character itself.
		if (getHeaderStringFromCursor(position).equals(" ")) {
			holder.header.setText(mContext.getString(R.string.contact_list_close_buddies));
		} else {
			holder.header.setText(getHeaderStringFromCursor(position));
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		return getHeaderIdFromCursor(position);
	}

	/**
	 * The header id is the character code of the first ordering character, so "Anna" and "Axel"
	 * both give 'A' (65) and share a header. A null or empty value gives 0.
	 */
	private long getHeaderIdFromCursor(int position) {
		Cursor cursor = getCursor();
		if (cursor != null) {
			cursor.moveToPosition(position);

			String ordering = cursor.getString(cursor.getColumnIndex(ORDERING_KEY));
			if (!TextUtils.isEmpty(ordering)) {
				return ordering.subSequence(0, 1).charAt(0);
			}
		}
		return 0;
	}

	/**
	 * Gives the first ordering character as a string, or "" when there is no cursor or the value
	 * is null or empty.
	 */
	private String getHeaderStringFromCursor(int position) {
		Cursor cursor = getCursor();
		if (cursor != null) {
			cursor.moveToPosition(position);
			String ordering = cursor.getString(cursor.getColumnIndex(ORDERING_KEY));

			if (!TextUtils.isEmpty(ordering)) {
				return ordering.substring(0, 1);
			}
		}
		return "";
	}

	static class HeaderViewHolder {
		TextView header;
	}

	static class ViewHolder {
		View profile_image;
		TextView abbr_name;
		TextView name;
		TextView online;
		CheckBox chk;
	}

	public void setItemChecked(View v, long _id)
	{
		// Ids never registered are ignored; for known ids the checkbox is flipped, and its
		// listener then updates the table and calls the Callback.
		if(itemChecked.get(_id) != null ){
			ViewHolder holder = ((ViewHolder)v.getTag());
			holder.chk.setChecked(!itemChecked.get(_id));
		}
	}
}
