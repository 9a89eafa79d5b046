/*
 * Carries an event notification inside an XMPP stanza as the element x in namespace gv:event,
 * holding an event code and a sender JID. toXML writes the two values as child elements named
 * event and from. The nested Provider reads the same shape back from a pull parser, so both sides
 * must agree on those child names. The two non-final String constants hold event code values.
 */
package com.galrerel.geeveeapp.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class NotificationPacketExtension implements PacketExtension {
    public static final String ELEMENT_NAME = "x";
    public static final String NAMESPACE = "gv:event";
    public static String MESSAGE_EVENT_UPDATE_PROFILE = "profile_update";
    public static String MESSAGE_EVENT_METADATA="metadata";

    private String event;
    private String jid;

    public NotificationPacketExtension(String event, String from) {
        setEvent(event);
        setFrom(from);
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getFrom(){
        return jid;
    }
    public void setFrom(String from){
        jid=from;
    }

    @Override
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        // Values are appended as they are between the tags, and StringBuilder writes a null as the
        // text null. For example, new NotificationPacketExtension("metadata", null) gives <x
        // xmlns="gv:event"><event>metadata</event><from>null</from></x>.
        buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
        buf.append("<").append("event").append(">").append(getEvent()).append("</").append("event").append(">");
        buf.append("<").append("from").append(">").append(getFrom()).append("</").append("from").append(">");
        buf.append("</").append(ELEMENT_NAME).append('>');
        return buf.toString();
    }

    public static class Provider implements PacketExtensionProvider {
        String event=null;
        String params=null;
        String jid=null;
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

            boolean done = false;
            // Both fields are cleared on each call because the provider object keeps them between
            // parses. Without this, a packet lacking an event or from child would inherit the
            // value from the previous packet.
            event = null;
            jid = null;
            // Reads parser events until the closing x tag and skips any other child element. If
            // event or from never appears, the matching constructor argument stays null.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    parser.getNamespace();
                    if (elementName.equals("event"))
                        event =  parser.nextText();
                    else if(elementName.equals("from"))
                        jid = parser.nextText();
                }

                if (eventType == XmlPullParser.END_TAG) {
                    // Only an end tag named x stops the loop. The end tags of event and from are
                    // consumed inside nextText, so they never reach this check.
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }
            return new NotificationPacketExtension(event,jid);
        }
    }
}
