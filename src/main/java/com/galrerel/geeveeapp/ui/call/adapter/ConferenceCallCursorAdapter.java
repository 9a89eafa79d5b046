/*
 * Lists contacts with a checkbox each for picking conference call participants, under sticky
 * headers keyed by the first character of the "ordering" column. Checked state lives in
 * itemChecked, keyed by the row's _id rather than its position, so it survives view recycling.
 * bindView restores each box from that map and attaches a listener bound to the row's id. The
 * listener applies the optional selection limit, updates the map, reports each change to the
 * Callback and refreshes the list.
 */
package com.galrerel.geeveeapp.ui.call.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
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

public class ConferenceCallCursorAdapter extends CursorAdapter implements
		StickyListHeadersAdapter, Filterable {

	private final String ORDERING_KEY = "ordering";
	private final String ID_KEY = "_id";

	private Context mContext;
	private LayoutInflater inflater;

	private Callback mCallback;
	private int NO_LIMIT = -1;
	/**
	 * -1 allows any number of checked rows and a positive n allows n. A limit of 0, or one below
	 * -1, rejects every check.
	 */
	private int mLimit = NO_LIMIT;

	/**
	 * Maps a row _id to its checked state. Unchecking removes the key, so only true entries
	 * remain, and the map's size is the count compared against mLimit.
	 */
	private Hashtable<Long, Boolean> itemChecked = new Hashtable<Long, Boolean>();

	public ConferenceCallCursorAdapter(Context context, Cursor cursor,
			int flags, Callback callback, int limit) {
		super(context, cursor, flags);
		this.mContext = context;
		inflater = LayoutInflater.from(context);

		this.mCallback = callback;
		this.mLimit = limit;
	}

	/**
	 * Returns the adapter's own map, so changes a caller makes affect what bindView shows and how
	 * the limit is counted.
	 */
	public Hashtable<Long, Boolean> getItemChecked() {
		return itemChecked;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		/**
		 * 1) Bind the cursor value to the view
		 */
		ViewHolder holder = (ViewHolder) view.getTag();

		// The id is read first so that the restored box state and the new listener both refer to
		// this row's _id.
		long id = cursor.getLong(cursor.getColumnIndex(ID_KEY));

		// The avatar text comes from display_name_abr here, while headers still use the ordering
		// column.
		String init = cursor.getString(cursor
				.getColumnIndex("display_name_abr"));
		holder.abbr_name.setText(init);

		String name = cursor.getString(cursor
				.getColumnIndex("display_name"));
		holder.name.setText(name);

		String small_photo_uri = cursor.getString(cursor
				.getColumnIndex("small_photo_uri"));

		/**
		 * 1.1) Profile Image & Presence
		 */
		if (small_photo_uri != null) {

			holder.profile_image.setBackgroundDrawable(Drawable
					.createFromPath(small_photo_uri));
			holder.abbr_name.setVisibility(View.GONE);

		} else {

			holder.profile_image
					.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
			holder.abbr_name.setVisibility(View.VISIBLE);
		}

		boolean is_online = false;

		if (cursor.getInt(cursor.getColumnIndex("online_status")) == 1) {
			is_online = true;
		} else {
			is_online = false;
		}

		String resource_status = cursor.getString(cursor
				.getColumnIndex("resource"));

		holder.online.setVisibility(is_online ? View.VISIBLE : View.GONE);
		holder.online.setText("web".equals(resource_status) ? "W"
				: "");

		// A missing entry means the row is unchecked.
		boolean isChecked = itemChecked.get(id) != null ? itemChecked.get(id)
				.booleanValue() : false;
		// The old listener is detached before setChecked, so restoring a recycled box does not
		// fire the previous row's listener and change another id's entry.
		holder.chk.setOnCheckedChangeListener(null);
		holder.chk.setChecked(isChecked);
		holder.chk.setOnCheckedChangeListener(new chkOnCheckedChangeListener(
				id));

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();
		View v = inflater.inflate(R.layout.layout_chat_groupchat_listrow,
				parent, false);

		holder.profile_image = v.findViewById(R.id.lay_container);
		holder.abbr_name = (TextView) v.findViewById(R.id.tv_display_name_abbr);
		holder.name = (TextView) v.findViewById(R.id.tv_display_name);
		holder.chk = (CheckBox) v.findViewById(R.id.chk_selected);
		holder.online = (TextView) v.findViewById(R.id.tv_online);
		v.setTag(holder);

		return v;
	}

	/**
	 * Return a header view that can be used to display the given header.
	 * 
	 * @param position
	 *            The header's position in the list.
	 * @param convertView
	 *            The view that was previously used.
	 * @param parent
	 *            The parent view group.
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(
					R.layout.layout_generic_list_header, parent, false);

			holder.header = (TextView) convertView
					.findViewById(R.id.tv_header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// As with the other headers, a single-space key is shown as the close-buddies string.
		if (getHeaderStringFromCursor(position).equals(" ")) {
			holder.header.setText(mContext
					.getString(R.string.contact_list_close_buddies));
		} else {
			holder.header.setText(getHeaderStringFromCursor(position));
		}

		return convertView;
	}

	/**
	 * Returns the header id for the item at the given position
	 */
	@Override
	public long getHeaderId(int position) {
		return getHeaderIdFromCursor(position);
	}

	/**
	 * Same scheme as getHeaderStringFromCursor: the character code of the first ordering
	 * character, or 0.
	 */
	private long getHeaderIdFromCursor(int position) {
		if (this.getCursor() == null || this.getCursor().isClosed()) {
			return 0;
		}

		getCursor().moveToPosition(position);

		String name = getCursor().getString(
				getCursor().getColumnIndex(ORDERING_KEY));
		if (!TextUtils.isEmpty(name)) {
			return name.subSequence(0, 1).charAt(0);
		} else {
			return 0;
		}
	}

	private String getHeaderStringFromCursor(int position) {
		if (this.getCursor() == null || this.getCursor().isClosed()) {
			return "";
		}

		getCursor().moveToPosition(position);
		String name = getCursor().getString(
				getCursor().getColumnIndex(ORDERING_KEY));

		if (!TextUtils.isEmpty(name)) {
			return name.substring(0, 1);
		} else {
			return "";
		}
	}

	class ViewHolder {

		View profile_image;
		TextView abbr_name;
		TextView name;
		CheckBox chk;
		TextView online;
	}

	class HeaderViewHolder {
		TextView header;
	}

	/**
	 * Sets the row's box to the opposite of its mapped state. The listener attached in bindView
	 * then applies the limit, updates the map and calls the callback. The view must be a row built
	 * by newView.
	 */
	public void setItemChecked(View view, long id) {

		boolean isChecked = itemChecked.get(id) == null ? false : itemChecked
				.get(id).booleanValue();

		// Update UI
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.chk.setChecked(!isChecked);

		notifyDataSetChanged();
	}

	private class chkOnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {

		private long _id = -1;

		public chkOnCheckedChangeListener(long id) {
			this._id = id;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			if (isChecked) {

				// With a limit of 3 and three entries already checked, a fourth check is rejected
				// and the box is forced back to unchecked.
				if (mLimit == NO_LIMIT
						|| (mLimit > NO_LIMIT && itemChecked.size() < mLimit)) {

					// The map and callback change only while the box and its ancestors are
					// visible; a change on a hidden box is ignored.
					if (buttonView.isShown()) {
						itemChecked.put(_id, isChecked);
						mCallback.onItemChecked(_id, isChecked);
					}

				} else {
					// Unchecking re-enters this listener with false, which removes the id (which
					// is absent) and, if the box is shown, reports false to the callback.
					buttonView.setChecked(false);
				}
			} else {

				if (buttonView.isShown()) {
					itemChecked.remove(_id);
					mCallback.onItemChecked(_id, isChecked);
				}

			}

			// The list is refreshed after every change, including a rejected one, so the visible
			// rows rebind from the map.
			notifyDataSetChanged();
		}
	}

	/**
	 * Receives the row's _id as user_id, with true when the row is added and false when it is
	 * removed.
	 */
	public interface Callback {

		public void onItemChecked(long user_id, boolean is_checked);
	}

	@Override
	public long getItemId(int position) {
		Cursor c = getCursor();
		if (c == null || c.isClosed()) {
			return -1;
		}

		// Returns -1 when there is no usable cursor or the position is out of range.
		if (c.moveToPosition(position)) {
			return (long) c.getInt(c.getColumnIndexOrThrow(ID_KEY));
		} else
			return -1;
	}

}
