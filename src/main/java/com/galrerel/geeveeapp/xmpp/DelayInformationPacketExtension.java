/*
 * Models the jabber:x:delay element. toXML writes the stamp, an optional from attribute and
 * optional reason text, and the nested provider builds an instance from a parsed element. from and
 * reason are set only by the provider, so an instance made with the public constructor serializes
 * with just the stamp.
 */
package com.galrerel.geeveeapp.xmpp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;

/**
 * Legacy delayed delivery (jabber:x:delay): the server stamps a message it stored while the user
 * was offline with the time it was first sent.
 */
public class DelayInformationPacketExtension implements PacketExtension {

	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "jabber:x:delay";

	private final Date stamp;
	private String from;
	private String reason;

	public DelayInformationPacketExtension(Date stamp) {
		this.stamp = stamp;
	}

	/**
	 * When the message was originally sent.
	 */
	public Date getStamp() {
		return stamp;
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
		// The legacy stamp is UTC without separators or zone: CCYYMMDDThh:mm:ss
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
		// Setting UTC makes the written time independent of the device's time zone; a new
		// formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		XmlStringBuilder buf = new XmlStringBuilder(this);
		buf.attribute("stamp", format.format(stamp));
		// optAttribute leaves the attribute out when from is null.
		buf.optAttribute("from", from);
		// The start tag is closed here so that the reason can follow as escaped element text.
		buf.rightAngelBracket();
		if (reason != null) {
			buf.escape(reason);
		}
		buf.closeElement(this);
		return buf;
	}

	public static class DelayInformationProvider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Accepts the legacy stamp as well as XEP-0082 date-times.
			Date stamp = XmppDateTime.parseDate(parser.getAttributeValue("", "stamp"));
			DelayInformationPacketExtension delay = new DelayInformationPacketExtension(stamp);
			delay.from = parser.getAttributeValue("", "from");
			// nextText reads the element's text and leaves the parser on its end tag; empty text
			// becomes null, so toXML writes no body.
			String reason = parser.nextText();
			delay.reason = reason.length() == 0 ? null : reason;
			return delay;
		}
	}
}
