/*
 * Base for an XMPP connection that subclasses drive. connect resets the per-stream flags and calls
 * connectInternal; the subclass's reading side then reports stream features through the
 * serverRequires/serverSupports methods, and bindResourceAndEstablishSession waits on those
 * reports before binding. Outgoing packets pass through sendPacket, which runs interceptors, hands
 * the packet to sendPacketInternal and then tells the sending listeners. Incoming packets enter
 * processPacket, which feeds collectors on the caller's thread and queues receive listeners on a
 * one-thread executor that schedule also uses. The listener, collector and interceptor holders are
 * concurrent collections because the reading thread, the executor and callers touch them at the
 * same time.
 */
package org.jivesoftware.smack;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.sasl.SaslException;

import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.SmackException.ResourceBindingNotOfferedException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.compression.XMPPInputOutputStream;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.filter.IQReplyFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Session;

import de.nortaria.smack.LogDebugger;

/**
 * Smack 4.0 connection base with the server's additions: a collector for the reply to any packet
 * (the server answers messages and presences with an Ack), and a debugger that logs to a file when
 * the configuration names a log path.
 */
public abstract class XMPPConnection {
    private static final Logger LOGGER = Logger.getLogger(XMPPConnection.class.getName());

    /**
     * Shared by all connections. Each instance takes the next value when it is built, so the first
     * connection gets 0 and the second gets 1.
     */
    private static final AtomicInteger connectionCounter = new AtomicInteger(0);

    /**
     * Static, so a listener added here is seen for every connection the process creates. The
     * copy-on-write set ignores a second add of an equal listener and lets readers iterate while
     * others add.
     */
    private final static Set<ConnectionCreationListener> connectionEstablishedListeners = new CopyOnWriteArraySet<ConnectionCreationListener>();

    static {
        // Loads Smack's configuration and startup classes before the first connection exists.
        SmackConfiguration.getVersion();
    }

    /**
     * Copy-on-write, so the call* loops can run while a listener adds or removes itself. Each loop
     * sees the list as it was when the loop began.
     */
    protected final Collection<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();

    /**
     * createPacketCollector adds to this queue while processPacket iterates it on the reading
     * thread. The concurrent queue allows both without locking, and a collector added mid-loop may
     * or may not see the current packet.
     */
    protected final Collection<PacketCollector> collectors = new ConcurrentLinkedQueue<PacketCollector>();

    /**
     * Keyed by the listener itself, so adding the same listener again replaces its filter instead
     * of registering it twice.
     */
    protected final Map<PacketListener, ListenerWrapper> recvListeners = new ConcurrentHashMap<PacketListener, ListenerWrapper>();

    protected final Map<PacketListener, ListenerWrapper> sendListeners = new ConcurrentHashMap<PacketListener, ListenerWrapper>();

    /**
     * Interceptors run before the packet is written, so they can change it. As with the listener
     * maps, there is one entry per interceptor.
     */
    protected final Map<PacketInterceptor, InterceptorWrapper> interceptors = new ConcurrentHashMap<PacketInterceptor, InterceptorWrapper>();

    /**
     * Milliseconds, read once from SmackConfiguration when the connection is built. It bounds the
     * wait for the binding feature in bindResourceAndEstablishSession.
     */
    private long packetReplyTimeout = SmackConfiguration.getDefaultPacketReplyTimeout();

    /**
     * Null until initDebugger runs with debugging enabled. Once set, later initDebugger calls wrap
     * the new streams instead of building another debugger.
     */
    protected SmackDebugger debugger = null;

    protected Reader reader;

    protected Writer writer;

    protected SASLAuthentication saslAuthentication = new SASLAuthentication(this);

    /**
     * This connection's own number from connectionCounter. It is returned by getConnectionCounter
     * and appears in the executor's thread names.
     */
    protected final int connectionCounterValue = connectionCounter.getAndIncrement();

    protected final ConnectionConfiguration config;

    private String serviceCapsNode;

    private boolean rosterVersioningSupported = false;

    protected XMPPInputOutputStream compressionHandler;

