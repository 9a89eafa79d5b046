/*
 * Carries the jabber:x:event element with a single state, composing or not. toXML writes an x
 * element with or without a composing child, and MessageEventProvider rebuilds that flag from
 * incoming XML. setComposing and setCancelled write the same field, so whichever is called last
 * wins.
 */
package com.galrerel.geeveeapp.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Message events (jabber:x:event), used for the typing indicator: an x element with a composing
 * child while the user types, and an empty one (a cancelled event) when the user stops or sends.
 */
public class JabberPacketExtension implements PacketExtension {

	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "jabber:x:event";

	/**
	 * Starts false, so a new instance serializes as a cancelled event until setComposing(true) is
	 * called.
	 */
	private boolean composing = false;

	public boolean isComposing() {
		return composing;
	}

	public void setComposing(boolean composing) {
		this.composing = composing;
	}

	/**
	 * A cancelled event carries no composing child.
	 */
	public void setCancelled(boolean cancelled) {
		// setCancelled(false) therefore marks the event as composing.
		this.composing = !cancelled;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		StringBuilder buf = new StringBuilder();
		// The namespace is written by hand because the element is built with a plain
		// StringBuilder.
		buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
		if (composing) {
			buf.append("<composing/>");
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}

	public static class MessageEventProvider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			JabberPacketExtension event = new JabberPacketExtension();
			boolean done = false;
			while (!done) {
				// Reads events until the x end tag, leaving the parser there; a composing start
				// tag anywhere inside sets the flag, and other child elements are skipped.
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("composing")) {
						event.setComposing(true);
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(ELEMENT_NAME)) {
						done = true;
					}
				}
			}
			return event;
		}
	}
}
