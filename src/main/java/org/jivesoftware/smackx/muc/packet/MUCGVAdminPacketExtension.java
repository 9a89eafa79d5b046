/*
 * Builds the "x" element in the gv:muc:admin namespace. It carries one affiliation and one string
 * of items, both held as plain text and set before toXML is called.
 */
package org.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class MUCGVAdminPacketExtension implements PacketExtension {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "gv:muc:admin";
    private String affiliation;
    private String items;

    /**
     * Holds the affiliation values "admin" and "none" for use with setAffiliation.
     */
    public final class Affiliation {
        public static final String Admin = "admin";
        public static final String None = "none";

        public Affiliation() {
        }
    }

    @Override // org.jivesoftware.smack.packet.PacketExtension
    public String getElementName() {
        return ELEMENT;
    }

    @Override // org.jivesoftware.smack.packet.PacketExtension
    public String getNamespace() {
        return NAMESPACE;
    }

    public String getItems() {
        return this.items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getAffiliation() {
        return this.affiliation;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    @Override // org.jivesoftware.smack.packet.PacketExtension
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
        // Both values pass through escapeForXML. For example, affiliation admin and items a@b give
        // <x xmlns="gv:muc:admin"><items affiliation="admin">a@b</items></x>.
        buf.append("<items affiliation=\"").append(StringUtils.escapeForXML(getAffiliation())).append("\">").append(StringUtils.escapeForXML(getItems())).append("</items>");
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }
}
