/*
 * Lists the users of a broadcast from a cursor, split by sticky headers on the status column into
 * not-joined and joined sections. Each row shows a name, a photo or abbreviation, and a kick
 * button, with columns looked up by name. newView hides the kick button when the adapter is built
 * with isCursorForView true. bindView attaches a KickClickListener that passes the row's user id
 * to the AdapterEventListener set through setAdapterEventListener, if one is set.
 */
package com.galrerel.geeveeapp.ui.golive.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class BroadcastUsersCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter {


    private AdapterEventListener mCallback;
    private LayoutInflater mInflater;
    /**
     * Read only in newView, so the kick button's visibility is fixed for the adapter's lifetime.
     */
    private boolean mCursorForView = false;

    public BroadcastUsersCursorAdapter(Context context, Cursor c, int flags, boolean isCursorForView) {
        super(context, c, flags);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mCursorForView = isCursorForView;
    }

    /**
     * The listener can be set at any time; clicks before then are ignored.
     */
    public void setAdapterEventListener(AdapterEventListener callback) {
        mCallback = callback;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.layout_generic_list_header, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.tv_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // header text tells whether the users have joined
        String headerText = getHeaderStringFromCursor(position);
        holder.header.setText(headerText);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return getHeaderIdFromCursor(position);
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) v.getTag();
        String userid = cursor.getString(cursor.getColumnIndex("user_id"));
        holder.abbr_name.setText(cursor.getString(cursor.getColumnIndex("name_abr")));
        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));

        String uri = cursor.getString(cursor.getColumnIndex("imageuri"));

        // An image path shows the photo and hides the abbreviation; without one, the gradient
        // circle shows the abbreviation.
        if (uri != null) {
            holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(uri));
            holder.abbr_name.setVisibility(View.GONE);
        } else {
            holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
            holder.abbr_name.setVisibility(View.VISIBLE);
        }

        // A new listener is attached on every bind, so a recycled row always kicks the user it
        // currently shows.
        holder.iv_kick.setOnClickListener(new KickClickListener(userid));


    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup root) {
        ViewHolder holder = new ViewHolder();
        View v = mInflater.inflate(R.layout.layout_broadcast_users_listrow, root, false);
        holder.profile_image = v.findViewById(R.id.lay_container);
        holder.abbr_name = (TextView) v.findViewById(R.id.tv_display_name_abbr);
        holder.name = (TextView) v.findViewById(R.id.tv_display_name);
        holder.iv_kick = (ImageView) v.findViewById(R.id.iv_broadcast_kick_user);

        // The button is only hidden here; bindView still attaches its click listener.
        if (mCursorForView) {
            holder.iv_kick.setVisibility(View.GONE);
        }
        v.setTag(holder);
        return v;
    }

    private long getHeaderIdFromCursor(int position) {

        // The header id is the raw status, or 0 when there is no open cursor, so neighbouring rows
        // with the same status share one header.
        long status = 0l;
        if (getCursor() != null && !getCursor().isClosed()) {
            getCursor().moveToPosition(position);
            status = getCursor().getLong(getCursor().getColumnIndex("status"));
        }
        return status;


    }

    private String getHeaderStringFromCursor(int position) {
        String string = "";
        if (getCursor() != null && !getCursor().isClosed()) {
            getCursor().moveToPosition(position);
            long status = getCursor().getLong(getCursor().getColumnIndex("status"));

            // Only status 0 means not joined; any other value, for example 2, gets the joined
            // header.
            if (status == 0)
                string = mContext.getResources().getString(R.string.broadcast_friends_not_joined);
            else
                string = mContext.getResources().getString(R.string.broadcast_friends_joined);

        }
        // Returns an empty string when there is no open cursor.
        return string;

    }


    /**
     * Called with the user id of the row whose kick button was clicked.
     */
    public interface AdapterEventListener {
        public void onUserKicked(String userid);
    }

    class ViewHolder {
        View profile_image;
        TextView abbr_name;
        TextView name;
        ImageView iv_kick;
    }

    class HeaderViewHolder {
        TextView header;
    }

    private class KickClickListener implements View.OnClickListener {

        private String uid;

        public KickClickListener(String userid) {
            this.uid = userid;

        }

        @Override
        public void onClick(View v) {
            // Without a listener, the click does nothing.
            if (mCallback != null) {
                mCallback.onUserKicked(uid);
            }
        }
    }

}
