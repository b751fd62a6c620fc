/*
 * Tests JSSCSerialPort against BoardStandIn. Each test gets a fresh port opened at 19200 baud 8N1,
 * with one Recorder listening to what is sent and another to what is received, and @After closes
 * it. The board replies only after a full frame, a length byte and then that many bytes, so each
 * write sequence here starts with a length. The last test feeds jssc events straight into
 * SerialPortReader, without a port.
 */
package com.elnovik.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elnovik.BoardStandIn;
import com.elnovik.Gui;

/**
 * JSSCSerialPort on the board's stand-in, which answers a length byte and that many bytes with
 * the same bytes.
 */
public class JSSCSerialPortTest {

	/** Keeps the bytes and line events it is told of. */
	static class Recorder implements SerialPortListener {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final StringBuffer events = new StringBuffer();

		/**
		 * Synchronized with get, because the port calls listeners on its own thread while the test
		 * thread reads the bytes.
		 */
		public synchronized void byteTransfered(byte b) {
			bytes.write(b);
		}

		/**
		 * The line events append to a StringBuffer, which is synchronized itself.
		 */
		public void onBreak() {
			events.append("break ");
		}

		public void onCTS() {
			events.append("cts ");
		}

		public void onDSR() {
			events.append("dsr ");
		}

		public void onRing() {
			events.append("ring ");
		}

		synchronized byte[] get() {
			return bytes.toByteArray();
		}
	}

	private final JSSCSerialPort sp = new JSSCSerialPort();
	private final Recorder sent = new Recorder();
	private final Recorder received = new Recorder();

	@Before
	public void open() throws Exception {
		sp.addTransmitListener(sent);
		sp.addReceiveListener(received);
		sp.open(BoardStandIn.start(), 19200, SerialPort.DATABITS.DATABITS_8, SerialPort.STOPBITS.STOPBITS_1,
				SerialPort.PARITY.PARITY_NONE);
	}

	@After
	public void close() {
		sp.close();
	}

	@Test
	public void writtenBytesReachTheTransmitListenersAndRepliesTheReadersAndReceiveListeners() throws Exception {
		// Length byte 3 announces the next three bytes; the board echoes 0x11, 0x82 and 'A', but
		// not the length byte.
		sp.write((byte) 3);
		sp.write(new byte[] { 0x11, (byte) 0x82 });
		// The assertion below shows that "A" is sent as the single byte 'A'.
		sp.write("A");
		assertArrayEquals(new byte[] { 3, 0x11, (byte) 0x82, 'A' }, sent.get());

		assertEquals(0x11, sp.read());
		byte[] rest = new byte[2];
		// Fills all of rest, so it takes the remaining two reply bytes in order.
		sp.read(rest);
		assertArrayEquals(new byte[] { (byte) 0x82, 'A' }, rest);
		// A byte is queued for the readers before the receive listeners are told of it.
		Gui.waitFor("three received bytes", () -> received.get().length == 3);
		assertArrayEquals(new byte[] { 0x11, (byte) 0x82, 'A' }, received.get());
	}

	@Test
	public void readWithTimeoutThrowsWhenNothingComesAndClearDropsUnreadBytes() throws Exception {
		try {
			// Nothing has been written, so no reply comes and the read must throw
			// TimeoutException.
			sp.read(300);
			fail("no TimeoutException");
		} catch (TimeoutException expected) {
		}

		// A frame of two bytes, so two reply bytes wait unread until clear drops them.
		sp.write(new byte[] { 2, 0x01, 0x02 });
		Gui.waitFor("two bytes available", () -> sp.available() == 2);
		sp.clear();
		assertEquals(0, sp.available());
	}

	@Test
	public void lineEventsReachTheReceiveListeners() {
		Recorder listener = new Recorder();
		// Built with nulls and one listener, so events are passed in by hand instead of coming
		// from a port.
		JSSCSerialPort.SerialPortReader reader = new JSSCSerialPort.SerialPortReader(null, null,
				java.util.Collections.<SerialPortListener>singletonList(listener));
		int[] types = { jssc.SerialPortEvent.BREAK, jssc.SerialPortEvent.CTS, jssc.SerialPortEvent.DSR,
				jssc.SerialPortEvent.RING };
		for (int type : types) {
			// One event of each type, value 1; the expected string lists them in this order.
			reader.serialEvent(new jssc.SerialPortEvent("port", type, 1));
		}
		assertEquals("break cts dsr ring ", listener.events.toString());
	}
}
