/*
 * A CursorAdapter that lists contacts and group rooms, one row each with a checkbox, under sticky
 * headers. bindView fills each row and restores its checkbox from itemChecked, a Hashtable keyed
 * by the row's _id. Each checkbox change is written back to that map and reported through
 * Callback. changeCursor resets every row of the incoming cursor to unchecked. Header ids come
 * from the character code of the first character of the "ordering" column. Header text is that
 * character for contacts and the Group_chat string for rooms.
 */
package com.galrerel.geeveeapp.ui.share;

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

public class ShareAdapter extends CursorAdapter implements StickyListHeadersAdapter,
        Filterable {

    /**
     * Cursor column names shared by bindView, changeCursor and the header lookups.
     */
    private final String ORDERING_KEY = "ordering";
    private final String ID_KEY = "_id";
    private final String GROUPING_KEY  = "grouping_id";
    private LayoutInflater inflater;
    private Callback mCallback;
    /**
     * Checked state per row _id, kept apart from the row views so that it survives view recycling.
     * An id with no entry counts as unchecked.
     */
    private Hashtable<Long, Boolean> itemChecked = new Hashtable<Long, Boolean>();

    public ShareAdapter(Context context, Cursor c, int flags, Callback callback) {
        super(context, c, flags);
        inflater = LayoutInflater.from(context);
        mCallback = callback;
    }

    /**
     * Returns the live map itself, so callers see later changes and their writes affect what
     * bindView restores.
     */
    public Hashtable<Long, Boolean> getItemChecked() {
        return itemChecked;
    }

    /**
     * An "isroom" value of 1 selects the room layout: subject text, no online badge, and a room
     * image only when has_image > 0 and image_uri is non-null. Any other value selects the contact
     * layout.
     */
    @Override
    public void bindView(View v, Context ctx, Cursor cursor) {
        ViewHolder holder = (ViewHolder)v.getTag();
        final long id = cursor.getLong(cursor.getColumnIndex(ID_KEY));
        final boolean isroom = cursor.getInt(cursor.getColumnIndex("isroom")) == 1;
        if(isroom){
            String avatarId = null;
            final int hasImage = cursor.getInt(cursor.getColumnIndex("has_image"));
            if(hasImage > 0){
                avatarId = cursor.getString(cursor.getColumnIndex("image_uri"));
            }
            if (avatarId != null) {
                holder.profile_image.setBackground(Drawable.createFromPath(avatarId));
            } else {
                holder.profile_image.setBackgroundResource(R.drawable.img_bgr_three_users_chat);
            }
            holder.abbr_name.setText("");
            holder.name.setText(cursor.getString(cursor.getColumnIndex("room_subject")));
            holder.online.setVisibility(View.GONE);
        } else {
            // getColumnIndex returns -1 when the cursor has no display_name_abr column, so the
            // ordering value is shown as the abbreviation instead.
            if(cursor.getColumnIndex("display_name_abr") == -1) {
                holder.abbr_name.setText(cursor.getString(cursor.getColumnIndex("ordering")));
            } else {
                holder.abbr_name.setText(cursor.getString(cursor.getColumnIndex("display_name_abr")));
            }
            holder.name.setText(cursor.getString(cursor.getColumnIndex("display_name")));
            final String uri = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
            // A photo path hides the abbreviation. Without one, a gradient circle is shown with
            // the abbreviation on top.
            if (uri != null) {

                holder.profile_image.setBackground(Drawable.createFromPath(uri));
                holder.abbr_name.setVisibility(View.GONE);

            } else {

                holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
                holder.abbr_name.setVisibility(View.VISIBLE);

            }
            final boolean online = cursor.getInt(cursor.getColumnIndex("online_status")) == 1;
            final String resource = cursor.getString(cursor.getColumnIndex("resource"));
            holder.online.setVisibility(online ? View.VISIBLE : View.GONE);
            // "W" appears only when resource is exactly "web". A null resource gives an empty
            // badge.
            holder.online.setText("web".equals(resource) ? "W" : "");
        }
        // An unknown id reads as false rather than null, so setChecked never unboxes a null.
        final boolean state = (itemChecked.get(id) != null ? itemChecked.get(id) : false);
        // store id and set listener
        holder._id = id;
        // The checkbox is set before the new listener is attached, so this restore is not reported
        // through the new listener.
        holder.chk.setChecked(state);
        holder.chk.setOnCheckedChangeListener(new chkOnCheckedChangeListener(id, (isroom ? 1 : 0)));

        // galrerel group logo
        boolean isGalreRelGroup = (cursor.getInt(cursor.getColumnIndex(GROUPING_KEY)) > 0);
        // Any grouping_id above 0 shows the logo. Zero hides it.
        holder.galrerelLogo.setVisibility(isGalreRelGroup ? View.VISIBLE : View.GONE);
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        final View v = inflater.inflate(R.layout.layout_chat_groupchat_listrow, parent, false);
        holder.profile_image = v.findViewById(R.id.lay_container);
        holder.abbr_name = (TextView)v.findViewById(R.id.tv_display_name_abbr);
        holder.name = (TextView)v.findViewById(R.id.tv_display_name);
        holder.chk = (CheckBox)v.findViewById(R.id.chk_selected);
        holder.online = (TextView)v.findViewById(R.id.tv_online);
        holder.galrerelLogo = (ImageView)v.findViewById(R.id.galrerel_logo);
        v.setTag(holder);
        return v;
    }

    /**
     * Precondition: c must not be null, because moveToFirst is called on it. Every _id in the new
     * cursor is reset to false. Ids that appear only in the old cursor keep their entries.
     */
    @Override
    public void changeCursor(Cursor c) {
        if(c.moveToFirst()){
            do {
                final long id = c.getLong(c.getColumnIndex(ID_KEY));
                itemChecked.put(id, false);
            }while(c.moveToNext());
        }
        // Rewinds the cursor after the reset loop has walked it to the end, before handing it to
        // the superclass.
        c.moveToFirst();
        super.changeCursor(c);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.layout_generic_list_header, parent,
                    false);
            holder.header = (TextView) convertView.findViewById(R.id.tv_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        //set header text as first char in name
        if(getHeaderStringFromCursor(position).equals(" ")) {
            // An ordering value that starts with a space yields the header " ". For example, "
            // Bob" gives " ", which is shown as "Close Buddies".
            holder.header.setText("Close Buddies");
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
     * Moves the shared adapter cursor to the given position. For example, ordering "Anna" gives id
     * 65, the code of 'A', so all rows starting with 'A' share one header. A null or closed
     * cursor, or an empty ordering value, gives 0.
     */
    private long getHeaderIdFromCursor(int position){
        long id = 0;
        if(getCursor() != null && !getCursor().isClosed()) {
            getCursor().moveToPosition(position);
            String name = getCursor().getString(getCursor().getColumnIndex(ORDERING_KEY));
            if (!TextUtils.isEmpty(name)) {
                id = name.subSequence(0, 1).charAt(0);
            }
        }
        return id;
    }

    /**
     * Rooms get the Group_chat string, while their header id still comes from ordering. For
     * contacts an empty ordering value is returned unchanged.
     */
    private String getHeaderStringFromCursor(int position){
        String headerString = "";
        if(getCursor() != null && !getCursor().isClosed()) {
            getCursor().moveToPosition(position);
            final boolean isroom = getCursor().getInt(getCursor().getColumnIndex("isroom")) == 1;
            if(isroom){
                headerString = mContext.getString(R.string.Group_chat);
            } else {
                headerString = getCursor().getString(getCursor().getColumnIndex(ORDERING_KEY));
                if (!TextUtils.isEmpty(headerString)) {
                    headerString = headerString.substring(0, 1);
                }
            }
        }
        return headerString;
    }

    class HeaderViewHolder {
        TextView header;
    }

    public static interface Callback {
        /**
         * isroom is 1 for a room row and 0 for a contact, as passed in bindView.
         */
        void onItemChecked(long id, boolean state, int isroom);
    }

    class ViewHolder {
        long _id;
        View profile_image;
        TextView abbr_name;
        TextView name;
        CheckBox chk;
        TextView online;
        ImageView galrerelLogo;
    }

    /**
     * Holds the id and room flag of the row that was bound when the listener was created.
     */
    private class chkOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private long _id;
        private int isRoom;

        public chkOnCheckedChangeListener(long id, int isroom){
            _id = id;
            isRoom = isroom;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Changes on a checkbox that is not on screen are ignored. The map is updated before
            // the callback runs, so the callback sees the new state through getItemChecked.
            if (buttonView.isShown()) {
                itemChecked.put(_id, isChecked);
                mCallback.onItemChecked(_id, isChecked, isRoom);

            }
        }
    }

    /**
     * Toggles the row: the checkbox is set to the opposite of the stored state. For example, a
     * stored false sets it to true, and if the view is shown the listener then stores true and
     * notifies Callback. The view's tag must be a ViewHolder from newView.
     */
    public void setItemChecked(View v, long id){
        if(itemChecked.get(id) == null){
            itemChecked.put(id, false);
        }
        ViewHolder holder = (ViewHolder)v.getTag();
        holder.chk.setChecked(!itemChecked.get(id));
    }
}
