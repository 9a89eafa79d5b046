/*
 * Cursor-backed list of contact rows, each with a photo or initials, the display name and an add
 * button. newView caches the row's views in a ViewHolder tag. bindView fills them from the cursor
 * and gives the button a fresh listener carrying the row's user_id and name. A click forwards
 * those to the RequestCallback passed in at construction, with accept set to true. getItemId maps
 * a position to the cursor's _id column.
 */
package com.galrerel.geeveeapp.ui.addfriends;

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

public class AdapterGalreRelContact extends CursorAdapter {
    private LayoutInflater inflater;
    private RequestCallback requestCallback;

    /**
     * Receives the clicked row's user id, display name and an accept flag, which bindView always
     * sets to true.
     */
    public interface RequestCallback {
        void onItemClicked(long userId, String name, boolean accept);
    }

    public AdapterGalreRelContact(Context context, Cursor c, int flags,
                                RequestCallback requestCallback) {
        super(context, c, flags);
        inflater = LayoutInflater.from(context);
        this.requestCallback = requestCallback;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // A null photo path means no picture, so the gradient circle and initials are shown
        // instead.
        String profile_pic_url = cursor.getString(cursor.getColumnIndex("small_photo_uri"));

        holder.text_abr_name.setText(cursor.getString(cursor.getColumnIndex("display_name_abr")));

        if (profile_pic_url != null) {
            holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(profile_pic_url));
            holder.text_abr_name.setVisibility(View.GONE);
        } else {
            holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
            holder.text_abr_name.setVisibility(View.VISIBLE);
        }

        String name = cursor.getString(cursor
                .getColumnIndex("display_name"));
        holder.name.setText(name);
        // The listener is rebuilt on each bind because a recycled row would otherwise report
        // another contact's id.
        long userid = cursor.getLong(cursor.getColumnIndex("user_id"));
        holder.btn.setOnClickListener(new OnItemClickListener(userid, name, true));
        // The mutual-friends line is hidden on every row.
        holder.mutualFriends.setVisibility(View.GONE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        View rowView = inflater
                .inflate(R.layout.layout_invite_friends_item_request,
                        parent, false);
        viewHolder.profile_image = rowView.findViewById(R.id.lay_container);
        viewHolder.text_abr_name = (TextView) rowView
                .findViewById(R.id.tv_abbr_name);
        viewHolder.name = (TextView) rowView.findViewById(R.id.tv_name);
        viewHolder.mutualFriends = (TextView) rowView.findViewById(R.id.tv_mutuals_friends);
        viewHolder.btn = (ImageView) rowView.findViewById(R.id.btn_add_friend);
        rowView.setTag(viewHolder);
        return rowView;
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        if (cursor != null) {
            if (!cursor.isClosed()) {
                if (cursor.moveToPosition(position)) {
                    return Long.valueOf(cursor.getInt(cursor
                            .getColumnIndexOrThrow("_id")));
                }
            }
        }
        return -1;
    }

    /**
     * Captures the row's values at bind time, so a click reports the contact shown then, wherever
     * the cursor has moved since.
     */
    private class OnItemClickListener implements View.OnClickListener {
        private long userid;
        private boolean accept;
        private String name;

        public OnItemClickListener(long userid, String name, boolean accept) {
            this.userid = userid;
            this.name = name;
            this.accept = accept;
        }

        @Override
        public void onClick(View v) {
            requestCallback.onItemClicked(userid, name, accept);
        }
    }

    /**
     * Views looked up once in newView and kept as the row's tag.
     */
    class ViewHolder {
        public View profile_image;
        public TextView name;
        public TextView text_abr_name;
        public ImageView btn;
        public TextView mutualFriends;
    }
}
