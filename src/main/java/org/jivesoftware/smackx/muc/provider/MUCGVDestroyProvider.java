/*
 * Parses a gv:muc:destroy "x" element into MUCGVDestroyPacketExtension, keeping the text of its
 * room child.
 */
package org.jivesoftware.smackx.muc.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.muc.packet.MUCGVDestroyPacketExtension;
import org.xmlpull.v1.XmlPullParser;

public class MUCGVDestroyProvider implements PacketExtensionProvider {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "gv:muc:destroy";

    @Override // org.jivesoftware.smack.provider.PacketExtensionProvider
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        MUCGVDestroyPacketExtension packet = new MUCGVDestroyPacketExtension();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            // Event 2 is START_TAG and 3 is END_TAG. Parsing stops at the first end tag named x,
            // and other children such as destroy are passed over.
            if (eventType == 2) {
                if (parser.getName().equals("room")) {
                    // Steps to the event after the room start tag and keeps its text as the room
                    // name.
                    parser.next();
                    packet.setRoom(parser.getText());
                }
            } else if (eventType == 3 && parser.getName().equals("x")) {
                done = true;
            }
        }
        return packet;
    }
}
