/*
 * Checks that an MUCGVInvite written out with toXML is read back by MUCGVInviteProvider with its
 * invite, subject, items and owner unchanged.
 */
package org.jivesoftware.smackx.muc.provider;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import java.io.StringReader;

import org.jivesoftware.smackx.muc.packet.MUCGVInvite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class MUCGVInviteProviderTest {

    @Test(timeout = 60000)
    public void inviteWrittenByTheExtensionParsesBack() throws Exception {
        MUCGVInvite sent = new MUCGVInvite();
        sent.setInvite("room1@muc.example");
        // The ampersand checks that the subject is escaped when written and unescaped when parsed.
        sent.setSubject("Tom & Jerry");
        sent.setItems("12,34");
        sent.setOwner("12@example");

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(sent.toXML().toString()));
        // The parser is moved onto the extension's root start tag before parseExtension is called.
        parser.next();
        MUCGVInvite parsed = (MUCGVInvite) new MUCGVInviteProvider().parseExtension(parser);

        assertEquals("room1@muc.example", parsed.getInvite());
        assertEquals("Tom & Jerry", parsed.getSubject());
        assertEquals("12,34", parsed.getItems());
        assertEquals("12@example", parsed.getOwner());
    }
}
