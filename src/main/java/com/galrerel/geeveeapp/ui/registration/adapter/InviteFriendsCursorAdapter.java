/*
 * Backs a sticky-header contact list where each row shows a contact's photo or abbreviated name,
 * display name and country, plus a checkbox. Checkbox state lives in itemChecked, keyed by the
 * cursor's _id, not in the row views, so it survives view recycling and cursor swaps. The
 * constructor and changeCursor seed it, bindView reads it, and the per-row listener writes it and
 * reports to the Callback. Section headers come from the first character of the "ordering" column.
 */
package com.galrerel.geeveeapp.ui.registration.adapter;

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

public class InviteFriendsCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter, Filterable {

	public interface Callback {
		public void onItemChecked(long contactId, boolean checked);
	}
	
	private final String ORDERING_KEY ="ordering";
	private final String COUNTRY_KEY ="country";
	private final String ID_KEY ="_id";
	
	private Context mContext;
	private LayoutInflater inflater;
	private Callback mCallback;
	/**
	 * Every _id from the constructor's cursor and from later cursors starts as false; entries are
	 * never removed, so ids absent from a new cursor keep their state.
	 */
	private Hashtable<Long, Boolean> itemChecked = new Hashtable<Long, Boolean>();
	
	/**
	 * The cursor must be non-null because it is walked at once; after seeding, it is rewound to
	 * the first row.
	 */
	public InviteFriendsCursorAdapter(Context context, Cursor c, int flags, Callback callback) {
		super(context, c, flags);
		this.mContext = context;
		inflater = LayoutInflater.from(this.mContext);
		this.mCallback = callback;
		
		// init of the checkboxs
		if (c.moveToFirst()) {
			do {
				itemChecked.put(c.getLong(c.getColumnIndex("_id")), false);
			} while (c.moveToNext());
		}
		c.moveToFirst();
		
	}
	
	@Override
	public void bindView(View v, Context ctx, Cursor cursor) {
		ViewHolder holder = (ViewHolder) v.getTag();
		long _id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)); 
		
		holder.abbr_name.setText(cursor.getString(cursor.getColumnIndex("display_name_abr")));
		holder.name.setText(cursor.getString(cursor.getColumnIndex("display_name")));
		holder.country.setText(cursor.getString(cursor.getColumnIndex("country")));
		// A missing entry shows as unchecked; the value is applied before this row's listener
		// replaces the one left by any earlier binding of the recycled view.
		holder.chk.setChecked(itemChecked.get(_id) != null ? itemChecked.get(_id) : false);
		holder.chk.setOnCheckedChangeListener(new chkOnCheckedChangeListener(_id));
		
		String uri = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
		
		// With a photo path, the image is drawn from that file and the abbreviated-name text is
		// hidden; otherwise a gradient circle is shown with the abbreviation on top.
		if (uri != null) {
			Drawable drw = Drawable.createFromPath(uri);
			holder.profile_image.setBackgroundDrawable(drw);
			holder.abbr_name.setVisibility(View.GONE);
		} else {
			holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
			holder.abbr_name.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View v = inflater.inflate(R.layout.layout_registration_invitefriends_row, parent, false);
		
		holder.profile_image = v.findViewById(R.id.lay_container);
		holder.abbr_name = (TextView) v.findViewById(R.id.tv_display_name_abbr);
		holder.name = (TextView) v.findViewById(R.id.tv_display_name);
		holder.country = (TextView) v.findViewById(R.id.tv_country);
		holder.chk = (CheckBox) v.findViewById(R.id.chk_selected);
		
		v.setTag(holder);
		return v;
	}
	
	 @Override
	public void changeCursor(Cursor c)
	{
		 // init of the checkboxs
		if (c.moveToFirst()) {
			do {
				long id = c.getLong(c.getColumnIndex("_id"));
				// Only unseen ids are added, so selections made before the swap are kept.
				if (!itemChecked.containsKey(id)) itemChecked.put(id, false);
			} while (c.moveToNext());
		}
		c.moveToFirst();
		
	    super.changeCursor(c);
	}

	class ViewHolder {
		TextView name;
		TextView abbr_name;
		TextView country;
		CheckBox chk;
		View profile_image;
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

		// A blank ordering character " " marks the section that gets a fixed title instead of the
		// character itself.
		if (getHeaderStringFromCursor(position).equals(" ")) {
			holder.header.setText("Friends Already on GalreRel");
		} else {
		holder.header.setText(getHeaderStringFromCursor(position));
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		return getHeaderIdFromCursor(position);
	}
	
	class HeaderViewHolder {
		TextView header;
	}

	/**
	 * Moves the shared cursor to the row and returns the first ordering character as a number,
	 * e.g. "Bob" gives 66; an empty or null value gives 0, so all such rows share one header.
	 */
	private long getHeaderIdFromCursor(int position) {
		
		long result = 0;
		Cursor c = getCursor();

		if (c != null) {
			c.moveToPosition(position);
			String s = c.getString(c.getColumnIndex(ORDERING_KEY));

			if (!TextUtils.isEmpty(s))
				result = s.subSequence(0, 1).charAt(0);
		}
		return result;
	}

	/**
	 * Same lookup as the header id, but returns the character as text, or "" when the column is
	 * empty.
	 */
	private String getHeaderStringFromCursor(int position) {
		String result = "";
		Cursor c = getCursor();
		if (c != null) {
			c.moveToPosition(position);
			String s = c.getString(c.getColumnIndex(ORDERING_KEY));

			if (!TextUtils.isEmpty(s))
				result =  s.substring(0, 1);
		}
		return result;
	}

	private class chkOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		private long _id = 0;
		public chkOnCheckedChangeListener(long id) {
			_id = id;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			// Changes are recorded and reported only while the checkbox is displayed; a change
			// while it is not shown leaves itemChecked and the callback untouched.
			if (buttonView.isShown()) {
				itemChecked.put(_id, isChecked);
				mCallback.onItemChecked(_id, isChecked);
			}
		}
	}

	/**
	 * Inverts the stored state for row view v; the resulting setChecked fires the row listener,
	 * which records and reports the change. Unknown ids are ignored.
	 */
	public void setItemChecked(View v, long _id) { 
		if (itemChecked.get(_id) != null) { 
			((ViewHolder)v.getTag()).chk.setChecked(!itemChecked.get(_id));
		} 
	}
	
}
