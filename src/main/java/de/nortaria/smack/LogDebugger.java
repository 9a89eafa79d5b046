/*
 * Wraps the connection's reader and writer in observable streams whose listeners log every chunk
 * of raw text, and hands Smack two packet listeners that log each parsed packet as XML. Every
 * entry is tagged with its direction and the connection counter, so the traffic of several
 * connections in one file can be told apart. When Smack passes new streams, newConnectionReader
 * and newConnectionWriter move the listener onto a fresh wrapper and return it. Smack has to use
 * the returned stream for logging to go on.
 */
package de.nortaria.smack;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.WriterListener;

/**
 * Smack debugger that writes a connection's traffic, as raw text and as parsed packets, to the
 * LogWriter file in the folder set with ConnectionConfiguration.setDebugLogPath.
 */
public class LogDebugger implements SmackDebugger {

	private final XMPPConnection connection;
	/**
	 * Obtained in the constructor from LogWriter.getInstance with the path from the configuration.
	 */
	private final LogWriter log;

	private ObservableReader reader;
	private ObservableWriter writer;

	private final ReaderListener readerListener = new ReaderListener() {
		public void read(String str) {
			log.Log("RECV (" + connection.getConnectionCounter() + ")", str);
		}
	};

	private final WriterListener writerListener = new WriterListener() {
		public void write(String str) {
			log.Log("SENT (" + connection.getConnectionCounter() + ")", str);
		}
	};

	private final PacketListener packetListener = new PacketListener() {
		public void processPacket(Packet packet) {
			log.Log("RCV PKT (" + connection.getConnectionCounter() + ")", packet.toXML().toString());
		}
	};

	private final PacketListener sentPacketListener = new PacketListener() {
		public void processPacket(Packet packet) {
			log.Log("SENT PKT (" + connection.getConnectionCounter() + ")", packet.toXML().toString());
		}
	};

	public LogDebugger(XMPPConnection connection, Writer writer, Reader reader, String path) {
		this.connection = connection;
		this.log = LogWriter.getInstance(path);
		this.reader = new ObservableReader(reader);
		this.reader.addReaderListener(readerListener);
		this.writer = new ObservableWriter(writer);
		this.writer.addWriterListener(writerListener);
	}

	@Override
	public Reader newConnectionReader(Reader newReader) {
		// Detaching the listener first leaves only the newest wrapper logging, so text is not
		// logged from two streams.
		reader.removeReaderListener(readerListener);
		reader = new ObservableReader(newReader);
		reader.addReaderListener(readerListener);
		return reader;
	}

	@Override
	public Writer newConnectionWriter(Writer newWriter) {
		writer.removeWriterListener(writerListener);
		writer = new ObservableWriter(newWriter);
		writer.addWriterListener(writerListener);
		return writer;
	}

	@Override
	public void userHasLogged(String user) {
		log.Log("LOGIN (" + connection.getConnectionCounter() + ")", user);
	}

	@Override
	public Reader getReader() {
		return reader;
	}

	@Override
	public Writer getWriter() {
		return writer;
	}

	@Override
	public PacketListener getReaderListener() {
		// Smack calls this listener for received packets; getWriterListener gives the one for sent
		// packets.
		return packetListener;
	}

	@Override
	public PacketListener getWriterListener() {
		return sentPacketListener;
	}
}
