/*
 * Parses a gv:muc:admin "x" element into MUCGVAdminPacketExtension, taking the affiliation
 * attribute and the text of an "item" child.
 */
package org.jivesoftware.smackx.muc.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.muc.packet.MUCGVAdminPacketExtension;
import org.xmlpull.v1.XmlPullParser;

public class MUCGVAdminProvider implements PacketExtensionProvider {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "gv:muc:admin";

    @Override // org.jivesoftware.smack.provider.PacketExtensionProvider
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        MUCGVAdminPacketExtension packet = new MUCGVAdminPacketExtension();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            // 2 and 3 are XmlPullParser.START_TAG and END_TAG. The loop stops on the first end tag
            // named x.
            if (eventType == 2) {
                if (parser.getName().equals("item")) {
                    packet.setAffiliation(parser.getAttributeValue("", "affiliation"));
                    // Moves to the event right after the item start tag and takes its text as the
                    // items value.
                    parser.next();
                    packet.setItems(parser.getText());
                }
            } else if (eventType == 3 && parser.getName().equals("x")) {
                done = true;
            }
        }
        return packet;
    }
}
