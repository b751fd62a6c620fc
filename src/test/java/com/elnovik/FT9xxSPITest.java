/*
 * Tests FT9xxSPI against BoardStandIn, which is started once for the class and shared with the
 * other test classes. The first test checks one loopback transfer, that close can be repeated, and
 * that transfer returns an empty array once the port is closed or an open has failed. The second
 * test sets serial properties only around the constructor, then reads the port's real settings
 * with stty.
 */
package com.elnovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elnovik.util.AppProperties;

/**
 * FT9xxSPI on the board's stand-in, whose slave is wired in loopback.
 */
public class FT9xxSPITest {

	private static String port;

	@BeforeClass
	public static void startBoard() throws Exception {
		port = BoardStandIn.start();
	}

	@Test
	public void transferSendsALengthFramedPayloadAndReturnsTheReply() throws Exception {
		FT9xxSPI spi = new FT9xxSPI();
		spi.open(port);
		assertEquals(port, spi.getPort());
		// 0xC8 (above 127 as a signed byte) and 0x00 are both sent; the board prints "frame 4: 5A
		// C8 00 7F".
		byte[] sent = { 0x5A, (byte) 0xC8, 0x00, 0x7F };
		assertArrayEquals(sent, spi.transfer(sent));
		// Polled, because the board's output reaches frames() through a separate reader thread.
		Gui.waitFor("the board's frame", () -> BoardStandIn.frames().contains("frame 4: 5A C8 00 7F\n"));

		spi.close();
		// A second close must not throw.
		spi.close();
		assertNull(spi.getPort());
		assertEquals(0, spi.transfer(sent).length);

		// A port that cannot be opened fails the open, so no transfer pretends to have a reply.
		try {
			spi.open("/dev/ttyUSB97");
			fail("opened a missing port");
		} catch (RuntimeException e) {
			assertEquals(0, spi.transfer(sent).length);
		}
	}

	@Test
	public void serialSettingsFromThePropertiesReachThePort() throws Exception {
		Properties p = AppProperties.getProperties();
		p.setProperty("elnovik.ft9xx.serial.baud", "9600");
		p.setProperty("elnovik.ft9xx.serial.stopbits", "2");
		FT9xxSPI spi;
		// The defaults are put back before open, so the port can get 9600 baud and 2 stop bits
		// only if the constructor read them; restoring also keeps other tests on 19200 and 1.
		try {
			spi = new FT9xxSPI();
		} finally {
			p.setProperty("elnovik.ft9xx.serial.baud", "19200");
			p.setProperty("elnovik.ft9xx.serial.stopbits", "1");
		}
		spi.open(port);
		try {
			Process stty = new ProcessBuilder("stty", "-F", port, "-a").redirectErrorStream(true).start();
			InputStream in = stty.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				out.write(b);
			}
			String settings = out.toString();
			assertTrue(settings, settings.contains("speed 9600 baud"));
			// (?s) lets .* cross lines, and (^|\s) rejects "-cstopb", which stty prints for one
			// stop bit; plain "cstopb" means two.
			assertTrue(settings, settings.matches("(?s).*(^|\\s)cstopb.*"));
		} finally {
			spi.close();
		}
	}
}
