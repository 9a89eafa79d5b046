/*
 * Shows one row for each chat, either a group room or a one-to-one chat, with an unread-count
 * badge, an avatar background and a name. The adapter starts with no cursor, so rows appear only
 * once one is supplied through CursorAdapter. newView only inflates the layout, and bindView finds
 * the child views on each call and branches on the is_room column.
 */
package com.galrerel.geeveeapp.ui.chat.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

public class ChatUsersCursorAdapter extends CursorAdapter {

    private Context mContext;
    private LayoutInflater mInflater;

    public ChatUsersCursorAdapter(Context context) {
        super(context, null, 0);

        this.mContext = context;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Method binds the data to the view
     */
    @Override
    public void bindView(View view, Context mContext, Cursor cursor) {

        TextView tvnumber = (TextView) view.findViewById(R.id.tv_msg_number);
        TextView tvname = (TextView) view.findViewById(R.id.tv_name);
        TextView tv_abbr_name = (TextView) view.findViewById(R.id.tv_display_name_abbr);

        RelativeLayout lay = (RelativeLayout) view.findViewById(R.id.lay_container);

        // group room or one-to-one chat
        boolean is_room = cursor.getInt(cursor.getColumnIndex("is_room")) > 0;

        // number of new messages
        int new_messages = cursor.getInt(cursor.getColumnIndex("messages_unread"));

        // INVISIBLE keeps the badge's space, so row layout does not shift when the count drops to
        // zero.
        tvnumber.setVisibility(new_messages == 0 ? View.INVISIBLE : View.VISIBLE);

        tvnumber.setText(String.valueOf(new_messages));
        // Cleared first because a recycled view may still hold another person's initials. They are
        // set again only for a person without a photo.
        tv_abbr_name.setText("");

        if (is_room) {

            // room has its own image
            int has_image = cursor.getInt(cursor.getColumnIndex("has_image"));

            // A room shows its own image from image_uri only when has_image is positive, and the
            // three-users picture otherwise.
            if (has_image > 0) {
                String img_uri = cursor.getString(cursor.getColumnIndex("image_uri"));
                lay.setBackgroundDrawable(Drawable.createFromPath(img_uri));
            } else {
                lay.setBackgroundResource(R.drawable.img_bgr_three_users_chat);
            }
            tvname.setText(cursor.getString(cursor.getColumnIndex("room_subject")));

        } else {

            String img_uri = cursor.getString(cursor.getColumnIndex("medium_photo_uri"));

            if (img_uri != null) {
                lay.setBackgroundDrawable(Drawable.createFromPath(img_uri));
            } else {
                // Without a photo, the initials are drawn over the rounded placeholder avatar.
                tv_abbr_name.setText(cursor.getString(cursor.getColumnIndex("display_name_abr")));
                lay.setBackgroundResource(R.drawable.img_avatar_profile_rouded);
            }

            tvname.setText(cursor.getString(cursor.getColumnIndex("first_name")));
        }

    }

    /**
     * Method inflates the view
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.layout_chat_room_activity_users_row, parent, false);
    }
}
