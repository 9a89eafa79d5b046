/*
 * Holds a message stanza's fields and writes them as XML. Subjects and bodies are kept in sets of
 * per-language entries, and every lookup, add and remove first maps its language through
 * determineLanguage. So null or empty means the message's own language, or, if that is unset, the
 * packet default. toXML writes the default-language subject and body without xml:lang and the
 * others with it, and adds the ttl and private attributes only when they are set. equals and
 * hashCode cover the content fields but not the timestamp.
 */
package org.jivesoftware.smack.packet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Smack 4.0 message packet with the server's additions: the types group, webrtc and vbroadcast, a
 * time to live in seconds and a private flag (the ttl and private attributes of the message
 * element), and the local time the packet was created or received.
 */
public class Message extends Packet {

    /**
     * Starts as normal, which toXML leaves out. The constructor that takes a type ignores null,
     * while setType rejects it.
     */
    private Type type = Type.normal;
    private String thread = null;
    private String language;
    /**
     * Written only when positive; 0 and negative values leave the attribute off.
     */
    private int ttl;
    private boolean isPrivate;
    /**
     * The copy constructor keeps the source's timestamp instead of taking a new one.
     */
    private long timestamp = System.currentTimeMillis();

    /**
     * Entries are equal by language and text together. Adding the same pair twice keeps one entry,
     * but two texts in one language are both kept, and which one a lookup returns then depends on
     * the set's iteration order.
     */
    private final Set<Subject> subjects = new HashSet<Subject>();
    private final Set<Body> bodies = new HashSet<Body>();

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        if (type != null) {
            this.type = type;
        }
    }

    /**
     * A copy carrying the same id, addresses, extensions, contents and timestamp.
     */
    public Message(Message other) {
        super(other);
        type = other.type;
        thread = other.thread;
        language = other.language;
        ttl = other.ttl;
        isPrivate = other.isPrivate;
        timestamp = other.timestamp;
        // Subject and Body have only final fields, so the copy and the source can share entries
        // without affecting each other.
        subjects.addAll(other.subjects);
        bodies.addAll(other.bodies);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null.");
        }
        this.type = type;
    }

    /**
     * Seconds the message lives once read; 0 for no limit.
     */
    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    /**
     * Milliseconds since the epoch at which this packet was built here, that is sent or received.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getSubject() {
        return getSubject(null);
    }

    public String getSubject(String language) {
        Subject subject = getMessageSubject(language);
        return subject == null ? null : subject.subject;
    }

    private Subject getMessageSubject(String language) {
        language = determineLanguage(language);
        for (Subject subject : subjects) {
            if (language.equals(subject.language)) {
                return subject;
            }
        }
        return null;
    }

    public Collection<Subject> getSubjects() {
        return Collections.unmodifiableCollection(subjects);
    }

    public void setSubject(String subject) {
        if (subject == null) {
            // Null removes instead of setting. The empty string passes through determineLanguage
            // to the default language, so only that language's subject is removed.
            removeSubject("");
            return;
        }
        addSubject(null, subject);
    }

    public Subject addSubject(String language, String subject) {
        language = determineLanguage(language);
        // addSubject with null text throws NullPointerException from Subject's constructor.
        Subject messageSubject = new Subject(language, subject);
        subjects.add(messageSubject);
        return messageSubject;
    }

    public boolean removeSubject(String language) {
        language = determineLanguage(language);
        for (Subject subject : subjects) {
            if (language.equals(subject.language)) {
                // Returns right after the remove, so the set is not iterated again once it has
                // changed, and only the first entry found for the language is removed.
                return subjects.remove(subject);
            }
        }
        return false;
    }

    public String getBody() {
        return getBody(null);
    }

    public String getBody(String language) {
        Body body = getMessageBody(language);
        return body == null ? null : body.message;
    }

    private Body getMessageBody(String language) {
        language = determineLanguage(language);
        for (Body body : bodies) {
            if (language.equals(body.language)) {
                return body;
            }
        }
        return null;
    }

    public Collection<Body> getBodies() {
        return Collections.unmodifiableCollection(bodies);
    }

    public void setBody(String body) {
        if (body == null) {
            // As in setSubject, null removes the default-language body.
            removeBody("");
            return;
        }
        addBody(null, body);
    }

    public Body addBody(String language, String body) {
        language = determineLanguage(language);
        Body messageBody = new Body(language, body);
        bodies.add(messageBody);
        return messageBody;
    }

    public boolean removeBody(String language) {
        language = determineLanguage(language);
        for (Body body : bodies) {
            if (language.equals(body.language)) {
                return bodies.remove(body);
            }
        }
        return false;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    private String determineLanguage(String language) {
        // An empty language means the default one, as does none at all.
        language = "".equals(language) ? null : language;
        // With this.language set to "de", null and "" give "de" while "en" stays "en". With no
        // message language, null and "" give getDefaultLanguage().
        if (language == null && this.language != null) {
            return this.language;
        }
        if (language == null) {
            return getDefaultLanguage();
        }
        return language;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.halfOpenElement("message");
        buf.xmlnsAttribute(getXmlns());
        buf.xmllangAttribute(getLanguage());
        addCommonAttributes(buf);
        // The default type, normal, is left off. Other types are written with the constant's name,
        // for example type="webrtc".
        if (type != Type.normal) {
            buf.attribute("type", type);
        }
        // For example, ttl 30 writes ttl="30", while 0 or a negative value writes nothing.
        if (ttl > 0) {
            buf.attribute("ttl", Integer.toString(ttl));
        }
        if (isPrivate) {
            buf.attribute("private", "true");
        }
        buf.rightAngelBracket();

        // The subject and body of the default language are written without xml:lang.
        Subject defaultSubject = getMessageSubject(null);
        if (defaultSubject != null) {
            buf.element("subject", defaultSubject.subject);
        }
        for (Subject subject : getSubjects()) {
            // Skips the entry already written as the default. Equality is by language and text, so
            // the matching entry in the set is that same default.
            if (subject.equals(defaultSubject)) {
                continue;
            }
            buf.halfOpenElement("subject").xmllangAttribute(subject.language).rightAngelBracket();
            buf.escape(subject.subject);
            buf.closeElement("subject");
        }
        Body defaultBody = getMessageBody(null);
        if (defaultBody != null) {
            buf.element("body", defaultBody.message);
        }
        for (Body body : getBodies()) {
            if (body.equals(defaultBody)) {
                continue;
            }
            buf.halfOpenElement("body").xmllangAttribute(body.getLanguage()).rightAngelBracket();
            buf.escape(body.getMessage());
            buf.closeElement("body");
        }
        buf.optElement("thread", thread);
        // An error child is written only for type error; an error set on a message of any other
        // type is left out.
        if (type == Type.error) {
            XMPPError error = getError();
            if (error != null) {
                buf.append(error.toXML());
            }
        }
        // Extensions come last, after the thread and the error.
        buf.append(getExtensionsXML());
        buf.closeElement("message");
        return buf;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Message message = (Message) o;
        if (!super.equals(message)) {
            return false;
        }
        // Comparing size plus containsAll treats the sets as sets, so order is ignored.
        if (bodies.size() != message.bodies.size() || !bodies.containsAll(message.bodies)) {
            return false;
        }
        if (language != null ? !language.equals(message.language) : message.language != null) {
            return false;
        }
        if (subjects.size() != message.subjects.size() || !subjects.containsAll(message.subjects)) {
            return false;
        }
        if (thread != null ? !thread.equals(message.thread) : message.thread != null) {
            return false;
        }
        // The timestamp is not compared, so a copy, or a message with the same content built at
        // another moment, is equal.
        return type == message.type && ttl == message.ttl && isPrivate == message.isPrivate;
    }

    @Override
    public int hashCode() {
        // Uses the fields equals compares, apart from the base packet's, so equal messages hash
        // alike.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + subjects.hashCode();
        result = 31 * result + (thread != null ? thread.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + bodies.hashCode();
        result = 31 * result + ttl;
        result = 31 * result + (isPrivate ? 1 : 0);
        return result;
    }

    public static class Subject {

        private final String subject;
        private final String language;

        private Subject(String language, String subject) {
            // If determineLanguage gives null, with no message language and a null default, adding
            // throws here.
            if (language == null) {
                throw new NullPointerException("Language cannot be null.");
            }
            if (subject == null) {
                throw new NullPointerException("Subject cannot be null.");
            }
            this.language = language;
            this.subject = subject;
        }

        @Override
        public int hashCode() {
            return 31 * language.hashCode() + subject.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Subject other = (Subject) obj;
            return language.equals(other.language) && subject.equals(other.subject);
        }
    }

    public static class Body {

        private final String message;
        private final String language;

        private Body(String language, String message) {
            if (language == null) {
                throw new NullPointerException("Language cannot be null.");
            }
            if (message == null) {
                throw new NullPointerException("Message cannot be null.");
            }
            this.language = language;
            this.message = message;
        }

        public String getLanguage() {
            return language;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public int hashCode() {
            return 31 * language.hashCode() + message.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Body other = (Body) obj;
            return language.equals(other.language) && message.equals(other.message);
        }
    }

    /**
     * The standard types, plus group (room notices from the server), webrtc (call signalling)
     * and vbroadcast (live broadcast signalling).
     */
    public enum Type {
        normal,
        chat,
        groupchat,
        headline,
        error,
        group,
        webrtc,
        vbroadcast;

        /**
         * Unknown or missing types read as normal.
         */
        public static Type fromString(String name) {
            // valueOf is case-sensitive and throws on null: "chat" gives chat, while "Chat", "" or
            // null fall back to normal.
            try {
                return Type.valueOf(name);
            }
            catch (Exception e) {
                return normal;
            }
        }
    }
}
