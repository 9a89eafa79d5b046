package com.galrerel.geeveeapp.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The Class GalreRelPacketExtension.
 */
public class GalreRelPacketExtension extends BaseGVXmppExtension {

	/** The Constant ELEMENT_NAME. */
	public static final String ELEMENT_NAME = "x";

	/** The Constant NAMESPACE. */
	public static final String NAMESPACE = "galrerel:event";

	/** The fromXml. */
	private String fromXml = null;

	/** The Constant MESSAGE_EVENT_BROADCAST. */
	public static final String MESSAGE_EVENT_BROADCAST = "broadcast";

	/** The Constant MESSAGE_EVENT_DISPLAYED. */
	public static final String MESSAGE_EVENT_DISPLAYED = "displayed_notification";

	/** The Constant MESSAGE_EVENT_CONTACT_REMOVED. */
	public static final String MESSAGE_EVENT_CONTACT_REMOVED = "remove";

	/** The Constant MESSAGE_EVENT_DELETED. */
	public static final String MESSAGE_EVENT_DELETED = "deleted_notification";

	/** The Constant MESSAGE_EVENT_GPS. */
	public static final String MESSAGE_EVENT_GPS = "gps_location";
	
	public GalreRelPacketExtension(){
	}
	
	/**
	 * Instantiates a new galreRel(user) packet extension.
	 *
	 * @param event the event
	 * @param params the params
	 */
	public GalreRelPacketExtension(String event, String params) {
		this.event = event;
		this.params = params;
	}
	
	/**
	 * Instantiates a new galreRel(chat) packet extension.
	 *
	 * @param event the event
	 * @param params the params
	 * @param jid the jid
	 */
	public GalreRelPacketExtension(String event, String params, String jid) {
		this.event = event;
		this.params = params;
		this.jid= jid;
	}

	/** The event. */
	private String event;
	
	/** The params. */
	private String params;
	
	/** The jid. */
	private String jid=null;
	
	
	

	/**
	 * Sets the event.
	 *
	 * @param event the new event
	 */
	public void setEvent(String event) {
		this.event = event;
	}

	/**
	 * Gets the event.
	 *
	 * @return the event
	 */
	public String getEvent() {
		return event;
	}

	/**
	 * Sets the params.
	 *
	 * @param params the new params
	 */
	public void setParams(String params) {
		this.params = params;
	}

	/**
	 * Gets the params.
	 *
	 * @return the params
	 */
	public String getParams() {
		return params;
	}
	
	public String getJid() {
		return jid;
	}
	
	public void setJid(String jid) {
		this.jid = jid;
	}

	/* (non-Javadoc)
	 * @see com.galrerel.geeveeapp.xmpp.BaseGVXmppExtension#setExtensionFromXml(java.lang.String)
	 */
	@Override
	public void setExtensionFromXml(String xml) {

		fromXml = xml;
	}

	/* (non-Javadoc)
	 * @see com.galrerel.geeveeapp.xmpp.BaseGVXmppExtension#getElementName()
	 */
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	/* (non-Javadoc)
	 * @see com.galrerel.geeveeapp.xmpp.BaseGVXmppExtension#getNamespace()
	 */
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	/* (non-Javadoc)
	 * @see com.galrerel.geeveeapp.xmpp.BaseGVXmppExtension#toXML()
	 */
	@Override
	public String toXML() {

		// Raw XML from setExtensionFromXml is returned unchanged when set.
		if (fromXml != null)
			return fromXml;
		else {

			// For example, event "remove" with params "123" gives <x
			// xmlns="galrerel:event"><event>remove</event><params>123</params></x>. Values are
			// appended unescaped, and jid is never written.
			StringBuilder buf = new StringBuilder();
			buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(
					NAMESPACE).append("\">");

			buf.append("<event>").append(event).append("</event>");

			if (params != null) {
				buf.append("<params>").append(params).append("</params>");
			}
			buf.append("</").append(ELEMENT_NAME).append('>');
			return buf.toString();
		}
	}

	/**
	 * The Class Provider.
	 */
	public static class Provider implements PacketExtensionProvider {

		/** The event. */
		String event=null;
		
		/** The params. */
		String params = null;
		
		/** The jid. */
		String jid = null;
		
		
		/* (non-Javadoc)
		 * @see org.jivesoftware.smack.provider.PacketExtensionProvider#parseExtension(org.xmlpull.v1.XmlPullParser)
		 */
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {

			boolean done = false;
			event = null;
			params = null;
			jid = null;
			// Reads until the closing "x" tag. "delivered", "offline" and unknown child tags are
			// passed over. nextText() leaves the parser on the child's end tag, so only the end of
			// "x" stops the loop.
			while (!done) {

				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {

					String elementName = parser.getName();
					parser.getNamespace();

					if (elementName.equals("delivered")
							|| elementName.equals("offline"))
						;
					else if (elementName.equals("event")) {
						event=parser.nextText();
					} else if (elementName.equals("jid")) {
						jid=parser.nextText();
					} else if (elementName.equals("params")) {
						params=parser.nextText();
					}
				}

				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("x")) {
						done = true;
					}
				}

			}
			return new GalreRelPacketExtension(event, params, jid);
		}

	}
}
