/*
 * Tests SerialPortChooserUI the way the program uses it: the window is built on the event thread,
 * and getChosenPort is called on a single-thread executor, where it blocks until the user chooses.
 * shutdownNow after each test interrupts a call that is still blocked. One test checks the
 * window's two hyperlink labels, that Refresh rebuilds the list on the event thread and keeps the
 * selection, and that OK returns the port. The other checks that closing the window returns null.
 */
package com.elnovik.uart2spi.ui;

import static com.elnovik.Gui.all;
import static com.elnovik.Gui.button;
import static com.elnovik.Gui.onEdt;
import static com.elnovik.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.After;
import org.junit.Test;

import com.elnovik.BoardStandIn;
import com.elnovik.Gui;
import com.elnovik.swing.JHyperlinkLabel;

public class SerialPortChooserUITest {

	private final ExecutorService caller = Executors.newSingleThreadExecutor();

	@After
	public void stopCaller() {
		caller.shutdownNow();
	}

	/** Shows a chooser as the program does: getChosenPort blocks its caller. */
	private Future<String> choose() throws Exception {
		final SerialPortChooserUI ui = onEdt(() -> new SerialPortChooserUI("SerialPortChooserUITest"));
		// The returned Future completes only when the window gives a port or null.
		return caller.submit((Callable<String>) () -> ui.getChosenPort());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void okReturnsTheChosenPortWhichRefreshKeeps() throws Exception {
		String port = BoardStandIn.start();
		Future<String> chosen = choose();
		JFrame frame = Gui.frame(JFrame.class, "Refresh");
		JComboBox<?> ports = all(frame, JComboBox.class).get(0);
		// The chooser window holds exactly two JHyperlinkLabels.
		assertEquals(2, all(frame, JHyperlinkLabel.class).size());

		// Waits until listing has finished, shown by an enabled combo, and the model holds the
		// board's port.
		waitFor("the stand-in's port listed", () -> ports.isEnabled() && ((DefaultComboBoxModel<?>) ports.getModel()).getIndexOf(port) >= 0);
		// Swing's models are changed only on the event thread; Refresh lists the ports elsewhere.
		final List<ListDataEvent> offEdt = new Vector<ListDataEvent>();
		// Vector, because events might arrive on any thread; added and removed are routed to
		// contentsChanged so all three kinds are checked.
		ports.getModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { contentsChanged(e); }
			public void intervalRemoved(ListDataEvent e) { contentsChanged(e); }
			public void contentsChanged(ListDataEvent e) {
				if (!EventQueue.isDispatchThread()) {
					offEdt.add(e);
				}
			}
		});
		onEdt(() -> {
			// Selected before Refresh so the test can check that Refresh keeps the selection.
			ports.setSelectedItem(port);
			// Refresh lists the ports anew, so this item goes.
			((JComboBox<String>) ports).addItem("gone after Refresh");
			button(frame, "Refresh").doClick();
		});
		// The added item is absent only after the list has been rebuilt.
		waitFor("the refreshed list", () -> ports.isEnabled() && ((DefaultComboBoxModel<?>) ports.getModel()).getIndexOf("gone after Refresh") < 0);
		assertEquals(port, onEdt(() -> ports.getSelectedItem()));
		assertEquals("list changes off the event thread", 0, offEdt.size());

		onEdt(() -> button(frame, "OK").doClick());
		// Bounded, so a chooser that never returns fails instead of hanging.
		assertEquals(port, chosen.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void closingTheWindowReturnsNoPort() throws Exception {
		Future<String> chosen = choose();
		JFrame frame = Gui.frame(JFrame.class, "Refresh");
		onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		// Closing without OK gives null, not the last selected port.
		assertNull(chosen.get(10, TimeUnit.SECONDS));
	}
}
