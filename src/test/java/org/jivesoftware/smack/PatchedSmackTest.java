/*
 * Checks that a Message's ttl and private flag, a Presence's name and Ack packets survive being
 * written as XML and parsed back, and that ack replies reach a collector made with an AckFilter.
 * LoopbackConnection stands in for the socket and the server: every packet sent is serialized,
 * parsed again and kept in readByServer, and then all queued server replies are parsed and handed
 * to processPacket on the same thread. Replies must therefore be queued before the send that is
 * meant to deliver them. The parse helper turns the XML of one stanza into a Message, a Presence
 * or an Ack.
 */
package org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jivesoftware.smack.filter.AckFilter;
import org.jivesoftware.smack.packet.Ack;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class PatchedSmackTest {

    /**
     * In place of the socket and the server: each packet sent is read back as the server reads it,
     * and the queued server replies are then received.
     */
    private static class LoopbackConnection extends XMPPConnection {
        /**
         * Each sent packet as rebuilt from its own XML, in send order, so the tests check what
         * went out on the wire rather than the Java object.
         */
        final List<Packet> readByServer = new ArrayList<Packet>();
        /**
         * Raw reply XML, first in first out; the whole queue is drained on the next send, so a
         * reply queued later waits for another send.
         */
        final Deque<String> serverReplies = new ArrayDeque<String>();

        LoopbackConnection() {
            super(new ConnectionConfiguration("chatservice.example"));
        }

        @Override
        protected void sendPacketInternal(Packet packet) {
            try {
                // Re-parsing the serialized form means a field that toXML drops or escapes badly
                // shows up as a wrong value here.
                readByServer.add(parse(packet.toXML().toString()));
                // Replies are delivered during the send itself, on the calling thread, before the
                // send call returns.
                while (!serverReplies.isEmpty()) {
                    processPacket(parse(serverReplies.poll()));
                }
            }
            catch (Exception e) {
                // The override declares no checked exceptions, so a parse failure is rethrown
                // unchecked and fails the test.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getUser() {
            return "12@chatservice.example/android";
        }

        @Override
        public boolean isConnected() {
            // Fixed answers: no session is ever opened, so the connection always claims to be
            // connected and authenticated.
            return true;
        }

        @Override
        public boolean isAuthenticated() {
            return true;
        }

        @Override
        public boolean isAnonymous() {
            return false;
        }

        /**
         * Connecting, logging in and shutting down do nothing, since there is no socket or server.
         */
        @Override
        protected void connectInternal() {
        }

        @Override
        public void login(String username, String password, String resource) {
        }

        @Override
        protected void shutdown() {
        }
    }

    /**
     * Reads only the root element of one stanza; the input must start with that element, since
     * next() moves to the first event and getName() is read from it.
     */
    private static Packet parse(String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.newXmppParser();
        parser.setInput(new StringReader(xml));
        parser.next();
        if (parser.getName().equals("message")) {
            return PacketParserUtils.parseMessage(parser);
        }
        if (parser.getName().equals("presence")) {
            return PacketParserUtils.parsePresence(parser);
        }
        // Any root other than message or presence is parsed as an ack, such as the gv:ack replies
        // queued by the tests below.
        return PacketParserUtils.parseAck(parser);
    }

    @Test(timeout = 60000)
    public void messageCarriesTtlAndPrivateOnTheWire() throws Exception {
        Message sent = new Message("34@chatservice.example", Message.Type.chat);
        sent.setBody("gone in 30 s");
        sent.setTtl(30);
        sent.setPrivate(true);

        // Round trip without a connection: the packet's own XML is parsed straight back into a
        // Message.
        Message read = (Message) parse(sent.toXML().toString());

        assertEquals(30, read.getTtl());
        assertTrue(read.isPrivate());
        assertEquals("gone in 30 s", read.getBody());
        assertEquals(Message.Type.chat, read.getType());
    }

    @Test(timeout = 60000)
    public void subscriptionCarriesTheNameAndTakesTheAckForItsJid() throws Exception {
        LoopbackConnection connection = new LoopbackConnection();
        // The first ack is for another JID and must be passed over; the filter has no id, so the
        // expected ack is picked by its jid alone.
        connection.serverReplies.add("<ack xmlns='gv:ack' id='p0' jid='56@chatservice.example' type='presence'/>");
        connection.serverReplies.add("<ack xmlns='gv:ack' id='p1' jid='34@chatservice.example' type='presence'/>");
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo("34@chatservice.example");
        // The ampersand must be escaped in the XML and come back unescaped, which the assertion on
        // readByServer checks.
        subscribe.setName("Ann & Bob");

        PacketCollector collector = connection.createPacketCollectorAndSend(subscribe, new AckFilter(null, subscribe.getTo()));
        // Waits at most 1000 ms; on a timeout the result is null and the assertions below fail.
        Ack ack = (Ack) collector.nextResult(1000);

        assertEquals("Ann & Bob", ((Presence) connection.readByServer.get(0)).getName());
        assertEquals("34@chatservice.example", ack.getJid());
        assertEquals(Ack.AckType.PRESENCE_ACK, ack.getAckType());
        // An accepted subscription's ack carries no error element.
        assertNull(ack.getError());
    }

    @Test(timeout = 60000)
    public void refusedMessageIsAckedByIdWithTheError() throws Exception {
        LoopbackConnection connection = new LoopbackConnection();
        Message broadcast = new Message("webrtc@chatservice.example", Message.Type.vbroadcast);
        broadcast.setBody("{\"event\":\"start\"}");
        // The reply reuses the message's packet id, read before the send so the queued ack and the
        // outgoing message carry the same id.
        connection.serverReplies.add("<ack xmlns='gv:ack' id='" + broadcast.getPacketID() + "' jid='webrtc@chatservice.example' type='message'>"
                + "<error type='cancel'><not-allowed xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></ack>");

        // Here the filter matches both the id and the jid, so only the ack for this exact message
        // is collected.
        PacketCollector collector = connection.createPacketCollectorAndSend(broadcast, new AckFilter(broadcast.getPacketID(), broadcast.getTo()));
        Ack ack = (Ack) collector.nextResult(1000);

        assertEquals(Message.Type.vbroadcast, ((Message) connection.readByServer.get(0)).getType());
        assertEquals(Ack.AckType.MESSAGE_ACK, ack.getAckType());
        // The error's condition is the name of the stanza-error child element, not-allowed in the
        // queued reply.
        assertEquals("not-allowed", ack.getError().getCondition());
    }
}
