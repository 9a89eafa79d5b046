/*
 * Shows a list of users and groups from a cursor, each row with a checkbox, and records each tick
 * as a pending broadcast-user row in the content provider. newView inflates a row and stores its
 * views in a ViewHolder. bindView fills the row from fixed column positions and attaches a
 * CheckClickListener bound to the row's cursor position. A click, or a call to setItemChecked,
 * runs updateItem, which deletes or inserts that pending row. updateItem also keeps a running
 * count against an optional limit and reports through Callback. Sticky headers group rows by the
 * uppercased first character of the ordering column.
 */
package com.galrerel.geeveeapp.ui.golive.adapters;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.BroadcastUsersHelper;
import com.galrerel.geeveeapp.db.provider.BroadcastProvider;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AddUsersToBroadcastCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter, Filterable {

    /**
     * These column indices assume the cursor's projection order: id, ordering key, name,
     * abbreviation, image path, group flag, user id, selected flag.
     */
    private final int ID_COL = 0;
    private final int ORDERING_COL = 1;
    private final int NAME_COL = 2;
    private final int ABRNAME_COL = 3;
    private final int IMAGEURI_COL = 4;
    private final int ISGROUP_COL = 5;
    private final int USERID_COL = 6;
    private final int IS_SELECTED_COL = 7;
    private Callback mCallback;
    private LayoutInflater inflater;
    /**
     * Counts ticks made through this adapter instance; it starts at 0 whatever the cursor already
     * marks as selected.
     */
    private int counter;
    /**
     * A limit of -1 means there is no cap; any other value passed to the constructor caps the
     * counter.
     */
    private int NO_LIMIT = -1;

    private int mLimit = NO_LIMIT;


    private String mRoomid;


    public AddUsersToBroadcastCursorAdapter(Context context, Cursor c, int flags, Callback callback, int limit, String roomid) {
        super(context, c, flags);
        inflater = LayoutInflater.from(context);
        mCallback = callback;
        mLimit = limit;
        mRoomid = roomid;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) v.getTag();

        // Any positive value in the group column marks the row as a group.
        boolean isgroup = cursor.getInt(ISGROUP_COL) > 0;

        holder.abbr_name.setText(cursor.getString(ABRNAME_COL));
        holder.name.setText(cursor.getString(NAME_COL));

        String uri = cursor.getString(IMAGEURI_COL);
        // A stored image path takes precedence; without one, groups get the group background, and
        // individuals get the gradient circle with their abbreviation shown.
        if (uri != null) {
            holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(uri));
            holder.abbr_name.setVisibility(View.GONE);
        } else if (isgroup) {
            holder.profile_image.setBackgroundResource(R.drawable.img_bgr_three_users_chat);
            holder.abbr_name.setVisibility(View.GONE);
        } else {
            holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
            holder.abbr_name.setVisibility(View.VISIBLE);
        }


        // The checkbox only mirrors the selected column, so a tick shows once the cursor reloads
        // with the provider change.
        boolean isSelected = cursor.getInt(IS_SELECTED_COL) > 0;

        holder.chk.setChecked(isSelected);
        // A new listener is attached on every bind because recycled rows move to new positions.
        holder.chk.setOnClickListener(new CheckClickListener(cursor.getPosition()));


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


        // The online label is never used in this list, so it is hidden once when the row is
        // created.
        holder.online.setVisibility(View.GONE);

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

        // set header text as first char of the ordering column
        String headerText = getHeaderStringFromCursor(position);
        holder.header.setText(headerText);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return getHeaderIdFromCursor(position);
    }

    @SuppressLint("DefaultLocale")
    private long getHeaderIdFromCursor(int position) {
        // A missing or closed cursor gives header id 0, the same id as an empty ordering value.
        if (getCursor() == null || getCursor().isClosed()) {
            return 0;
        }
        getCursor().moveToPosition(position);
        String section = getCursor().getString(ORDERING_COL);

        if (!TextUtils.isEmpty(section)) {
            // The header id is the character code, so "maria" gives 'M', which is 77, and all
            // names starting with m share one header.
            char firstChar = section.toUpperCase().subSequence(0, 1).charAt(0);
            return firstChar;
        }

        return 0;
    }

    @SuppressLint("DefaultLocale")
    private String getHeaderStringFromCursor(int position) {
        if (getCursor() == null || getCursor().isClosed()) {
            return "";
        }
        getCursor().moveToPosition(position);
        String name = getCursor().getString(ORDERING_COL);

        if (!TextUtils.isEmpty(name)) {
            // The header text is built the same way as getHeaderIdFromCursor builds its id, so the
            // text and the id agree.
            return name.substring(0, 1).toUpperCase();
        }

        return "";
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return -1;
        }
        if (cursor.moveToPosition(position)) {
            // Returns -1 when there is no cursor or the position is out of range.
            return Long.valueOf(cursor.getInt(ID_COL));
        }
        return -1;
    }

    public void setItemChecked(int position) {
        updateItem(position);
    }


    /**
     * The delete runs first, and its row count decides the direction: more than 0 means the item
     * was ticked and is now cleared; 0 means this is a new tick.
     */
    private void updateItem(int position) {
        Cursor c = getCursor();
        c.moveToPosition(position);

        String id = c.getString(USERID_COL);
        boolean isGroup = c.getInt(ISGROUP_COL) > 0;

        String selection = "user_id=? AND broadcast_id=?";
        // Broadcast id "-1" marks rows that are selected but not yet part of a broadcast.
        String[] selectionArgs = {id, String.valueOf("-1")};
        int deleted = mContext.getContentResolver().delete(BroadcastProvider.CONTENT_URI_BROADCASTS_USERS, selection, selectionArgs);
        // A new tick past the limit is refused and reported; the counter follows every other toggle.
        if (deleted > 0) {
            counter--;
        } else if (mLimit != NO_LIMIT && counter >= mLimit) {
            mCallback.onCountOverflow();
            return;
        } else {
            counter++;
        }

        // A group also adds or removes its members' temporary rows through BroadcastUsersHelper,
        // alongside the group's own row.
        if (isGroup) {
            if (deleted > 0) {
                BroadcastUsersHelper.getHelper(mContext).deleteTempUsersInBroadcast(id);
                mCallback.onItemChecked(null, false);
                return;
            } else {
                BroadcastUsersHelper.getHelper(mContext).insertTempUsersInBroadcast(mRoomid, id);
            }

        } else {
            if (deleted > 0) {
                mCallback.onItemChecked(null, false);
                return;
            }
        }


        // The cursor is still at position from the top of the method, so these display fields come
        // from the clicked row.
        ContentValues cv = new ContentValues();
        cv.put("broadcast_id", "-1");
        cv.put("broadcast_room_id", "-1");
        cv.put("user_id", id);
        cv.put("isroom", c.getInt(ISGROUP_COL));
        cv.put("name", c.getString(NAME_COL));
        cv.put("name_abr", c.getString(ABRNAME_COL));
        cv.put("imageuri", c.getString(IMAGEURI_COL));
        mContext.getContentResolver().insert(BroadcastProvider.CONTENT_URI_BROADCASTS_USERS, cv);
        // Each accepted change reports a null user id, with isAdd true after an insert and false
        // after a delete.
        mCallback.onItemChecked(null, true);


    }

    /**
     * onCountOverflow is called when the limit refuses a tick, and onItemChecked is called after
     * each accepted toggle.
     */
    public interface Callback {
        void onCountOverflow();

        void onItemChecked(String userid, boolean isAdd);
    }

    class ViewHolder {
        View profile_image;
        TextView abbr_name;
        TextView name;
        TextView online;
        CheckBox chk;

    }

    class HeaderViewHolder {
        TextView header;
    }

    private class CheckClickListener implements View.OnClickListener {

        private int position;

        public CheckClickListener(int position) {
            this.position = position;

        }

        @Override
        public void onClick(View v) {
            updateItem(position);
        }
    }

}
