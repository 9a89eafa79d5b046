package com.galrerel.geeveeapp.services.xmpp.aidl;

interface IXMPPServiceCallback {
	void connectionStatusChanged(boolean isConnected);
}
