/*
 * Models the server's Ack receipt. The acknowledged stanza's id is kept as the packet id, and its
 * kind is kept in ackType. toXML writes it back as a self-closing element, or, when an error is
 * set, as an element wrapping that error. The copy constructor copies the base packet data and
 * both fields.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The server's receipt for a stanza it took charge of, sent as a top-level element:
 * {@code <ack xmlns="gv:ack" id="ID" jid="JID" type="message|presence"/>}. id is the id of the
 * acknowledged stanza, jid the address that stanza was sent to. A refused stanza is acknowledged
 * with an error child.
 */
public class Ack extends Packet {

    public static final String ELEMENT = "ack";
    public static final String NAMESPACE = "gv:ack";

    public enum AckType {
        MESSAGE_ACK("message"),
        PRESENCE_ACK("presence");

        private final String value;

        AckType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Anything other than presence acknowledges a message.
         */
        public static AckType fromString(String value) {
            // Case-sensitive and tolerant of null, since equals is called on the constant.
            // "presence" gives PRESENCE_ACK, while "Presence", "message" or null give MESSAGE_ACK.
            return PRESENCE_ACK.value.equals(value) ? PRESENCE_ACK : MESSAGE_ACK;
        }
    }

    private String jid;
    /**
     * Defaults to a message ack, so a fresh Ack writes type="message" until this is changed.
     */
    private AckType ackType = AckType.MESSAGE_ACK;

    public Ack() {
    }

    public Ack(Ack other) {
        super(other);
        jid = other.jid;
        ackType = other.ackType;
    }

    /**
     * The id of the acknowledged stanza, which is also this packet's id.
     */
    public String getId() {
        return getPacketID();
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public AckType getAckType() {
        return ackType;
    }

    public void setAckType(AckType ackType) {
        this.ackType = ackType;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.halfOpenElement(ELEMENT);
        buf.xmlnsAttribute(NAMESPACE);
        addCommonAttributes(buf);
        // jid is left out when null, but type is always written.
        buf.optAttribute("jid", jid);
        buf.attribute("type", ackType.toString());
        XMPPError error = getError();
        if (error == null) {
            buf.closeEmptyElement();
        }
        else {
            buf.rightAngelBracket();
            buf.append(error.toXML());
            buf.closeElement(ELEMENT);
        }
        return buf;
    }
}