    /**
     * One core thread: queued listener notifications run one at a time in the order processPacket
     * submitted them, and scheduled commands share that thread. A listener that blocks delays
     * every later packet and timer.
     */
    private final ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
                    new SmackExecutorThreadFactory(connectionCounterValue));

    // Never set: kept for the callers of getHost and getPort, as in Smack 4.0.
    private String host;
    private int port;

    /**
     * The AtomicBoolean also serves as the monitor. serverRequiresBinding sets and notifies under
     * its lock, and bindResourceAndEstablishSession checks and waits under the same lock, so the
     * notify cannot slip in between the check and the wait.
     */
    private AtomicBoolean bindingRequired = new AtomicBoolean(false);

    /**
     * Set by serverSupportsSession when the features offer a session, and cleared by connect.
     */
    private boolean sessionSupported;

    /**
     * Recorded through setConnectionException, so throwConnectionExceptionOrNoResponse can report
     * the real I/O cause instead of a bare timeout. Cleared by connect.
     */
    private IOException connectionException;

    protected boolean authenticated = false;

    protected boolean wasAuthenticated = false;

    protected XMPPConnection(ConnectionConfiguration configuration) {
        config = configuration;
    }

    protected ConnectionConfiguration getConfiguration() {
        return config;
    }

    public String getServiceName() {
        return config.getServiceName();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public abstract String getUser();

    public abstract boolean isConnected();

    public abstract boolean isAuthenticated();

    public abstract boolean isAnonymous();

    protected abstract void sendPacketInternal(Packet packet) throws NotConnectedException;

    public void connect() throws SmackException, IOException, XMPPException {
        // The resets come before connectInternal because the subclass's reading side can call
        // serverRequiresBinding, serverSupportsSession and setConnectionException as soon as the
        // stream opens; resetting afterwards would erase those reports. Without the resets, a
        // reconnect would start with the previous stream's flags.
        saslAuthentication.init();
        bindingRequired.set(false);
        sessionSupported = false;
        connectionException = null;
        connectInternal();
    }

    protected abstract void connectInternal() throws SmackException, IOException, XMPPException;

    public abstract void login(String username, String password, String resource) throws XMPPException, SmackException, SaslException, IOException;

    protected void serverRequiresBinding() {
        synchronized (bindingRequired) {
            bindingRequired.set(true);
            // The flag is set first, so a thread woken in bindResourceAndEstablishSession sees
            // true when it rechecks.
            bindingRequired.notify();
        }
    }

    protected void serverSupportsSession() {
        sessionSupported = true;
    }

    protected String bindResourceAndEstablishSession(String resource) throws XMPPErrorException,
                    ResourceBindingNotOfferedException, NoResponseException, NotConnectedException {
        synchronized (bindingRequired) {
            // The stream features may still be on their way.
            if (!bindingRequired.get()) {
                try {
                    // wait releases the lock while parked. With a timeout of 5000 ms the caller
                    // gives up after about 5 s if no notify comes; a timeout of 0 waits without
                    // limit, as Object.wait defines.
                    bindingRequired.wait(getPacketReplyTimeout());
                }
                catch (InterruptedException e) {
                    // Checked below.
                }
                // Still false after the wait, whether it ended by timeout or by interruption, so
                // the server did not offer binding in time.
                if (!bindingRequired.get()) {
                    throw new ResourceBindingNotOfferedException();
                }
            }
        }

        Bind bindResource = new Bind();
        bindResource.setResource(resource);
        // The collector is registered before the Bind goes out. The reply is cast to Bind, and its
        // JID is the full address the server bound for this resource.
        Bind response = (Bind) createPacketCollectorAndSend(bindResource).nextResultOrThrow();
        String userJID = response.getJid();

        // The legacy session request is sent only when the stream features offered it and the
        // configuration has not disabled it. Its reply is awaited so that a failure throws, and
        // its content is dropped.
        if (sessionSupported && !getConfiguration().isLegacySessionDisabled()) {
            Session session = new Session();
            createPacketCollectorAndSend(session).nextResultOrThrow();
        }
        return userJID;
    }

    protected void setConnectionException(IOException e) {
        connectionException = e;
    }

    protected void throwConnectionExceptionOrNoResponse() throws IOException, NoResponseException {
        // Always throws. It throws the I/O failure the reading side recorded if there is one,
        // otherwise NoResponseException, so a caller that timed out learns whether the stream
        // broke.
        if (connectionException != null) {
            throw connectionException;
        }
        throw new NoResponseException();
    }

    protected Reader getReader() {
        return reader;
    }

    protected Writer getWriter() {
        return writer;
    }

    protected void setServiceName(String serviceName) {
        config.setServiceName(serviceName);
    }

    protected void setLoginInfo(String username, String password, String resource) {
        config.setLoginInfo(username, password, resource);
    }

    protected void serverSupportsAccountCreation() {
        AccountManager.getInstance(this).setSupportsAccountCreation(true);
    }

    protected void maybeResolveDns() throws Exception {
        config.maybeResolveDns();
    }

    /**
     * The from address is left out: the server stamps the sender's full JID.
     */
    public void sendPacket(Packet packet) throws NotConnectedException {
        // Checked in this order, so a closed connection throws NotConnectedException even for a
        // null packet.
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        if (packet == null) {
            throw new NullPointerException("Packet is null.");
        }
        // The caller's own packet object is changed, and interceptors already see the from address
        // cleared.
        packet.setFrom(null);
        // Interceptors run before sendPacketInternal, so their changes go out on the wire. Sending
        // listeners run after it, so they only see packets the subclass wrote without throwing.
        firePacketInterceptors(packet);
        sendPacketInternal(packet);
        firePacketSendingListeners(packet);
    }

    protected SASLAuthentication getSASLAuthentication() {
        return saslAuthentication;
    }

    public void disconnect() throws NotConnectedException {
        // Passes on a fresh unavailable presence, so the server learns that the user went offline
        // before the stream closes.
        disconnect(new Presence(Presence.Type.unavailable));
    }

    public synchronized void disconnect(Presence unavailablePresence) throws NotConnectedException {
        // On a connection that is not connected nothing happens: no presence is sent, there is no
        // shutdown and no closed callbacks run.
        if (!isConnected()) {
            return;
        }
        // The presence goes first, while the stream is still open. Closed listeners hear of the
        // close only after shutdown returns.
        sendPacket(unavailablePresence);
        shutdown();
        callConnectionClosedListener();
    }

    protected abstract void shutdown();

    public static void addConnectionCreationListener(ConnectionCreationListener connectionCreationListener) {
        connectionEstablishedListeners.add(connectionCreationListener);
    }

    protected static Collection<ConnectionCreationListener> getConnectionCreationListeners() {
        // A read-only view over the live set. Callers see later additions but cannot add or remove
        // through it.
        return Collections.unmodifiableCollection(connectionEstablishedListeners);
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener == null) {
            return;
        }
        // A listener that is already present is not added twice, and null is ignored rather than
        // rejected.
        if (!connectionListeners.contains(connectionListener)) {
            connectionListeners.add(connectionListener);
        }
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    protected Collection<ConnectionListener> getConnectionListeners() {
        return connectionListeners;
    }

    public PacketCollector createPacketCollectorAndSend(IQ packet) throws NotConnectedException {
        // The collector exists before sendPacket runs, so a reply that arrives while sendPacket is
        // still returning is still caught.
        PacketFilter packetFilter = new IQReplyFilter(packet, this);
        PacketCollector packetCollector = createPacketCollector(packetFilter);
        sendPacket(packet);
        return packetCollector;
    }

    /**
     * Sends the packet with a collector, made first, for the reply the filter takes, such as the
     * server's Ack for a message or presence.
     */
    public PacketCollector createPacketCollectorAndSend(Packet packet, PacketFilter replyFilter) throws NotConnectedException {
        // Same order as the IQ variant. The collector stays in collectors, and keeps being fed
        // every packet the filter accepts, until removePacketCollector runs.
        PacketCollector packetCollector = createPacketCollector(replyFilter);
        sendPacket(packet);
        return packetCollector;
    }

    public PacketCollector createPacketCollector(PacketFilter packetFilter) {
        // Registered at once; the collector receives packets from the next processPacket call on.
        PacketCollector collector = new PacketCollector(this, packetFilter);
        collectors.add(collector);
        return collector;
    }

    protected void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }

    protected Collection<PacketCollector> getPacketCollectors() {
        return collectors;
    }

    public void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
        if (packetListener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        ListenerWrapper wrapper = new ListenerWrapper(packetListener, packetFilter);
        recvListeners.put(packetListener, wrapper);
    }

    public void removePacketListener(PacketListener packetListener) {
        recvListeners.remove(packetListener);
    }

    public void addPacketSendingListener(PacketListener packetListener, PacketFilter packetFilter) {
        if (packetListener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        ListenerWrapper wrapper = new ListenerWrapper(packetListener, packetFilter);
        sendListeners.put(packetListener, wrapper);
    }

    private void firePacketSendingListeners(Packet packet) {
        // Runs after the packet has been written. A NotConnectedException from one listener stops
        // the remaining ones; any other exception reaches the caller of sendPacket even though the
        // packet already went out.
        for (ListenerWrapper listenerWrapper : sendListeners.values()) {
            try {
                listenerWrapper.notifyListener(packet);
            }
            catch (NotConnectedException e) {
                LOGGER.log(Level.WARNING, "Got not connected exception, aborting");
                break;
            }
        }
    }

    public void addPacketInterceptor(PacketInterceptor packetInterceptor, PacketFilter packetFilter) {
        if (packetInterceptor == null) {
            throw new NullPointerException("Packet interceptor is null.");
        }
        interceptors.put(packetInterceptor, new InterceptorWrapper(packetInterceptor, packetFilter));
    }

    private void firePacketInterceptors(Packet packet) {
        if (packet != null) {
            for (InterceptorWrapper interceptorWrapper : interceptors.values()) {
                interceptorWrapper.notifyListener(packet);
            }
        }
    }

    /**
     * With a debug log path set in the configuration, the traffic goes to that file; otherwise
     * the debugger class is looked up as Smack does.
     */
    protected void initDebugger() {
        // Must run after the subclass has opened its reader and writer, since the debugger wraps
        // them.
        if (reader == null || writer == null) {
            throw new NullPointerException("Reader or writer isn't initialized.");
        }
        if (!config.isDebuggerEnabled()) {
            return;
        }
        if (debugger == null) {
            if (config.getDebugLogPath() != null) {
                debugger = new LogDebugger(this, writer, reader, config.getDebugLogPath());
            }
            else {
                debugger = newSmackDebugger();
            }
            // From here on the connection reads and writes through the debugger's wrappers, so all
            // traffic passes through it.
            reader = debugger.getReader();
            writer = debugger.getWriter();
        }
        else {
            // The reader and writer were replaced, by TLS or compression.
            reader = debugger.newConnectionReader(reader);
            writer = debugger.newConnectionWriter(writer);
        }
    }

    private SmackDebugger newSmackDebugger() {
        String className = null;
        try {
            className = System.getProperty("smack.debuggerClass");
        }
        catch (Throwable t) {
            // Not allowed to read the property: use a default debugger.
        }
        Class<?> debuggerClass = null;
        if (className != null) {
            try {
                // A class that fails to load is only logged, and the built-in debuggers are then
                // tried instead.
                debuggerClass = Class.forName(className);
            }
            catch (Exception e) {
                LOGGER.warning("Unabled to instantiate debugger class " + className);
            }
        }
        if (debuggerClass == null) {
            try {
                // Fallback order is EnhancedDebugger, then LiteDebugger. Each is tried only if the
                // one before it could not be loaded.
                debuggerClass = Class.forName("org.jivesoftware.smackx.debugger.EnhancedDebugger");
            }
            catch (Exception ex) {
                try {
                    debuggerClass = Class.forName("org.jivesoftware.smack.debugger.LiteDebugger");
                }
                catch (Exception ex2) {
                    LOGGER.warning("Unabled to instantiate either Smack debugger class");
                }
            }
        }
        try {
            // The chosen class must have a public constructor taking (XMPPConnection, Writer,
            // Reader) in that order. Any failure in this block becomes IllegalArgumentException.
            Constructor<?> constructor = debuggerClass.getConstructor(XMPPConnection.class, Writer.class, Reader.class);
            return (SmackDebugger) constructor.newInstance(this, writer, reader);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Can't initialize the configured debugger!", e);
        }
    }

    protected void setServiceCapsNode(String node) {
        serviceCapsNode = node;
    }

    public String getServiceCapsNode() {
        return serviceCapsNode;
    }

    public boolean isRosterVersioningSupported() {
        return rosterVersioningSupported;
    }

    protected void setRosterVersioningSupported() {
        rosterVersioningSupported = true;
    }

    public long getPacketReplyTimeout() {
        return packetReplyTimeout;
    }

    /**
     * Hands the packet to every collector at once, then to the listeners on the executor thread.
     */
    protected void processPacket(Packet packet) {
        if (packet == null) {
            return;
        }
        // Collectors run synchronously on the caller's thread and before the listeners, so a
        // thread waiting on a collector is woken without waiting for the executor.
        for (PacketCollector collector : getPacketCollectors()) {
            collector.processPacket(packet);
        }
        // Listeners get the packet later on the executor's single thread. processPacket returns
        // without waiting for them, and they see packets in arrival order.
        executorService.submit(new ListenerNotification(packet));
    }

    protected void setWasAuthenticated(boolean authenticated) {
        // Stays true once a login succeeded.
        if (!wasAuthenticated) {
            // For example, calls with false, true and then false end with true: the first call
            // assigns false, the second assigns true, and the third is skipped.
            wasAuthenticated = authenticated;
        }
    }

    protected void callConnectionConnectedListener() {
        // Exceptions are not caught here, unlike in the closed callbacks. One throwing listener
        // stops the loop, and its exception reaches the caller.
        for (ConnectionListener listener : getConnectionListeners()) {
            listener.connected(this);
        }
    }

    protected void callConnectionAuthenticatedListener() {
        for (ConnectionListener listener : getConnectionListeners()) {
            listener.authenticated(this);
        }
    }

    void callConnectionClosedListener() {
        for (ConnectionListener listener : getConnectionListeners()) {
            // Each listener has its own try, so one failing listener does not keep the rest from
            // hearing of the close.
            try {
                listener.connectionClosed();
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error in listener while closing connection", e);
            }
        }
    }

    protected void callConnectionClosedOnErrorListener(Exception e) {
        LOGGER.log(Level.WARNING, "Connection closed with error", e);
        for (ConnectionListener listener : getConnectionListeners()) {
            try {
                listener.connectionClosedOnError(e);
            }
            catch (Exception e2) {
                LOGGER.log(Level.SEVERE, "Error in listener while closing connection", e2);
            }
        }
    }

    protected ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // Runs on the same single thread as the listener notifications, so a command that is due
        // waits for any notification in progress.
        return executorService.schedule(command, delay, unit);
    }

    public int getConnectionCounter() {
        return connectionCounterValue;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // When the connection is finalized, shutdownNow interrupts the executor thread and
            // drops queued notifications. super.finalize still runs if that call throws.
            executorService.shutdownNow();
        }
        finally {
            super.finalize();
        }
    }

    private class ListenerNotification implements Runnable {

        private Packet packet;

        public ListenerNotification(Packet packet) {
            this.packet = packet;
        }

        public void run() {
            // Iterates the live map, so a listener added after the packet arrived but before this
            // task runs may still receive it.
            for (ListenerWrapper listenerWrapper : recvListeners.values()) {
                try {
                    listenerWrapper.notifyListener(packet);
                }
                catch (NotConnectedException e) {
                    LOGGER.log(Level.WARNING, "Got not connected exception, aborting", e);
                    break;
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in packet listener", e);
                }
            }
        }
    }

    protected static class ListenerWrapper {

        private PacketListener packetListener;
        private PacketFilter packetFilter;

        public ListenerWrapper(PacketListener packetListener, PacketFilter packetFilter) {
            this.packetListener = packetListener;
            this.packetFilter = packetFilter;
        }

        public void notifyListener(Packet packet) throws NotConnectedException {
            // A null filter accepts every packet.
            if (packetFilter == null || packetFilter.accept(packet)) {
                packetListener.processPacket(packet);
            }
        }
    }

    protected static class InterceptorWrapper {

        private PacketInterceptor packetInterceptor;
        private PacketFilter packetFilter;

        public InterceptorWrapper(PacketInterceptor packetInterceptor, PacketFilter packetFilter) {
            this.packetInterceptor = packetInterceptor;
            this.packetFilter = packetFilter;
        }

        public void notifyListener(Packet packet) {
            // The same null-filter rule applies here. The interceptor works on the packet object
            // itself, so its changes reach what is sent.
            if (packetFilter == null || packetFilter.accept(packet)) {
                packetInterceptor.interceptPacket(packet);
            }
        }
    }

    private static final class SmackExecutorThreadFactory implements ThreadFactory {
        private final int connectionCounterValue;
        private int count = 0;

        private SmackExecutorThreadFactory(int connectionCounterValue) {
            this.connectionCounterValue = connectionCounterValue;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // For example, connection 3's first thread is named "Smack Executor Service 0 (3)"; a
            // replacement thread would get 1.
            Thread thread = new Thread(runnable, "Smack Executor Service " + count++ + " (" + connectionCounterValue + ")");
            // A daemon thread, so an open connection's executor does not keep the JVM from
            // exiting.
            thread.setDaemon(true);
            return thread;
        }
    }
}
