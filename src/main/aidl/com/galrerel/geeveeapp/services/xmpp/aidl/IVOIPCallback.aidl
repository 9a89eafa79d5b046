package com.galrerel.geeveeapp.services.xmpp.aidl;

interface IVOIPCallback {
	void connectionStatusChanged(boolean isConnected);
	void webrtcMessage(String base64, String ID);
	void ackMessage(String xmllibid);
}
