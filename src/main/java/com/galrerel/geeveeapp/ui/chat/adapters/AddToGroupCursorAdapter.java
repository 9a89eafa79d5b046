/*
 * Binds contact rows from a cursor into checkable list rows grouped under sticky headers, where
 * each header is the first character of the row's "ordering" column. Checked state lives in a
 * Hashtable keyed by the row's _id rather than in the views, so bindView can restore a recycled
 * row's checkbox. Every checkbox change goes through a listener made for that row, which enforces
 * an optional cap on selections, updates the table and reports to the Callback. The cursor must be
 * non-null and contain the _id, ordering, display_name, display_name_abr, small_photo_uri,
 * online_status and resource columns.
 */
package com.galrerel.geeveeapp.ui.chat.adapters;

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

public class AddToGroupCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter, Filterable {

    public static interface Callback {

        public void onItemChecked(long _id, boolean _checked);
    }

    private final String ORDERING_KEY = "ordering";
    private final String ID_KEY = "_id";
    private LayoutInflater inflater;
    private Context mContext;
    private Callback mCallback;
    /**
     * Only checked ids are stored, because unchecking removes the key, so size() is the number of
     * currently checked rows.
     */
    private Hashtable<Long, Boolean> itemChecked = new Hashtable<Long, Boolean>();
    /**
     * -1 means no cap on how many rows may be checked.
     */
    private int NO_LIMIT = -1;
    /*
     * Limits the number of selected elements
     */
    private int mLimit = NO_LIMIT;

    public AddToGroupCursorAdapter(Context context, Cursor c, int flags, Callback callback) {
        super(context, c, flags);
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.mCallback = callback;

        // Dereferences the cursor at once, so a null cursor fails here.
        c.moveToFirst();
    }

    public AddToGroupCursorAdapter(Context context, Cursor c, int flags, Callback callback, int limit) {
        this(context, c, flags, callback);

        this.mLimit = limit;
    }

    /**
     * Returns the live table, so callers see later changes and can alter the adapter's state.
     */
    public Hashtable<Long, Boolean> getItemChecked() {
        return itemChecked;
    }

    @Override
    public void bindView(View view, Context arg1, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // ID
        long _id = cursor.getLong(cursor.getColumnIndex(ID_KEY));
        // abbreviated display name
        holder.abbr_name.setText(cursor.getString(cursor.getColumnIndex("display_name_abr")));
        // DisplayUserName
        holder.name.setText(cursor.getString(cursor.getColumnIndex("display_name")));

        // Preview Image
        String img_uri = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
        if (img_uri != null) {
            holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(img_uri));
            // The initials are hidden when a photo path exists and shown over the gradient circle
            // otherwise.
            holder.abbr_name.setVisibility(View.GONE);
        } else {
            holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
            holder.abbr_name.setVisibility(View.VISIBLE);
        }

        // Online Status or Web/Phone
        boolean is_online = cursor.getInt(cursor.getColumnIndex("online_status")) == 1;
        String resource = cursor.getString(cursor.getColumnIndex("resource"));

        holder.online.setVisibility(is_online ? View.VISIBLE : View.GONE);
        // The "W" mark appears only when resource is exactly "web", and only while the row is
        // online, since the view is GONE otherwise.
        holder.online.setText("web".equals(resource) ? "W" : "");

        // set checked or not
        boolean is_checked = itemChecked.get(_id) != null ? itemChecked.get(_id) : false;

        // Detaches the recycled view's old listener before restoring state, so setChecked does not
        // report a change for the previous row's id.
        holder.chk.setOnCheckedChangeListener(null);
        holder.chk.setChecked(is_checked);
        // A fresh listener captures this row's _id, so later clicks update the right entry.
        holder.chk.setOnCheckedChangeListener(new chkOnCheckedChangeListener(_id));
    }

    @Override
    public View newView(Context arg0, Cursor cursor, ViewGroup parent) {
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

        // An ordering value that starts with a space yields " " and gets the close-buddies label
        // instead of a letter.
        if (getHeaderStringFromCursor(position).equals(" ")) {
            holder.header.setText(mContext.getString(R.string.contact_list_close_buddies));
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
     * Uses the character code of the first ordering character as the id, for example "Anna" gives
     * 'A', which is 65. An empty or null ordering gives 0.
     */
    private long getHeaderIdFromCursor(int position) {

        long id = 0;
        Cursor c = getCursor();
        if (c != null) {
            // Moves the adapter's own cursor, the same one bindView reads.
            c.moveToPosition(position);
            String initial = c.getString(c
                    .getColumnIndex(ORDERING_KEY));
            if (!TextUtils.isEmpty(initial)) {
                CharSequence subf = initial.subSequence(0, 1);
                char asciiOfLetter = subf.charAt(0);
                id = asciiOfLetter;
            }
        }
        return id;
    }

    private String getHeaderStringFromCursor(int position) {
        String name = "";
        Cursor c = getCursor();
        if (c != null) {
            c.moveToPosition(position);
            String ordering = c.getString(c
                    .getColumnIndex(ORDERING_KEY));
            if (!TextUtils.isEmpty(ordering)) {
                name = ordering.substring(0, 1);
            }
        }
        return name;
    }

    /**
     * Flips the checkbox from the stored state, and the resulting change event goes through the
     * row's listener, which updates the table and the Callback. The view must carry a ViewHolder
     * tag from newView.
     */
    public void setItemChecked(View v, long id) {
        boolean mChecked = itemChecked.get(id) == null ? false : itemChecked.get(id);

        ViewHolder holder = (ViewHolder) v.getTag();

        holder.chk.setChecked(!mChecked);

        notifyDataSetChanged();
    }

    private class chkOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private long _id;

        public chkOnCheckedChangeListener(long id) {
            _id = id;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                // limit
                if (mLimit != NO_LIMIT && (mLimit <= NO_LIMIT || itemChecked.size() >= mLimit)) {
                    buttonView.setChecked(false);
                } else {
                    // A change is recorded and reported only while the checkbox is on screen.
                    if (buttonView.isShown()) {
                        itemChecked.put(_id, isChecked);
                        mCallback.onItemChecked(_id, isChecked);
                    }
                }

            } else {
                if (buttonView.isShown()) {
                    itemChecked.remove(_id);
                    mCallback.onItemChecked(_id, isChecked);
                }
            }

            // Rebinds the list so every row reflects the updated table.
            notifyDataSetChanged();
        }
    }
}
