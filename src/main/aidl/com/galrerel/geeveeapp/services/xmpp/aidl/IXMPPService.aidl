package com.galrerel.geeveeapp.services.xmpp.aidl;

import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPServiceCallback;

interface IXMPPService {
	void registerRosterCallback(IXMPPServiceCallback cb);
	void unregisterRosterCallback(IXMPPServiceCallback cb);
	int getConnectionState();
	String getConnectionStateString();
	void disconnect(boolean forceDisconnect);
	void connect(boolean disconnectAfterSend);
	void setMyStatus(String status);
	void broadcastMessage(in List<String> jids, String text, boolean isprivate);
	void broadcastFile(in List<String> jids, String filePath, int timeToLive, String textWithLinks);
	void sendPushMessageReply(String jid, String message, boolean isPrivate, boolean isGroupChat);
	void broadcastMap(in List<String> jids, String coords, String imagePath);
	void setConnectionMode();
	void broadcastVideoFile(in List<String> jids, String filePath, int timeToLive, boolean compressed);
}
