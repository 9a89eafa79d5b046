/*
 * Turns rows of a contacts cursor into list rows with an avatar, a name, status badges and call,
 * video call and chat buttons, and turns taps on those buttons into activities. newView inflates a
 * row and caches its child views in a ViewHolder kept as the view's tag. bindView, run for each
 * shown or recycled row, reads that holder and fills it from the cursor's current row. The click
 * listeners capture the row's _id, its grouping_id value read as text, and its subscription
 * status, and pass them to the chat, call or video call helpers, each of which builds a jid
 * through getUser.
 */
package com.galrerel.geeveeapp.ui.main.fragments.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageButton;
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
import com.galrerel.geeveeapp.ui.dialog.MiniProfileActivity;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.TimeUtils;

import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;

public class FriendsFragmentGalreRelContactsAdapter extends CursorAdapter implements Filterable {

	/**
	 * Cursor column names. The ordering value is shown as the abbreviation inside the avatar
	 * circle.
	 */
	private final String ORDERING_KEY = "ordering";
	private final String GROUPING_KEY = "grouping_id";

	private LayoutInflater inflater;

	/**
	 * Child views are looked up once in newView and reused on every bind of the same row view,
	 * which avoids repeated findViewById calls.
	 */
	final class ViewHolder {
		TextView abbr_name;
		TextView name;
		TextView online;
		TextView last_time_seen;
		ImageButton friends_item_button_call;
		ImageButton friends_item_button_chat;
		ImageButton friends_item_button_video_call;
		View logo;
		View profile_image;
		View logo_birthday;
		View linearLayoutListAdapter_key_layout;
	}

	public FriendsFragmentGalreRelContactsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		// mContext is the CursorAdapter field that the click handlers use to start activities and
		// to reach the database helpers.
		this.mContext = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {

		// The tag is set in newView, so this cast only works for views that newView created.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.linearLayoutListAdapter_key_layout.setVisibility(View.GONE);

		String first = cursor.getString(cursor.getColumnIndex(ORDERING_KEY));
		holder.abbr_name.setText(first);
		holder.name.setText(cursor.getString(cursor.getColumnIndex("display_name")));

		final String imagePath = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
		// A stored photo path is drawn as the avatar background and the abbreviation is hidden;
		// with no path, a blue gradient circle shows the abbreviation instead.
		if (imagePath != null) {
			holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(imagePath));
			holder.abbr_name.setVisibility(View.GONE);
		} else {
			holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
			holder.abbr_name.setVisibility(View.VISIBLE);
		}

		// Birthday and online_status count as true only when they hold 1; any other value hides
		// the matching badge.
		boolean birthday = cursor.getInt(cursor.getColumnIndex("birthday")) == 1;
		boolean online = (cursor.getInt(cursor.getColumnIndex("online_status")) == 1) ? true
				: false;
		// A positive GROUPING_KEY marks a GalreRel contact. The same column is read again below as
		// the user id used to build the jid.
		boolean galrerel = cursor.getInt(cursor.getColumnIndex(GROUPING_KEY)) > 0;
		String resource = cursor.getString(cursor.getColumnIndex("resource"));

		holder.logo.setVisibility(galrerel ? View.VISIBLE : View.GONE);
		holder.online.setVisibility(online ? View.VISIBLE : View.GONE);
		// The online badge reads "W" for the "web" resource and is otherwise left empty, so an
		// online contact on another resource shows a badge with no letter.
		holder.online.setText(("web".equals(resource) ? "W" : ""));
		holder.logo_birthday.setVisibility(birthday ? View.VISIBLE : View.GONE);
		holder.last_time_seen.setVisibility(View.GONE);

		final int subscriptionStatus = cursor
				.getInt(cursor.getColumnIndex("subscription_status"));

		// Every GalreRel contact gets the call button. Video call and chat also require a BOTH
		// subscription.
		if (galrerel) {
			holder.friends_item_button_call.setVisibility(View.VISIBLE);
			holder.friends_item_button_video_call.setVisibility(View.VISIBLE);
			holder.friends_item_button_chat.setVisibility(View.VISIBLE);

			// Example: a GalreRel contact whose status is not BOTH keeps only the call button, and
			// tapping it opens the mini profile instead of calling.
			if (subscriptionStatus != ContactsTable.SubscriptionStatus.BOTH) {
				holder.friends_item_button_video_call.setVisibility(View.GONE);
				holder.friends_item_button_chat.setVisibility(View.GONE);
			}
		} else {
			holder.friends_item_button_video_call.setVisibility(View.GONE);
			holder.friends_item_button_chat.setVisibility(View.GONE);
		}

		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		// The same column is read as a string. For example, grouping_id 42 gives userid "42" and
		// the jid "42" followed by XMPPAdapter.BARE_ADDRESS.
		final String userid = cursor.getString(cursor.getColumnIndex(GROUPING_KEY));

