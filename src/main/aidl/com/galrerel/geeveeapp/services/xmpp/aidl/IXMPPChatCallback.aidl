package com.galrerel.geeveeapp.services.xmpp.aidl;

interface IXMPPChatCallback {
	void connectionStatusChanged(boolean isConnected);
	void composingNotification(boolean cancelled);
	void message(String from, boolean isGroupChat);
	void privateMessage(String from);
	void userConnected(String userid, boolean connected);
}
