/*
 * Carries the metadata of a file offered over XMPP for HTTP transfer, as a Smack packet extension
 * in the galrerel:filetransfer namespace. toXML writes each field as a child element of <x>, and
 * the nested Provider reads those same child names back into a new instance, so element names in
 * both methods must stay in step. Fields are kept as the plain strings seen on the wire; only
 * isPrivate is typed, and ttl, thumb and isPrivate can be changed after construction.
 */
package com.galrerel.geeveeapp.httpfiletransfer;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class GalreRelFileTransferPacketExtensionV2 implements PacketExtension {
	
	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "galrerel:filetransfer";
	private String from;
	private String filename;
	private String size;
	private String mimetype;
	private String sid;
	private String date;
	private String ttl;
	private String thumb;
	private boolean isPrivate = false;
	
	public GalreRelFileTransferPacketExtensionV2(String from, String filename,String size, String mimetype, String SID,String date, String ttl, String thumb, boolean isPrivate) {
		this.from = from;
		this.filename = filename;
		this.size = size;
		this.mimetype = mimetype;
		this.sid = SID;
		this.date = date;
		this.ttl = ttl;
		this.thumb = thumb;
		this.isPrivate = isPrivate;
	}
	
	public String getFrom() {
		return from;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public String getSize() {
		return size;
	}
	
	public String getMimetype() {
		return mimetype;
	}
	public String getSid(){
		return this.sid;
	}
	public String getDate() {
		return date;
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
	public String toXML() {
		// Builds the element by concatenation and escapes every text field. mime_type is the only
		// child left out when null, so a parsed copy gets null back for it. isPrivate is written
		// as true or false, which is the form Boolean.parseBoolean reads back.
		StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
        buf.append("<from>").append(StringUtils.escapeForXML(from)).append("</from>");
        buf.append("<file_name>").append(StringUtils.escapeForXML(filename)).append("</file_name>");
        buf.append("<size>").append(StringUtils.escapeForXML(size)).append("</size>");
        if (mimetype != null)
        	buf.append("<mime_type>").append(StringUtils.escapeForXML(mimetype)).append("</mime_type>");
        buf.append("<sid>").append(StringUtils.escapeForXML(sid)).append("</sid>");
        buf.append("<ttl>").append(StringUtils.escapeForXML(ttl)).append("</ttl>");
        buf.append("<date>").append(StringUtils.escapeForXML(date)).append("</date>");
        buf.append("<thumb>").append(StringUtils.escapeForXML(thumb)).append("</thumb>");
        buf.append("<is_private>").append(isPrivate).append("</is_private>");
        buf.append("</").append(ELEMENT_NAME).append('>');
        return buf.toString();
	}
	
	public String getTtl() {
		return ttl;
	}

	public void setTtl(String ttl) {
		this.ttl = ttl;
	}


	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
	
	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	/**
	 * Turns an incoming element back into an instance by reading the same child names that toXML
	 * writes.
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			String from = null;
			String filename = null;
			String size = null;
			String mimetype = null;
			String SID = null;
			String date = null;
			// ttl defaults to "0" when no ttl child arrives. Every other missing field stays null,
			// and is_private stays false.
			String ttl = "0";
			String thumb = null;
			boolean isprivate = false;
			
			boolean done = false;
			while (!done) {
				// Reads events until the closing tag of the outer element. nextText consumes each
				// recognised child up to its own end tag, so unknown children are passed over with
				// no effect.
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("from")) {
						from = parser.nextText();
					}
					if (parser.getName().equals("file_name")) {
						filename = parser.nextText();
					}
					if (parser.getName().equals("size")) {
						size = parser.nextText();
					}
					if (parser.getName().equals("mime_type")) {
						mimetype = parser.nextText();
					}
					if (parser.getName().equals("sid")) {
						SID = parser.nextText();
					}
					if (parser.getName().equals("ttl")) {
						ttl = parser.nextText();
					}
					if (parser.getName().equals("date")) {
						date = parser.nextText();
					}
					if (parser.getName().equals("thumb")) {
						thumb = parser.nextText();
					}
					if (parser.getName().equals("is_private")) {
						// parseBoolean gives true only for the text true, in any letter case.
						// Anything else, including an empty element, gives false.
						isprivate = Boolean.parseBoolean(parser.nextText());
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					// Stopping on the end tag named x leaves the parser on the outer element's end
					// tag.
					if (parser.getName().equals(ELEMENT_NAME)) {
						done = true;
					}
				}
			}
			
			return new GalreRelFileTransferPacketExtensionV2(from, filename, size, mimetype, SID, date, ttl, thumb, isprivate);
		}
	}
	
}
