/*
 * Smack packet filter that accepts every Message whose type differs from the type given at
 * construction, and rejects non-message packets and messages of that type.
 */
package com.galrerel.geeveeapp.xmpp;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class MessageExceptTypeFilter implements PacketFilter {

  private final Message.Type type;

  public MessageExceptTypeFilter(Message.Type type) {
    this.type = type;
  }

  public boolean accept(Packet packet) {
    return packet instanceof Message && !((Message) packet).getType().equals(type);
  }

}
