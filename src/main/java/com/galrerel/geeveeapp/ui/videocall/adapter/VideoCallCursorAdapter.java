/*
 * Binds contact rows for a sticky-header list, each row showing a photo or a text abbreviation,
 * the display name and an online marker. Headers group rows by the first character of the
 * "ordering" column. That character's code serves as the header id, so adjacent rows starting with
 * the same character share one header.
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
import android.widget.Filterable;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VideoCallCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter, Filterable {

    /**
     * Column read both for the row abbreviation and for the header grouping.
     */
    private final String ORDERING_KEY = "ordering";

    private LayoutInflater inflater;



    public VideoCallCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        // mContext is the field inherited from CursorAdapter; getHeaderView reads it for the
        // close-buddies label.
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);

        // Positions an open cursor on its first row.
        if (c != null && !c.isClosed())
            c.moveToFirst();
    }


    /**
     * Holds the row's views, found once in newView and kept in the view's tag for bindView.
     */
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

    @Override
    public void bindView(View view, Context ctx, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.abbr_name.setText(cursor.getString(cursor.getColumnIndex(ORDERING_KEY)));
        holder.name.setText(cursor.getString(cursor.getColumnIndex("display_name")));
        String path = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
        // With a photo path, the image fills the circle and the abbreviation hides. Without one, a
        // blue circle with the abbreviation is shown.
        if (path != null) {
            holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(path));
            holder.abbr_name.setVisibility(View.GONE);
        }
        else {
            holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
            holder.abbr_name.setVisibility(View.VISIBLE);
        }
        // An online_status of 1 shows the marker. Its text is "W" only when the resource is "web",
        // and empty otherwise.
        boolean status = cursor.getInt(cursor.getColumnIndex("online_status")) == 1;
        String resource = cursor.getString(cursor.getColumnIndex("resource"));
        holder.online.setVisibility(status ? View.VISIBLE : View.GONE);
        holder.online.setText("web".equals(resource) ? "W" : "");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(R.layout.layout_chat_listrow, parent, false);
        holder.profile_image = view.findViewById(R.id.lay_container);
        holder.abbr_name = (TextView) view.findViewById(R.id.tv_display_name_abbr);
        holder.name = (TextView) view.findViewById(R.id.tv_display_name);
        holder.logo = view.findViewById(R.id.galrerel_logo);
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
        // A first character that is a single space is labelled with the close-buddies string
        // instead.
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
     * The header id is the first character's code, so "Bob" gives 'B', which is 66. A null or
     * empty value, or no cursor, gives 0. The lookup moves the adapter's cursor to the given
     * position.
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
     * Same lookup as getHeaderIdFromCursor, returned as text; it gives "" when there is no value.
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


    @Override
    public long getItemId(int position) {
        // _id is read with getInt and widened to long. The result is -1 when the cursor is missing
        // or closed, or when the position cannot be reached.
        Cursor cursor = this.getCursor();
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToPosition(position)) {
                return Long.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            }
        }
        return -1;
    }
}
