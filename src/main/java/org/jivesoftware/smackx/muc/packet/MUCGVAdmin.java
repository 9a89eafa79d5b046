/*
 * Builds the payload of an IQ that changes a room's membership: a query in the gv:muc:admin
 * namespace holding one item element, whose affiliation attribute comes from setAffiliation and
 * whose text is the items string.
 */
package org.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Changes the members of a room: affiliation admin adds the users in items, none removes them
 * (a user naming only themself leaves). Items is a comma-separated list of user ids, carried in
 * the item element that MUCGVAdminProvider reads from the server's notices.
 */
public class MUCGVAdmin extends IQ {
    private String affiliation;
    private String items;

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public void setItems(String items) {
        this.items = items;
    }

    @Override // org.jivesoftware.smack.packet.IQ
    public CharSequence getChildElementXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.append("<query xmlns=\"gv:muc:admin\">");
        // Both values come only from the setters; escape turns characters such as < and & in the
        // id list into XML entities.
        buf.halfOpenElement("item").attribute("affiliation", affiliation).rightAngelBracket();
        buf.escape(items).closeElement("item");
        buf.append("</query>");
        return buf.toString();
    }
}
