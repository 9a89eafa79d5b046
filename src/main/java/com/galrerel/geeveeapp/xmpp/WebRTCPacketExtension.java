/*
 * Builds an "x" packet extension that asks for a broadcast to a list of JIDs, or replays XML
 * stored from outside. Once setExtensionFromXml stores a non-null string, toXML returns that
 * string instead of the generated form.
 */
package com.galrerel.geeveeapp.xmpp;

public class WebRTCPacketExtension extends BaseGVXmppExtension {
	private String _jids;
	private String fromXml = null;;
	
	public WebRTCPacketExtension() {
	}
	
	public WebRTCPacketExtension(String jids) {
		_jids = jids;
	}
	
	@Override public void setExtensionFromXml(String xml) {
        fromXml = xml;
    }

	@Override
	public String getElementName() {	
		return "x";
	}

	@Override
	public String getNamespace() {
		return null;
	}
	
	@Override
	public CharSequence toXML() {        
        String xml;
        // Example: new WebRTCPacketExtension("a,b") with no stored XML gives
        // <x><action>broadcast</action><to>a,b</to></x>. Because getNamespace returns null, the
        // generated element carries no xmlns attribute.
        if (fromXml != null) {
            xml = fromXml;
        } else {
        	StringBuilder buf = new StringBuilder();
        	buf.append("<").append(getElementName()).append(">");
    		buf.append("<action>broadcast</action>");
    		buf.append("<to>").append(_jids).append("</to>");
    		buf.append("</").append(getElementName()).append(">");
            xml = buf.toString();
        }
        return xml;
    }
}
