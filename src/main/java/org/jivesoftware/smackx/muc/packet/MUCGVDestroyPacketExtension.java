/*
 * Builds the gv:muc:destroy "x" element that names one room; the room is set with setRoom before
 * toXML is called.
 */
package org.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class MUCGVDestroyPacketExtension implements PacketExtension {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "gv:muc:destroy";
    private String room;

    @Override // org.jivesoftware.smack.packet.PacketExtension
    public String getElementName() {
        return ELEMENT;
    }

    @Override // org.jivesoftware.smack.packet.PacketExtension
    public String getNamespace() {
        return NAMESPACE;
    }

    public String getRoom() {
        return this.room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    @Override // org.jivesoftware.smack.packet.PacketExtension
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
        // For room r the whole output is <x xmlns="gv:muc:destroy"><room>r</room><destroy/></x>.
        // The room name is escaped, and the empty destroy marker is always added.
        buf.append("<room>").append(StringUtils.escapeForXML(getRoom())).append("</room>");
        buf.append("<destroy/>");
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }
}
