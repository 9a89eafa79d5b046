/*
 * Binds a sectioned cursor of contacts and friend requests to list rows, and implements
 * SectionIndexer for fast scrolling. init scans the cursor and records two maps: the first
 * position of each section, and each row's position by _id. changeCursor and swapCursor rerun it,
 * and setheader uses both maps to show a header only on the first row of a section.
 * bindContactView lays out each row either as a contact with call, video, chat and invite buttons
 * or as a request with accept and cancel buttons. It wires taps to chat and VoIP screens or to the
 * RequestCallbackAll owner, and ImageLoader's completion callback triggers a redraw through the
 * handler.
 */
package com.galrerel.geeveeapp.ui.main.fragments.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.ui.chat.ChatRoomActivity;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileActivity;
import com.galrerel.geeveeapp.ui.dialog.MiniProfileActivity;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.BaseImageLoader;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.ImageLoader;
import com.galrerel.geeveeapp.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

public abstract class BaseAllContactsAdapter extends CursorAdapter implements Filterable, SectionIndexer,
        BaseImageLoader.IImageCompletionListener {




    /**
     * A "resource" column value that marks rows from a search. Non-mutual GalreRel contacts from it
     * get no call button.
     */
    public static final String SEARCH_WS_RESOURCE = "search_ws";

    /**
     * Column names read from the cursor: ORDERING_KEY holds the abbreviation text, GROUPING_KEY
     * the user id, and SECTION the section label of each row.
     */
    private final String ORDERING_KEY = "ordering";
    private final String GROUPING_KEY = "grouping_id";
    private final String SECTION = "section";
    /**
     * Column whose value picks the row layout: above zero gives a contact row, zero or less a
     * request row.
     */
    protected final String CONTACT_TYPE = "status_order";
    /**
     * Special SECTION values. setheader turns them into localized header titles instead of a first
     * letter.
     */
    protected final String NEW_ON_GALREREL = "new_on_galrerel";
    protected final String CLOSE_BUDDIES = "close_buddies";
    protected final String INCOMING = "contact_incoming";
    /**
     * Section key (a first letter, or the whole close_buddies label) mapped to the first cursor
     * position that carries it.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Row _id mapped to its cursor position, for every row whose section is non-empty.
     */
    private LongSparseArray<Integer> cursorIndexer;
    /**
     * Sorted keys of alphaIndexer, returned to the fast scroller. Positions in this array are the
     * section numbers used by getPositionForSection.
     */
    private String[] sections;
    /**
     * When false, request rows hide the cancel button and show an add-friend icon on accept.
     */
    private boolean canCancel = true;

    /**
     * May be null. The GalreRel and address-book invite listeners then do nothing, and invite
     * buttons stay hidden.
     */
    private RequestCallbackAll requestCallback;

    protected LayoutInflater inflater;

    /**
     * Bound to the looper of the thread that creates the adapter, so download callbacks redraw the
     * list on that thread.
     */
    private Handler handler = new Handler();


    /**
     * Without a callback, requestCallback stays null, so bindContactView never shows invite
     * buttons.
     */
    public BaseAllContactsAdapter(Activity context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
        inflater = LayoutInflater.from(context);
        init(c);
    }

    public BaseAllContactsAdapter(Activity context, Cursor c, int flags, RequestCallbackAll requestCallback) {
        super(context, c, flags);
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.requestCallback = requestCallback;
        init(c);
    }




    /**
     * Rebuilds both indexes from scratch, so a null or closed cursor leaves them and sections
     * empty. The scan moves the cursor's position.
     */
    private void init(Cursor c) {
        alphaIndexer = new HashMap<String, Integer>();

        cursorIndexer = new LongSparseArray<>();

        if (c != null && !c.isClosed()) {

            String element = null;
            int size = c.getCount();

            // Walks backwards so that for each key the last put, which wins, is the lowest
            // position. Example: sections "Bob", "Anna", "Alex" at 0, 1, 2 store A→1 rather than
            // A→2, and B→0.
            for (int i = size - 1; i >= 0; i--) {
                c.moveToPosition(i);
                element = c.getString(c.getColumnIndex(SECTION));
                if (element != null && 1 <= element.length()) {

                    // close_buddies keeps its full label as its key. Every other label, including
                    // new_on_galrerel and contact_incoming, is keyed by its first character only.
                    if (element.equalsIgnoreCase(CLOSE_BUDDIES))
                        alphaIndexer.put(element, i);
                    else
                        alphaIndexer.put(element.substring(0, 1), i);

                    cursorIndexer.put(c.getLong(c.getColumnIndex("_id")), i);

                }


            }
        }

        // Plain String ordering is case-sensitive, so upper-case letters sort before lower-case
        // keys such as close_buddies.
        ArrayList<String> sectionList = new ArrayList<String>(alphaIndexer.keySet());
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);


    }



    /**
     * Must reset every visibility and listener it touches, because rows are recycled and would
     * otherwise keep the state of the row last bound to the view.
     */
    protected void bindContactView(View v, Cursor cursor) {

        ViewHolderContact holder = (ViewHolderContact) v.getTag();

        final int type = cursor.getInt(cursor.getColumnIndex(CONTACT_TYPE));
        final long id = cursor.getLong(cursor
                .getColumnIndex("_id"));
        final String name = cursor.getString(cursor
                .getColumnIndex("display_name"));
        final String uri = cursor.getString(cursor
                .getColumnIndex("small_photo_uri"));
        final long  userid = cursor.getLong(cursor
                .getColumnIndex(GROUPING_KEY));
        boolean birthday = false;
        // The flag columns count as true only when they equal exactly 1.
        if ((cursor.getInt(cursor.getColumnIndex("birthday"))) == 1) {
            birthday = true;
        }
        boolean online = false;
        if ((cursor.getInt(cursor.getColumnIndex("online_status"))) == 1) {
            online = true;
        }
        boolean galrerel = false;
        // A positive grouping_id marks a GalreRel user. Zero or less is an address-book-only
        // contact.
        if (userid > 0) {
            galrerel = true;
        }
        final int subscriptionStatus = cursor.getInt(cursor
                .getColumnIndex("subscription_status"));



        // The ORDERING_KEY text is shown as the abbreviation that stands in for a missing photo.
        holder.abbr_name.setText(cursor.getString(cursor
                .getColumnIndex(ORDERING_KEY)));

        // NAME OF THE CONTACT
        holder.name.setText(name);



        // An http URL goes to setContactImage, which may load it asynchronously. Any other
        // non-null value is treated as a local file path, and with no URI the row shows the
        // gradient circle and the abbreviation.
        if (uri!=null && uri.startsWith("http"))
            setContactImage(uri, holder.profile_image, holder.abbr_name);
        else if (uri!=null){
            holder.profile_image.setBackground(Drawable.createFromPath(uri));
            holder.abbr_name.setVisibility(View.GONE);
        }
        else {
            holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
            holder.abbr_name.setVisibility(View.VISIBLE);

        }

        final String resource = cursor.getString(cursor.getColumnIndex("resource"));

        // GALREREL SYMBOL
        holder.logo.setVisibility(galrerel?View.VISIBLE:View.GONE);
        // The online label reads "W" for a web resource and is empty otherwise, while its
        // visibility follows online_status.
        holder.online.setVisibility(online ? View.VISIBLE : View.GONE);
        holder.online.setText("web".equals(resource)?"W":"");
        holder.logo_birthday.setVisibility(birthday?View.VISIBLE:View.GONE);
        // Made visible on every bind, then hidden again below for search rows and request rows.
        holder.friends_item_button_call.setVisibility(View.VISIBLE);

        // Contact row: request buttons are hidden, and the invite button starts visible before the
        // block further down settles it.
        if (type > 0) {

            holder.cancel.setVisibility(View.GONE);
            holder.accept.setVisibility(View.GONE);

            holder.btn_invite_friend.setVisibility(View.VISIBLE);

            if (galrerel) {


                holder.friends_item_button_video_call.setVisibility(View.VISIBLE);
                holder.friends_item_button_chat.setVisibility(View.VISIBLE);

                // A GalreRel user who is not a mutual friend gets a different logo and no video or
                // chat buttons. A search result of that kind also loses the call button.
                if (subscriptionStatus != ContactsTable.SubscriptionStatus.BOTH) {
                    holder.last_time_seen.setVisibility(View.GONE);

                    holder.friends_item_button_video_call.setVisibility(View.GONE);
                    holder.friends_item_button_chat.setVisibility(View.GONE);

                    holder.logo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_g_user_no_friend_on_list));


                    if (resource != null && resource.equalsIgnoreCase(SEARCH_WS_RESOURCE)){
                        holder.friends_item_button_call.setVisibility(View.GONE);
                    }

                } else {

                    holder.logo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.header_galrerel_logo));
                    holder.btn_invite_friend.setVisibility(View.GONE);
                }

            } else {
                holder.last_time_seen.setVisibility(View.GONE);
                holder.friends_item_button_video_call.setVisibility(View.GONE);
                holder.friends_item_button_chat.setVisibility(View.GONE);
            }


            //show send invite
            if (requestCallback != null && subscriptionStatus != ContactsTable.SubscriptionStatus.BOTH) {
                holder.btn_invite_friend.setImageResource(R.drawable.btn_newfriends_plus_small_send_invitation);
                holder.btn_invite_friend.setVisibility(View.VISIBLE);
                if (galrerel) {
                    if (subscriptionStatus == ContactsTable.SubscriptionStatus.OUTGOING) {
                            holder.btn_invite_friend.setImageResource(R.drawable.btn_newfriends_invitation_sended);
                    }
                    holder.btn_invite_friend.setOnClickListener(new OnItemClickListenerGalreRel(userid, name, true));

                } else {
                    holder.btn_invite_friend.setOnClickListener(new OnItemClickListenerAddressbook(id, name));
                }


            } else {
                holder.btn_invite_friend.setVisibility(View.GONE);
            }

            // Copied into a final local because galrerel is reassigned above and so cannot be
            // captured by the listener.
            final boolean isGalreRelUser = galrerel;
            holder.friends_item_button_call.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Mutual GalreRel friends get an audio call. Other GalreRel users open the mini
                    // profile, and address-book contacts open the contact profile, both keyed by
                    // the row _id.
                    if (isGalreRelUser) {
                        if (subscriptionStatus != ContactsTable.SubscriptionStatus.BOTH) {

                            Intent intent = new Intent(mContext, MiniProfileActivity.class);
                            intent.putExtra("id", id);
                            mContext.startActivity(intent);


                        } else {
                            callUser(userid);
                        }
                    } else {
                        Intent intent = new Intent(mContext, ContactProfileActivity.class);
                        intent.putExtra("id", id);
                        mContext.startActivity(intent);


                    }

                }
            });

            // FRIEND CHAT START
            holder.friends_item_button_chat
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Passes the user id, not the row _id, because chats are keyed by the
                            // XMPP user built from it.
                            addChatOrGoToChat(userid);
                        }
                    });

            // FRIEND VIDEO CALL
            holder.friends_item_button_video_call
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            videoCallUser(userid);
                        }
                    });
        } else {

            holder.btn_invite_friend.setVisibility(View.GONE);

            holder.logo.setVisibility(View.GONE);
            holder.friends_item_button_call.setVisibility(View.GONE);
            holder.friends_item_button_chat.setVisibility(View.GONE);
            holder.friends_item_button_video_call.setVisibility(View.GONE);

            holder.cancel.setVisibility(View.VISIBLE);
            holder.accept.setVisibility(View.VISIBLE);

            holder.accept.setOnClickListener(new OnItemClickListenerIncoming(userid, name, true));
            holder.cancel.setOnClickListener(new OnItemClickListenerIncoming(userid, name, false));

            if (!canCancel) {
                holder.cancel.setVisibility(View.GONE);
                holder.accept.setImageResource(R.drawable.img_btn_add_friend);
            }

        }

        // Runs last so that the header always matches the row, whichever layout branch was taken.
        setheader(cursor, holder);
    }

    /**
     * Looks up every child view once per inflated row. bindContactView then reads them from the
     * view tag instead of searching again.
     */
    private ViewHolderContact createHolderContact(View v) {
        ViewHolderContact holder = new ViewHolderContact();
        holder.profile_image = v
                .findViewById(R.id.lay_container);
        holder.abbr_name = (TextView) v
                .findViewById(R.id.tv_display_name_abbr);
        holder.name = (TextView) v
                .findViewById(R.id.tv_display_name);
        holder.logo = (ImageView) v
                .findViewById(R.id.galrerel_logo);
        holder.logo_birthday = v
                .findViewById(R.id.galrerel_logo_birthday);
        holder.online = (TextView) v
                .findViewById(R.id.tv_online);


        holder.last_time_seen = (TextView) v
                .findViewById(R.id.friends_item_text_last_seen);
        holder.friends_item_button_call = (ImageButton) v
                .findViewById(R.id.friends_item_button_call);
        holder.friends_item_button_chat = (ImageButton) v
                .findViewById(R.id.friends_item_button_chat);
        holder.friends_item_button_video_call = (ImageButton) v
                .findViewById(R.id.friends_item_button_video_call);


        holder.txtListAdapter_sort_key = (TextView) v
                .findViewById(R.id.txtListAdapter_sort_key);


        holder.linearLayoutListAdapter_key_layout = v
                .findViewById(R.id.linearLayoutListAdapter_key_layout);

        holder.btn_invite_friend = (ImageButton) v
                .findViewById(R.id.btn_invite_friend);

        holder.accept = (ImageButton) v
                .findViewById(R.id.request_item_accept_btn);
        holder.cancel = (ImageButton) v
                .findViewById(R.id.request_item_cancel_btn);
        return holder;

    }

    /**
     * Shows the header only when this row's position is the first position of some section. An _id
     * missing from cursorIndexer yields null, which no stored value equals, so the header stays
     * hidden.
     */
    private void setheader(Cursor cursor, ViewHolderContact holder) {

        final long id = cursor.getLong(cursor
                .getColumnIndex("_id"));


        if (alphaIndexer.containsValue(cursorIndexer.get(id))) {

            String sk = cursor.getString(cursor
                    .getColumnIndex(SECTION));
            // A multi-character label shows a localized title if it is special and its first
            // letter otherwise. A single character is shown as is.
            if (sk != null)
                if (sk.length() > 1) {
                    if (sk.equalsIgnoreCase(CLOSE_BUDDIES))
                        holder.txtListAdapter_sort_key.setText(mContext.getText(R.string.contact_list_close_buddies));
                    else if (sk.equalsIgnoreCase(NEW_ON_GALREREL))
                        holder.txtListAdapter_sort_key.setText(mContext.getText(R.string.new_on_galrerel));
                    else if (sk.equalsIgnoreCase(INCOMING))
                        holder.txtListAdapter_sort_key.setText(mContext.getText(R.string.registration_invitefriends_requests_headertext));
                    else
                        holder.txtListAdapter_sort_key.setText(sk.substring(0, 1));
                } else if (sk.length() == 1) {
                    holder.txtListAdapter_sort_key.setText(sk);
                }
            holder.linearLayoutListAdapter_key_layout.setVisibility(View.VISIBLE);
        } else {
            holder.linearLayoutListAdapter_key_layout.setVisibility(View.GONE);

        }

    }

    protected View newContactView(ViewGroup parent) {

        View v;


        // Inflated without attaching, so the ListView itself adds the row to parent.
        v = inflater.inflate(R.layout.layout_friends_galrerel_list_row_v2, parent, false);

        // Creates a ViewHolder and stores references to the child views
        // we want to bind data to.
        ViewHolderContact holder = createHolderContact(v);

        v.setTag(holder);

        return v;
    }




    /**
     * Maps a fast-scroll section number to the first cursor position of that section. An
     * out-of-range number, or no sections at all, gives position 0.
     */
    @Override
    public int getPositionForSection(int section) {
        String letter = null;
        int pos = 0;
        if (sections != null && sections.length > section) {
            letter = sections[section];
            pos = alphaIndexer.get(letter);
        }
        return pos;
    }

    /**
     * Hands the position back unchanged as the section number.
     */
    @Override
    public int getSectionForPosition(int position) {

        return position;


    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * The indexes are rebuilt before the superclass swaps the cursor in and notifies observers, so
     * any redraw already sees positions that match the new cursor.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        init(cursor);
        super.changeCursor(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        init(newCursor);
        return super.swapCursor(newCursor);
    }


    /**
     * Appends XMPPAdapter.BARE_ADDRESS to the decimal user id to form the XMPP user string used
     * for chats and calls.
     */
    private String getUser(long userid) {

        return userid+XMPPAdapter.BARE_ADDRESS;

    }


    /**
     * Creates the chat only on first contact, then always opens the chat room. The advice message
     * is inserted first because the new chat row stores its row id as last_message_id.
     */
    private void addChatOrGoToChat(long id) {

        String user = getUser(id);

        if (!ChatsHelper.getHelper(mContext).existsChatForUser(user)) {
            String msg = mContext
                    .getString(R.string.chat_message_created_at);
            // Replaces the "@time" placeholder in the localized text with the current hour,
            // formatted by TimeUtils.
            msg = msg.replace("@time", TimeUtils.hourFormatter(new Date()
                    .getTime()));

            Mensaje message = new Mensaje(user,
                    1,
                    msg, new Date().getTime(),
                    3);
            message.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);

            long rowid = ChatMessagesHelper
                    .getHelper(mContext).insert(
                            ChatMessagesHelper.getHelper(mContext)
                                    .composeValues(message));

            ContentValues values = new ContentValues();
            // user_id holds the part of the XMPP user before the '@', as Smack's parseName returns
            // it.
            values.put("user_id", StringUtils.parseName(user));
            values.put("xmpp_user", user);
            values.put("is_room", false);
            values.put("last_message_id", rowid);
            mContext.getContentResolver().insert(ChatProvider.CONTENT_URI_CHATS,
                    values);
        }

        Intent i = new Intent(mContext, ChatRoomActivity.class);
        i.putExtra("user", user);
        mContext.startActivity(i);
    }


    /**
     * Starts an outgoing audio call. The VoIP number is the local part of the XMPP user, which is
     * the user id itself.
     */
    private void callUser(long id) {

        String user = getUser(id);

        Intent i = new Intent(mContext,
                VoipActivity_v2.class);
        i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
        i.putExtra("voip_number", StringUtils.parseName(user));
        i.putExtra("call_type", VoipActivity_v2.CallType.audio);
        mContext.startActivity(i);
    }

    /**
     * Same as callUser except that call_type requests video.
     */
    private void videoCallUser(long id) {

        String user = getUser(id);

        Intent i = new Intent(mContext,
                VoipActivity_v2.class);
        i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
        i.putExtra("voip_number", StringUtils.parseName(user));
        i.putExtra("call_type", VoipActivity_v2.CallType.video);
        mContext.startActivity(i);
    }



    /**
     * Reads _id at the position on the live cursor. Returns -1 when the cursor is missing, closed
     * or cannot move to that position.
     */
    @Override
    public long getItemId(int position) {

        Cursor c = getCursor();
        if (c != null && !c.isClosed()) {

            if (c.moveToPosition(position)) {

                return Long.valueOf(c.getInt(c
                        .getColumnIndexOrThrow("_id")));
            }
        }


        return -1;
    }

    /**
     * CursorAdapter.getView throws when the cursor is not valid. Here an unbound row is returned
     * instead, reusing convertView when one is given.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor c = getCursor();
        if (c == null || c.isClosed()) {

            if (convertView == null) {
                convertView = newView(mContext, getCursor(), parent);
            }
            return convertView;
        }

        return super.getView(position, convertView, parent);
    }


    /**
     * Shows the gradient circle and abbreviation first, then replaces them with a cropped bitmap
     * if one is ready. A null result leaves the placeholder until imageDownloaded triggers a
     * rebind.
     */
    private void setContactImage(String pictureSmall, View profile_image_view, TextView text_abr_name) {

        if (pictureSmall!=null) {


            if (profile_image_view!=null) {

                profile_image_view.setVisibility(View.VISIBLE);
                profile_image_view.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
                text_abr_name.setVisibility(View.VISIBLE);

                Bitmap image=null;
                // Local paths are decoded and cropped synchronously. URLs ask ImageLoader, which
                // takes this adapter as the listener for when the download completes.
                if ((!pictureSmall.startsWith("http"))){
                    image = BitmapFactory.decodeFile(pictureSmall);
                    if (image != null)
                        image = ImageHelper.getCroppedBitmap(image);
                }else
                {
                    image = ImageLoader.getInstance().getImageCrooped(pictureSmall,this);
                }

                // A recycled bitmap cannot be drawn, so it is treated the same as no image.
                if (image != null && !image.isRecycled()) {
                    profile_image_view.setBackground(new BitmapDrawable(mContext.getResources(), image));
                    profile_image_view.setVisibility(View.VISIBLE);
                    text_abr_name.setVisibility(View.GONE);

                } else {
                    text_abr_name.setVisibility(View.VISIBLE);
                }

            }

        } else {

            text_abr_name.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Implemented by the host screen to act on accept or cancel, GalreRel invite and address-book
     * invite taps.
     */
    public interface RequestCallbackAll {

        /**
         * Request rows call this: accept is true for the accept button and false for cancel.
         */
        void onItemClicked(long userid, String alias, boolean accept);
        /**
         * Invite buttons on GalreRel rows call this, with accept always true.
         */
        void onItemClickedGalreRel(long userid, String name, boolean accept);
        /**
         * Invite buttons on address-book rows call this with the row _id instead of a user id.
         */
        void onItemClickedAddressbook(long id, String name);

    }

    /**
     * Callbacks may arrive off the adapter's thread, so the redraw is posted to the handler.
     * Rebinding asks ImageLoader again for the finished image.
     */
    @Override
    public void imageDownloaded(String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void imageNotDownloaded(String url) {

    }

    @Override
    public void imageDownloaderIsIdle() {

    }


    /**
     * Child views of one row, cached in the view tag by newContactView.
     */
    class ViewHolderContact {
        TextView abbr_name;
        TextView name;
        ImageView logo;
        View logo_birthday;
        TextView online;

        TextView last_time_seen;
        ImageButton friends_item_button_call;
        ImageButton friends_item_button_chat;
        ImageButton friends_item_button_video_call;

        TextView txtListAdapter_sort_key;
        View linearLayoutListAdapter_key_layout;
        ImageButton btn_invite_friend;
        ImageButton accept;
        ImageButton cancel;
        View profile_image;
    }

    /**
     * Each listener copies its values at bind time, because the shared cursor moves on to other
     * rows before the tap happens.
     */
    private class OnItemClickListenerIncoming implements View.OnClickListener {

        private long userid;
        private String name;
        private boolean accept;

        public OnItemClickListenerIncoming(long userid, String name, boolean accept) {
            this.userid = userid;
            this.name = name;
            this.accept = accept;
        }

        @Override
        public void onClick(View v) {

            requestCallback.onItemClicked(userid, name, accept);

        }
    }


    private class OnItemClickListenerGalreRel implements View.OnClickListener {

        private long userid;
        private String name;
        private boolean accept;

        public OnItemClickListenerGalreRel(long userid, String name, boolean accept) {
            this.userid = userid;
            this.name = name;
            this.accept = accept;
        }

        @Override
        public void onClick(View v) {

            if (requestCallback!=null)
                requestCallback.onItemClickedGalreRel(userid, name, accept);
        }
    }

    private class OnItemClickListenerAddressbook implements View.OnClickListener {

        private long id;
        private String name;

        public OnItemClickListenerAddressbook(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public void onClick(View v) {

            if (requestCallback!=null)
                requestCallback.onItemClickedAddressbook(id, name);

        }
    }

}
