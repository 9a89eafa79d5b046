/*
 * Cursor-backed list of contacts to invite, grouped under sticky headers by the first character of
 * an ordering column, with a checkbox on each row. itemChecked maps each row's _id to its check
 * state. It is seeded with false for every id whenever a cursor arrives through the constructor,
 * changeCursor or swapCursor, is read in bindView, and is updated by the per-row checkbox
 * listener. That listener also applies the invitation limit and reports changes through Callback.
 * Callers read the map with getItemChecked and can toggle a row with setItemChecked.
 */
package com.galrerel.geeveeapp.ui.addfriends;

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
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;

import java.util.Hashtable;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AdapterAddFriendsInvite extends CursorAdapter implements
        StickyListHeadersAdapter, Filterable {
    private LayoutInflater inflater;
    /**
     * Column names read from the cursor; the ordering column drives both the header id and the
     * header text.
     */
    private final String ORDERING_KEY = "ordering";
    private final String ID_KEY = "_id";
    private final String GROUPING_KEY = "grouping_id";
    private Callback mCallback;
    /**
     * Keyed by _id, so check state survives row recycling; getItemChecked hands out this same
     * instance.
     */
    private Hashtable<Long, Boolean> itemChecked = new Hashtable<Long, Boolean>();

    public AdapterAddFriendsInvite(Context context, Cursor c, int flags,
                                   Callback callback) {
        super(context, c, flags);
        // Sets CursorAdapter's own context field, which the checkbox listener uses to show the
        // invitation-limit dialog.
        mContext = context;
        inflater = LayoutInflater.from(context);
        mCallback = callback;
        // Seeds every row as unchecked, then rewinds so the adapter starts from the first row; a
        // null cursor leaves the map empty.
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    itemChecked.put(
                            c.getLong(c.getColumnIndex(ID_KEY)), false);
                } while (c.moveToNext());
            }
            c.moveToFirst();
        }
    }

    public Hashtable<Long, Boolean> getItemChecked() {
        return itemChecked;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // _id is the itemChecked key; grouping_id, read below, is the user id, and a positive
        // value marks a row whose checkbox cannot stay checked.
        long _id = cursor.getLong(cursor.getColumnIndex(ID_KEY));
        String name = cursor.getString(cursor
                .getColumnIndex("display_name"));
        holder.abbr_name.setText(cursor
                .getString(cursor.getColumnIndex("display_name_abr")));
        holder.name.setText(name);

        String profile_pic_url = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
        // A stored photo path replaces the gradient circle and hides the initials; without one,
        // the initials show on the gradient.
        if (profile_pic_url != null) {
            holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(profile_pic_url));
            holder.abbr_name.setVisibility(View.GONE);
        } else {
            holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
            holder.abbr_name.setVisibility(View.VISIBLE);
        }

        // The online badge appears only for status 1, and its text is "W" for the "web" resource
        // and empty otherwise.
        boolean online_status = cursor.getInt(cursor.getColumnIndex("online_status")) == 1;
        String resource = cursor.getString(cursor.getColumnIndex("resource"));
        holder.online.setVisibility(online_status ? View.VISIBLE : View.GONE);
        holder.online.setText("web".equals(resource) ? "W" : "");

        // A missing entry counts as unchecked rather than unboxing null.
        boolean checked = itemChecked.get(_id) != null ? itemChecked.get(_id) : false;
        holder._id = _id;
        long userID = cursor.getLong(cursor.getColumnIndex(GROUPING_KEY));
        holder.chk.setChecked(checked);
        // A fresh listener on each bind carries this row's id, user id and name, since the same
        // view is reused for other rows.
        holder.chk.setOnCheckedChangeListener(new chkOnCheckedChangeListener(_id, userID, name));
        // The logo marks rows with a positive grouping_id, the same rows the listener refuses to
        // keep checked.
        holder.galrerelLogo.setVisibility(userID > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Looks up the row's views once and stores them as the tag, so bindView avoids
        // findViewById when the row is recycled.
        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(
                R.layout.layout_chat_groupchat_listrow, parent,
                false);
        holder.profile_image = view.findViewById(R.id.lay_container);
        holder.abbr_name = (TextView) view
                .findViewById(R.id.tv_display_name_abbr);
        holder.name = (TextView) view.findViewById(R.id.tv_display_name);
        holder.chk = (CheckBox) view.findViewById(R.id.chk_selected);
        holder.online = (TextView)view.findViewById(R.id.tv_online);
        holder.galrerelLogo = (ImageView)view.findViewById(R.id.galrerel_logo);
        view.setTag(holder);
        return view;
    }
    
    /**
     * Receives each check change with the row id, the new state, the grouping user id and the
     * display name.
     */
    public interface Callback {
        void onItemChecked(long id, boolean checked, long userId, String name);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        if (cursor.moveToFirst()) {
            do {
                itemChecked.put(
                        cursor.getLong(cursor.getColumnIndex(ID_KEY)), false);
            } while (cursor.moveToNext());
        }
        cursor.moveToFirst();
        super.changeCursor(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Same reset as changeCursor, but a null or empty cursor is passed through with the map
        // unchanged.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        itemChecked.put(cursor.getLong(cursor
                                .getColumnIndex(ID_KEY)), false);
                    } while (cursor.moveToNext());
                }
                cursor.moveToFirst();
            }
        }
        return super.swapCursor(cursor);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(
                    R.layout.layout_generic_list_header, parent,
                    false);
            holder.header = (TextView) convertView.findViewById(R.id.tv_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // A single-space ordering value gets the add_friends_invite_galrerel title instead of a
        // blank header.
        if (getHeaderStringFromCursor(position).equals(" ")) {
            holder.header.setText(R.string.add_friends_invite_galrerel);
        } else {
            holder.header.setText(getHeaderStringFromCursor(position));
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return getHeaderIdFromCursor(position);
    }

    // Header id is the first character of the ordering column, or 0 if absent
    private long getHeaderIdFromCursor(int position) {
        Cursor c = getCursor();
        String ordering = null;
        if (c != null && !c.isClosed()) {
            // Moves the shared cursor, so callers must not rely on its position afterwards.
            c.moveToPosition(position);
            ordering = c.getString(c.getColumnIndex(ORDERING_KEY));
            if (!TextUtils.isEmpty(ordering)) {
                // Example: ordering "Maria" gives 'M', which is 77; an ordering of " " gives 32,
                // so the specially titled rows also form one group.
                return (long) ordering.subSequence(0, 1).charAt(0);
            }
        }
        return 0;
    }

    private String getHeaderStringFromCursor(int position) {
        Cursor c = getCursor();
        String ordering = null;
        if (c != null && !c.isClosed()) {
            c.moveToPosition(position);
            // A missing ordering column yields an empty header string.
            if (c.getColumnIndex(ORDERING_KEY) >= 0) {
                ordering = c.getString(c.getColumnIndex(ORDERING_KEY));
                if (!TextUtils.isEmpty(ordering)) {
                    // Only the first character is shown, for example "Maria" gives the header "M".
                    return ordering.substring(0, 1);
                }
            }
        }
        return "";
    }

    /**
     * Flips the row's checkbox to the opposite of the stored state; setChecked fires the row
     * listener, which updates itemChecked and notifies the callback. Ids absent from the map are
     * ignored, and view must be a row created by newView.
     */
    public void setItemChecked(View view, long _id) {
        if (itemChecked.get(_id) != null) {
            ((ViewHolder) view.getTag()).chk.setChecked(!itemChecked
                    .get(_id));
        }
    }

    private class chkOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private long _id;
        private long userId;
        private String name;

        public chkOnCheckedChangeListener(long id, long userId, String name) {
            _id = id;
            this.userId = userId;
            this.name = name;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Reacts only while the checkbox is on screen.
            if (buttonView.isShown()) {
                // Rows with a positive user id are forced back to unchecked and never stored;
                // other rows record the new state.
                if (userId > 0) {
                    buttonView.setChecked(false);
                } else {
                    itemChecked.put(_id, isChecked);
                }
                // Checking with no invitations left reverts the box, and that setChecked(false)
                // re-enters this method, which stores false and reports unchecked before the limit
                // dialog is shown. Unchecking always reaches the callback.
                if (!AppUtils.hasInvitationsAvailable() && isChecked) {
                    buttonView.setChecked(false);
                    DialogFactory.getInstance().invitationLimitDialog(mContext);
                } else {
                    mCallback.onItemChecked(_id, isChecked, userId, name);
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        if (cursor != null) {
            if (!cursor.isClosed()) {
                if (cursor.moveToPosition(position)) {
                    return Long.valueOf(cursor.getInt(cursor
                            .getColumnIndexOrThrow(ID_KEY)));
                }
            }
        }
        return -1;
    }

    class HeaderViewHolder {
        TextView header;
    }

    /**
     * Holds one row's views; _id records the row it was last bound to.
     */
    class ViewHolder {
        long _id;
        View profile_image;
        TextView abbr_name;
        TextView name;
        CheckBox chk;
        TextView online;
        ImageView galrerelLogo;
    }
}
