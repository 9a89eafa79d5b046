/*
 * Backs a contact list with a CursorAdapter that turns each contact row into a list item with
 * avatar, status badges and call, chat, video and invite buttons, and also acts as a section
 * indexer for fast scrolling. Whenever a cursor arrives, through a constructor, changeCursor or
 * swapCursor, init scans it to record the first row of each section and each row's position by
 * _id. bindView then reads those maps to decide which rows show a section header. Button taps
 * either start activities for calls, chats or profiles or hand invite requests to an optional
 * RequestCallbackAll. Remote avatars are requested from the shared ImageLoader with this adapter
 * as listener, and a finished download posts a refresh so visible rows rebind.
 */
package com.galrerel.geeveeapp.ui.main.fragments.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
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

public class FriendsFragmentAllContactsAdapter extends CursorAdapter  implements  Filterable, SectionIndexer,BaseImageLoader.IImageCompletionListener {

	private LayoutInflater inflater;
	
	/**
	 * Optional and null with the three-argument constructor; while it is null, bindView hides
	 * every invite button.
	 */
	private RequestCallbackAll requestCallback;
	
	
	/**
	 * Caches a row's child views so bindView does not repeat findViewById; newView fills it and
	 * stores it as the row's tag.
	 */
	class ViewHolder{
		View profile_image;
		TextView abbr_name;
		TextView name;
		TextView online;
		ImageView logo;
		View logo_birthday;
		ImageButton friends_item_button_call;
		ImageButton friends_item_button_chat;
		ImageButton friends_item_button_video_call;
		TextView last_time_seen;
		
		ImageButton btn_invite_friend;
		
		/**
		 * Section header text and its container, shown only on the first row of a section.
		 */
		TextView txtListAdapter_sort_key;
		View  linearLayoutListAdapter_key_layout;
	}

	/**
	 * Cursor column whose first character, or whole value for close_buddies, names the row's
	 * section.
	 */
	private final String ORDERING_KEY = "ordering";
	/**
	 * Cursor column holding the user id used for calls and chats; a value above zero marks the
	 * contact as an app user.
	 */
	private final String GROUPING_KEY = "grouping_id";
	/**
	 * Section key mapped to the lowest cursor position carrying that key.
	 */
	HashMap<String, Integer> alphaIndexer;
	/**
	 * Keys of alphaIndexer in ascending order, returned to the fast-scroll overlay by getSections.
	 */
	String[] sections;
	/**
	 * Row _id mapped to cursor position, only for rows with a non-empty ordering value.
	 */
	LongSparseArray<Integer> cursorIndexer;
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that builds the
	 * adapter.
	 */
	private Handler handler = new Handler();

	public FriendsFragmentAllContactsAdapter(Activity context, Cursor c,int flags) {
		super(context, c,flags);
		mContext = context;
		inflater = LayoutInflater.from(context);
		init(c);

	}

	/**
	 * Same as the three-argument constructor but with a callback, which enables invite buttons for
	 * contacts whose subscription is not BOTH.
	 */
	public FriendsFragmentAllContactsAdapter(Activity context,Cursor c,int flags,RequestCallbackAll requestCallback) {
		super(context, c,flags);
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.requestCallback=requestCallback;
		init(c);
	}
	
