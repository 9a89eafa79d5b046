/*
 * Binds rows of a friend-request cursor to list items that show a photo or initials badge, the
 * display name, and accept and cancel buttons. newView inflates each row once and stores its child
 * views in a ViewHolder tag, and bindView reuses that holder on every rebind. bindView reads the
 * row's columns and attaches new click listeners that carry the row's user_id and name. A click
 * goes to the RequestCallback given to the constructor, with accept true from the accept button
 * and false from cancel. The canCancel flag is fixed at construction; when false, every row hides
 * its cancel button and swaps the accept icon.
 */
package com.galrerel.geeveeapp.ui.addfriends.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

public class AdapterAddFriendsRequest extends CursorAdapter {

    /**
     * Caches a row's child views so that rebinding does not repeat the findViewById lookups.
     */
    class ViewHolder {
        public TextView text_abr_name;
        public TextView name;
        public TextView mutualFriends;
        public View profile_image;
        public ImageButton accept;
        public ImageButton cancel;
    }

    /**
     * Receives the row's user id and display name; accept is true from the accept button and false
     * from the cancel button.
     */
    public interface RequestCallback {
        void onItemClicked(long userid, String name, boolean accept);
    }

    private LayoutInflater inflater;
    private RequestCallback requestCallback;
    /**
     * When false, rows show only the accept button, using the add-member icon. It defaults to
     * true, but the constructor always overwrites it.
     */
    private boolean canCancel =  true;

    /* Constructor */
    public AdapterAddFriendsRequest(Context context, Cursor c, int flags, RequestCallback callback, boolean canCancel) {
        super(context, c, flags);
        inflater = LayoutInflater.from(context);
        requestCallback = callback;
        this.canCancel = canCancel;
    }


    @Override
    public void bindView(View v, Context ctx, Cursor cursor) {
        // Get the views
        ViewHolder bh = (ViewHolder)v.getTag();
        //Text logo
        String bitmapPath = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
        String textLogo = cursor.getString(cursor.getColumnIndex("display_name_abr"));
        bh.text_abr_name.setText(textLogo);
        // A non-null photo path draws that image as the background and hides the initials;
        // otherwise a gradient circle shows behind the initials. Both branches set the visibility,
        // so a recycled row never keeps the previous row's state.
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
        long userid = cursor.getLong(cursor.getColumnIndex("user_id"));
        //Listeners
        bh.accept.setOnClickListener(new OnItemClickListener(userid, name, true));
        bh.cancel.setOnClickListener(new OnItemClickListener(userid, name, false));

        // Only the hidden state is ever set here. That holds because canCancel is the same for
        // every row of one adapter.
        if(!canCancel) {
            bh.cancel.setVisibility(View.GONE);
            bh.accept.setImageResource(R.drawable.ico_add_member_orange);
        }
    }

    /*
     * Makes a new view to hold the data pointed to by cursor.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder bh = new ViewHolder();
        // Inflate the view
        View rowView = inflater.inflate(R.layout.layout_add_friends_request_item, parent, false);
        bh.profile_image = rowView.findViewById(R.id.lay_container);
        bh.text_abr_name = (TextView)rowView.findViewById(R.id.tv_abbr_name);
        bh.name = (TextView)rowView.findViewById(R.id.tv_name);
        bh.mutualFriends = (TextView) rowView.findViewById(R.id.tv_mutuals_friends);
        bh.accept = (ImageButton) rowView.findViewById(R.id.request_item_accept_btn);
        bh.cancel = (ImageButton) rowView.findViewById(R.id.request_item_cancel_btn);
        rowView.setTag(bh);
        return rowView;
    }

    @Override
    public long getItemId(int position) {
        Cursor c = getCursor();
        Long docId = -1L;
        // Returns -1 for a null or closed cursor, or a position the cursor cannot move to.
        // Otherwise it returns the row's _id column, read as an int and widened to long.
        if (c != null && !c.isClosed() && c.moveToPosition(position)) {
            int idIndex = c.getColumnIndexOrThrow("_id");
            docId = Long.valueOf(c.getInt(idIndex));
        }
        return docId;
    }

    /**
     * Holds one row's values from bind time, so a later click reports them even after the cursor
     * has moved to other rows.
     */
    private class OnItemClickListener  implements View.OnClickListener{

        private long userid;
        private String name;
        private boolean accept;

        public OnItemClickListener(long userId, String name, boolean isAccept){
            userid = userId;
            this.name = name;
            this.accept = isAccept;
        }

        @Override
        public void onClick(View v) {
            requestCallback.onItemClicked(userid, name, accept);
        }
    }
}
