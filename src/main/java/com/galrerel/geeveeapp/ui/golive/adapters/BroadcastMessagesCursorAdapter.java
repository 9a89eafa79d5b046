/*
 * Shows broadcast chat messages from a cursor and removes each one a fixed delay after it is first
 * bound. bindView looks up the sender's profile for a photo and fills the row. It then posts an
 * AnimationRunnable, keyed by the message _id, on a Handler after ANIM_OFFSET milliseconds. The
 * shared tasks queue stops a rebind from scheduling the same message twice. When the runnable
 * fires, it fades the view if the view still shows that message, deletes the message through the
 * provider and removes itself from the queue.
 */
package com.galrerel.geeveeapp.ui.golive.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.provider.BroadcastProvider;
import com.galrerel.geeveeapp.utils.TheRipperUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BroadcastMessagesCursorAdapter extends CursorAdapter {

    private ContactProfile profile;

    private LayoutInflater mInflater;

    /**
     * The delay in milliseconds, 2.5 seconds, between binding a message and deleting it.
     */
    private int ANIM_OFFSET = 2500;


    /**
     * Holds the pending runnables; contains() matches them by message id through
     * AnimationRunnable.equals.
     */
    private final ConcurrentLinkedQueue<AnimationRunnable> tasks = new ConcurrentLinkedQueue<>();

    /**
     * Bound to the looper of the thread that builds the adapter, so the runnables run on that
     * thread.
     */
    private Handler mHandler = new Handler();

    public BroadcastMessagesCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) v.getTag();
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        // Records which message the view shows, so a delayed runnable can tell whether the view
        // was recycled.
        holder.id = id;
        String userid = cursor.getString(cursor.getColumnIndex("user_id"));
        String uri = null;
        // The photo comes from the contact profile, not the cursor; with no profile, the row falls
        // back to the gradient and abbreviation.
        profile = ContactsProfileHelper.getHelper(context).getProfile(userid);
        if (profile != null) {
            uri = profile.getSmallPhotoUri();
        }

        String name = cursor.getString(cursor.getColumnIndex("name"));
        holder.name.setText(name);
        // The abbreviation is computed from the name instead of read from a column.
        holder.abbr_name.setText(TheRipperUtils.getAbbreviatedNameFromString(name));

        if (uri != null) {
            holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(uri));
            holder.abbr_name.setVisibility(View.GONE);
        } else {
            holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
            holder.abbr_name.setVisibility(View.VISIBLE);
        }

        holder.message.setText(cursor.getString(cursor.getColumnIndex("message")));

        /**
         * Schedule the fade-out and removal of this message, unless one is already pending for it
         */
        AnimationRunnable mRun = new AnimationRunnable(id, v);
        // For example, if message 42 is rebound during its 2.5 s wait, an equal runnable is
        // already queued, so only one deletion is scheduled.
        if (!tasks.contains(mRun)) {
            tasks.add(mRun);
            mHandler.postDelayed(mRun, ANIM_OFFSET);
        }
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup root) {
        ViewHolder holder = new ViewHolder();
        View v = mInflater.inflate(R.layout.layout_broadcast_chat_listrow, root, false);
        holder.profile_image = v.findViewById(R.id.lay_container);
        holder.abbr_name = (TextView) v.findViewById(R.id.tv_display_name_abbr);
        holder.name = (TextView) v.findViewById(R.id.tv_display_name);
        holder.message = (TextView) v.findViewById(R.id.tv_message);
        v.setTag(holder);
        return v;
    }

    class ViewHolder {
        long id;
        View profile_image;
        TextView abbr_name;
        TextView name;
        TextView message;
    }


    private class AnimationRunnable implements Runnable {
        private long _id;
        private View _view;
        private Animation mAnim;

        public AnimationRunnable(long id, View v) {
            this._id = id;
            this._view = v;
            // Each runnable loads its own fade-out animation.
            mAnim = AnimationUtils.loadAnimation(mContext, R.anim.anim_fade_out);
        }

        public long getId() {
            return _id;
        }

        @Override
        public void run() {
            ViewHolder vh = (ViewHolder) _view.getTag();
            // The view may now show a different message, so the fade runs only if the ids still
            // match; the delete below runs in either case.
            if (vh.id == _id) {
                _view.startAnimation(mAnim);
            }

            mContext.getContentResolver().delete(BroadcastProvider.CONTENT_URI_BROADCASTS_MESSAGES,
                    "_id=?",
                    new String[]{String.valueOf(_id)});

            tasks.remove(this);
        }

        @Override
        public boolean equals(Object o) {
            // Two runnables are equal when their message ids match, whatever view they hold.
            return ((AnimationRunnable) o).getId() == getId();
        }

        @Override
        public int hashCode() {
            // This hash is consistent with equals: it depends only on the id, offset by 159 and
            // truncated to int.
            return (int) (159 + _id);
        }
    }
}
