package com.galrerel.geeveeapp.ui.main.fragments.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.model.Chat;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.services.xmpp.XMPPRosterAdapter;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.TimeUtils;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Rows of the Chat tab over ChatProvider's chats/list cursor: one chat or room per row with its
 * last message, time, unread count and mute state. Swiping a row shows its delete action; a room
 * is left (or deleted, when it is this user's) through the roster service.
 */
public class ChatFragmentCursorAdapter extends CursorAdapter {

	private final LayoutInflater inflater;
	private XMPPRosterAdapter mRosterAdapter;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ChatFragmentCursorAdapter(Context context) {
		super(context, null, 0);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Set once the roster service is connected; leaving or deleting rooms needs it.
	 */
	public void setRosterAdapter(XMPPRosterAdapter rosterAdapter) {
		mRosterAdapter = rosterAdapter;
	}

	/**
	 * The user id of the row's friend (0 for rooms), or -1 when the cursor is unavailable.
	 */
	public long getUserId(int position) {
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
			return cursor.getLong(cursor.getColumnIndex("user_id"));
		}
		return -1;
	}

	final class ViewHolder {
		View profile_image;
		TextView abbr_name;
		TextView online;
		TextView name;
		TextView date;
		TextView lastMessage;
		View mute;
		TextView unread;
		Button delete;
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.layout_chats_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.profile_image = view.findViewById(R.id.lay_container);
		holder.abbr_name = (TextView) view.findViewById(R.id.tv_display_name_abbr);
		holder.online = (TextView) view.findViewById(R.id.tv_online);
		holder.name = (TextView) view.findViewById(R.id.tv_display_name);
		holder.date = (TextView) view.findViewById(R.id.chat_list_item_date);
		holder.lastMessage = (TextView) view.findViewById(R.id.chat_list_item_last_message);
		holder.mute = view.findViewById(R.id.chat_list_item_mute);
		holder.unread = (TextView) view.findViewById(R.id.chat_list_item_unread);
		holder.delete = (Button) view.findViewById(R.id.chat_list_item_button_delete);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		final boolean isRoom = cursor.getInt(cursor.getColumnIndex("is_room")) != 0;
		if (isRoom) {
			holder.name.setText(cursor.getString(cursor.getColumnIndex("room_subject")));
			String imageUri = null;
			if (cursor.getInt(cursor.getColumnIndex("has_image")) > 0) {
				imageUri = cursor.getString(cursor.getColumnIndex("image_uri"));
			}
			if (imageUri != null) {
				holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(imageUri));
			} else {
				holder.profile_image.setBackgroundResource(R.drawable.img_bgr_three_users_chat);
			}
			holder.abbr_name.setVisibility(View.GONE);
			holder.online.setVisibility(View.GONE);
		} else {
			String name = cursor.getString(cursor.getColumnIndex("display_name"));
			// A chat with someone not (yet) among the contacts has no profile; its jid is shown.
			if (TextUtils.isEmpty(name)) {
				name = StringUtils.parseName(cursor.getString(cursor.getColumnIndex("xmpp_user")));
			}
			holder.name.setText(name);
			final String photo = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
			if (photo != null) {
				holder.profile_image.setBackgroundDrawable(Drawable.createFromPath(photo));
				holder.abbr_name.setVisibility(View.GONE);
			} else {
				holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
				holder.abbr_name.setText(cursor.getString(cursor.getColumnIndex("display_name_abr")));
				holder.abbr_name.setVisibility(View.VISIBLE);
			}
			holder.online.setVisibility(cursor.getInt(cursor.getColumnIndex("online_status")) == 1 ? View.VISIBLE : View.GONE);
		}

		holder.lastMessage.setText(getLastMessageText(cursor));
		holder.date.setText(TimeUtils.timeFromNowForChat(cursor.getLong(cursor.getColumnIndex("date"))));

		final int unread = cursor.getInt(cursor.getColumnIndex("messages_unread"));
		if (unread > 0) {
			holder.unread.setText(String.valueOf(unread));
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.GONE);
		}
		holder.mute.setVisibility(cursor.getInt(cursor.getColumnIndex("mute")) != 0 ? View.VISIBLE : View.GONE);

		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteChat(id);
			}
		});
	}

	/**
	 * A pending draft is shown in place of the last message; files and locations are named by
	 * their kind.
	 */
	private String getLastMessageText(Cursor cursor) {
		final String draft = cursor.getString(cursor.getColumnIndex("draft_message"));
		if (!TextUtils.isEmpty(draft)) {
			return draft;
		}
		final int type = cursor.getInt(cursor.getColumnIndex("message_type"));
		if (type == ChatMessagesTable.MessageType.TYPE_FILE) {
			return ChatUtils.getFileTipeForChat(cursor.getString(cursor.getColumnIndex("file_path")), mContext);
		} else if (type == ChatMessagesTable.MessageType.TYPE_MAP) {
			return mContext.getString(R.string.location);
		}
		final String content = cursor.getString(cursor.getColumnIndex("content"));
		return content != null ? content : "";
	}

	/**
	 * A chat with a friend is removed here with its messages. A room goes through the roster
	 * service: its owner deletes it, anyone else leaves it; the XMPP layer then drops its rows.
	 */
	private void deleteChat(long id) {
		final Chat chat = ChatsHelper.getHelper(mContext).getChat(id);
		if (chat.getId() <= 0) {
			return;
		}
		final String title;
		final String message;
		if (!chat.isRoom()) {
			title = mContext.getString(R.string.chat_details_delete_chat_room);
			message = mContext.getString(R.string.chat_details_delete_chat_room_explanation);
		} else if (chat.isOwner()) {
			title = mContext.getString(R.string.pop_delete_chat_room_title);
			message = mContext.getString(R.string.pop_delete_chat_room_desc);
		} else {
			title = mContext.getString(R.string.pop_leave_chat_room_title);
			message = mContext.getString(R.string.pop_delete_chat_room_desc);
		}
		AlertDialog.Builder question = DialogFactory.getInstance().getCustomCuestionDialog(mContext, title, message);
		question.setNegativeButton(R.string.generic_text_nevermind, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		question.setPositiveButton(R.string.generic_text_do_it, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (chat.isRoom()) {
					removeRoom(chat);
				} else {
					// The messages go with the files they brought, then the chat itself.
					ChatUtils.deleteChatContentForUser(mContext, StringUtils.parseName(chat.getUser()));
					mContext.getContentResolver().delete(ChatProvider.CONTENT_URI_CHATS, "xmpp_user=?", new String[] { chat.getUser() });
				}
			}
		});
		question.show();
	}

	private void removeRoom(final Chat chat) {
		if (mRosterAdapter == null) {
			Toast.makeText(mContext, R.string.not_connected, Toast.LENGTH_LONG).show();
			return;
		}
		final XMPPRosterAdapter roster = mRosterAdapter;
		final Dialog progress = DialogFactory.getInstance().showProgressDialog(mContext, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok;
				if (chat.isOwner()) {
					ok = roster.deleteGroupChat(chat.getRoomId());
				} else {
					ok = roster.leaveGroup(chat.getRoomId(),
							String.valueOf(AccountHelper.getHelper(mContext).getAccount().getUser_id()));
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						if (!ok) {
							Toast.makeText(mContext, R.string.error_processing_request, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}
}
