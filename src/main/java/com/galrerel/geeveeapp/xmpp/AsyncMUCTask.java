/*
 * Fetches group-chat room details from the REST service for each pending room id and stores the
 * members, contacts and the room's chat entry in the local database. run loads the saved list of
 * pending ids and adds the constructor's id. For each id it issues a request and waits on a lock
 * until the response handler, running on its own thread, has written the data, removed the id and
 * notified. Ids still in the list afterwards, such as those whose request failed, are saved back
 * to preferences for a later run.
 */
package com.galrerel.geeveeapp.xmpp;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ChatContactsHelper;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.db.schema.ChatsTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.utils.AsyncContactsDisplay;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.ObjectSerializer;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.SerialExecutor;
import com.galrerel.geeveeapp.utils.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncMUCTask extends Thread{
	
	 private static final String LOG_TAG = AsyncMUCTask.class.getSimpleName();

	 private Context mContext;
	 private String mMuc_id;
    /**
     * Pairs each request with its response: run waits on it after each request, and the listener
     * notifies it when that request is handled or fails.
     */
    private final Object mLockObject = new Object();
    /**
     * Pending room ids, shared by the waiting thread and the response threads; an id leaves the
     * list only when its room data was handled.
     */
    private ArrayList<String> mArray=new ArrayList<String>();

    
	public AsyncMUCTask(Context context, String mucid)
	{
		mContext = context;
		mMuc_id=mucid;
		setName("MUCThread_"+System.currentTimeMillis());
		setPriority(MIN_PRIORITY);
	}
	
	/**
	 * Calls run directly, so the work happens on the caller's thread rather than on a new one.
	 */
	@Override
	public void start() {
		run();
	}
		
    @Override
    public void run() {
		Logger.i("Runnable "+LOG_TAG, "Process running");
		MeRestConsumer rest=new MeRestConsumer(mContext, null);
		
		RestConsumerListener listener=new RestConsumerListener()
		{
			@Override
			public void responseSuccess(final Object response)
			{
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						JSONObject members=((JSONObject)response).optJSONObject("data");
						
						// A response without data leaves the id pending and just wakes the waiting
						// thread.
						if (members==null)
						{
							synchronized (mLockObject) 
							{
								mLockObject.notify();
							}										
							return;
						}
						// Set when a member's contact already existed, which queues a contacts
						// display refresh below.
						boolean execDisplay=false;
						Logger.i(getClass().getSimpleName(), members.toString());
						String myvoip=Long.toString(AccountHelper.getHelper(mContext).getAccount().getUser_id());
						String roomid=members.optString("room_id")+XMPPAdapter.MUC_BARE_ADDRESS;
						String subject=members.optString("subject");
						String owner=members.optString("owner");
						JSONArray memArray=members.optJSONArray("members");
						if (memArray!=null && memArray.length()>0)
						{
							// Counts participants, self included. With members ["7","15"], own id
							// "7" and owner "12", member 15 gives 1, the owner gives 2 and the
							// final increment for self gives 3.
							int count=0;
							for(int j=0; j<memArray.length();j++)
							{
								String member=memArray.optString(j);
								if (!myvoip.equals(member))
								{									
									ChatContactsHelper.getHelper(mContext).insertOrUpdateContactToGroup(roomid,member);
									execDisplay|=ensureContactForGroup(member);
									count++;
								}								
							}
							if (!myvoip.equals(owner))
							{
								ChatContactsHelper.getHelper(mContext).insertOrUpdateContactToGroup(roomid,owner);
								count++;
							}
							count++;
														
							//Add the room to chats
							if (!ChatsHelper.getHelper(mContext).existsChatForUser(roomid))
							{	
								ContentValues cv=new ContentValues();
								cv.put("is_room", true);								
								cv.put("xmpp_user", roomid);
								cv.put("room_id", roomid);
								cv.put("room_original_subject", subject);
								cv.put("room_subject", subject);
								cv.put("owner", owner);
								cv.put("room_count", count);
								cv.put("has_image", false);
								// The room is marked OWNER when this account owns it, otherwise
								// ACCEPTED.
								cv.put("status", myvoip.equals(owner)?ChatsTable.RoomStatus.OWNER:ChatsTable.RoomStatus.ACCEPTED);
								ChatsHelper.getHelper(mContext).insert(cv);
								String mess=GalreRelApplication.appContext.getResources().getString(R.string.chat_message_create_groupchat);
								String name=ContactsProfileHelper.getHelper(mContext).getProfile(owner).getDisplayName();
								mess=mess.replace("@user", name);
								mess=mess.replace("@group", subject);
								
								Mensaje m=new Mensaje(roomid, 0, mess, new Date().getTime(), 3);
								m.setType(ChatMessagesTable.MessageType.TYPE_ADVICE);
								
								mContext.getContentResolver().insert(ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesHelper.getHelper(mContext).composeValues(m));
								
								mess=GalreRelApplication.appContext.getResources().getString(R.string.chat_message_added_participants);															
								mess=mess.replace("@user", name);
								mess=mess.replace("@n", String.valueOf(count));
								
								m.setDate(new Date().getTime());
								m.setContent(mess);
								// The second notice goes through the helper directly so its row id
								// can be stored as the chat's last_message_id.
								long rowid=ChatMessagesHelper.getHelper(mContext).insert(ChatMessagesHelper.getHelper(mContext).composeValues(m));
								ContentValues cv2=new ContentValues();
								cv2.put("last_message_id", rowid);
								mContext.getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv2, "xmpp_user=?", new String[]{roomid});
							}
						}
						
						

						if (execDisplay)
						{
							SerialExecutor.getInstance().putInFronToQueue(new AsyncContactsDisplay(mContext));
						}
						mContext.getContentResolver().notifyChange(Uri.withAppendedPath(ChatProvider.CONTENT_URI_CHATS, "list"), null);
						mContext.getContentResolver().notifyChange(ContactProvider.CONTENT_URI_CONTACTS, null);
						
						// Removes the id in both its suffixed and plain forms, matching whichever
						// form was queued.
						mArray.remove(roomid);
						mArray.remove(members.optString("room_id"));

						synchronized (mLockObject) 
						{
							mLockObject.notify();
						}					
					}
				}).start();
			}

			@Override
			public void responseError(RestUtils.RestError e)
			{
				synchronized (mLockObject) 
				{
					mLockObject.notify();
				}
			}
		};
		
		rest.setmListener(listener);
				
		// The lock is held from each request until wait releases it, so a response thread cannot
		// notify before this thread is waiting.
		synchronized (mLockObject) 
		{
			try 
			{
				String data=Settings.getAppPrefs().getMucRequestPendingToSend();
				if (data==null)
				{
					mArray=new ArrayList<String>();
				}
				else
				{
					mArray = (ArrayList<String>) ObjectSerializer.deserialize(data);
				}
				if (mArray==null)
				{
					mArray= new ArrayList<String>();
				}
				if (mMuc_id!=null)
				{
					mArray.add(mMuc_id);
				}
				// Each request is answered on another thread, which wakes this one up
				for (String mucid : new ArrayList<String>(mArray)) 
				{
					// Iteration uses a copy because response threads remove ids from mArray in the
					// meantime; only one request is in flight at a time.
					rest.getMUC(mucid);
					mLockObject.wait();					
				}
				// An empty list clears the preference; otherwise the leftover ids are serialized
				// back for the next run.
				if (mArray.size()==0)
				{
					Settings.getAppPrefs().setMucRequestPendingToSend(null);
				}
				else
				{
					Settings.getAppPrefs().setMucRequestPendingToSend(ObjectSerializer.serialize(mArray));
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
    }
    
	/**
	 * When no contact exists, creates a placeholder contact with subscription DELETED and a
	 * profile named "~" plus the id, and returns false; returns true only when the contact was
	 * already present.
	 */
	private boolean ensureContactForGroup(String userid)
	{
		if (!ContactsHelper.getHelper(mContext).hasContact(userid))
		{
			ContentValues cv=new ContentValues();
		  	cv.put("user_id", userid);
		  	cv.put("subscription_status", ContactsTable.SubscriptionStatus.DELETED);
		  	ContactsHelper.getHelper(mContext).insertContact(cv);
		  	cv.clear();
		  	cv.put("user_id",userid);
		  	cv.put("display_name","~"+userid);
		  	cv.put("display_name_abr","~");
		  	cv.put("profile_status",1);
		  	ContactsProfileHelper.getHelper(mContext).insertProfile(cv);
			return false;
		}
		
		return true;		
	}
	
    /**
     * Treats tasks as equal when they are the same object, share a thread name, or the other is an
     * AsyncRosterTask.
     */
    public boolean equals( Object object ) {
    	if (this == object) {
            return true;
        }
    	if (getName().equals(((Thread) object).getName())) {
            return true;
        }
    	if (object instanceof AsyncRosterTask) {
            return true;
        }
        return false;
    }
}
