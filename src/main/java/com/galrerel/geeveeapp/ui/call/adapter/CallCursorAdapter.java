/*
 * Binds rows of a contact cursor to list rows that show a photo or initial, a name, a logo and an
 * online marker, and supplies sticky section headers keyed by the first character of the
 * "ordering" column. newView inflates a row and stores its child views in a ViewHolder tag, and
 * bindView later reads that tag back, so rows must come from newView. The header id and the header
 * text each move the adapter's shared cursor to the requested position and read the same column,
 * so rows with equal ids get equal text. When there is no cursor, or it is closed, the methods
 * return placeholder ids and unbound rows instead of reading it.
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
import android.widget.Filterable;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CallCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter, Filterable {

	/**
	 * Column whose positive value makes bindView show the logo; it is public static so other code
	 * can refer to the same column name.
	 */
	public static final String GROUPING_KEY = "grouping_id";

	/**
	 * Column that feeds both the avatar text in bindView and the section header, which uses only
	 * its first character.
	 */
	private final String ORDERING_KEY = "ordering";

	private LayoutInflater inflater;
	private Context mContext;

	public CallCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
		this.mContext = context;
		inflater = LayoutInflater.from(context);

		if (cursor != null) {
			cursor.moveToFirst();
		}

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		/**
		 * 1) Bind the cursor value to the view
		 */
		ViewHolder holder = (ViewHolder) view.getTag();

		// The whole ordering value is shown as the avatar text, while headers take just its first
		// character.
		String init = cursor.getString(cursor
				.getColumnIndex(ORDERING_KEY));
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

			// A photo path replaces the gradient circle and hides the initial;
			// Drawable.createFromPath returns null for an undecodable file, which leaves the row
			// with no background.
			holder.profile_image.setBackgroundDrawable(Drawable
					.createFromPath(small_photo_uri));
			holder.abbr_name.setVisibility(View.GONE);

		} else {

			holder.profile_image
					.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
			holder.abbr_name.setVisibility(View.VISIBLE);
		}

		boolean is_online = false;

		// Only the exact value 1 counts as online, so 0 or 2 both hide the marker.
		if (cursor.getInt(cursor
				.getColumnIndex("online_status")) == 1) {
			is_online = true;
		} else {
			is_online = false;
		}

		boolean is_galrerel_user = false;

		// Any positive value, for example 3, shows the logo; 0 or a negative value hides it.
		if (cursor.getInt(cursor
				.getColumnIndex(GROUPING_KEY)) > 0) {

			is_galrerel_user = true;
		} else {
			is_galrerel_user = false;
		}

		String resource_status = cursor.getString(cursor
				.getColumnIndex("resource"));

		holder.logo.setVisibility(is_galrerel_user ? View.VISIBLE : View.GONE);
		holder.online.setVisibility(is_online ? View.VISIBLE : View.GONE);
		// The marker shows "W" only when the resource is exactly "web", and a null resource gives
		// "". Visibility and text are reset on every bind, so a recycled row keeps nothing from
		// its previous row.
		holder.online.setText(
				"web".equals(resource_status) ? "W"
						: "");

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();
		View v = inflater.inflate(R.layout.layout_chat_listrow, parent, false);

		holder.profile_image = v.findViewById(R.id.lay_container);
		holder.abbr_name = (TextView) v.findViewById(R.id.tv_display_name_abbr);
		holder.name = (TextView) v.findViewById(R.id.tv_display_name);
		holder.logo = v.findViewById(R.id.galrerel_logo);
		holder.online = (TextView) v.findViewById(R.id.tv_online);
		// bindView reads this tag back, so it depends on every row being built here.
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

		// A first character that is a single space is shown as the close-buddies string instead of
		// a blank header. The helper runs twice, and each call moves the cursor again.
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
		// The header id is the character code of the same first character that getHeaderView
		// shows, so it stays consistent with the header text.
		return getHeaderIdFromCursor(position);
	}

	private long getHeaderIdFromCursor(int position) {
		if (this.getCursor() == null || this.getCursor().isClosed()) {
			return 0;
		}

		// This moves the adapter's shared cursor, so later reads of the cursor see this row.
		getCursor().moveToPosition(position);

		String name = getCursor().getString(
				getCursor().getColumnIndex(ORDERING_KEY));
		if (!TextUtils.isEmpty(name)) {
			// For example, "Bob" gives 'B', which is 66. An empty or null value gives 0, the same
			// id as a missing cursor.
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
			// For example, "Zoe" gives "Z". An empty value gives "", which matches header id 0.
			return name.substring(0, 1);
		} else {
			return "";
		}
	}

	/**
	 * Holds the child views of one row, found once in newView so that bindView does not search the
	 * layout again.
	 */
	class ViewHolder {

		View profile_image;
		TextView abbr_name;
		TextView name;
		View logo;
		TextView online;
	}

	class HeaderViewHolder {
		TextView header;
	}

	@Override
	public long getItemId(int position) {
		// Returns -1 when there is no usable cursor or the position is out of range.
		// getColumnIndexOrThrow throws if the cursor has no "_id" column.
		if (getCursor() == null || getCursor().isClosed()) {
			return -1;
		}

		if (getCursor().moveToPosition(position)) {
			return getCursor().getLong(getCursor().getColumnIndexOrThrow("_id"));
		} else
			return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no usable cursor, this returns a fresh or reused unbound row instead of delegating
		// to CursorAdapter.getView, which needs a valid cursor.
		if (getCursor() == null || getCursor().isClosed()) {
			if (convertView == null) {
				convertView = newView(mContext, getCursor(), parent);
			}
			return convertView;
		} else {
			return super.getView(position, convertView, parent);
		}
	}

}
