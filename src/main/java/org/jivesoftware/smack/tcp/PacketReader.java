/*
 * Runs a daemon thread that reads the incoming XML stream and sends each top-level element to the
 * connection. Messages, IQs, presences and ack elements are parsed into packets and passed to
 * processPacket. Stream negotiation elements go to the TLS, compression and SASL handlers, and
 * after TLS, compression or authentication succeeds the parser is rebuilt on the connection's
 * reader. startup blocks on this object's monitor until parseFeatures sees the last stream
 * features, or until the read loop fails or the wait times out. init must be called again before
 * the reader is reused.
 */
package org.jivesoftware.smack.tcp;

import java.io.IOException;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.SecurityRequiredException;
import org.jivesoftware.smack.XMPPException.StreamErrorException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.parsing.ParsingExceptionCallback;
import org.jivesoftware.smack.parsing.UnparsablePacket;
import org.jivesoftware.smack.sasl.SASLMechanism.Challenge;
import org.jivesoftware.smack.sasl.SASLMechanism.SASLFailure;
import org.jivesoftware.smack.sasl.SASLMechanism.Success;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Smack 4.0 packet reader, with the server's addition: the top-level ack element is read as an
 * Ack packet, beside messages, IQs and presences.
 */
class PacketReader {

    /**
     * init replaces this thread, and parsePackets stops when the running thread is no longer this
     * one, so a thread left from an earlier connection ends once a new one is made.
     */
    private Thread readerThread;

    private XMPPTCPConnection connection;
    private XmlPullParser parser;

    /**
     * Set once the last stream features arrived, that is without STARTTLS still to come.
     */
    private volatile boolean lastFeaturesParsed;

    /**
     * Set from other threads by shutdown; the read loop stops when it is set, and a failure that
     * happens while it is set is not reported.
     */
    volatile boolean done;

    protected PacketReader(final XMPPTCPConnection connection) throws SmackException {
        this.connection = connection;
        this.init();
    }

    /**
     * Ready for a new connection: the reader thread is made but not started.
     */
    protected void init() throws SmackException {
        // Clearing both flags keeps state from a previous connection away from a reader that is
        // started again.
        done = false;
        lastFeaturesParsed = false;

        readerThread = new Thread() {
            public void run() {
                parsePackets(this);
            }
        };
        readerThread.setName("Smack Packet Reader (" + connection.getConnectionCounter() + ")");
        readerThread.setDaemon(true);

        resetParser();
    }

    /**
     * Starts reading, and waits up to the reply timeout for the stream features.
     */
    public synchronized void startup() throws NoResponseException, IOException {
        // startup holds this object's monitor from before the thread starts until wait releases
        // it, so the notify in parseFeatures or in the error path cannot happen before the wait
        // begins.
        readerThread.start();
        try {
            // Object.wait reads the reply timeout as milliseconds.
            wait(connection.getPacketReplyTimeout());
        }
        catch (InterruptedException ie) {
            // Checked below.
        }
        // A timeout, an interrupt and a read failure all arrive here with the flag still false and
        // end in an exception.
        if (!lastFeaturesParsed) {
            connection.throwConnectionExceptionOrNoResponse();
        }
    }

    public void shutdown() {
        done = true;
    }

    /**
     * A new parser on the connection's reader, needed each time the stream restarts.
     */
    private void resetParser() throws SmackException {
        try {
            parser = PacketParserUtils.newXmppParser();
            parser.setInput(connection.getReader());
        }
        catch (XmlPullParserException e) {
            throw new SmackException(e);
        }
    }

