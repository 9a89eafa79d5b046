/*
 * Parses a gv:muc:invite "x" element into MUCGVInvite, copying the text of its invite, items,
 * subject and owner children. parseText reads each value and leaves the parser on that child's end
 * tag, where the main loop resumes.
 */
package org.jivesoftware.smackx.muc.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.muc.packet.MUCGVInvite;
import org.xmlpull.v1.XmlPullParser;

public class MUCGVInviteProvider implements PacketExtensionProvider {
    @Override // org.jivesoftware.smack.provider.PacketExtensionProvider
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        MUCGVInvite invite = new MUCGVInvite();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == 2) {
                // Separate ifs are enough here: after parseText the parser sits on the child's end
                // tag, which has the same name, so none of the later checks match it.
                if (parser.getName().equals("invite")) {
                    invite.setInvite(parseText(parser, "invite"));
                }
                if (parser.getName().equals("items")) {
                    invite.setItems(parseText(parser, "items"));
                }
                if (parser.getName().equals("subject")) {
                    invite.setSubject(parseText(parser, "subject"));
                }
                if (parser.getName().equals("owner")) {
                    invite.setOwner(parseText(parser, "owner"));
                }
            } else if (eventType == 3 && parser.getName().equals("x")) {
                done = true;
            }
        }
        return invite;
    }

    // Reads the text of the current element and advances to its end tag
    private String parseText(XmlPullParser parser, String key) throws Exception {
        int eventType = parser.next();
        String text = parser.getText();
        // Skips events until the next end tag, which for a text-only child is its own closing tag.
        for (; eventType != 3; eventType = parser.next()) {
        }
        return text;
    }
}
