/*
 * Holds the settings a connection reads while connecting and logging in. Both constructors end in
 * init, which checks the service name, keeps the proxy and takes the socket factory from it. Hosts
 * come either from addAlternativeHost, which switches the DNS SRV lookup off, or from
 * maybeResolveDns, which fills them from DNS while the lookup is still on. setLoginInfo stores
 * credentials that the getters give back later.
 */
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.security.auth.callback.CallbackHandler;

import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.dns.HostAddress;

/**
 * Smack 4.0 connection settings with the server's additions: alternative host and port pairs
 * tried in turn when the first cannot be reached, the stream version announced to the server, a
 * file the debugger logs to, and login info the app sets itself.
 */
public class ConnectionConfiguration implements Cloneable {

    private String serviceName;
    /**
     * Null until a host is added or DNS is resolved; hosts are tried in list order.
     */
    protected List<HostAddress> hostAddresses;

    private String keystorePath;
    private String keystoreType;
    private String pkcs11Library;
    private SSLContext customSSLContext;
    private HostnameVerifier hostnameVerifier;
    private RosterStore rosterStore;

    private boolean compressionEnabled = false;
    private CallbackHandler callbackHandler;
    /**
     * Default read from SmackConfiguration when the object is created.
     */
    private boolean debuggerEnabled = SmackConfiguration.DEBUG_ENABLED;
    private String debugLogPath;
    private boolean reconnectionAllowed = true;
    private SocketFactory socketFactory;

    private String username;
    private String password;
    private String resource;
    private boolean sendPresence = true;
    private boolean rosterLoadedAtLogin = true;
    private boolean legacySessionDisabled = false;
    private boolean useDnsSrvRr = true;
    private SecurityMode securityMode = SecurityMode.enabled;
    private String connectionVersion = "1.0";

    protected ProxyInfo proxy;

    /**
     * The hosts of the service are looked up in DNS.
     */
    public ConnectionConfiguration(String serviceName) {
        // DNS stays on, so maybeResolveDns supplies the hosts.
        init(serviceName, ProxyInfo.forDefaultProxy());
    }

    public ConnectionConfiguration(String host, int port, String serviceName) {
        // Runs before init; the host must not be empty, and the DNS lookup is switched off.
        addAlternativeHost(host, port);
        init(serviceName, ProxyInfo.forDefaultProxy());
    }

    protected void init(String serviceName, ProxyInfo proxy) {
        if (StringUtils.isEmpty(serviceName)) {
            throw new IllegalArgumentException("serviceName must not be the empty String");
        }
        this.serviceName = serviceName;
        this.proxy = proxy;

        // Keystore from the JVM system property, null when the property is not set.
        keystorePath = System.getProperty("javax.net.ssl.keyStore");
        keystoreType = "jks";
        pkcs11Library = "pkcs11.config";

        // Taken from the proxy info, so every socket of this configuration goes through that
        // proxy.
        socketFactory = proxy.getSocketFactory();
    }

    /**
     * Package-private, so only code in this package can change the name after construction.
     */
    void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Adds a host to try, in the order added, when the ones before it cannot be reached.
     */
    public void addAlternativeHost(String host, int port) {
        if (StringUtils.isEmpty(host)) {
            throw new IllegalArgumentException("host must not be the empty String");
        }
        if (hostAddresses == null) {
            hostAddresses = new ArrayList<HostAddress>();
        }
        hostAddresses.add(new HostAddress(host, port));
        // One added host turns the SRV lookup off for good, even after the DNS constructor.
        useDnsSrvRr = false;
    }

    /**
     * The version the stream header announces, "1.0" unless set.
     */
    public String getConnectionVersion() {
        return connectionVersion;
    }

    public void setConnectionVersion(String connectionVersion) {
        this.connectionVersion = connectionVersion;
    }

    public SecurityMode getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public String getPKCS11Library() {
        return pkcs11Library;
    }

    public SSLContext getCustomSSLContext() {
        return customSSLContext;
    }

    public HostnameVerifier getHostnameVerifier() {
        // The verifier set here comes first; otherwise SmackConfiguration's default is read on
        // each call.
        if (hostnameVerifier != null) {
            return hostnameVerifier;
        }
        return SmackConfiguration.getDefaultHostnameVerifier();
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public boolean isDebuggerEnabled() {
        return debuggerEnabled;
    }

    public void setDebuggerEnabled(boolean debuggerEnabled) {
        this.debuggerEnabled = debuggerEnabled;
    }

    /**
     * The folder of the file the debugger writes the traffic to, or null for Smack's own
     * debuggers.
     */
    public String getDebugLogPath() {
        return debugLogPath;
    }

    public void setDebugLogPath(String debugLogPath) {
        this.debugLogPath = debugLogPath;
    }

    public void setReconnectionAllowed(boolean isAllowed) {
        this.reconnectionAllowed = isAllowed;
    }

    public boolean isReconnectionAllowed() {
        return reconnectionAllowed;
    }

    public void setSendPresence(boolean sendPresence) {
        this.sendPresence = sendPresence;
    }

    public boolean isSendPresence() {
        return sendPresence;
    }

    public boolean isRosterLoadedAtLogin() {
        return rosterLoadedAtLogin;
    }

    public void setRosterLoadedAtLogin(boolean rosterLoadedAtLogin) {
        this.rosterLoadedAtLogin = rosterLoadedAtLogin;
    }

    public boolean isLegacySessionDisabled() {
        return legacySessionDisabled;
    }

    public CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public SocketFactory getSocketFactory() {
        return socketFactory;
    }

    public List<HostAddress> getHostAddresses() {
        // A read-only view, so callers cannot add hosts through it.
        return Collections.unmodifiableList(hostAddresses);
    }

    public RosterStore getRosterStore() {
        return rosterStore;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getResource() {
        return resource;
    }

    /**
     * Public here, so that the app can store the credentials a later login or reconnection uses.
     */
    public void setLoginInfo(String username, String password, String resource) {
        this.username = username;
        this.password = password;
        this.resource = resource;
    }

    void maybeResolveDns() throws Exception {
        if (!useDnsSrvRr) {
            return;
        }
        // Replaces the list with the resolved addresses rather than adding to it.
        hostAddresses = DNSUtil.resolveXMPPDomain(serviceName);
    }

    /**
     * The field default is enabled.
     */
    public static enum SecurityMode {
        required,
        enabled,
        disabled
    }
}
