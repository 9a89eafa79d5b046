/*
 * Feeds hand-written message and IQ stanzas through Smack's PacketParserUtils and checks that each
 * custom extension comes back as the expected extension class with its fields read. setUp must
 * build an XMPPAdapter before any parse, because the parsers these tests depend on are registered
 * through that class. message wraps each extension in an otherwise fixed message, so only the
 * extension, type and sender differ between tests. parserAtRoot places the parser on the root
 * start tag, where parseMessage and parseIQ begin reading.
 */
package com.galrerel.geeveeapp.services.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrerel.geeveeapp.httpfiletransfer.GalreRelFileTransferPacketExtensionV2;
import com.galrerel.geeveeapp.xmpp.DelayInformationPacketExtension;
import com.galrerel.geeveeapp.xmpp.GalreRelPacketExtension;
import com.galrerel.geeveeapp.xmpp.JabberPacketExtension;
import com.galrerel.geeveeapp.xmpp.NotificationPacketExtension;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.muc.packet.MUCGVAdminPacketExtension;
import org.jivesoftware.smackx.muc.packet.MUCGVCreate;
import org.jivesoftware.smackx.muc.packet.MUCGVDestroyPacketExtension;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The stanzas the server sends, read with the providers XMPPAdapter registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerExtensionsTest {

    /**
     * Kept in a field because roomCreatedResult passes its connection to parseIQ; the other tests
     * only need the adapter to have been constructed.
     */
    private XMPPAdapter adapter;

    /**
     * Runs before every test, so each test gets a new adapter and connection; the null fourth
     * argument is the callback, which parsing never uses.
     */
    @Before
    public void setUp() {
        // As in XMPPService: the providers are registered when the class loads, then the
        // constructor sets up Smack.
        adapter = new XMPPAdapter("12", "secret", RuntimeEnvironment.getApplication(), null);
    }

    private static XmlPullParser parserAtRoot(String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.newXmppParser();
        parser.setInput(new StringReader(xml));
        // setInput leaves the parser before the document, and this one next() moves it onto the
        // first start tag, the root element; without it the parse would start at the document
        // start.
        parser.next();
        return parser;
    }

    private static Message message(String type, String from, String extension) throws Exception {
        // type and from are spliced into single-quoted attributes without escaping, so the
        // arguments must not contain a single quote; the to address and the one-space body are the
        // same in every test.
        return PacketParserUtils.parseMessage(parserAtRoot("<message id='m1' type='" + type + "' from='" + from
                + "' to='12@chatservice.example/android'><body> </body>" + extension + "</message>"));
    }

    @Test(timeout = 60000)
    public void typingEvent() throws Exception {
        Message m = message("chat", "34@chatservice.example/android", "<x xmlns='jabber:x:event'><composing/><id>m0</id></x>");

        // getExtension by element name and namespace returns the object the registered provider
        // built; the cast fails if some other class handled that namespace.
        assertTrue(((JabberPacketExtension) m.getExtension("x", "jabber:x:event")).isComposing());
    }

    @Test(timeout = 60000)
    public void offlineDelayStamp() throws Exception {
        // The stamp uses the compact form without dashes between the date parts, so the provider
        // must accept that layout rather than only the dashed one.
        Message m = message("chat", "34@chatservice.example/android",
                "<x xmlns='jabber:x:delay' from='chatservice.example' stamp='20150412T10:15:30'>Offline Storage</x>");

        // A fixed Locale and the UTC zone make the expected text independent of the machine
        // running the test, so the assert checks the instant the stamp was read as, taking the
        // stamp as UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        DelayInformationPacketExtension delay = (DelayInformationPacketExtension) m.getExtension("x", "jabber:x:delay");
        assertEquals("2015-04-12 10:15:30", utc.format(delay.getStamp()));
    }

    @Test(timeout = 60000)
    public void roomMemberLeftNotice() throws Exception {
        // A group-type message from the room's bare address carrying an item with affiliation
        // none; the test checks this shape as a member-left notice.
        Message m = message("group", "room1@muc.chatservice.example", "<x xmlns='gv:muc:admin'><item affiliation='none'>34</item></x>");

        MUCGVAdminPacketExtension admin = (MUCGVAdminPacketExtension) m.getExtension("x", "gv:muc:admin");
        assertEquals("none", admin.getAffiliation());
        // getItems returns the item's text as a single string here, not as a list of members.
        assertEquals("34", admin.getItems());
    }

    @Test(timeout = 60000)
    public void roomDestroyedNotice() throws Exception {
        Message m = message("group", "room1@muc.chatservice.example", "<x xmlns='gv:muc:destroy'><room>room1</room><destroy/></x>");

        // The room name comes from the room child; the empty destroy element only has to be
        // present.
        assertEquals("room1", ((MUCGVDestroyPacketExtension) m.getExtension("x", "gv:muc:destroy")).getRoom());
    }

    @Test(timeout = 60000)
    public void readReceiptEvent() throws Exception {
        Message m = message("chat", "34@chatservice.example/android",
                "<x xmlns='galrerel:event'><event>displayed_notification</event><params>m7,m8</params></x>");

        // This extension and the next two are looked up by namespace alone, unlike the
        // name-and-namespace lookups above.
        GalreRelPacketExtension event = (GalreRelPacketExtension) m.getExtension("galrerel:event");
        assertEquals("displayed_notification", event.getEvent());
        // The params stay one comma-separated string; the extension does not split them.
        assertEquals("m7,m8", event.getParams());
    }

    @Test(timeout = 60000)
    public void profileUpdateNotice() throws Exception {
        // The sender is the bare service domain with no user part, so the affected user's id
        // travels in the from child instead.
        Message m = message("chat", "chatservice.example", "<x xmlns='gv:event'><event>profile_update</event><from>34</from></x>");

        NotificationPacketExtension notice = (NotificationPacketExtension) m.getExtension("gv:event");
        assertEquals("profile_update", notice.getEvent());
        assertEquals("34", notice.getFrom());
    }

    @Test(timeout = 60000)
    public void fileTransferNotice() throws Exception {
        Message m = message("chat", "filetransfer2.chatservice.example", "<x xmlns='galrerel:filetransfer'><from>34@chatservice.example</from>"
                + "<file_name>a.jpg</file_name><size>2048</size><mime_type>image/jpeg</mime_type><sid>s1</sid></x>");

        GalreRelFileTransferPacketExtensionV2 file = (GalreRelFileTransferPacketExtensionV2) m.getExtension("galrerel:filetransfer");
        // Only filename and sid are asserted; the from, size and mime_type children are parsed but
        // not checked.
        assertEquals("a.jpg", file.getFilename());
        assertEquals("s1", file.getSid());
    }

    @Test(timeout = 60000)
    public void roomCreatedResult() throws Exception {
        // An IQ rather than a message, so it goes through parseIQ, which takes the adapter's
        // connection as its second argument.
        XmlPullParser parser = parserAtRoot("<iq type='result' id='c1' from='room1@muc.chatservice.example'>"
                + "<query xmlns='gv:muc:createroom'><members>34,56</members><subject>Trip</subject></query></iq>");

        // The cast to MUCGVCreate shows that the provider for the gv:muc:createroom query was
        // matched.
        MUCGVCreate created = (MUCGVCreate) PacketParserUtils.parseIQ(parser, adapter.getConnection());
        // members keeps the comma-separated ids as one string, as the other list-like fields here
        // do.
        assertEquals("34,56", created.getMembers());
        assertEquals("Trip", created.getSubject());
    }
}
