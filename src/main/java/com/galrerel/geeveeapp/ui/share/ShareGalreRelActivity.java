package com.galrerel.geeveeapp.ui.share;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPChatAdapter;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPChat;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Logger;

import java.util.HashSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Forwards a chat message to other chats: the text (KEY_TEXT_CHAT), the location with its map
 * preview (KEY_MAP_CHAT, KEY_THUMB_MAP_CHAT) or the file (KEY_FILE_CHAT) the chat room passes is
 * sent to every friend and group checked in the list, through the chat service.
 */
public class ShareGalreRelActivity extends BaseActivity implements ShareAdapter.Callback {

	private static final String LOG_TAG = ShareGalreRelActivity.class.getSimpleName();

	private StickyListHeadersListView mList;
	private ShareAdapter mAdapter;
	private Button btnSend;

	/** Checked rows: contacts' row ids and group chats' row ids, kept apart as both tables number from 1. */
	private final HashSet<Long> mContacts = new HashSet<Long>();
	private final HashSet<Long> mRooms = new HashSet<Long>();

	private Intent mServiceIntent;
	private ServiceConnection mServiceConnection;
	private XMPPChatAdapter mServiceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_share_galrerel_activity);
		getSupportActionBar().setTitle(R.string.menu_forward);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mList = (StickyListHeadersListView) findViewById(R.id.share_list);
		btnSend = (Button) findViewById(R.id.share_send_btn);

		mAdapter = new ShareAdapter(this, ContactsHelper.getHelper(this).getGalreRelContactsAndGroups(null), 0, this);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAdapter.setItemChecked(view, id);
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mServiceAdapter == null) {
					Toast.makeText(ShareGalreRelActivity.this, R.string.not_connected, Toast.LENGTH_LONG).show();
				} else {
					send();
				}
			}
		});

		mServiceIntent = new Intent(getApplicationContext(), XMPPService.class);
		mServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE.CHAT");
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mServiceAdapter = new XMPPChatAdapter(IXMPPChat.Stub.asInterface(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mServiceAdapter = null;
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Logger.e(LOG_TAG, "Service wasn't bound!");
		}
		mServiceAdapter = null;
	}

	@Override
	public void onItemChecked(long id, boolean state, int isroom) {
		HashSet<Long> set = isroom == 1 ? mRooms : mContacts;
		if (state) {
			set.add(id);
		} else {
			set.remove(id);
		}
		btnSend.setVisibility(mContacts.isEmpty() && mRooms.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Sends off the UI thread, one chat after the other: each is made the service's active chat
	 * while its message goes, since the service sends to the active one as a group chat or not.
	 */
	private void send() {
		final Bundle extras = getIntent().getExtras();
		final XMPPChatAdapter chat = mServiceAdapter;
		final HashSet<Long> contacts = new HashSet<Long>(mContacts);
		final HashSet<Long> rooms = new HashSet<Long>(mRooms);
		final Dialog progress = DialogFactory.getInstance().showProgressDialog(this, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Long id : contacts) {
					String user = ChatUtils.getUser(ShareGalreRelActivity.this, id);
					if (!ChatsHelper.getHelper(ShareGalreRelActivity.this).existsChatForUser(user)) {
						ChatUtils.createFirstChat(ShareGalreRelActivity.this, user);
					}
					forward(chat, user, false, extras);
				}
				for (Long id : rooms) {
					forward(chat, ChatsHelper.getHelper(ShareGalreRelActivity.this).getChat(id).getUser(), true, extras);
				}
				chat.setActiveJID("", false, false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						finish();
					}
				});
			}
		}).start();
	}

	private void forward(XMPPChatAdapter chat, String jid, boolean isRoom, Bundle extras) {
		chat.setActiveJID(jid, false, isRoom);
		if (extras.containsKey("KEY_TEXT_CHAT")) {
			chat.sendMessage(jid, extras.getString("KEY_TEXT_CHAT"), 0, false);
		} else if (extras.containsKey("KEY_MAP_CHAT")) {
			chat.sendLocationMessage(jid, extras.getString("KEY_MAP_CHAT"), extras.getString("KEY_THUMB_MAP_CHAT"), 0, false);
		} else if (extras.containsKey("KEY_FILE_CHAT")) {
			chat.sendFile(jid, extras.getString("KEY_FILE_CHAT"), 0, false, "");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
			mAdapter.getCursor().close();
		}
	}
}
