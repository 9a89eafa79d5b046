package com.galrerel.geeveeapp.ui.main.fragments.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Search results of the Chat tab: the chats that match, then (under their own header) the
 * friends that match and have no chat yet, as ChatProvider's chats/list returns them with a
 * search text. Rows open chats only, so they have no swipe action.
 */
public class ChatFragmentSearchCursorAdapter extends ChatFragmentCursorAdapter implements StickyListHeadersAdapter {

	private static final int SECTION_FRIENDS = 1;

	private final LayoutInflater inflater;

	public ChatFragmentSearchCursorAdapter(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		View view = super.newView(ctx, cursor, parent);
		view.findViewById(R.id.chat_list_item_layout_menu).setVisibility(View.GONE);
		return view;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_generic_list_header, parent, false);
		}
		TextView header = (TextView) convertView.findViewById(R.id.tv_header);
		header.setText(getHeaderId(position) == SECTION_FRIENDS ? R.string.generic_text_friends : R.string.generic_text_chats);
		return convertView;
	}

	/**
	 * The row's section: 0 for chats, 1 for friends without a chat.
	 */
	@Override
	public long getHeaderId(int position) {
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
			return cursor.getInt(cursor.getColumnIndex("section"));
		}
		return 0;
	}
}
