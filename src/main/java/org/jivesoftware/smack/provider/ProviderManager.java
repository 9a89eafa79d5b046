/*
 * Keeps a static registry of the parsers for IQ child elements and for packet extensions, each
 * looked up by element name and namespace. Both maps are concurrent, so any thread can register or
 * look up a parser. addLoader copies whole lists from a loader without checking their types, while
 * addIQProvider and addExtensionProvider check what they are given. A later registration under the
 * same key replaces the earlier one.
 */
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.IQ;

/**
 * Smack 4.0 provider registry, with one change: Smack's own configuration is loaded before the
 * first provider is registered, so that its provider files cannot later replace the providers an
 * app registers (the app's jabber:x:event and jabber:x:delay parsers, for instance).
 */
public final class ProviderManager {

    /**
     * Each value is either a provider instance or a Class object; callers of the getters have to
     * tell which one they received.
     */
    private static final Map<String, Object> extensionProviders = new ConcurrentHashMap<String, Object>();
    private static final Map<String, Object> iqProviders = new ConcurrentHashMap<String, Object>();

    static {
        // Java runs this initializer once, the first time the class is used, so it finishes before
        // any of the static methods below can register a provider.
        SmackConfiguration.getVersion();
    }

    /**
     * Unlike the add methods, no type check is done here; a null list is skipped, and an entry
     * overwrites any provider already stored under its key.
     */
    public static void addLoader(ProviderLoader loader) {
        if (loader.getIQProviderInfo() != null) {
            for (IQProviderInfo info : loader.getIQProviderInfo()) {
                iqProviders.put(getProviderKey(info.getElementName(), info.getNamespace()), info.getProvider());
            }
        }
        if (loader.getExtensionProviderInfo() != null) {
            for (ExtensionProviderInfo info : loader.getExtensionProviderInfo()) {
                extensionProviders.put(getProviderKey(info.getElementName(), info.getNamespace()), info.getProvider());
            }
        }
    }

    /**
     * An IQProvider, or an IQ class filled in by introspection; null if none is registered.
     */
    public static Object getIQProvider(String elementName, String namespace) {
        return iqProviders.get(getProviderKey(elementName, namespace));
    }

    public static void addIQProvider(String elementName, String namespace, Object provider) {
        // A Class must be a subclass of IQ for IQs, while addExtensionProvider accepts any Class.
        if (!(provider instanceof IQProvider || (provider instanceof Class && IQ.class.isAssignableFrom((Class<?>) provider)))) {
            throw new IllegalArgumentException("Provider must be an IQProvider or a Class instance sublcassing IQ.");
        }
        iqProviders.put(getProviderKey(elementName, namespace), provider);
    }

    /**
     * A PacketExtensionProvider, or a class filled in by introspection; null if none is
     * registered.
     */
    public static Object getExtensionProvider(String elementName, String namespace) {
        return extensionProviders.get(getProviderKey(elementName, namespace));
    }

    public static void addExtensionProvider(String elementName, String namespace, Object provider) {
        if (!(provider instanceof PacketExtensionProvider || provider instanceof Class)) {
            throw new IllegalArgumentException("Provider must be a PacketExtensionProvider or a Class instance.");
        }
        extensionProviders.put(getProviderKey(elementName, namespace), provider);
    }

    private static String getProviderKey(String elementName, String namespace) {
        // For example, "query" and "jabber:iq:roster" give "query#jabber:iq:roster"; a null
        // namespace is concatenated as the text "null".
        return elementName + '#' + namespace;
    }
}
