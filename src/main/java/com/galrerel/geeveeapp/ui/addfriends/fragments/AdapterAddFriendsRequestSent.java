/*
 * Binds rows of a sent-request cursor to list items that show a photo or initials badge, the
 * display name, and resend and cancel buttons. newView inflates each row once and keeps its
 * children in a ViewHolder tag, and bindView fills that holder from the cursor on every rebind.
 * Each button gets a listener that captures the row's _id, user_id and name. A click passes them
 * to the RequestSentCallback, with resend true from the resend button and false from cancel.
 * getItemId reads _id from the cursor, so list item ids match that column.
 */
package com.galrerel.geeveeapp.ui.addfriends.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

public class AdapterAddFriendsRequestSent extends CursorAdapter {

    class ViewHolder {
        public TextView text_abr_name;
        public TextView name;
        public TextView mutualFriends;
        public View profile_image;
        public Button btn;
        public Button cancel;
    }

    /**
     * id is the row's _id column and userid its user_id column; resend tells the two buttons
     * apart.
     */
    public interface RequestSentCallback {
        void onItemClicked(long id, long userid, String name, boolean resend);
    }

    private LayoutInflater inflater;
    private RequestSentCallback requestSentCallback;

    /* Constructor */
    public AdapterAddFriendsRequestSent(Context context, Cursor c, int flags, RequestSentCallback callback) {
        super(context, c, flags);
        inflater = LayoutInflater.from(context);
        requestSentCallback =  callback;
    }


    @Override
    public void bindView(View v, Context ctx, Cursor cursor) {
        // Get the views
        ViewHolder bh = (ViewHolder)v.getTag();
        //Text logo
        String bitmapPath = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
        String textLogo = cursor.getString(cursor.getColumnIndex("display_name_abr"));
        bh.text_abr_name.setText(textLogo);
        // The image path chooses between a photo background with the initials hidden and a
        // gradient circle with the initials shown. Setting the visibility in both branches keeps
        // recycled rows correct.
        if (bitmapPath != null) {
            bh.profile_image.setBackgroundDrawable(Drawable.createFromPath(bitmapPath));
            bh.text_abr_name.setVisibility(View.GONE);
        } else {
            bh.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
            bh.text_abr_name.setVisibility(View.VISIBLE);
        }
        //The display name
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        bh.name.setText(name);
        // Both ids are read now, while the cursor sits on this row, because the click arrives
        // after the cursor has moved on.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long userid = cursor.getLong(cursor.getColumnIndex("user_id"));
        //Listeners
        bh.btn.setOnClickListener(new OnItemClickListener(id, userid, name, true));
        bh.cancel.setOnClickListener(new OnItemClickListener(id, userid, name, false));
    }

    /*
     * Makes a new view to hold the data pointed to by cursor.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder bh = new ViewHolder();
        // Inflate the view
        View rowView = inflater.inflate(R.layout.layout_add_friends_invite_item_sent, parent, false);
        bh.profile_image = rowView.findViewById(R.id.lay_container);
        bh.text_abr_name = (TextView)rowView.findViewById(R.id.tv_abbr_name);
        bh.name = (TextView)rowView.findViewById(R.id.tv_name);
        bh.mutualFriends = (TextView) rowView.findViewById(R.id.tv_mutuals_friends);
        bh.btn = (Button) rowView.findViewById(R.id.add_friends_resend_btn);
        bh.cancel = (Button) rowView.findViewById(R.id.add_friends_cancel_btn);
        rowView.setTag(bh);
        return rowView;
    }

    @Override
    public long getItemId(int position) {
        Cursor c = getCursor();
        Long docId = -1L;
        // Falls back to -1 for a null or closed cursor, or for a position past the cursor's end,
        // such as position 5 on a 3-row cursor.
        if (c != null && !c.isClosed() && c.moveToPosition(position)) {
            int idIndex = c.getColumnIndexOrThrow("_id");
            docId = Long.valueOf(c.getInt(idIndex));
        }
        return docId;
    }

    /**
     * One instance is made per button on each bind, and its fields stay as set at construction.
     */
    private class OnItemClickListener  implements View.OnClickListener{

        private long id;
        private long userid;
        private String name;
        private boolean resend;

        public OnItemClickListener(long id, long userid, String name, boolean isresend){
            this.id = id;
            this.userid = userid;
            this.name = name;
            this.resend = isresend;
        }

        @Override
        public void onClick(View v) {
            requestSentCallback.onItemClicked(id, userid, name, resend);
        }
    }
}