		holder.friends_item_button_chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addChatOrGoToChat(userid);
			}
		});

		holder.friends_item_button_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (subscriptionStatus == ContactsTable.SubscriptionStatus.BOTH) {
					callUser(userid);
				} else {
					// Without a BOTH subscription, the call button opens MiniProfileActivity and
					// passes the row's _id as the "id" extra.
					Intent intent = new Intent(mContext, MiniProfileActivity.class);
					intent.putExtra("id", id);
					mContext.startActivity(intent);
				}
			}
		});

		holder.friends_item_button_video_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoCallUser(userid);
			}
		});
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();
		View view = inflater.inflate(R.layout.layout_friends_galrerel_list_row, parent, false);
		holder.profile_image = view.findViewById(R.id.lay_container);
		holder.abbr_name = (TextView) view.findViewById(R.id.tv_display_name_abbr);
		holder.name = (TextView) view.findViewById(R.id.tv_display_name);
		holder.logo = view.findViewById(R.id.galrerel_logo);
		holder.logo_birthday = view.findViewById(R.id.galrerel_logo_birthday);
		holder.online = (TextView) view.findViewById(R.id.tv_online);
		holder.last_time_seen = (TextView) view.findViewById(R.id.friends_item_text_last_seen);
		holder.friends_item_button_call = (ImageButton) view.findViewById(R.id.friends_item_button_call);
		holder.friends_item_button_chat = (ImageButton) view.findViewById(R.id.friends_item_button_chat);
		holder.friends_item_button_video_call = (ImageButton) view.findViewById(R.id.friends_item_button_video_call);
		holder.linearLayoutListAdapter_key_layout = view
				.findViewById(R.id.linearLayoutListAdapter_key_layout);

		view.setTag(holder);
		return view;
	}

	/**
	 *  Get a jid based on the userid to perform both a chat action
	 *  or a voip call.
	 */
	private String getUser(String userid){
		String user = userid + XMPPAdapter.BARE_ADDRESS;
		return user;
	}

	/**
	 * The chat row is created only once per jid. Its first message is an advice entry with the
	 * creation time, and it is inserted before the chat row so its id can be stored as
	 * last_message_id. The chat room opens in every case.
	 */
	private void addChatOrGoToChat(String id) {
		String user = getUser(id);
		if (!ChatsHelper.getHelper(mContext).existsChatForUser(user)) {
			String firstmessage = mContext.getString(R.string.chat_message_created_at);
			// The "@time" placeholder in the string resource is replaced with the current time in
			// TimeUtils' hour format.
			firstmessage = firstmessage.replace("@time", TimeUtils.hourFormatter(new Date().getTime()));
			Mensaje mensaje = new Mensaje(user, 1, firstmessage, new Date().getTime(), 3);
			mensaje.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
			long msgid = ChatMessagesHelper.getHelper(mContext)
					.insert(ChatMessagesHelper.getHelper(mContext).composeValues(mensaje));
			ContentValues cv = new ContentValues();
			// Smack's parseName keeps the part of the jid before the '@', so user_id holds only
			// the user id again.
			cv.put("user_id", StringUtils.parseName(user));
			cv.put("xmpp_user", user);
			cv.put("is_room", Boolean.FALSE);
			cv.put("last_message_id", msgid);
			mContext.getContentResolver().insert(ChatProvider.CONTENT_URI_CHATS, cv);
		}
		Intent i = new Intent(mContext, ChatRoomActivity.class);
		i.putExtra("user", user);
		mContext.startActivity(i);
	}

	/**
	 * Starts VoipActivity_v2 as an outgoing audio call to the user part of the jid. videoCallUser
	 * below differs only in call_type.
	 */
	private void callUser(String id) {
		String user = getUser(id);
		Intent i = new Intent(mContext, VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		i.putExtra("voip_number", StringUtils.parseName(user));
		i.putExtra("call_type", VoipActivity_v2.CallType.audio);
		mContext.startActivity(i);
	}

	private void videoCallUser(String id) {
		String user = getUser(id);
		Intent i = new Intent(mContext, VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		i.putExtra("voip_number", StringUtils.parseName(user));
		i.putExtra("call_type", VoipActivity_v2.CallType.video);
		mContext.startActivity(i);

	}

	/**
	 * Returns the row id at the given position, or -1 if the cursor
	 * is unavailable.
	 */
	@Override
	public long getItemId(int position) {
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
			// The row must exist at that position; getColumnIndexOrThrow fails if the cursor has
			// no _id column.
			return Long.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		}
		return -1l;
	}

}
