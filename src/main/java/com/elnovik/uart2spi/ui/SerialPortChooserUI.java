/*
 * A small window that lets the user pick a serial port and hands the choice back to a caller that
 * waits for it. The constructor builds the frame and starts a first port scan. getChosenPort shows
 * the window and blocks on a one-shot latch, which is released either by OK with a port selected
 * or by closing the window. It then returns the port name, or null if the window was closed. Port
 * scans run on a background thread and refill the combo box on the event dispatch thread, keeping
 * the current choice when it is still listed.
 */
package com.elnovik.uart2spi.ui;

import com.elnovik.io.JSSCSerialPort;
import com.elnovik.swing.IconStore;
import com.elnovik.swing.JHyperlinkLabel;
import com.elnovik.util.AppProperties;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.concurrent.CountDownLatch;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * This is the UI for choosing a serial port. It is called from the main code
 * where a user should choose a port.
 */
public class SerialPortChooserUI {

	private JFrame frame;
	/**
	 * Stays null until OK is pressed with a port selected; closing the window sets it back to
	 * null.
	 */
	private String chosenPort;
	private final Icon iconWindow = IconStore.LoadIcon("/elnovik.png");
	private static final String COPYRIGHT = AppProperties.getProperties().getProperty("elnovik.copyright");
	private static final String PRODUCT_PAGE = AppProperties.getProperties().getProperty("elnovik.product.url");
	private static final String APP_NOTE_PAGE = AppProperties.getProperties().getProperty("elnovik.appnote.url");
	/**
	 * Count of one, so the first release by OK or by closing frees getChosenPort, and any later
	 * countDown has no effect.
	 */
	private final CountDownLatch latchFinished = new CountDownLatch(1);

	/**
	 * Create the application.
	 */
	public SerialPortChooserUI(final String title) {
		chosenPort = null;
		initialize(title);
	}

	/**
	 * Blocks the caller until the latch is released, so it must not run on the event dispatch
	 * thread, where the releasing listeners run. Returns null when the user closed the window
	 * instead of choosing.
	 */
	public String getChosenPort() {
		frame.setVisible(true);
		try {
			latchFinished.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return chosenPort;
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize(final String title) {
		frame = new JFrame();
		frame.setResizable(false);
		frame.setTitle(title);
		frame.setBounds(100, 100, 286, 180);
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().setLayout(null);
		frame.setIconImage(((ImageIcon) this.iconWindow).getImage());
		frame.addWindowListener(new WindowListener() {

			@Override
			public void windowOpened(WindowEvent e) {
			}

			@Override
			public void windowIconified(WindowEvent e) {
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Signal that we wish not to perform any more work...
				chosenPort = null;
				// The frame is still disposed afterwards by DISPOSE_ON_CLOSE, so only the waiting
				// caller needs releasing here.
				latchFinished.countDown();
			}

			@Override
			public void windowClosed(WindowEvent e) {

			}

			@Override
			public void windowActivated(WindowEvent e) {

			}
		});
		final JComboBox<String> comboSerialPorts = new JComboBox<String>();
		comboSerialPorts.setBounds(10, 27, 161, 20);
		frame.getContentPane().add(comboSerialPorts);

		JLabel lblPleaseChooseA = new JLabel("Please choose a Serial Port:");
		lblPleaseChooseA.setBounds(10, 11, 273, 14);
		frame.getContentPane().add(lblPleaseChooseA);

		JButton btnOk = new JButton("OK");
		btnOkActionListener btnOkAL = new btnOkActionListener(comboSerialPorts);
		btnOk.addActionListener(btnOkAL);
		btnOk.setBounds(10, 58, 89, 23);
		frame.getContentPane().add(btnOk);

		JButton btnRefresh = new JButton("Refresh");
		btnRefreshActionListener btnRefreshAL = new btnRefreshActionListener(comboSerialPorts);
		btnRefresh.addActionListener(btnRefreshAL);
		// Runs one scan right away, so the list fills without the user pressing Refresh.
		btnRefreshAL.actionPerformed(null);
		btnRefresh.setBounds(181, 26, 89, 23);
		frame.getContentPane().add(btnRefresh);

		JLabel lblCopyright = new JLabel(SerialPortChooserUI.COPYRIGHT);
		lblCopyright.setEnabled(false);
		lblCopyright.setBounds(10, 127, 260, 14);
		frame.getContentPane().add(lblCopyright);
		
		// Each link is shown only when its property is set; otherwise that row stays empty.
		if(APP_NOTE_PAGE != null) {
			JLabel lblLinkAppNote = new JHyperlinkLabel(APP_NOTE_PAGE, "Application Note");
			lblLinkAppNote.setBounds(10, 92, 260, 14);
			frame.getContentPane().add(lblLinkAppNote);			
		}
		
		if(PRODUCT_PAGE != null) {
			JLabel lblProductPage = new JHyperlinkLabel(PRODUCT_PAGE, "Product Page");
			lblProductPage.setBounds(11, 109, 260, 14);
			frame.getContentPane().add(lblProductPage);
		}
	}

	/**
	 * This Listener handles the OK button.
	 */
	class btnOkActionListener implements ActionListener {

		private JComboBox<String> ports;

		public btnOkActionListener(JComboBox<String> ports) {
			this.ports = ports;
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// If the list is empty, getSelectedItem gives null and the click does nothing, leaving
			// the window open. chosenPort is written before countDown, so the thread released from
			// await sees the new value.
			SerialPortChooserUI.this.chosenPort = (String) ports.getSelectedItem();
			if (SerialPortChooserUI.this.chosenPort != null) {
				SerialPortChooserUI.this.frame.setVisible(false);
				latchFinished.countDown();
				SerialPortChooserUI.this.frame.dispose();
			}
		}
	}

	/**
	 * This Listener handles the refresh button.
	 */
	class btnRefreshActionListener implements ActionListener {

		private JComboBox<String> ports;

		public btnRefreshActionListener(JComboBox<String> ports) {
			this.ports = ports;
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Start loading, disable the port list
			ports.setEnabled(false);
			// Each press starts its own thread, so the combo box stays disabled until that scan's
			// results are posted back.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Listing opens every port, so it runs on this thread; the port list itself is
					// changed only on the event dispatch thread.
					final String[] listPorts = JSSCSerialPort.listPorts();
					EventQueue.invokeLater(new Runnable() {

						@Override
						public void run() {
							// The selection is read before removeAllItems clears it. For example,
							// with "COM3" selected and a new list of COM1 and COM3, the loop
							// reselects index 1. If the old port is gone, the combo keeps the
							// first added item, which becomes selected when it is added to the
							// empty list.
							String previouslySelected = (String) ports.getSelectedItem();
							ports.removeAllItems();
							System.out.print("Available ports found: ");
							for (int i = 0; i < listPorts.length; i++) {
								ports.addItem(listPorts[i]);
								if (listPorts[i].equals(previouslySelected)) {
									ports.setSelectedIndex(i);
									// The asterisk in the console output marks the port whose
									// selection was kept.
									System.out.print("*");
								}
								System.out.print("\"" + listPorts[i] + "\" ");
							}
							System.out.println();
							// Done loading
							ports.setEnabled(true);
						}
					});
				}
			}).start();
		}
	}
}
