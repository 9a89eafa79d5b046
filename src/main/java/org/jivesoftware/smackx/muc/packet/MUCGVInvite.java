/*
 * Holds the invite, subject, items and owner strings of a gv:muc:invite "x" element and writes
 * them out as XML. MUCGVInviteProvider fills these fields from incoming XML.
 */
package org.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class MUCGVInvite implements PacketExtension {
    public static final String NAMESPACE = "gv:muc:invite";
    private String invite;
    private String items;
    private String owner;
    private String subject;

    @Override // org.jivesoftware.smack.packet.PacketExtension
    public String getElementName() {
        return "x";
    }

    @Override // org.jivesoftware.smack.packet.PacketExtension
    public String getNamespace() {
        return NAMESPACE;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getInvite() {
        return this.invite;
    }

    public void setInvite(String invite) {
        this.invite = invite;
    }

    public String getItems() {
        return this.items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getOwner() {
        return this.owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override // org.jivesoftware.smack.packet.PacketExtension
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        // A child is written only when its field is non-null, always in the order invite, subject,
        // items, owner. An empty string still yields an empty element.
        if (getInvite() != null) {
            buf.append("<invite>").append(StringUtils.escapeForXML(getInvite())).append("</invite>");
        }
        if (getSubject() != null) {
            buf.append("<subject>").append(StringUtils.escapeForXML(getSubject())).append("</subject>");
        }
        if (getItems() != null) {
            buf.append("<items>").append(StringUtils.escapeForXML(getItems())).append("</items>");
        }
        if (getOwner() != null) {
            buf.append("<owner>").append(StringUtils.escapeForXML(getOwner())).append("</owner>");
        }
        // For invite i and owner o with the rest unset, the result is <x
        // xmlns="gv:muc:invite"><invite>i</invite><owner>o</owner></x>. With all four fields null,
        // only the open and close tags remain.
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }
}
