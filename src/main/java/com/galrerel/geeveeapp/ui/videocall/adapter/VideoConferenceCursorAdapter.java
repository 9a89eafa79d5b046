/*
 * Shows contacts with a checkbox each in a sticky-header list and tracks which row ids are
 * checked, up to an optional limit. bindView restores each recycled row's checkbox from the
 * itemChecked map with the listener detached, then attaches a listener tied to that row's _id.
 * User changes go through that listener, which enforces the limit, updates the map, reports to the
 * Callback and rebinds the list. setItemChecked lets a row tap flip the checkbox through the same
 * path, and headers group rows by the first character of the "ordering" column.
 */
package com.galrerel.geeveeapp.ui.videocall.adapter;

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

public class VideoConferenceCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter,Filterable {

    private final String ORDERING_KEY = "ordering";
    private final String ID_KEY = "_id";
    private Context mContext;
    private LayoutInflater inflater;
    private Callback mCallback;
    /**
     * -1 marks no limit; any other value is the most ids the map may hold.
     */
    private int NO_LIMIT = -1;
    private int mLimit = NO_LIMIT;
    /**
     * Maps each checked row _id to true. Unchecked ids are removed rather than stored as false, so
     * size() is the number checked.
     */
    private Hashtable<Long, Boolean> itemChecked = new Hashtable<>();


    /**
     * Told after each recorded check or uncheck, with the row's _id.
     */
    public interface Callback {
        public void onItemChecked(long rowid, boolean selected);
    }

    public VideoConferenceCursorAdapter(Context context, Cursor c, int flags, Callback callback, int limit) {
        super(context, c, flags);
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.mCallback = callback;
        this.mLimit = limit;
    }

    /**
     * Returns the live map that the adapter keeps updating.
     */
    public Hashtable<Long, Boolean> getItemChecked() {
        return itemChecked;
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

    @Override
    public void bindView(View view, Context ctx, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // The row's _id keys both the checked map and this row's listener.
        long ID = cursor.getLong(cursor.getColumnIndex(ID_KEY));
        holder.abbr_name.setText(cursor.getString(cursor.getColumnIndex("display_name_abr")));
        holder.name.setText(cursor.getString(cursor.getColumnIndex("display_name")));
        String path = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
        if (path != null) {
            holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(path));
            holder.abbr_name.setVisibility(View.GONE);
        }
        else {
            holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
            holder.abbr_name.setVisibility(View.VISIBLE);
        }

        boolean status = cursor.getInt(cursor.getColumnIndex("online_status")) == 1;
        String resource = cursor.getString(cursor.getColumnIndex("resource"));
        holder.online.setVisibility(status ? View.VISIBLE : View.GONE);
        holder.online.setText("web".equals(resource) ? "W" : "");

        // An id missing from the map counts as unchecked.
        boolean selected = itemChecked.get(ID) != null ? itemChecked.get(ID) : false;
        // detach the listener so restoring the state does not count as a user check
        holder.chk.setOnCheckedChangeListener(null);
        holder.chk.setChecked(selected);
        // A fresh listener carries this row's id, since a recycled view may have shown another row
        // before.
        holder.chk.setOnCheckedChangeListener(new chkOnCheckedChangeListener(ID));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(R.layout.layout_chat_groupchat_listrow, parent, false);
        holder.profile_image = view.findViewById(R.id.lay_container);
        holder.abbr_name = (TextView) view.findViewById(R.id.tv_display_name_abbr);
        holder.name = (TextView) view.findViewById(R.id.tv_display_name);
        holder.chk = (CheckBox) view.findViewById(R.id.chk_selected);

        holder.online = (TextView) view.findViewById(R.id.tv_online);
        view.setTag(holder);

        return view;
    }

    @Override
    public View getHeaderView(int i, View convertView, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.layout_generic_list_header, viewGroup, false);
            holder.header = (TextView) convertView.findViewById(R.id.tv_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // A first character that is a single space is labelled with the close-buddies string.
        if (getHeaderStringFromCursor(i).equals(" "))
            holder.header.setText(mContext.getString(R.string.contact_list_close_buddies));
        else
            holder.header.setText(getHeaderStringFromCursor(i));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return getHeaderIdFromCursor(position);
    }

    /**
     * Header id is the first character code of "ordering", so "Ann" gives 65; it is 0 when the
     * value is absent.
     */
    private long getHeaderIdFromCursor(int position) {
        Cursor cursor = this.getCursor();
        if (cursor != null) {
            cursor.moveToPosition(position);
            String firstLetter = cursor.getString(cursor.getColumnIndex(ORDERING_KEY));
            if (!TextUtils.isEmpty(firstLetter))
                return firstLetter.subSequence(0, 1).charAt(0);
        }
        return 0;
    }
    /**
     * The same character as text, or "" when absent.
     */
    private String getHeaderStringFromCursor(int position) {
        Cursor cursor = this.getCursor();
        if (cursor != null) {
            cursor.moveToPosition(position);
            String firstLetter = cursor.getString(cursor.getColumnIndex(ORDERING_KEY));
            if (!TextUtils.isEmpty(firstLetter))
                return firstLetter.substring(0, 1);
        }
        return "";
    }

    /**
     * Reads the row's current state by id and sets the opposite on its checkbox. A real change
     * fires the row's listener, which records it. v must be a row made by newView so that its tag
     * is a ViewHolder.
     */
    public void setItemChecked(View v, long id) {
        boolean selected = itemChecked.get(id) == null ? false : itemChecked.get(id);
        ViewHolder holder = (ViewHolder)v.getTag();
        holder.chk.setChecked(!selected);
        notifyDataSetChanged();
    }



    private class chkOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private long _id;
        public chkOnCheckedChangeListener(long id) { _id = id; }
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                // With a limit of 10 and 10 ids already stored, size() < 10 fails and the box is
                // set back to unchecked.
                if (mLimit == NO_LIMIT || (mLimit > NO_LIMIT && itemChecked.size() < mLimit)) {
                    // Changes on a checkbox that is not on screen are neither stored nor reported.
                    if (compoundButton.isShown()) {
                        itemChecked.put(_id, isChecked);
                        mCallback.onItemChecked(_id, isChecked);
                    }
                } else {
                    compoundButton.setChecked(false);
                }

            } else {
                if (compoundButton.isShown()) {
                    itemChecked.remove(_id);
                    mCallback.onItemChecked(_id, isChecked);
                }
            }
            // Rebinds visible rows so every checkbox matches the map.
            notifyDataSetChanged();
        }
    }

}
