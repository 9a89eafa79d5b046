/*
 * Accepts only Ack packets, matching the given packet id or, when that id is empty, the given JID.
 */
package org.jivesoftware.smack.filter;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.Ack;
import org.jivesoftware.smack.packet.Packet;

public class AckFilter implements PacketFilter {
    String jid;
    String xmlid;

    public AckFilter(String packetid, String jid) {
        this.xmlid = packetid;
        this.jid = jid;
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Ack) {
            // Match on the packet id if given, otherwise on the JID
            if (!TextUtils.isEmpty(this.xmlid)) {
                // A non-empty id decides alone: a mismatch returns false without trying the JID.
                return this.xmlid.equals(((Ack) packet).getId());
            }
            if (!TextUtils.isEmpty(this.jid)) {
                return this.jid.equals(((Ack) packet).getJid());
            }
        }
        // Also reached when both the id and the JID are empty.
        return false;
    }
}
