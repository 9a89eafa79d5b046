/*
 * Base for Smack packet extensions: subclasses supply element name, namespace and XML, and can
 * take their content from a raw XML string.
 */
package com.galrerel.geeveeapp.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;

public abstract class BaseGVXmppExtension implements PacketExtension{

	public abstract void setExtensionFromXml(String xml);

	@Override
	public abstract String getElementName();

	@Override
	public abstract String getNamespace();

	@Override
	public abstract CharSequence toXML();

}