    private void parsePackets(Thread thread) {
        try {
            int eventType = parser.getEventType();
            do {
                if (eventType == XmlPullParser.START_TAG) {
                    // The depth is saved so that, if parsing fails, parseContentDepth can gather
                    // the raw text of the element that failed.
                    int parserDepth = parser.getDepth();
                    ParsingExceptionCallback callback = connection.getParsingExceptionCallback();
                    String name = parser.getName();
                    if (name.equals("message") || name.equals("iq") || name.equals("presence") || name.equals("ack")) {
                        Packet packet;
                        try {
                            if (name.equals("message")) {
                                packet = PacketParserUtils.parseMessage(parser);
                            }
                            else if (name.equals("iq")) {
                                packet = PacketParserUtils.parseIQ(parser, connection);
                            }
                            else if (name.equals("presence")) {
                                packet = PacketParserUtils.parsePresence(parser);
                            }
                            else {
                                packet = PacketParserUtils.parseAck(parser);
                            }
                        }
                        catch (Exception e) {
                            // If no callback is set, the unparsable element is dropped silently;
                            // either way the loop condition is still checked after continue.
                            String content = PacketParserUtils.parseContentDepth(parser, parserDepth);
                            UnparsablePacket unparsable = new UnparsablePacket(content, e);
                            if (callback != null) {
                                callback.handleUnparsablePacket(unparsable);
                            }
                            // The parser is at the end tag of the element: go on with the next one.
                            eventType = parser.next();
                            continue;
                        }
                        connection.processPacket(packet);
                    }
                    else if (name.equals("stream")) {
                        // The server's stream header carries the stream id.
                        if ("jabber:client".equals(parser.getNamespace(null))) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("id")) {
                                    connection.connectionID = parser.getAttributeValue(i);
                                }
                            }
                        }
                    }
                    else if (name.equals("error")) {
                        // The exception leaves the loop, and the catch below reports it as a
                        // connection error.
                        throw new StreamErrorException(PacketParserUtils.parseStreamError(parser));
                    }
                    else if (name.equals("features")) {
                        parseFeatures(parser);
                    }
                    else if (name.equals("proceed")) {
                        // The server agreed to TLS: the stream restarts encrypted.
                        connection.proceedTLSReceived();
                        // resetParser reads connection.getReader() at the moment it is called, so
                        // it must run after proceedTLSReceived.
                        resetParser();
                    }
                    else if (name.equals("failure")) {
                        String namespace = parser.getNamespace(null);
                        if ("urn:ietf:params:xml:ns:xmpp-tls".equals(namespace)) {
                            // Ending the loop this way makes the catch below report a TLS failure
                            // as a connection error.
                            throw new Exception("TLS negotiation has failed");
                        }
                        else if ("http://jabber.org/protocol/compress".equals(namespace)) {
                            // Compression refused: go on without it.
                            connection.streamCompressionNegotiationDone();
                        }
                        else {
                            // A failure in any other namespace is treated as a SASL failure,
                            // passed both to packet listeners and to SASL authentication.
                            SASLFailure failure = PacketParserUtils.parseSASLFailure(parser);
                            connection.processPacket(failure);
                            connection.getSASLAuthentication().authenticationFailed(failure);
                        }
                    }
                    else if (name.equals("challenge")) {
                        // nextText reads the text up to the closing tag, so the parser continues
                        // after the challenge element.
                        String challengeData = parser.nextText();
                        connection.processPacket(new Challenge(challengeData));
                        connection.getSASLAuthentication().challengeReceived(challengeData);
                    }
                    else if (name.equals("success")) {
                        // The new stream is opened and the parser rebuilt before authenticated()
                        // is called, so the server's reply to the new header is read by the new
                        // parser; here the writer is called from the reader thread.
                        connection.processPacket(new Success(parser.nextText()));
                        // Authenticated: the stream restarts.
                        connection.packetWriter.openStream();
                        resetParser();
                        connection.getSASLAuthentication().authenticated();
                    }
                    else if (name.equals("compressed")) {
                        connection.startStreamCompression();
                        resetParser();
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("stream")) {
                        // The server closed its stream; the loop then reads on and ends at end of
                        // document or when done is set.
                        connection.disconnect();
                    }
                }
                // The loop ends on shutdown, at end of document, or when init has replaced the
                // thread running it.
                eventType = parser.next();
            } while (!done && eventType != XmlPullParser.END_DOCUMENT && thread == readerThread);
        }
        catch (Exception e) {
            // Unless shutting down on purpose, the connection is lost.
            if (!(done || connection.isSocketClosed())) {
                // The notify wakes a startup that may be waiting, so it fails at once instead of
                // waiting out the timeout.
                synchronized (this) {
                    this.notify();
                }
                connection.notifyConnectionError(e);
            }
        }
    }

    /**
     * Reads the children of a features element up to its closing tag and reports each known
     * feature to the connection; the local done hides the field of the same name.
     */
    private void parseFeatures(XmlPullParser parser) throws Exception {
        boolean startTLSReceived = false;
        boolean startTLSRequired = false;
        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("starttls")) {
                    startTLSReceived = true;
                }
                else if (parser.getName().equals("mechanisms")) {
                    connection.getSASLAuthentication().setAvailableSASLMethods(PacketParserUtils.parseMechanisms(parser));
                }
                else if (parser.getName().equals("bind")) {
                    connection.serverRequiresBinding();
                }
                else if (parser.getName().equals("c")) {
                    // Both attributes are needed; for example, node "n" and ver "v" give the caps
                    // node "n#v".
                    String node = parser.getAttributeValue(null, "node");
                    String ver = parser.getAttributeValue(null, "ver");
                    if (ver != null && node != null) {
                        connection.setServiceCapsNode(node + "#" + ver);
                    }
                }
                else if (parser.getName().equals("session")) {
                    connection.serverSupportsSession();
                }
                else if (parser.getName().equals("ver")) {
                    // The no-argument getNamespace gives the namespace of the current element.
                    if (parser.getNamespace().equals("urn:xmpp:features:rosterver")) {
                        connection.setRosterVersioningSupported();
                    }
                }
                else if (parser.getName().equals("compression")) {
                    connection.setAvailableCompressionMethods(PacketParserUtils.parseCompressionMethods(parser));
                }
                else if (parser.getName().equals("register")) {
                    connection.serverSupportsAccountCreation();
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                // Reporting at the end of starttls means a required child has already been seen,
                // so the flag passed on is final.
                if (parser.getName().equals("starttls")) {
                    connection.startTLSReceived(startTLSRequired);
                }
                else if (parser.getName().equals("required") && startTLSReceived) {
                    startTLSRequired = true;
                }
                else if (parser.getName().equals("features")) {
                    done = true;
                }
            }
        }

        // Features come again once TLS is up; only a connection still in the clear must be offered
        // TLS when the configuration requires it.
        if (!connection.isSecureConnection()) {
            if (!startTLSReceived && connection.getConfiguration().getSecurityMode() == SecurityMode.required) {
                throw new SecurityRequiredException();
            }
        }

        // When TLS is offered and not disabled, features come again after TLS, so startup is not
        // yet woken; for example, a cleartext connection with starttls offered waits, and the
        // features sent after TLS, which have no starttls, wake it.
        if (!startTLSReceived || connection.getConfiguration().getSecurityMode() == SecurityMode.disabled) {
            lastFeaturesParsed = true;
            synchronized (this) {
                notify();
            }
        }
    }
}
