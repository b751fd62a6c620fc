/*
 * Tests MainUI with no board, so each transmitted line comes back as its own reply. Before each
 * test, a visible window is built on the event thread and its components are found in the order
 * they were added: transmit pane, receive pane, their two format combos, and the status field.
 * After each test the window is disposed. Helpers set a format, text and click Transmit, or poll
 * for a received text or for a red error. The tests cover format conversion, overlapping clicks,
 * bad input, sideways scrolling, Clear, Load through the modal file chooser, and blocking in
 * showAndWaitForClose.
 */
package com.elnovik.uart2spi.ui;

import static com.elnovik.Gui.all;
import static com.elnovik.Gui.button;
import static com.elnovik.Gui.onEdt;
import static com.elnovik.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MainUI's own main: the main window with no board, which echoes what it transmits.
 */
public class MainUITest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainUI frame;
	private JTextPane tx;
	private JTextPane rx;
	private JComboBox<?> txFormat;
	private JComboBox<?> rxFormat;
	private JTextField status;

	@Before
	public void showWindow() throws Exception {
		frame = onEdt(() -> {
			MainUI f = new MainUI("MainUITest", null);
			f.setVisible(true);
			return f;
		});
		List<JTextPane> panes = all(frame, JTextPane.class);
		tx = panes.get(0);
		rx = panes.get(1);
		// Raw JComboBox, because JComboBox.class gives no type argument.
		List<JComboBox> combos = all(frame, JComboBox.class);
		txFormat = combos.get(0);
		rxFormat = combos.get(1);
		status = all(frame, JTextField.class).get(0);
	}

	@After
	public void closeWindow() throws Exception {
		// Disposed on the event thread so that later searches of Frame.getFrames and
		// Window.getWindows don't find old windows.
		onEdt(() -> frame.dispose());
	}

	/**
	 * Format indexes as the tests use them: 0 is text, 1 is decimal, 2 is hex.
	 */
	private void transmit(int format, String text) throws Exception {
		onEdt(() -> {
			txFormat.setSelectedIndex(format);
			tx.setText(text);
			button(frame, "Transmit").doClick();
		});
	}

	private void waitForReceived(String lines) throws Exception {
		// The receive pane ends each line with \r\n, so it is compared with \n endings.
		waitFor("received \"" + lines + "\"", () -> rx.getText().replace("\r\n", "\n").equals(lines));
	}

	private void waitForError(String message) throws Exception {
		// The message prefix and the red colour must both appear; a prefix alone would also match
		// normal status text.
		waitFor("error " + message, () -> status.getText().startsWith(message) && status.getForeground().equals(Color.RED));
	}

	@Test
	public void eachLineIsOneTransferShownInTheReceiveFormat() throws Exception {
		transmit(0, "Hello");
		waitForReceived("Hello\n");

		// Changing the receive format redraws replies already received: "Hello" shows as 48 65 6C
		// 6C 6F.
		onEdt(() -> rxFormat.setSelectedIndex(2));
		waitForReceived("48 65 6C 6C 6F\n");
		// Two lines give two transfers; lower-case "ff" is accepted and shown as "FF".
		transmit(2, "01 02\n0A ff");
		waitForReceived("01 02\n0A FF\n");

		onEdt(() -> rxFormat.setSelectedIndex(1));
		// Decimal shows the same replies: 0A is 10 and FF is 255.
		waitForReceived("1 2\n10 255\n");

		// A second click while the first transmission runs gives one set of replies, not a mix.
		String lines = new String(new char[2000]).replace("\0", "7\n");
		onEdt(() -> {
			tx.setText(lines);
			button(frame, "Transmit").doClick();
			// Both clicks run in one event-thread task, so the second click comes while the first
			// transmission is still running.
			button(frame, "Transmit").doClick();
		});
		// Exact equality fails if replies are doubled or interleaved.
		waitForReceived(lines);
	}

	@Test
	public void badLinesGiveARedError() throws Exception {
		// 300 does not fit in one byte (0 to 255), so the decimal line is rejected.
		transmit(1, "1 2 300");
		waitForError("Error: Unknown Number. For input string \"300\"");

		// 256 text chars make 256 bytes, more than one unsigned length byte can announce (at most
		// 255).
		transmit(0, new String(new char[256]).replace('\0', 'x'));
		waitForError("Error: Too many bytes in a transfer");
	}

	@Test
	public void longLinesScrollSidewaysInsteadOfWrapping() throws Exception {
		onEdt(() -> tx.setText(new String(new char[200]).replace('\0', 'x')));
		// Polled, because layout happens after setText; a pane wider than its parent means the
		// 200-char line did not wrap.
		waitFor("a pane wider than its view", () -> tx.getWidth() > tx.getParent().getWidth());
	}

	@Test
	public void clearEmptiesTheTransmitPane() throws Exception {
		onEdt(() -> {
			tx.setText("01 02");
			button(frame, "Clear").doClick();
		});
		assertEquals("", onEdt(() -> tx.getText()));
	}

	private void load(File file) throws Exception {
		// The chooser is modal, so the click returns only once the file is chosen below.
		EventQueue.invokeLater(() -> button(frame, "Load...").doClick());
		waitFor("the file chooser", () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible() && !all(w, JFileChooser.class).isEmpty()) {
					JFileChooser fc = all(w, JFileChooser.class).get(0);
					fc.setSelectedFile(file);
					// Approves as the chooser's approve button would, which closes the dialog and
					// lets the click return.
					fc.approveSelection();
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void loadReadsATextFileIntoTheTransmitPane() throws Exception {
		File file = folder.newFile("lines.txt");
		FileWriter w = new FileWriter(file);
		w.write("01 02\n0A ff\n");
		w.close();
		load(file);
		waitFor("the file's lines", () -> tx.getText().replace("\r\n", "\n").equals("01 02\n0A ff\n"));

		File missing = new File(folder.getRoot(), "missing.txt");
		load(missing);
		// Approving a file that does not exist gives a red error naming its full path.
		waitForError("Error: Cannot find file " + missing);
	}

	@Test
	public void showAndWaitForCloseReturnsOnceTheWindowIsClosed() throws Exception {
		// showAndWaitForClose blocks its caller, so it runs on its own thread.
		Thread waiter = new Thread(() -> frame.showAndWaitForClose());
		waiter.start();
		Thread.sleep(500);
		// Still alive after 500 ms shows that it waits, rather than returning at once.
		assertTrue(waiter.isAlive());
		onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		waiter.join(5000);
		assertTrue("showAndWaitForClose still waits", !waiter.isAlive());
	}
}
