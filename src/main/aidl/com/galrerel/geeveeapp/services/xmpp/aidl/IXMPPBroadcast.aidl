package com.galrerel.geeveeapp.services.xmpp.aidl;

import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPBroadcastCallback;

interface IXMPPBroadcast {
	boolean isXmppConnected();
	void unregisterBroadcastCallback(IXMPPBroadcastCallback cb);
	String sendBroadcastMessageSequentially(String jids, String body);
	void sendChatMessage(String jid, String body);
	void registerBroadcastCallback(IXMPPBroadcastCallback cb);
}
