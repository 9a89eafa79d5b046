/*
 * Sends packets from a bounded queue on a daemon thread so that callers on any thread do not have
 * to write to the socket themselves. The writer thread opens the stream, writes each packet's XML,
 * and flushes only when the queue runs empty. shutdown sets done, shuts the queue and waits on
 * shutdownDone while the thread writes any leftover packets, closes the stream and the writer, and
 * then signals. init prepares a new queue state and thread for each connection, and startup must
 * follow it.
 */
package org.jivesoftware.smack.tcp;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.ArrayBlockingQueueWithShutdown;

/**
 * Smack 4.0 packet writer, with the server's addition: the stream header announces the connection
 * version set in the configuration.
 */
class PacketWriter {
    /**
     * The queue holds at most this many packets waiting to be written.
     */
    public static final int QUEUE_SIZE = 500;

    private static final Logger LOGGER = Logger.getLogger(PacketWriter.class.getName());

    private final XMPPTCPConnection connection;
    private final ArrayBlockingQueueWithShutdown<Packet> queue = new ArrayBlockingQueueWithShutdown<Packet>(QUEUE_SIZE, true);

    private Thread writerThread;
    private Writer writer;

    volatile boolean done;

    /**
     * Serves as both the finished flag and the monitor; the writer thread sets it before
     * notifying, so a shutdown that arrives later sees true and does not wait.
     */
    AtomicBoolean shutdownDone = new AtomicBoolean(false);

    protected PacketWriter(XMPPTCPConnection connection) {
        this.connection = connection;
        init();
    }

    /**
     * Ready for a new connection: the writer thread is made but not started.
     */
    protected void init() {
        // The writer is taken from the connection at init; setWriter can replace it later.
        writer = connection.getWriter();
        done = false;
        shutdownDone.set(false);

        queue.start();
        writerThread = new Thread() {
            public void run() {
                writePackets(this);
            }
        };
        writerThread.setName("Smack Packet Writer (" + connection.getConnectionCounter() + ")");
        writerThread.setDaemon(true);
    }

    public void sendPacket(Packet packet) throws NotConnectedException {
        if (done) {
            throw new NotConnectedException();
        }
        try {
            queue.put(packet);
        }
        catch (InterruptedException ie) {
            // Being interrupted while waiting for room in the queue is also reported as not
            // connected.
            throw new NotConnectedException();
        }
    }

    public void startup() {
        writerThread.start();
    }

    void setWriter(Writer writer) {
        this.writer = writer;
    }

    /**
     * Stops writing, and waits up to the reply timeout for the queue to be flushed and the stream
     * closed.
     */
    public void shutdown() {
        // done is set before the queue is shut down, so nextPacket returns null and the write loop
        // can end.
        done = true;
        queue.shutdown();
        synchronized (shutdownDone) {
            // The check runs under the same lock as the notify, so a notify sent before this point
            // is never missed; otherwise the wait ends on the notify or at the timeout.
            if (!shutdownDone.get()) {
                try {
                    shutdownDone.wait(connection.getPacketReplyTimeout());
                }
                catch (InterruptedException e) {
                    LOGGER.log(Level.WARNING, "shutdown", e);
                }
            }
        }
    }

    private Packet nextPacket() {
        if (done) {
            // Null is returned after shutdown, and also when take is interrupted; writePackets
            // skips a null packet.
            return null;
        }
        Packet packet = null;
        try {
            packet = queue.take();
        }
        catch (InterruptedException e) {
            // The queue was shut down.
        }
        return packet;
    }

    private void writePackets(Thread thisThread) {
        try {
            openStream();
            while (!done && (writerThread == thisThread)) {
                Packet packet = nextPacket();
                if (packet != null) {
                    writer.write(packet.toXML().toString());
                    // Flushing only when the queue is empty groups writes; for example, ten
                    // packets queued together are flushed once, after the tenth.
                    if (queue.isEmpty()) {
                        writer.flush();
                    }
                }
            }
            // Flush what is left before closing the stream.
            try {
                // Packets still queued after done are written without a flush per packet, followed
                // by one flush.
                while (!queue.isEmpty()) {
                    Packet packet = queue.remove();
                    writer.write(packet.toXML().toString());
                }
                writer.flush();
            }
            catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception flushing queue during shutdown, ignore and continue", e);
            }
            queue.clear();
            try {
                writer.write("</stream:stream>");
                writer.flush();
            }
            catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception writing closing stream element", e);
            }
            finally {
                try {
                    writer.close();
                }
                catch (Exception e) {
                    // Already closed.
                }
            }
            // The flag is set before notify, which lets shutdown skip its wait when it comes late.
            shutdownDone.set(true);
            synchronized (shutdownDone) {
                shutdownDone.notify();
            }
        }
        catch (IOException ioe) {
            // Unless shutting down on purpose, the connection is lost.
            if (!(done || connection.isSocketClosed())) {
                // Reached only when done is false and the socket is open; the error is reported
                // after this writer is shut down.
                shutdown();
                connection.notifyConnectionError(ioe);
            }
        }
    }

    /**
     * Opens the stream: sent after connecting, and again after TLS, compression and
     * authentication.
     */
    void openStream() throws IOException {
        StringBuilder stream = new StringBuilder();
        stream.append("<stream:stream");
        stream.append(" to=\"").append(connection.getServiceName()).append("\"");
        stream.append(" xmlns=\"jabber:client\"");
        stream.append(" xmlns:stream=\"http://etherx.jabber.org/streams\"");
        // Only the version comes from the configuration; the to attribute is the service name, and
        // the jabber:client namespace is the one PacketReader checks when it reads the server's
        // header.
        stream.append(" version=\"").append(connection.getConfiguration().getConnectionVersion()).append("\">");
        writer.write(stream.toString());
        writer.flush();
    }
}
