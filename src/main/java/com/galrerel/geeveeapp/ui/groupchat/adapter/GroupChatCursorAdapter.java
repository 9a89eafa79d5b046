/*
 * Adapts the contact cursor into selectable rows with sticky headers, each row carrying a
 * checkbox. The checked state per row id is kept in a table that outlives recycled row views.
 * bindView restores each checkbox from that table and attaches a listener bound to the row's id;
 * the listener updates the table and forwards the change to Callback. setItemChecked lets the host
 * toggle a row from a click, and changeCursor marks all rows of a new cursor unchecked.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

import java.util.Hashtable;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupChatCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter, Filterable{

	private LayoutInflater inflater;
	private Callback mCallback;
	private final String ORDERING_KEY = "ordering";
	private final String ID_KEY = "_id";
	private final String GROUPING_KEY = "grouping_id";

	/**
	 * Row id mapped to checked state; a missing entry is treated as unchecked.
	 */
	private Hashtable<Long, Boolean> itemChecked = new Hashtable<Long, Boolean>();

	/**
	 * Implemented by the host and called on each checkbox change that happens while the checkbox
	 * is shown, with the row id and the new state.
	 */
	public interface Callback {
		void onItemChecked(long rowId, boolean selected);
	}

	public GroupChatCursorAdapter(Context context, Cursor cursor, int flags, Callback callback) {
		super(context, cursor, flags);
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
		mCallback = callback;
	}

	public Hashtable<Long, Boolean> getItemChecked() {
		return itemChecked;
	}

	@Override
	public void bindView(View v, Context arg1, Cursor c) {

		ViewHolder holder = (ViewHolder) v.getTag();
		long rowId = c.getLong(c.getColumnIndex(ID_KEY));

		if (c.getColumnIndex("display_name_abr") == -1) {
			holder.abbr_name.setText(c.getString(c.getColumnIndex(ORDERING_KEY)));
		} else {
			holder.abbr_name.setText(c.getString(c.getColumnIndex("display_name_abr")));
		}
		holder.name.setText(c.getString(c.getColumnIndex("display_name")));

		String nSmallImageUri = c.getString(c.getColumnIndex("small_photo_uri"));
		if (nSmallImageUri != null) {
			holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(nSmallImageUri));
			holder.abbr_name.setVisibility(View.GONE);
		} else {
			holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
			holder.abbr_name.setVisibility(View.VISIBLE);
		}

		boolean online = (c.getInt(c.getColumnIndex("online_status")) == 1);
		String isOnMobile = c.getString(c.getColumnIndex("resource"));
		holder.online.setVisibility(online?View.VISIBLE:View.GONE);
		holder.online.setText("web".equals(isOnMobile)?"W":"");

		// Restores this row's state from the table, defaulting to unchecked when the id has no
		// entry.
		boolean selected = itemChecked.get(rowId) != null ? itemChecked.get(rowId) : false;
		holder._id = rowId;
		holder.chk.setChecked(selected);
		// A new listener on every bind keeps the reported id matching the row this recycled view
		// now shows.
		holder.chk.setOnCheckedChangeListener(new chkOnCheckedChangeListener(rowId));
		
		// A grouping_id above zero shows the logo.
		boolean isGalrerelContact = (c.getInt(c.getColumnIndex(GROUPING_KEY)) > 0);
		holder.galrerelLogo.setVisibility(isGalrerelContact?View.VISIBLE:View.GONE);
	}


	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
		ViewHolder holder = new ViewHolder();
		View v;
		v = inflater.inflate(R.layout.layout_chat_groupchat_listrow, arg2, false);
		holder.profile_image = v.findViewById(R.id.lay_container);
		holder.abbr_name = (TextView) v.findViewById(R.id.tv_display_name_abbr);
		holder.name = (TextView) v.findViewById(R.id.tv_display_name);
		holder.chk = (CheckBox) v.findViewById(R.id.chk_selected);
		holder.online = (TextView) v.findViewById(R.id.tv_online);
		holder.galrerelLogo = (ImageView) v.findViewById(R.id.galrerel_logo);
		v.setTag(holder);
		return v;
	}
	@Override
	public void changeCursor(Cursor cursor) {
		// Marks every row id in the new cursor unchecked; ids that are not in the cursor keep
		// their entries. The cursor is rewound to its first row before being handed to the base
		// class.
		if (cursor.moveToFirst()) {
			do {
				itemChecked.put(cursor.getLong(cursor.getColumnIndex(ID_KEY)), false);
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

        // A space as the first ordering character is shown under a fixed "Close Buddies" label.
        if (getHeaderStringFromCursor(position).equals(" ")) {
            holder.header.setText("Close Buddies");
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
	 * Same scheme as the header text: the first character's code, so "Ana" gives 65, or 0 when
	 * nothing can be read.
	 */
	private long getHeaderIdFromCursor(int position) {
        if (getCursor() == null || getCursor().isClosed()) {
            return 0;
        }
        getCursor().moveToPosition(position);
        String header = getCursor().getString(getCursor().getColumnIndex(ORDERING_KEY));
        if (!TextUtils.isEmpty(header)) {
        	CharSequence sequence = header.subSequence(0, 1);
        	return sequence.charAt(0);
        }
        return 0;
    }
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
    /**
     * Checkbox listener fixed to the row id it was created with.
     */
    private class chkOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    	private long _id;

    	public chkOnCheckedChangeListener(long id) {
    		_id = id;
    	}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only changes on a shown checkbox are recorded in the table and passed to the
			// callback.
			if (buttonView.isShown()) {
				itemChecked.put(_id, isChecked);
				mCallback.onItemChecked(_id, isChecked);
			}
		}
    }

    /**
     * Toggles a row by setting its checkbox to the opposite of the stored state; the table and
     * callback are updated by the checkbox listener as a result. A missing id is first stored as
     * false so the negation never unboxes null.
     */
    public void setItemChecked(View v,long id){
    	if (itemChecked.get(id) == null) {
			itemChecked.put(id, false);
		}
    	ViewHolder holder = (ViewHolder) v.getTag();
    	holder.chk.setChecked(!itemChecked.get(id));
    }
    
	class ViewHolder {
		/**
		 * Row id this holder was last bound to.
		 */
		long _id;
		View profile_image;
		TextView abbr_name;
		TextView name;
		CheckBox chk;
		TextView online;
		ImageView galrerelLogo;
	}
	class HeaderViewHolder {
		TextView header;
	}

	}
