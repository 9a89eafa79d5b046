/*
 * Holds the state of one presence stanza and turns it into XML, leaving out whatever still has its
 * default value. The type defaults to available and can never be null, while priority uses
 * Integer.MIN_VALUE to mean unset. toXML writes the attributes first (language, the common
 * attributes, type, name), then closes the opening tag and adds the status, priority, show,
 * extension and error children in that order. toString gives a short readable form of the type,
 * mode and status.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Smack 4.0 presence packet with the server's addition: a display name (the name attribute of
 * the presence element), which a subscription request carries to the user asked.
 */
public class Presence extends Packet {

    private Type type = Type.available;
    private String status = null;
    /**
     * Integer.MIN_VALUE marks an unset priority; setPriority cannot produce it, so toXML writes a
     * priority element only once a priority has been set.
     */
    private int priority = Integer.MIN_VALUE;
    private Mode mode = null;
    private String language;
    private String name;

    public Presence(Type type) {
        setType(type);
    }

    public boolean isAvailable() {
        return type == Type.available;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        // Rejecting null here means isAvailable, toXML and toString never meet a null type.
        if (type == null) {
            throw new NullPointerException("Type cannot be null");
        }
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        // Both ends are accepted, so 128 and -128 pass while 129 and -129 throw and leave the old
        // value.
        if (priority < -128 || priority > 128) {
            throw new IllegalArgumentException("Priority value " + priority + " is not valid. Valid range is -128 through 128.");
        }
        this.priority = priority;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The sender's display name, or null.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.halfOpenElement("presence");
        buf.xmlnsAttribute(getXmlns());
        buf.xmllangAttribute(getLanguage());
        addCommonAttributes(buf);
        // An available presence is written with no type attribute at all.
        if (type != Type.available) {
            buf.attribute("type", type);
        }
        // The display name belongs to the opening tag, so it must be added before
        // rightAngelBracket ends that tag.
        buf.optAttribute("name", name);
        buf.rightAngelBracket();

        buf.optElement("status", status);
        if (priority != Integer.MIN_VALUE) {
            buf.element("priority", Integer.toString(priority));
        }
        // A mode of available gives no show element, the same as a null mode.
        if (mode != null && mode != Mode.available) {
            buf.element("show", mode);
        }
        buf.append(getExtensionsXML());

        XMPPError error = getError();
        if (error != null) {
            buf.append(error.toXML());
        }
        buf.closeElement("presence");
        return buf;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // For example, type available, mode away and status "Lunch" give "available: away
        // (Lunch)".
        buf.append(type);
        if (mode != null) {
            buf.append(": ").append(mode);
        }
        if (getStatus() != null) {
            buf.append(" (").append(getStatus()).append(")");
        }
        return buf.toString();
    }

    public enum Type {
        available,
        unavailable,
        subscribe,
        subscribed,
        unsubscribe,
        unsubscribed,
        error
    }

    public enum Mode {
        chat,
        available,
        away,
        xa,
        dnd
    }
}
