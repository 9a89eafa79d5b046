package com.galrerel.geeveeapp.services.xmpp.aidl;

import com.galrerel.geeveeapp.services.xmpp.aidl.IVOIPCallback;

interface IXMPPVoip {
	String sendWebRTCMessage(String to, String base64);
	void sendWebRTCCleanMessage(String jid);
	void unregisterVoipCallback(IVOIPCallback cb);
	void registerVoipCallback(IVOIPCallback cb);
	String sendMultipleWebRTCMessage(String to, String body);
}
