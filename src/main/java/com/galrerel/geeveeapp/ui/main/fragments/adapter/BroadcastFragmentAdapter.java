/*
 * Binds rows of a broadcast cursor to list rows that show the owner's profile, the subject, the
 * user count, the status and the duration, with delete and relaunch buttons. newView inflates the
 * row layout and caches its child views in a Holder stored as the view tag. bindView reads that
 * tag, so it only works on rows that newView created. The owner's profile is looked up by the user
 * part of the owner JID. Button clicks go to the listener set through setAdapterEventListener and
 * are ignored while no listener is set.
 */
package com.galrerel.geeveeapp.ui.main.fragments.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.utils.TimeUtils;

import org.jivesoftware.smack.util.StringUtils;

public class BroadcastFragmentAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Receives the delete and relaunch clicks; while it is null, clicks have no effect.
     */
    private AdapterEventListener mCallback;

    /**
     * Implemented by the host screen to act on a row's buttons; roomId comes from the
     * broadcast_room_id column and broadcastState receives the row's type column.
     */
    public interface AdapterEventListener {

        void onBroadcastDeleted(String roomId, int broadcastState);

        void onBroadcastRelaunch(String roomId);
    }

    public BroadcastFragmentAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setAdapterEventListener(AdapterEventListener listener){
        mCallback = listener;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {

        // A recycled view still shows its previous row, so both profile branches below set the
        // name, the initials, the background and the initials' visibility again.
        Holder mHolder = (Holder) view.getTag();
        final int type = cursor.getInt( cursor.getColumnIndex("type") );
        String userid = cursor.getString( cursor.getColumnIndex("broadcast_owner_jid"));
        // Reduces the full JID to its user part, which is the key for the profile lookup.
        userid = StringUtils.parseName(userid);
        final String room = cursor.getString( cursor.getColumnIndex("broadcast_room_id"));

        ContactProfile contactProfile = ContactsProfileHelper.getHelper(mContext).getProfile(userid);

        if (contactProfile != null){
            mHolder.tvName.setText(contactProfile.getDisplayName());
            mHolder.tvDisplayNameAbbr.setText(contactProfile.getDisplayNameAbr());
            String smallPhoto = contactProfile.getSmallPhotoUri();
            // With a photo path, the photo becomes the background and the initials are hidden;
            // without one, a gradient circle shows the initials.
            if (smallPhoto != null){
                mHolder.mLayImage.setBackgroundDrawable(Drawable.createFromPath(smallPhoto));
                mHolder.tvDisplayNameAbbr.setVisibility(View.GONE);
            }
            else {
                mHolder.mLayImage.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
                mHolder.tvDisplayNameAbbr.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Unknown owner: blanks the name and initials so a recycled row does not keep a
            // previous owner's details.
            mHolder.tvName.setText("");
            mHolder.tvDisplayNameAbbr.setText("");
            mHolder.mLayImage.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
            mHolder.tvDisplayNameAbbr.setVisibility(View.VISIBLE);
        }
        mHolder.tvSubject.setText( cursor.getString(cursor.getColumnIndex("subject")) );
        // Concatenating with an empty string passes a CharSequence, so setText does not take the
        // int as a string resource id.
        mHolder.tvCounter.setText( "" + cursor.getInt(cursor.getColumnIndex("total_users")) );
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        // status 0: ended, 2: live, anything else: paused
        int status_text;
        if ( status == 0 ){
            status_text = R.string.broadcast_ended_upper;
        }else if ( status == 2 ){
            status_text = R.string.broadcast_live_upper;
        }else{
            status_text = R.string.broadcast_paused_upper;
        }
        mHolder.tvStatus.setText(status_text);
        // Only ended broadcasts get the off LED; live and paused both get the live LED, drawn to
        // the right of the text.
        mHolder.tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, status == 0 ? R.drawable.ico_golive_led_no_live : R.drawable.ico_golive_led_live, 0);
        long duration = cursor.getLong(cursor.getColumnIndex("duration"));
        String text = TimeUtils.getTimeString(duration);
        mHolder.tvDate.setText(text);

        // Delete shows for every type; relaunch shows only for types other than 0.
        if (type == 0){
            mHolder.btnDelete.setVisibility(View.VISIBLE);
            mHolder.btnRelaunch.setVisibility(View.GONE);
        }
        else{
            mHolder.btnDelete.setVisibility(View.VISIBLE);
            mHolder.btnRelaunch.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on each bind and capture this row's room and type, so a recycled
        // view reports the row it currently shows.
        mHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null){
                    mCallback.onBroadcastDeleted(room, type);
                }
            }
        });

        mHolder.btnRelaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null){
                    mCallback.onBroadcastRelaunch(room);
                }
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View v = inflater.inflate(R.layout.layout_broadcasts_listrow, parent, false);

        Holder mHolder = new Holder();
        mHolder.mLayImage = (RelativeLayout)v.findViewById(R.id.lay_container);
        mHolder.tvDisplayNameAbbr = (TextView) v.findViewById(R.id.tv_display_name_abbr);
        mHolder.tvName = (TextView)v.findViewById(R.id.tv_name);
        mHolder.tvSubject = (TextView)v.findViewById(R.id.tv_subject);
        mHolder.tvStatus = (TextView)v.findViewById(R.id.tv_status);
        mHolder.tvDate = (TextView)v.findViewById(R.id.tv_date);
        mHolder.tvCounter = (TextView)v.findViewById(R.id.tv_counter);

        mHolder.btnRelaunch = (Button) v.findViewById(R.id.btn_relaunch);
        mHolder.btnDelete  = (Button)v.findViewById( R.id.btn_delete);

        v.setTag(mHolder);

        return v;

    }

    private class Holder {

        RelativeLayout mLayImage;
        TextView tvDisplayNameAbbr;
        TextView tvName;
        TextView tvSubject;
        TextView tvStatus;
        TextView tvCounter;
        TextView tvDate;

        Button btnRelaunch;
        Button btnDelete;
    }
}
