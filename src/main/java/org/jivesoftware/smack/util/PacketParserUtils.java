/*
 * Turns XMPP stream XML, read through an XmlPullParser, into Smack objects: messages, presences,
 * the server's ack element, IQs, stanza and stream errors, SASL failures and feature lists. Each
 * top-level reader expects the parser on its element's start tag. It reads the attributes there,
 * then loops on next(), handing each child start tag to a child reader, and stops on its own end
 * tag. Every child reader must in turn leave the parser on its child's end tag, or that child's
 * inner tags would be seen as siblings. Unknown children go through ProviderManager, then to
 * DefaultPacketExtension or reflection, and parseContentDepth writes raw content back out as XML.
 */
package org.jivesoftware.smack.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Ack;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism.SASLFailure;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Smack 4.0 stanza parsing with the server's additions: the ttl and private attributes of a
 * message, the name attribute of a presence, and the top-level ack element.
 */
public class PacketParserUtils {
    /**
     * Receives the warnings for attribute and child values that are skipped instead of failing the
     * whole stanza.
     */
    private static final Logger LOGGER = Logger.getLogger(PacketParserUtils.class.getName());

    /**
     * Namespace processing is switched on so getNamespace() returns the resolved namespace URI
     * that every namespace comparison below depends on; the parser has no input yet and must be
     * given one before use.
     */
    public static XmlPullParser newXmppParser() throws XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        return parser;
    }

    /**
     * Reads a message stanza from its start tag to its end tag; an error child goes to parseError,
     * and an extension that fails to parse throws out of this method, unlike in parsePresence.
     */
    public static Message parseMessage(XmlPullParser parser) throws Exception {
        Message message = new Message();
        String id = parser.getAttributeValue("", "id");
        // A missing id becomes Packet.ID_NOT_AVAILABLE, so the packet id is never null.
        message.setPacketID(id == null ? Packet.ID_NOT_AVAILABLE : id);
        message.setTo(parser.getAttributeValue("", "to"));
        message.setFrom(parser.getAttributeValue("", "from"));
        message.setType(Message.Type.fromString(parser.getAttributeValue("", "type")));
        // A ttl that is not an integer, such as "10s", is logged and setTtl is never called for
        // it; the rest of the message is still read.
        String ttl = parser.getAttributeValue("", "ttl");
        if (ttl != null) {
            try {
                message.setTtl(Integer.parseInt(ttl));
            }
            catch (NumberFormatException e) {
                LOGGER.warning("Found invalid message ttl " + ttl);
            }
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
        // other value means not private.
        message.setPrivate(Boolean.parseBoolean(parser.getAttributeValue("", "private")));
        String language = getLanguageAttribute(parser);

        // The language of the stanza applies to its children that name none.
        String defaultLanguage;
        // A blank xml:lang such as "  " counts as absent: the message gets no language and its
        // children fall back to Packet.getDefaultLanguage().
        if (language != null && !"".equals(language.trim())) {
            message.setLanguage(language);
            defaultLanguage = language;
        }
        else {
            defaultLanguage = Packet.getDefaultLanguage();
        }

        boolean done = false;
        String thread = null;
        while (!done) {
            // Events other than start and end tags, such as whitespace text between children, fall
            // through and are skipped.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                String namespace = parser.getNamespace();
                if (elementName.equals("subject")) {
                    String xmlLang = getLanguageAttribute(parser);
                    if (xmlLang == null) {
                        xmlLang = defaultLanguage;
                    }
                    // parseElementText rejects child elements inside the subject and returns ""
                    // for an empty one.
                    String subject = parseElementText(parser);
                    // Only the first subject per language is kept: two subjects without xml:lang
                    // store the first under the default language and drop the second.
                    if (message.getSubject(xmlLang) == null) {
                        message.addSubject(xmlLang, subject);
                    }
                }
                else if (elementName.equals("body")) {
                    String xmlLang = getLanguageAttribute(parser);
                    if (xmlLang == null) {
                        xmlLang = defaultLanguage;
                    }
                    String body = parseElementText(parser);
                    // Same rule as for subject: a later body in a language already present is
                    // read, so the parser stays in step, and then dropped.
                    if (message.getBody(xmlLang) == null) {
                        message.addBody(xmlLang, body);
                    }
                }
                else if (elementName.equals("thread")) {
                    // A second thread element is not consumed here; its text and end tag pass
                    // through this loop and are ignored, since only the message end tag ends it.
                    if (thread == null) {
                        thread = parser.nextText();
                    }
                }
                else if (elementName.equals("error")) {
                    message.setError(parseError(parser));
                }
                else {
                    // Any other child, in any namespace, becomes an extension; a provider
                    // exception aborts the whole message.
                    message.addExtension(parsePacketExtension(elementName, namespace, parser));
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("message")) {
                    done = true;
                }
            }
        }

        // Set after the loop, so the first thread read wins and a message without one gets a null
        // thread.
        message.setThread(thread);
        return message;
    }

    /**
     * The text of the current element, which must hold no child elements.
     */
    public static String parseElementText(XmlPullParser parser) throws XmlPullParserException, IOException {
        // For a self-closing tag nothing is read and the parser stays on the start tag; the
        // END_TAG it still reports comes on the caller's next next().
        if (parser.isEmptyElementTag()) {
            return "";
        }
        int event = parser.next();
        if (event != XmlPullParser.TEXT) {
            // An open tag followed directly by its end tag also gives "", with the parser left on
            // that end tag.
            if (event == XmlPullParser.END_TAG) {
                return "";
            }
            throw new XmlPullParserException(
                            "Non-empty element tag not followed by text, while Mixed Content (XML 3.2.2) is disallowed");
        }
        // On success the parser is left on the element's end tag, ready for the caller's loop.
        String res = parser.getText();
        event = parser.next();
        if (event != XmlPullParser.END_TAG) {
            throw new XmlPullParserException(
                            "Non-empty element tag contains child-elements, while Mixed Content (XML 3.2.2) is disallowed");
        }
        return res;
    }

    /**
     * The current element with its children, as XML.
     */
    public static String parseElement(XmlPullParser parser, boolean fullNamespaces) throws XmlPullParserException, IOException {
        // Starts at the current start tag and uses its depth, so the element itself is written and
        // reading stops at its own end tag.
        return parseContentDepth(parser, parser.getDepth(), fullNamespaces);
    }

    /**
     * The children of the current element, as XML.
     */
    public static String parseContent(XmlPullParser parser) throws XmlPullParserException, IOException {
        // A self-closing element has no content and the parser is not moved.
        if (parser.isEmptyElementTag()) {
            return "";
        }
        // Steps past the current start tag; the depth of the event reached then is the depth at
        // which parseContentDepth stops.
        parser.next();
        return parseContentDepth(parser, parser.getDepth(), false);
    }

    public static String parseContentDepth(XmlPullParser parser, int depth) throws XmlPullParserException, IOException {
        return parseContentDepth(parser, depth, false);
    }

    /**
     * Reads events as XML until the end tag at the given depth. Without fullNamespaces, an xmlns
     * attribute is written only where the namespace is first declared.
     */
    public static String parseContentDepth(XmlPullParser parser, int depth, boolean fullNamespaces) throws XmlPullParserException, IOException {
        // Serialises from the parser's current event, which is written first, so callers position
        // the parser before calling.
        XmlStringBuilder xml = new XmlStringBuilder();
        int event = parser.getEventType();
        boolean isEmptyElement = false;
        // Name of the element that last wrote an xmlns attribute; while it is open, its
        // descendants inherit the namespace and get none written.
        String namespaceElement = null;
        while (true) {
            if (event == XmlPullParser.START_TAG) {
                xml.halfOpenElement(parser.getName());
                // Example: <a xmlns="x"><b/></a> writes xmlns only on a, while fullNamespaces
                // writes it on b as well. An element with no namespace writes none and leaves the
                // marker unset.
                if (namespaceElement == null || fullNamespaces) {
                    String namespace = parser.getNamespace();
                    if (StringUtils.isNotEmpty(namespace)) {
                        xml.attribute("xmlns", namespace);
                        namespaceElement = parser.getName();
                    }
                }
                // Every attribute is copied as the parser names it and with its value.
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    xml.attribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                // The parser reports an END_TAG even for <x/>, so the flag set here stops that
                // END_TAG from writing a second closing tag.
                if (parser.isEmptyElementTag()) {
                    xml.closeEmptyElement();
                    isEmptyElement = true;
                }
                else {
                    xml.rightAngelBracket();
                }
            }
            else if (event == XmlPullParser.END_TAG) {
                if (isEmptyElement) {
                    // The empty element was closed with its start tag.
                    isEmptyElement = false;
                }
                else {
                    xml.closeElement(parser.getName());
                }
                // The marker is cleared by name, not depth, so the next namespaced element after
                // it writes its xmlns again.
                if (namespaceElement != null && namespaceElement.equals(parser.getName())) {
                    namespaceElement = null;
                }
                // Stops after the end tag at or above the start depth, leaving the parser on that
                // END_TAG as the other readers do.
                if (parser.getDepth() <= depth) {
                    break;
                }
            }
            else if (event == XmlPullParser.TEXT) {
                xml.append(parser.getText());
            }
            event = parser.next();
        }
        return xml.toString();
    }

    /**
     * Reads a presence stanza; a failing extension is logged and skipped instead of dropping the
     * whole presence.
     */
    public static Presence parsePresence(XmlPullParser parser) throws Exception {
        // A missing or empty type means available; an unknown value such as "online" is logged and
        // the presence also stays available.
        Presence.Type type = Presence.Type.available;
        String typeString = parser.getAttributeValue("", "type");
        if (typeString != null && !typeString.equals("")) {
            try {
                type = Presence.Type.valueOf(typeString);
            }
            catch (IllegalArgumentException iae) {
                LOGGER.warning("Found invalid presence type " + typeString);
            }
        }
        Presence presence = new Presence(type);
        presence.setTo(parser.getAttributeValue("", "to"));
        presence.setFrom(parser.getAttributeValue("", "from"));
        String id = parser.getAttributeValue("", "id");
        presence.setPacketID(id == null ? Packet.ID_NOT_AVAILABLE : id);
        // The name attribute is copied as it stands, null when absent.
        presence.setName(parser.getAttributeValue("", "name"));

        String language = getLanguageAttribute(parser);
        if (language != null && !"".equals(language.trim())) {
            presence.setLanguage(language);
        }

        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                String namespace = parser.getNamespace();
                // A repeated status overwrites the earlier one, so the last one wins.
                if (elementName.equals("status")) {
                    presence.setStatus(parser.nextText());
                }
                else if (elementName.equals("priority")) {
                    try {
                        // nextText() has already moved to the end tag before the number is parsed,
                        // so either failure below leaves the parser in step.
                        int priority = Integer.parseInt(parser.nextText());
                        presence.setPriority(priority);
                    }
                    catch (NumberFormatException nfe) {
                        // Ignore the bad value.
                    }
                    catch (IllegalArgumentException iae) {
                        // Out of range: the lowest priority.
                        presence.setPriority(0);
                    }
                }
                else if (elementName.equals("show")) {
                    // Mode.valueOf needs the exact constant name, letter case included; other text
                    // is logged and the mode stays as constructed.
                    String modeText = parser.nextText();
                    try {
                        presence.setMode(Presence.Mode.valueOf(modeText));
                    }
                    catch (IllegalArgumentException iae) {
                        LOGGER.warning("Found invalid presence mode " + modeText);
                    }
                }
                else if (elementName.equals("error")) {
                    presence.setError(parseError(parser));
                }
                else {
                    try {
                        presence.addExtension(parsePacketExtension(elementName, namespace, parser));
                    }
                    catch (Exception e) {
                        LOGGER.warning("Failed to parse extension packet in Presence packet.");
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("presence")) {
                    done = true;
                }
            }
        }
        return presence;
    }

    /**
     * The server's ack element, with its error if the stanza was refused.
     */
    public static Ack parseAck(XmlPullParser parser) throws Exception {
        // Reads the ack element: id, addressing, jid and type come from attributes, an error child
        // from parseError, and any other child is passed over event by event.
        Ack ack = new Ack();
        String id = parser.getAttributeValue("", "id");
        ack.setPacketID(id == null ? Packet.ID_NOT_AVAILABLE : id);
        ack.setTo(parser.getAttributeValue("", "to"));
        ack.setFrom(parser.getAttributeValue("", "from"));
        ack.setJid(parser.getAttributeValue("", "jid"));
        ack.setAckType(Ack.AckType.fromString(parser.getAttributeValue("", "type")));

        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("error")) {
                    ack.setError(parseError(parser));
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                // Ends only on the end tag named Ack.ELEMENT, matched at any depth.
                if (parser.getName().equals(Ack.ELEMENT)) {
                    done = true;
                }
            }
        }
        return ack;
    }

    /**
     * An unknown get or set is answered with feature-not-implemented, and null is returned.
     */
    public static IQ parseIQ(XmlPullParser parser, XMPPConnection connection) throws Exception {
        // Attributes are read before the loop because next() leaves the iq start tag, after which
        // they can no longer be read.
        IQ iqPacket = null;
        XMPPError error = null;

        String id = parser.getAttributeValue("", "id");
        String to = parser.getAttributeValue("", "to");
        String from = parser.getAttributeValue("", "from");
        IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));

        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                String namespace = parser.getNamespace();
                // The roster, register and bind children are parsed here without asking
                // ProviderManager; other children go to the registered provider.
                if (elementName.equals("error")) {
                    error = parseError(parser);
                }
                else if (elementName.equals("query") && namespace.equals("jabber:iq:roster")) {
                    iqPacket = parseRoster(parser);
                }
                else if (elementName.equals("query") && namespace.equals("jabber:iq:register")) {
                    iqPacket = parseRegistration(parser);
                }
                else if (elementName.equals("bind") && namespace.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
                    iqPacket = parseResourceBinding(parser);
                }
                else {
                    // The provider is either an IQProvider instance or a Class filled by
                    // parseWithIntrospection; any other object leaves iqPacket null.
                    Object provider = ProviderManager.getIQProvider(elementName, namespace);
                    if (provider != null) {
                        if (provider instanceof IQProvider) {
                            iqPacket = ((IQProvider) provider).parseIQ(parser);
                        }
                        else if (provider instanceof Class) {
                            iqPacket = (IQ) parseWithIntrospection(elementName, (Class<?>) provider, parser);
                        }
                    }
                    else if (IQ.Type.RESULT == type) {
                        // Kept as text, so a collector waiting for this result still gets it.
                        iqPacket = new UnparsedResultIQ(parseContent(parser));
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("iq")) {
                    done = true;
                }
            }
        }

        // No child was parsed: a get or set is refused with an error reply, while a result or
        // error without a known child becomes an empty IQ that keeps its attributes and error.
        if (iqPacket == null) {
            if (IQ.Type.GET == type || IQ.Type.SET == type) {
                iqPacket = new IQ() {
                    @Override
                    public String getChildElementXML() {
                        return null;
                    }
                };
                // The reply reuses the id and swaps to and from, so it goes back to the sender: a
                // get from a@x to b@y with id 7 is answered by an error from b@y to a@x with id 7.
                iqPacket.setPacketID(id);
                iqPacket.setTo(from);
                iqPacket.setFrom(to);
                iqPacket.setType(IQ.Type.ERROR);
                iqPacket.setError(new XMPPError(XMPPError.Condition.feature_not_implemented));
                connection.sendPacket(iqPacket);
                // The sender has been answered, so null is returned instead of a packet and
                // callers must handle a null IQ.
                return null;
            }
            iqPacket = new IQ() {
                @Override
                public String getChildElementXML() {
                    return null;
                }
            };
        }

        // The outer attributes and the parsed error are set on whatever IQ the child reader built,
        // replacing any values it set itself.
        iqPacket.setPacketID(id);
        iqPacket.setTo(to);
        iqPacket.setFrom(from);
        iqPacket.setType(type);
        iqPacket.setError(error);
        return iqPacket;
    }

    /**
     * Reads a jabber:iq:roster query: each item gets jid, name, ask and subscription from its
     * start tag, then its groups, and is added at its end tag.
     */
    private static RosterPacket parseRoster(XmlPullParser parser) throws Exception {
        RosterPacket roster = new RosterPacket();
        boolean done = false;
        RosterPacket.Item item = null;
        // The ver attribute is read while the parser is still on the query start tag; it is null
        // when absent.
        roster.setVersion(parser.getAttributeValue("", "ver"));
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("item")) {
                    String jid = parser.getAttributeValue("", "jid");
                    String name = parser.getAttributeValue("", "name");
                    item = new RosterPacket.Item(jid, name);
                    String ask = parser.getAttributeValue("", "ask");
                    item.setItemStatus(RosterPacket.ItemStatus.fromString(ask));
                    String subscription = parser.getAttributeValue("", "subscription");
                    // A missing subscription means none; an unknown value makes valueOf throw
                    // IllegalArgumentException, which aborts the IQ parse.
                    item.setItemType(RosterPacket.ItemType.valueOf(subscription != null ? subscription : "none"));
                }
                else if (parser.getName().equals("group") && item != null) {
                    String groupName = parser.nextText();
                    if (groupName != null && groupName.trim().length() > 0) {
                        item.addGroupName(groupName);
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("item")) {
                    // The item is added only at its end tag, after all its group children are
                    // collected.
                    roster.addRosterItem(item);
                }
                if (parser.getName().equals("query")) {
                    done = true;
                }
            }
        }
        return roster;
    }

    /**
     * Each child in the register namespace becomes a name to text field, except instructions,
     * which goes to setInstructions; children in other namespaces become extensions.
     */
    private static Registration parseRegistration(XmlPullParser parser) throws Exception {
        Registration registration = new Registration();
        // Created on the first register child only, so a query without any keeps it null and
        // setAttributes receives null.
        Map<String, String> fields = null;
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getNamespace().equals("jabber:iq:register")) {
                    String name = parser.getName();
                    String value = "";
                    if (fields == null) {
                        fields = new HashMap<String, String>();
                    }
                    // One next() looks for text: <username/> or <username></username> stores "",
                    // and the end tag then reached is ignored by the loop.
                    if (parser.next() == XmlPullParser.TEXT) {
                        value = parser.getText();
                    }
                    if (!name.equals("instructions")) {
                        fields.put(name, value);
                    }
                    else {
                        registration.setInstructions(value);
                    }
                }
                else {
                    registration.addExtension(parsePacketExtension(parser.getName(), parser.getNamespace(), parser));
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("query")) {
                    done = true;
                }
            }
        }
        registration.setAttributes(fields);
        return registration;
    }

    /**
     * Reads the resource and jid text children of a bind element until its end tag; any other
     * child is passed over.
     */
    private static Bind parseResourceBinding(XmlPullParser parser) throws IOException, XmlPullParserException {
        Bind bind = new Bind();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("resource")) {
                    bind.setResource(parser.nextText());
                }
                else if (parser.getName().equals("jid")) {
                    bind.setJid(parser.nextText());
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("bind")) {
                    done = true;
                }
            }
        }
        return bind;
    }

    public static Collection<String> parseMechanisms(XmlPullParser parser) throws Exception {
        return parseTextList(parser, "mechanism", "mechanisms");
    }

    public static Collection<String> parseCompressionMethods(XmlPullParser parser) throws IOException, XmlPullParserException {
        return parseTextList(parser, "method", "compression");
    }

    /**
     * Collects the text of every itemName child in order, duplicates included, until the end tag
     * named listName; other children are passed over.
     */
    private static List<String> parseTextList(XmlPullParser parser, String itemName, String listName) throws IOException, XmlPullParserException {
        List<String> items = new ArrayList<String>();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals(itemName)) {
                    items.add(parser.nextText());
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(listName)) {
                    done = true;
                }
            }
        }
        return items;
    }

    /**
     * The condition is the name of the last start tag inside failure, such as not-authorized in
     * <failure><not-authorized/></failure>; with no child it is null.
     */
    public static SASLFailure parseSASLFailure(XmlPullParser parser) throws Exception {
        String condition = null;
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (!parser.getName().equals("failure")) {
                    condition = parser.getName();
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("failure")) {
                    done = true;
                }
            }
        }
        return new SASLFailure(condition);
    }

    public static StreamError parseStreamError(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The error element's own depth is kept so the loop ends on its end tag and not on the end
        // tags of its children.
        final int depth = parser.getDepth();
        boolean done = false;
        String code = null;
        String text = null;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String namespace = parser.getNamespace();
                if (StreamError.NAMESPACE.equals(namespace)) {
                    String name = parser.getName();
                    // Only children in the stream-error namespace count: a non-empty text element
                    // supplies the text, and every other name there is taken as the condition
                    // code.
                    if (name.equals("text") && !parser.isEmptyElementTag()) {
                        // Steps onto the text without consuming its end tag, which the loop then
                        // passes over because it is deeper than the error element.
                        parser.next();
                        text = parser.getText();
                    }
                    else {
                        code = name;
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG && depth == parser.getDepth()) {
                done = true;
            }
        }
        return new StreamError(code, text);
    }

    /**
     * Reads an error element: the type attribute, a text child, a condition from the stanza-errors
     * namespace, and children of other namespaces as extensions.
     */
    public static XMPPError parseError(XmlPullParser parser) throws Exception {
        final String errorNamespace = "urn:ietf:params:xml:ns:xmpp-stanzas";
        String type = null;
        String message = null;
        String condition = null;
        List<PacketExtension> extensions = new ArrayList<PacketExtension>();

        // The loop only checks that a type attribute exists; its value is then read by name.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("type")) {
                type = parser.getAttributeValue("", "type");
            }
        }
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // A text child is matched by name alone, whatever its namespace.
                if (parser.getName().equals("text")) {
                    message = parser.nextText();
                }
                else {
                    String elementName = parser.getName();
                    String namespace = parser.getNamespace();
                    if (errorNamespace.equals(namespace)) {
                        condition = elementName;
                    }
                    else {
                        extensions.add(parsePacketExtension(elementName, namespace, parser));
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("error")) {
                    done = true;
                }
            }
        }
        // A missing type means CANCEL, and an unknown one such as "weird" is logged as SEVERE and
        // also stays CANCEL; upper-casing with Locale.US turns "modify" into MODIFY the same way
        // in every default locale.
        XMPPError.Type errorType = XMPPError.Type.CANCEL;
        try {
            if (type != null) {
                errorType = XMPPError.Type.valueOf(type.toUpperCase(Locale.US));
            }
        }
        catch (IllegalArgumentException iae) {
            LOGGER.log(Level.SEVERE, "Could not find error type for " + type.toUpperCase(Locale.US), iae);
        }
        return new XMPPError(errorType, condition, message, extensions);
    }

    /**
     * Parsed by the provider registered for the element, or else kept as name and value pairs.
     */
    public static PacketExtension parsePacketExtension(String elementName, String namespace, XmlPullParser parser) throws Exception {
        // A provider that is neither a PacketExtensionProvider nor a Class falls through to the
        // generic extension below.
        Object provider = ProviderManager.getExtensionProvider(elementName, namespace);
        if (provider != null) {
            if (provider instanceof PacketExtensionProvider) {
                return ((PacketExtensionProvider) provider).parseExtension(parser);
            }
            else if (provider instanceof Class) {
                return (PacketExtension) parseWithIntrospection(elementName, (Class<?>) provider, parser);
            }
        }
        // The generic extension flattens child elements into name to text pairs: <x
        // xmlns="n"><a>1</a><b/></x> gives a = 1 and b = "", and deeper descendants are flattened
        // by their own names too.
        DefaultPacketExtension extension = new DefaultPacketExtension(elementName, namespace);
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (parser.isEmptyElementTag()) {
                    extension.setValue(name, "");
                }
                else {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        extension.setValue(name, parser.getText());
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                // Ends at the first end tag with the extension's name, found at any depth.
                if (parser.getName().equals(elementName)) {
                    done = true;
                }
            }
        }
        return extension;
    }

    /**
     * With namespace processing on, xml:lang is reported as local name lang with prefix xml, and
     * without it as the raw name xml:lang, so both forms are checked; null when neither appears.
     */
    private static String getLanguageAttribute(XmlPullParser parser) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            if ("xml:lang".equals(attributeName) || ("lang".equals(attributeName) && "xml".equals(parser.getAttributePrefix(i)))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * Builds an instance of the class and sets each child element's text through its setter.
     */
    public static Object parseWithIntrospection(String elementName, Class<?> objectClass, XmlPullParser parser) throws Exception {
        boolean done = false;
        // newInstance needs a no-argument constructor that it can reach; any exception is thrown
        // to the caller.
        Object object = objectClass.newInstance();
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Each child must hold text only; nextText() fails on a nested element and leaves
                // the parser on the child's end tag.
                String stringValue = parser.nextText();
                // The element name becomes a property name with its first letter upper-cased:
                // <count>3</count> calls getCount() for the type and then setCount with 3 decoded
                // to it; a missing getter or setter throws NoSuchMethodException.
                String property = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                Class<?> propertyType = object.getClass().getMethod("get" + property).getReturnType();
                Object value = decode(propertyType, stringValue);
                object.getClass().getMethod("set" + property, propertyType).invoke(object, value);
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(elementName)) {
                    done = true;
                }
            }
        }
        return object;
    }

    private static Object decode(Class<?> type, String value) throws Exception {
        // The decoding is chosen by the type's runtime name: String, the primitives boolean, int,
        // long, float and double, or Class through Class.forName.
        String name = type.getName();
        if (name.equals("java.lang.String")) {
            return value;
        }
        if (name.equals("boolean")) {
            return Boolean.valueOf(value);
        }
        if (name.equals("int")) {
            // Text that is no number, such as "abc", throws NumberFormatException out of the
            // parse.
            return Integer.valueOf(value);
        }
        if (name.equals("long")) {
            return Long.valueOf(value);
        }
        if (name.equals("float")) {
            return Float.valueOf(value);
        }
        if (name.equals("double")) {
            return Double.valueOf(value);
        }
        if (name.equals("java.lang.Class")) {
            return Class.forName(value);
        }
        // Any other property type decodes to null, which is what the setter then receives.
        return null;
    }

    /**
     * A result whose child element no provider parses, kept as XML.
     */
    public static class UnparsedResultIQ extends IQ {
        /**
         * Holds the raw child XML built by parseContent, returned unchanged as this IQ's child
         * element.
         */
        private final String str;

        public UnparsedResultIQ(String content) {
            this.str = content;
        }

        @Override
        public String getChildElementXML() {
            return str;
        }
    }
}
