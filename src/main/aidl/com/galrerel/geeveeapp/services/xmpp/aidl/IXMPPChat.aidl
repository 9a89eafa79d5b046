package com.galrerel.geeveeapp.services.xmpp.aidl;

import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPChatCallback;

interface IXMPPChat {
	void sendMessage(String user, String text, int ttl, boolean isPrivate);
	void sendComposingMessage(String toUser);
	boolean isAuthenticated();
	void addAutodestroyMessage(String jid, String xmlID, int ttl, boolean isFile);
	void sendDeletedNotification(String jid, String xmlId);
	void sendCancelComposingMessage(String toUser);
	void resendMessage(String jid, String xmlID, String text, int ttl, boolean isprivate);
	void sendNudgeMessage(String jid, boolean isprivate);
	void sendLocationMessage(String jid, String coords, String imagePath, int ttl, boolean isprivate);
	void sendFile(String jid, String filePath, int timeToLive, boolean isprivate, String textWithLinks);
	void resendFile(String xmlId);
	void receiveFile(String xmlId);
	void cancelFileTransference(String sid);
	void setActiveJID(String jid, boolean isPrivateMode, boolean isRoom);
	void sendReceiptNotification(String jid, String xmlId);
	void sendAllReceiptNotifications(String jid);
	void registerChatCallback(IXMPPChatCallback cb);
	void unregisterChatCallback(IXMPPChatCallback cb);
	void sendVideoFile(String jid, String filePath, int timeToLive, boolean isprivate, boolean trimmed, boolean compressed);
}
