/*
 * Adapts a contacts cursor to list rows showing an avatar or initials, a display name and an
 * action icon, with sticky headers by first letter. Headers are derived from the first character
 * of display_name_abr: its character code is the header id and the character itself is the label,
 * with a leading space shown as the close-buddies section. changeCursor moves every new cursor to
 * its first row before handing it to the base adapter.
 */
package com.galrerel.geeveeapp.ui.more;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactBlockedAdapter extends CursorAdapter implements Filterable, StickyListHeadersAdapter {

	class ViewHolder {
		TextView abbr_name;
		TextView name;
		View profile_image;
		ImageView item;
	}

	private LayoutInflater inflater;

	public ContactBlockedAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mContext = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View v, Context ctx, Cursor cursor) {
		ViewHolder holder = (ViewHolder) v.getTag();
		// Initials and name are set on every bind; only one of initials or photo is made visible
		// below.
		holder.abbr_name.setText(cursor.getString(cursor.getColumnIndex("display_name_abr")));
		holder.name.setText(cursor.getString(cursor.getColumnIndex("display_name")));
		String photo = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
		// With a stored photo path the photo fills the avatar and the initials are hidden;
		// otherwise a blue circle shows the initials.
		if (photo != null) {
			holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(photo));
			holder.abbr_name.setVisibility(View.GONE);
		} else {
			holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
			holder.abbr_name.setVisibility(View.VISIBLE);
		}

		// The icon is only changed when the cursor has an isblocked column and the value is 0;
		// otherwise the layout's own icon stays.
		if (cursor.getColumnIndex("isblocked") > 0) {
			int isblocked = cursor.getInt(cursor.getColumnIndex("isblocked"));
			if (isblocked == 0) {
				holder.item.setImageResource(R.drawable.ico_add_member_orange);
			}
		}
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		// Inflating against the parent without attaching keeps the layout's own size parameters.
		View v = inflater.inflate(R.layout.layout_more_block_user_adapter, parent, false);
		holder.profile_image = v.findViewById(R.id.more_profile_image);
		holder.abbr_name = (TextView) v.findViewById(R.id.more_display_name_abbr);
		holder.name = (TextView) v.findViewById(R.id.more_display_name);
		holder.item = (ImageView) v.findViewById(R.id.galrerel_logo);
		v.setTag(holder);
		return v;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.moveToFirst();
		}
		super.changeCursor(cursor);
	}

	class HeaderViewHolder {
		TextView header;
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

		// display_name_abr starting with a space, e.g. " J", gives header " ", which is shown with
		// the close-buddies label.
		if (getHeaderStringFromCursor(position).equals(" ")) {
			holder.header.setText(this.mContext.getString(R.string.contact_list_close_buddies));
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
	 * Returns 0 for a null or closed cursor or an empty abbreviation; e.g. "Anna" gives 'A', so id
	 * 65, and all names starting with "A" share one header.
	 */
	private long getHeaderIdFromCursor(int position) {
		long id = 0l;
		if (getCursor() != null && !getCursor().isClosed()) {
			getCursor().moveToPosition(position);
			String name = getCursor().getString(getCursor().getColumnIndex("display_name_abr"));
			if (!TextUtils.isEmpty(name)) {
				// Taking the first char as the id means case matters: "a" gives 97, a different
				// group from "A".
				id = (long) name.subSequence(0, 1).charAt(0);
			}
		}

		return id;
	}

	/**
	 * Mirrors getHeaderIdFromCursor so the label matches the grouping id; e.g. "Anna" gives "A".
	 */
	private String getHeaderStringFromCursor(int position) {
		if (getCursor() != null && !getCursor().isClosed()) {
			getCursor().moveToPosition(position);
			String name = getCursor().getString(getCursor().getColumnIndex("display_name_abr"));
			if (!TextUtils.isEmpty(name)) {
				return name.substring(0, 1);
			}
		}
		return "";
	}

}
