/*
 * An IQ whose child XML carries the member list and room subject alongside a gv:muc:createroom
 * query element.
 */
package org.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class MUCGVCreate extends IQ {
    String members;
    String subject;

    public String getMembers() {
        return this.members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override // org.jivesoftware.smack.packet.IQ
    public CharSequence getChildElementXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        // The query element is self-closed, so items and subject follow it as siblings rather than
        // as children. Members and subject are escaped, for example <query
        // .../><items>m</items><subject>s</subject>.
        buf.append("<query xmlns=\"gv:muc:createroom\"/>");
        buf.append("<items>");
        buf.escape(getMembers()).append("</items>");
        buf.append("<subject>");
        buf.escape(getSubject()).append("</subject>");
        return buf.toString();
    }
}
