/*
 * Parses a gv:muc:createroom IQ child into MUCGVCreate, taking the members and subject from child
 * elements of those names.
 */
package org.jivesoftware.smackx.muc.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.muc.packet.MUCGVCreate;
import org.xmlpull.v1.XmlPullParser;

public class MUCGVCreateProvider implements IQProvider {
    @Override // org.jivesoftware.smack.provider.IQProvider
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        MUCGVCreate iq = new MUCGVCreate();
        boolean done = false;
        // The starting depth marks where to stop: only the end tag at this same depth ends the
        // loop, so nested end tags do not end it early.
        int depth = parser.getDepth();
        while (!done) {
            int eventType = parser.next();
            if (eventType == 2) {
                if (parser.getName().equals("members")) {
                    // nextText reads the element's text and leaves the parser on its end tag.
                    iq.setMembers(parser.nextText());
                } else if (parser.getName().equals("subject")) {
                    iq.setSubject(parser.nextText());
                }
            } else if (eventType == 3 && parser.getDepth() == depth) {
                done = true;
            }
        }
        return iq;
    }
}
