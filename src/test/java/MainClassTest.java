/*
 * Runs the whole program against BoardStandIn and checks that it ends cleanly. MainClass.main runs
 * on its own thread while System.out is captured, and the test drives its windows from outside
 * through Gui's helpers, which run each step on the event thread. It first picks the board's port
 * in the chooser, then sends one line and checks the echoed reply and the frame the board printed.
 * It then closes the main window during a long transmission and checks that main returns and that
 * no non-daemon thread is still in FT9xxSPI.transfer. Last, it checks what the program printed.
 */
import static com.elnovik.Gui.all;
import static com.elnovik.Gui.button;
import static com.elnovik.Gui.onEdt;
import static com.elnovik.Gui.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextPane;

import org.junit.Test;

import com.elnovik.BoardStandIn;
import com.elnovik.FT9xxSPI;
import com.elnovik.Gui;
import com.elnovik.uart2spi.ui.MainUI;

/**
 * The bridge on the board's stand-in: pick its port, transmit through it, close the window.
 */
public class MainClassTest {

	@Test
	public void transmitsThroughTheChosenBoardAndEndsWhenTheWindowCloses() throws Exception {
		String port = BoardStandIn.start();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Replaced before main starts so the program's first lines are captured; autoflush makes
		// each println reach the buffer at once.
		System.setOut(new PrintStream(printed, true));
		// main blocks while its windows are open, so it gets a thread whose liveness is checked
		// after the close.
		Thread program = new Thread(() -> MainClass.main(new String[0]));
		try {
			program.start();
			JFrame chooser = Gui.frame(JFrame.class, "Refresh");
			JComboBox<?> ports = all(chooser, JComboBox.class).get(0);
			// The selection is retried on every poll, because the combo may still be listing ports
			// or may not yet hold this one.
			waitFor("the stand-in's port listed", () -> {
				ports.setSelectedItem(port);
				return ports.isEnabled() && port.equals(ports.getSelectedItem());
			});
			onEdt(() -> button(chooser, "OK").doClick());

			MainUI frame = Gui.frame(MainUI.class, "Transmit");
			// Panes come in the order they were added: the first transmits, the second receives.
			JTextPane tx = all(frame, JTextPane.class).get(0);
			JTextPane rx = all(frame, JTextPane.class).get(1);
			// The label reads "Using " plus the port only once the chosen port has reached the
			// main window.
			waitFor("the port shown", () -> {
				for (JLabel l : all(frame, JLabel.class)) {
					if (("Using " + port).equals(l.getText())) {
						return true;
					}
				}
				return false;
			});
			onEdt(() -> {
				tx.setText("Hello SPI");
				button(frame, "Transmit").doClick();
			});
			waitFor("the board's reply", () -> rx.getText().equals("Hello SPI\r\n"));
			// "Hello SPI" is 9 bytes, H=48 e=65 l=6C l=6C o=6F space=20 S=53 P=50 I=49, so the
			// board prints "frame 9:" followed by those bytes.
			assertTrue(BoardStandIn.frames().contains("frame 9: 48 65 6C 6C 6F 20 53 50 49\n"));

			// Closed while a long transmission waits for a reply, the program still ends.
			onEdt(() -> {
				// 30000 NUL chars each become "7\n", giving 30000 one-byte lines, enough to still
				// be running after the 300 ms pause.
				tx.setText(new String(new char[30000]).replace("\0", "7\n"));
				button(frame, "Transmit").doClick();
			});
			Thread.sleep(300);
			onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			// The bounded join lets a hung main fail the assertion below instead of hanging the
			// test.
			program.join(5000);
			assertFalse("main still runs after the window closed", program.isAlive());
			// Gives worker threads time to unwind before every thread's stack is scanned.
			Thread.sleep(500);
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				assertFalse("a transfer keeps the program running",
						!t.getKey().isDaemon() && Arrays.toString(t.getValue()).contains("FT9xxSPI.transfer"));
			}
			// The reply that the closed port missed waits in the pty: take it, so later tests don't.
			FT9xxSPI drain = new FT9xxSPI();
			drain.open(port);
			Thread.sleep(300);
			drain.close();
		} finally {
			// Restored even when an assertion fails, so later tests print to the console again.
			System.setOut(stdout);
		}
		String out = printed.toString();
		// out is passed as the message, so a failure shows everything the program printed.
		assertTrue(out, out.startsWith("Copyright"));
		assertTrue(out, out.contains("Using " + port));
	}
}
