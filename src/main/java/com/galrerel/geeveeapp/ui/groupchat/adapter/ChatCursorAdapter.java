/*
 * Binds contact rows from a cursor into a list with sticky headers, showing a name, a photo or
 * abbreviation, and an online marker for each row. newView inflates each row once and caches its
 * child views in a ViewHolder tag, and bindView refills those views for each cursor position. Rows
 * are grouped under headers by the first character of the "ordering" column, and both the header
 * id and the header text are read from that column at the requested position.
 */
package com.galrerel.geeveeapp.ui.groupchat.adapter;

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

public class ChatCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter, Filterable{

	private LayoutInflater inflater;
	
	private final String ORDERING_KEY = "ordering";

	public ChatCursorAdapter(Context context) {
		super(context, null, 0);
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public void bindView(View v, Context arg1, Cursor c) {
		ViewHolder holder = (ViewHolder) v.getTag();

		// The abbreviation column is optional, and when it is absent the full ordering value is
		// shown instead.
		if (c.getColumnIndex("display_name_abr") >= 0) {
			holder.abbr_name.setText(c.getString(c.getColumnIndex("display_name_abr")));
		} else {
			holder.abbr_name.setText(c.getString(c.getColumnIndex(ORDERING_KEY)));
		}
		holder.name.setText(c.getString(c.getColumnIndex("display_name")));

		String nSmallImageUri = c.getString(c.getColumnIndex("small_photo_uri"));
		// With a photo path, the image becomes the row background and the abbreviation is hidden;
		// otherwise a gradient circle with the abbreviation is shown.
		if (nSmallImageUri != null) {
			holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(nSmallImageUri));
			holder.abbr_name.setVisibility(View.GONE);
		} else {
			holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
			holder.abbr_name.setVisibility(View.VISIBLE);
		}
		// The marker is visible only for online_status 1, and its text is "W" only when the
		// resource column is exactly "web", otherwise empty.
		boolean online = (c.getInt(c.getColumnIndex("online_status")) == 1);
		String isOnMobile = c.getString(c.getColumnIndex("resource"));
		holder.online.setVisibility(online?View.VISIBLE:View.GONE);
		holder.online.setText("web".equals(isOnMobile)?"W":"");

	}


	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
		ViewHolder holder = new ViewHolder();
		View v;
		v = inflater.inflate(R.layout.layout_chat_listrow, arg2, false);
		holder.profile_image = v.findViewById(R.id.lay_container);
		holder.abbr_name = (TextView) v.findViewById(R.id.tv_display_name_abbr);
		holder.name = (TextView) v.findViewById(R.id.tv_display_name);
		holder.logo = v.findViewById(R.id.galrerel_logo);
		holder.online = (TextView) v.findViewById(R.id.tv_online);

		v.setTag(holder);
		return v;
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

        // A space as the first ordering character shows the close-buddies string instead of the
        // character itself.
        if (getHeaderStringFromCursor(position).equals(" ")) {
            holder.header.setText(R.string.contact_list_close_buddies);
        } else {
        	holder.header.setText(getHeaderStringFromCursor(position));
        }
    
        return convertView;
	}

	@Override
	public long getHeaderId(int position) {
        //return the first character of the ordering key as ID because this is what headers are based upon
        return getHeaderIdFromCursor(position);
	}
	/**
	 * The header id is the character code of the first ordering character, so "Maria" gives 'M',
	 * which is 77, and consecutive rows with equal ids share one header. A missing or closed
	 * cursor, or an empty value, gives 0.
	 */
	private long getHeaderIdFromCursor(int position) {
        if (getCursor() == null || getCursor().isClosed()) {
            return 0;
        }
        // Moves the adapter's shared cursor, so its position is changed after this call.
        getCursor().moveToPosition(position);
        String header = getCursor().getString(getCursor().getColumnIndex(ORDERING_KEY));
        if (!TextUtils.isEmpty(header)) {
        	CharSequence sequence = header.subSequence(0, 1);
        	return sequence.charAt(0);
        }
        return 0;
    }
    /**
     * Reads the same first character as getHeaderIdFromCursor but as a string, returning "" when
     * there is nothing to read.
     */
    private String getHeaderStringFromCursor(int position) {
        if (getCursor() == null || getCursor().isClosed()) {
            return "";
        }
        getCursor().moveToPosition(position);
    	String s = getCursor().getString(getCursor().getColumnIndex(ORDERING_KEY));
    	if (!TextUtils.isEmpty(s)) {
    		s = s.substring(0, 1);
	    	return s;
    	}

        return "";
    }

	class ViewHolder {
		View profile_image;
		TextView abbr_name;
		TextView name;
		TextView online;
		View logo;
	}

	class HeaderViewHolder {
		TextView header;
	}

	}
