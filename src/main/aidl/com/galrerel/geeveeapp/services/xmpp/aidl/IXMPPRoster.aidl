package com.galrerel.geeveeapp.services.xmpp.aidl;

interface IXMPPRoster {
	boolean unsubscribe(String jid);
	boolean subscribe(String jid, String displayName);
	boolean blockContact(String jid, boolean block);
	boolean accept(String jid, String nick);
	boolean createGroupChat(String groupid, String users, String subject, int count);
	boolean deleteGroupChat(String jid);
	boolean leaveGroup(String jid, String user);
	boolean kickUsersFromGroup(String jid, String users);
	boolean addUsersToGroup(String jid, String users);
}
