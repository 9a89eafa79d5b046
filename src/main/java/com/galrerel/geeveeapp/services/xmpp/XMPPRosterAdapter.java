/*
 * Client-side wrapper over the roster service's binder interface for subscriptions, blocking and
 * group chats. Each method forwards its arguments to the stub and returns the service's boolean
 * answer. A RemoteException prints a trace and yields false, the same value a refused operation
 * returns.
 */
package com.galrerel.geeveeapp.services.xmpp;

import android.os.RemoteException;

import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPRoster;

public class XMPPRosterAdapter {
	private IXMPPRoster xmppRosterStub;

	public XMPPRosterAdapter(IXMPPRoster xmppRosterStub) {
		this.xmppRosterStub = xmppRosterStub;
	}

	/**
	 * The local default of false stands only if the remote call throws.
	 */
	public boolean accept(String userid, String name) {
		boolean isSubscribed = false;
		try {
			isSubscribed = xmppRosterStub.accept(userid, name);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return isSubscribed;
	}

	public boolean subscribe(String userid, String name) {
		boolean isSubscribed = false;
		try {
			isSubscribed = xmppRosterStub.subscribe(userid, name);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return isSubscribed;
	}
	
	public boolean unsubscribe(String userid) {
		boolean unsubscribe = false;
		try {
			unsubscribe = xmppRosterStub.unsubscribe(userid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return unsubscribe;
	}
	
	/**
	 * block chooses between blocking and unblocking userid; the result is the service's answer.
	 */
	public boolean blockContact(String userid, boolean block) {
		boolean blockContact = false;
		try {
			blockContact = xmppRosterStub.blockContact(userid, block);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return blockContact;
	}
	
	/**
	 * users and count are passed as given; nothing here checks that count matches users.
	 */
	public boolean createGroupChat(String groupid,String users,String subject,int count) {
		boolean createGroupChat = false;

		try {
			createGroupChat = xmppRosterStub.createGroupChat(groupid,users,subject,count);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return createGroupChat;
	}
	
	public boolean deleteGroupChat(String groupid) {
		boolean deleteGroupChat = false;

		try {
			deleteGroupChat = xmppRosterStub.deleteGroupChat(groupid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return deleteGroupChat;
	}
	
	public boolean leaveGroup(String groupid, String myjid) {
		boolean leaveGroup = false;

		try {
			leaveGroup = xmppRosterStub.leaveGroup(groupid, myjid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return leaveGroup;
	}

	/**
	 * users is a single string passed through unchanged, as in addUsersToGroup below.
	 */
	public boolean kickUsersFromGroup(final String groupid, final String users)
	{
		boolean kickUsersFromGroup = false;
		try
		{
			kickUsersFromGroup = xmppRosterStub.kickUsersFromGroup( groupid, users );
		}
		catch( RemoteException e )
		{
			e.printStackTrace();
		}
		return kickUsersFromGroup;
	}

	public boolean addUsersToGroup(final String groupid, final String users)
	{
		boolean addUsersToGroup = false;
		try
		{
			addUsersToGroup = xmppRosterStub.addUsersToGroup( groupid, users );
		}
		catch( RemoteException e )
		{
			e.printStackTrace();
		}
		return addUsersToGroup;
	}
}
