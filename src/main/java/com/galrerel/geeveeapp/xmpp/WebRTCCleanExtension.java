/*
 * Builds the XML of a clean request: an x element with no namespace, holding a fixed action of
 * clean and the jids string in a to element.
 */
package com.galrerel.geeveeapp.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks the webrtc service to drop the call signalling it keeps for the given JIDs:
 * {@code <x><action>clean</action><to>jids</to></x>}, the form of WebRTCPacketExtension.
 */
public class WebRTCCleanExtension implements PacketExtension {

	private final String jids;

	public WebRTCCleanExtension(String jids) {
		// The JIDs are kept as one string and written as given, apart from XML escaping.
		this.jids = jids;
	}

	@Override
	public String getElementName() {
		return "x";
	}

	@Override
	public String getNamespace() {
		// No namespace, as in WebRTCPacketExtension.
		return null;
	}

	@Override
	public CharSequence toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(">");
		buf.append("<action>clean</action>");
		// Escaping stops characters such as "&" or "<" in the JIDs from breaking the element.
		buf.append("<to>").append(StringUtils.escapeForXML(jids)).append("</to>");
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}
}