	/**
	 * Rebuilds all three section structures from scratch; a null or closed cursor leaves them
	 * empty and sections a zero-length array. The scan moves the cursor, which the superclass
	 * repositions before binding each row.
	 */
	private void init(Cursor c){
		alphaIndexer = new HashMap<String, Integer>();
		cursorIndexer=new LongSparseArray<Integer>();
		if(c!=null&&!c.isClosed()){
			int size=c.getCount();
			// Walking from the last row to the first makes each put overwrite a key with a smaller
			// position, so the map ends with each section's first row. Example: orderings Ana,
			// Alex, Bob at 0, 1, 2 give A→0 and B→2, with sections [A, B].
			for(int i=size-1;i>=0;i--){
				c.moveToPosition(i);
				String element = c.getString(c.getColumnIndex(ORDERING_KEY));
				if(element!=null&&!(1 > element.length())){
					// close_buddies keeps its whole value as one section key, stored with the
					// value's own casing, instead of adding the letter c.
					if(element.equalsIgnoreCase("close_buddies"))
						alphaIndexer.put(element, i);
					else alphaIndexer.put(element.substring(0, 1), i);
					cursorIndexer.put(c.getLong(c.getColumnIndex("_id")), i);
				}

			}
		}
		ArrayList<String> sectionList = new ArrayList<String>(alphaIndexer.keySet());
		// Natural String order is case-sensitive, so lowercase keys sort after uppercase ones.
		Collections.sort(sectionList);
		sections=new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	/**
	 * Sets every visibility and image a row can show in both branches, because rows are recycled
	 * and an earlier contact's state would otherwise remain.
	 */
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.abbr_name.setText(cursor.getString(cursor.getColumnIndex(ORDERING_KEY)));
		holder.name.setText(cursor.getString(cursor.getColumnIndex("display_name")));
		String small_photo_uri = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
		// Three photo cases: an http URI goes through setContactImage, any other non-null value is
		// used as a local file path, and null falls back to the gradient circle with the
		// abbreviation on top.
		if(small_photo_uri!=null && small_photo_uri.startsWith("http")){
			setContactImage(small_photo_uri, holder.profile_image, holder.abbr_name);
		}else if(small_photo_uri!=null){
			holder.profile_image.setBackground(Drawable.createFromPath(small_photo_uri));
			holder.abbr_name.setVisibility(View.GONE);
		}else {
			holder.profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
			holder.abbr_name.setVisibility(View.VISIBLE);
		}
		final boolean birthday = cursor.getInt(cursor.getColumnIndex("birthday")) == 1;
		final boolean online = cursor.getInt(cursor.getColumnIndex("online_status")) == 1;
		final boolean galrerelUser = cursor.getInt(cursor.getColumnIndex(GROUPING_KEY))>0;
		final String resource = cursor.getString(cursor.getColumnIndex("resource"));
		final int subscriptionStatus=cursor.getInt(cursor.getColumnIndex("subscription_status"));
		holder.logo.setVisibility((galrerelUser)?View.VISIBLE:View.GONE);
		holder.online.setVisibility((online)?View.VISIBLE:View.GONE);
		// Shows W for a web resource and clears the text otherwise, so a recycled row drops an old
		// W.
		holder.online.setText("web".equals(resource)?"W":"");
		holder.logo_birthday.setVisibility((birthday)?View.VISIBLE:View.GONE);

		long lastTimeLogged=cursor.getLong(cursor.getColumnIndex("last_time_logged"));
		holder.btn_invite_friend.setVisibility(View.VISIBLE);
		// App users see last-seen text, video and chat buttons only with subscription BOTH; other
		// app users get the not-on-list logo instead, and address-book contacts never see these.
		if (galrerelUser) {
			String textFromHame = TimeUtils.timeFromNow(lastTimeLogged);
			String textlastSeen=String.format(mContext.getString(R.string.friends_list_item_last_seen), textFromHame);
			holder.last_time_seen.setText(textlastSeen);
			holder.last_time_seen.setVisibility(View.VISIBLE);
			holder.friends_item_button_video_call.setVisibility(View.VISIBLE);
			holder.friends_item_button_chat.setVisibility(View.VISIBLE);
			if(subscriptionStatus!=ContactsTable.SubscriptionStatus.BOTH){
				holder.last_time_seen.setVisibility(View.GONE);
				holder.friends_item_button_video_call.setVisibility(View.GONE);
				holder.friends_item_button_chat.setVisibility(View.GONE);
				holder.logo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_g_user_no_friend_on_list));
			}else{
				holder.logo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.header_galrerel_logo));
				holder.btn_invite_friend.setVisibility(View.GONE);
				
			}

		}else {
			holder.last_time_seen.setVisibility(View.GONE);
			holder.friends_item_button_video_call.setVisibility(View.GONE);
			holder.friends_item_button_chat.setVisibility(View.GONE);
		}
		final long id=cursor.getLong(cursor.getColumnIndex("_id"));
		final String userid=cursor.getString(cursor.getColumnIndex(GROUPING_KEY));
		// Decides the invite button's final state for every row: shown only with a callback and a
		// subscription other than BOTH, hidden otherwise. App users report their grouping id and
		// show the sent artwork when the status is OUTGOING; address-book contacts report the row
		// _id.
		if(requestCallback!=null&&subscriptionStatus!=ContactsTable.SubscriptionStatus.BOTH){
			holder.btn_invite_friend.setImageResource(R.drawable.btn_newfriends_plus_small_send_invitation);
			holder.btn_invite_friend.setVisibility(View.VISIBLE);
			final String name=cursor.getString(cursor.getColumnIndex("display_name"));
			if (galrerelUser) {
				if(subscriptionStatus==ContactsTable.SubscriptionStatus.OUTGOING){
					holder.btn_invite_friend.setImageResource(R.drawable.btn_newfriends_invitation_sended);
				}
				// The same column as userid, read as a long for the callback rather than as text
				// for XMPP addresses.
				final long uid=cursor.getLong(cursor.getColumnIndex(GROUPING_KEY));
				holder.btn_invite_friend.setOnClickListener(new OnItemClickListener(uid,name,true));
			}else{
				holder.btn_invite_friend.setOnClickListener(new OnItemClickListenerAddressbook(id,name));
			}
		}else{
			holder.btn_invite_friend.setVisibility(View.GONE);
		}
		// Each bind replaces the previous listener, and the captured finals belong to the contact
		// just bound, so taps act on the row's current contact.
		holder.friends_item_button_call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// App user with BOTH starts an audio call; another app user opens the mini
				// profile; an address-book contact opens the full contact profile, both by row
				// _id.
				if (galrerelUser) {
					if(subscriptionStatus==ContactsTable.SubscriptionStatus.BOTH){
						callUser(userid);
					}else{
						final Intent intent_mini_profile = new Intent(mContext, MiniProfileActivity.class);
						intent_mini_profile.putExtra("id", id);
						mContext.startActivity(intent_mini_profile);
					}
				
				} else {
					Intent contact_profile=new Intent(mContext,ContactProfileActivity.class);
					contact_profile.putExtra("id", id);
					mContext.startActivity(contact_profile);
				}
			}
		});
		// Chat and video buttons are visible only for app users with BOTH, so these taps always
		// carry a positive grouping id.
		holder.friends_item_button_chat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addChatOrGoToChat(userid);
			}
		});

		holder.friends_item_button_video_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				videoCallUser(userid);
			}
		});
		
		// select the key
		if(alphaIndexer.containsValue(cursorIndexer.get(cursor.getLong(cursor.getColumnIndex("_id"))))){
			// Reached only when this row's position, looked up by _id, is the first position of a
			// section; rows with an empty ordering have no cursorIndexer entry and keep the header
			// hidden.
			String sk=cursor.getString(cursor.getColumnIndex(ORDERING_KEY));
			if(sk!=null){
				if(sk.length()>1){
					// Header text mirrors init's keys: close_buddies shows its string resource,
					// any other value its first character.
					if(sk.equalsIgnoreCase("close_buddies"))
						holder.txtListAdapter_sort_key.setText(mContext.getText(R.string.contact_list_close_buddies));
					else holder.txtListAdapter_sort_key.setText(sk.substring(0, 1));
				}else if(sk.length()==1){
					holder.txtListAdapter_sort_key.setText(sk);}
			}

			holder.linearLayoutListAdapter_key_layout.setVisibility(View.VISIBLE);
		}else holder.linearLayoutListAdapter_key_layout.setVisibility(View.GONE);
		// end select the key
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates a row without attaching it to parent; it reads nothing from the cursor, which
		// lets getView call it when the cursor is null.
		final ViewHolder holder = new ViewHolder();
		View convertView=inflater.inflate(R.layout.layout_friends_galrerel_list_row, parent,false);
		holder.profile_image = convertView.findViewById(R.id.lay_container);
		holder.abbr_name = (TextView)convertView.findViewById(R.id.tv_display_name_abbr);
		holder.name	 = (TextView)convertView.findViewById(R.id.tv_display_name);
		holder.logo = (ImageView)convertView.findViewById(R.id.galrerel_logo);
		holder.logo_birthday = convertView.findViewById(R.id.galrerel_logo_birthday);
		holder.online = (TextView)convertView.findViewById(R.id.tv_online);
		holder.last_time_seen=(TextView)convertView.findViewById(R.id.friends_item_text_last_seen);
		convertView.setTag(holder);
		holder.friends_item_button_call=(ImageButton)convertView.findViewById(R.id.friends_item_button_call);
		holder.friends_item_button_chat=(ImageButton)convertView.findViewById(R.id.friends_item_button_chat);
		holder.friends_item_button_video_call=(ImageButton)convertView.findViewById(R.id.friends_item_button_video_call);
		holder.txtListAdapter_sort_key = (TextView) convertView.findViewById(R.id.txtListAdapter_sort_key);
		holder.linearLayoutListAdapter_key_layout = convertView.findViewById(R.id.linearLayoutListAdapter_key_layout);
		holder.btn_invite_friend=(ImageButton)convertView.findViewById(R.id.btn_invite_friend);
		return convertView;
	}
	
	@Override
	public int getPositionForSection(int section) {
		// Returns the first cursor position of the section, or 0 when the index is past the end,
		// including when there are no sections.
		final int pos=(sections!=null&&sections.length>section)?alphaIndexer.get(sections[section]):0;
		return pos;
	}

	@Override
	public int getSectionForPosition(int position) {
		return position;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// The section indexes are rebuilt before the superclass swaps cursors and notifies the
		// list. This way rows bound after the change see indexes for the new cursor. These two
		// methods and the constructors are the only places the indexes are built.
		init(cursor);
		super.changeCursor(cursor);

	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Rebuilds the indexes the same way for callers that swap and keep the old cursor open.
		init(newCursor);
		return super.swapCursor(newCursor);
	}


	/**
	 * Appends XMPPAdapter.BARE_ADDRESS to the id to form the address used for chats and calls.
	 */
	private String getUser(String userid){
		String user=new StringBuilder().append(userid).append(XMPPAdapter.BARE_ADDRESS).toString();
		return user;
	}
	
	
	/**
	 * Opens the chat room for the user, first creating the chat when ChatsHelper reports none
	 * exists.
	 */
	private void addChatOrGoToChat(String id) {
		String user=getUser(id);
		boolean exist = ChatsHelper.getHelper(
				this.mContext).existsChatForUser(user);
		if (!exist) {
			// Lets start a chat with him
			String msgcreate = this.mContext
					.getString(R.string.chat_message_created_at);
			// The @time placeholder in the resource text becomes the current time formatted by
			// hourFormatter.
			msgcreate = msgcreate.replace("@time",
					TimeUtils.hourFormatter(new Date().getTime()));
			Mensaje m = new Mensaje(user, 1,
					msgcreate, new Date().getTime(),  3);
			m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
			// The advice message is inserted before the chat so its row id can be stored as the
			// chat's last_message_id.
			long rowId = ChatMessagesHelper.getHelper(this.mContext)
					.insert(ChatMessagesHelper.getHelper(this.mContext)
							.composeValues(m));
			ContentValues values = new ContentValues();

			// Smack's parseName keeps the part of the address before the @ sign, stored as user_id
			// beside the full address.
			values.put("user_id", StringUtils.parseName(user));
			values.put("xmpp_user", user);
			values.put("is_room", false);
			values.put("last_message_id", rowId);
			this.mContext.getContentResolver().insert(
					ChatProvider.CONTENT_URI_CHATS, values);
		}
		Intent i = new Intent(this.mContext, ChatRoomActivity.class);
		i.putExtra("user", user);
		this.mContext.startActivity(i);
	}

	/**
	 * Starts an outgoing audio call with the address's local part as voip_number; videoCallUser
	 * differs only in the call type.
	 */
	private void callUser(String id){
		String user = getUser(id);
		Intent i=new Intent(mContext , VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		i.putExtra("voip_number", StringUtils.parseName(user));
		i.putExtra("call_type",VoipActivity_v2.CallType.audio);
		mContext.startActivity(i);

	}

	private void videoCallUser(String id){

		String user = getUser(id);
		Intent i=new Intent(mContext , VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		i.putExtra("voip_number", StringUtils.parseName(user));
		i.putExtra("call_type",VoipActivity_v2.CallType.video);
		mContext.startActivity(i);

	}
	
	@Override
	public long getItemId(int position) {
		// Returns -1 when there is no open cursor or the position cannot be reached, instead of
		// throwing.
		long id=-1;
		Cursor c = getCursor();
        if (c != null && !c.isClosed() && c.moveToPosition(position)) {
        	id=Long.valueOf(c.getInt(c.getColumnIndexOrThrow("_id")));
        }
        return id;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor=getCursor();
		// The superclass is used only with an open cursor; otherwise an empty row is inflated, or
		// the recycled one returned unbound, so the list can still draw.
		if(cursor!=null&&!cursor.isClosed()){
			return super.getView(position, convertView, parent);
		}else{
			if(convertView==null){
				convertView=newView(mContext, getCursor(), parent);
			}
			return convertView;
		}
		
	}
	
	
	/**
	 * Shows the gradient and abbreviation first, then swaps in the cropped bitmap and hides the
	 * abbreviation only when a bitmap was obtained and is not recycled.
	 */
	private void setContactImage(final String pictureSmall,final View profile_image_view,final TextView text_abr_name) {
		if(pictureSmall!=null){
			if(profile_image_view!=null){
				Bitmap image=null;
				profile_image_view.setVisibility(View.VISIBLE);
	    		profile_image_view.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
	    		text_abr_name.setVisibility(View.VISIBLE);
				if(pictureSmall.startsWith("http")){
					// Passing this as listener ties a pending download to imageDownloaded, whose
					// refresh rebinds rows and repeats this lookup.
					image=ImageLoader.getInstance().getImageCrooped(pictureSmall, this);
				}else {
					// Local files are decoded on the calling thread and cropped by ImageHelper.
					image = BitmapFactory.decodeFile(pictureSmall);
					if(image!=null){
						image=ImageHelper.getCroppedBitmap(image);
					}
				}
				
				if(image!=null&&!image.isRecycled()){
					profile_image_view.setBackground(new BitmapDrawable(mContext.getResources(), image));
					profile_image_view.setVisibility(View.VISIBLE);
					text_abr_name.setVisibility(View.GONE);
				}else{
					text_abr_name.setVisibility(View.VISIBLE);
				}
			}

		}else{
			text_abr_name.setVisibility(View.VISIBLE);
		}
	}



	@Override
	public void imageDownloaded(String url) {
		// Posting keeps notifyDataSetChanged on the handler's thread whichever thread reports the
		// download; the whole list refreshes, not only rows using url.
		handler.post(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
		
	}



	/**
	 * Nothing to do: the row keeps the abbreviation fallback set by setContactImage.
	 */
	@Override
	public void imageNotDownloaded(String url) {
		
	}

	@Override
	public void imageDownloaderIsIdle() {
		
	}
	
	/**
	 * Receives invite taps from the listener classes below, which bindView attaches only when a
	 * callback is set.
	 */
	public interface RequestCallbackAll{
		/**
		 * userId is the grouping id; accept is always true from this adapter.
		 */
		public void onItemClickedGalreRel(long userId,String name,boolean accept);
		/**
		 * id is the cursor row _id of an address-book contact.
		 */
		public void onItemClickedAddressbook(long id,String name);
	}
	
	/**
	 * Holds one app user's values from bind time and forwards them to requestCallback when tapped.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		
		private long userid;
		private String name;
		private boolean accept;
		
		public OnItemClickListener(long userId, String name,boolean accept){
			this.userid=userId;
			this.name=name;
			this.accept=accept;
		}

		@Override
		public void onClick(View v) {
			if(requestCallback!=null){
				requestCallback.onItemClickedGalreRel(userid,name,accept);
			}
		}
	}
	
	/**
	 * Counterpart of OnItemClickListener for address-book contacts, identified by row _id because
	 * their grouping id is not positive.
	 */
	private class OnItemClickListenerAddressbook implements View.OnClickListener{
		
		private long id;
		private String name;
		
		public OnItemClickListenerAddressbook(long id,String name){
			this.id=id;
			this.name=name;
		}
		@Override
		public void onClick(View v) {
			if(requestCallback!=null){
				requestCallback.onItemClickedAddressbook(id,name);
			}
		}
		
	}

}
