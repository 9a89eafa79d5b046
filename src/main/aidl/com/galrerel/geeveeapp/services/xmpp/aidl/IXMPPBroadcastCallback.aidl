package com.galrerel.geeveeapp.services.xmpp.aidl;

interface IXMPPBroadcastCallback {
	void broadcastStarted(String roomId);
	void broadcastStopped(String roomId);
	void broadcastPaused(String roomId);
	void broadcastResumed(String roomId);
}
