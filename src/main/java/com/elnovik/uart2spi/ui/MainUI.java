package com.elnovik.uart2spi.ui;

import com.elnovik.FT9xxSPI;
import com.elnovik.swing.IconStore;
import com.elnovik.swing.JNonWrappingTextPane;
import com.elnovik.util.AppProperties;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The UI for the UART to SPI Bridge application.
 */
public class MainUI extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private final TransmitActionListener transmitListener;
	private final ReceiveActionListener receivedListener;

	/**
	 * Both parse methods pick the format by index (0 text, 1 decimal, 2 hex) and by identity, so
	 * the combo boxes must hold these same String objects.
	 */
	private static final String[] PARSE_TYPES = { "Text", "Decimal", "Hexadecimal" };
	private static final String COPYRIGHT_STRING = AppProperties.getProperties().getProperty("elnovik.copyright");
	private final Icon iconWindow = IconStore.LoadIcon("/elnovik.png");
	/**
	 * Shared by both listeners: one byte array per transmitted line. It is cleared when a
	 * transmission starts and again on any error.
	 */
	private final ArrayList<byte[]> receivedBytes = new ArrayList<byte[]>();
	/**
	 * Released once the frame is disposed; showAndWaitForClose waits on it.
	 */
	private final CountDownLatch latchClosed = new CountDownLatch(1);
	/**
	 * Runs the transmissions and the renderings of receivedBytes one at a time, in the order they
	 * were asked for, so none of them sees the list while another changes it. Its thread is a
	 * daemon, so a transfer still waiting for its reply cannot keep the program running once the
	 * window is closed.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * The main method
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void main(final String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// With a null device there is no hardware: transmitted bytes are echoed
					// straight into the receive pane.
					MainUI frame = new MainUI("AN_374 FT9xx UART to SPI Bridge UI", null);
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The actual constructor for this class.
	 * 
	 * @param title
	 *            The title to use on this Window.
	 * @param dev
	 *            The FT9xxSPI to use for communication
	 */
	public MainUI(final String title, final FT9xxSPI dev) {
		setResizable(false);
		// Disposing fires windowClosed, which releases the wait in showAndWaitForClose.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				latchClosed.countDown();
			}
		});
		setBounds(100, 100, 434, 542);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setTitle(title);
		setContentPane(contentPane);
		// Null layout: every component below is placed by absolute setBounds inside the 434x542
		// frame.
		contentPane.setLayout(null);
		// Center within the screen
		this.setLocationRelativeTo(null);
		// LoadIcon always creates an ImageIcon, so this cast holds.
		this.setIconImage(((ImageIcon) this.iconWindow).getImage());

		JLabel lblTransmit = new JLabel("Transmit:");
		lblTransmit.setFont(lblTransmit.getFont().deriveFont(lblTransmit.getFont().getStyle() | Font.BOLD,
				lblTransmit.getFont().getSize() + 4.0f));
		lblTransmit.setBounds(10, 8, 97, 23);
		contentPane.add(lblTransmit);

		JComboBox<String> comboBoxTXParse = new JComboBox<String>();
		comboBoxTXParse.setBounds(346, 11, 72, 20);
		for (String s : PARSE_TYPES) {
			comboBoxTXParse.addItem(s);
		}

		contentPane.add(comboBoxTXParse);

		JLabel lblReceive = new JLabel("Receive:");
		lblReceive.setFont(lblReceive.getFont().deriveFont(lblReceive.getFont().getStyle() | Font.BOLD,
				lblReceive.getFont().getSize() + 4.0f));
		lblReceive.setBounds(10, 275, 97, 17);
		contentPane.add(lblReceive);

		JComboBox<String> comboBoxRXParse = new JComboBox<String>();
		comboBoxRXParse.setBounds(346, 275, 72, 20);
		for (String s : PARSE_TYPES) {
			comboBoxRXParse.addItem(s);
		}

		contentPane.add(comboBoxRXParse);

		JButton btnTransmit = new JButton("Transmit");
		btnTransmit.setBounds(10, 225, 89, 23);
		contentPane.add(btnTransmit);

		JButton btnClear = new JButton("Clear");
		btnClear.setBounds(264, 225, 72, 23);
		contentPane.add(btnClear);
		
		JButton btnLoad = new JButton("Load...");
		btnLoad.setBounds(346, 225, 72, 23);
		contentPane.add(btnLoad);		

		JScrollPane scrollPaneTX = new JScrollPane();
		scrollPaneTX.setBounds(10, 39, 408, 175);
		contentPane.add(scrollPaneTX);

		JTextPane textPaneTX = new JNonWrappingTextPane();
		textPaneTX.setSelectionColor(Color.GREEN);
		textPaneTX.setSelectedTextColor(Color.BLACK);
		textPaneTX.setCaretColor(Color.GREEN);
		textPaneTX.setForeground(Color.GREEN);
		textPaneTX.setBackground(Color.BLACK);
		textPaneTX.setFont(textPaneTX.getFont().deriveFont(textPaneTX.getFont().getStyle() | Font.BOLD,
				textPaneTX.getFont().getSize() + 2.0f));
		scrollPaneTX.setViewportView(textPaneTX);

		JScrollPane scrollPaneRX = new JScrollPane();
		scrollPaneRX.setBounds(10, 303, 408, 175);
		contentPane.add(scrollPaneRX);

		JTextPane textPaneRX = new JNonWrappingTextPane();
		textPaneRX.setSelectionColor(Color.YELLOW);
		textPaneRX.setSelectedTextColor(Color.BLACK);
		textPaneRX.setForeground(Color.YELLOW);
		textPaneRX.setBackground(Color.BLACK);
		textPaneRX.setFont(textPaneRX.getFont().deriveFont(textPaneRX.getFont().getStyle() | Font.BOLD,
				textPaneRX.getFont().getSize() + 2.0f));
		// Read-only; its text only ever comes from ReceiveActionListener.
		textPaneRX.setEditable(false);
		scrollPaneRX.setViewportView(textPaneRX);

		JSeparator separator = new JSeparator();
		separator.setBounds(0, 259, 428, 2);
		contentPane.add(separator);

		final JTextField textFieldStatusBar = new JTextField();
		textFieldStatusBar.setText(COPYRIGHT_STRING);
		textFieldStatusBar.setEditable(false);
		textFieldStatusBar.setBounds(0, 494, 428, 20);
		contentPane.add(textFieldStatusBar);

		JLabel lblComPort = new JLabel("");
		if (dev != null) {
			lblComPort.setText("Using " + dev.getPort());
		}
		lblComPort.setBounds(109, 229, 145, 14);
		contentPane.add(lblComPort);
		
		JLabel lblFormat1 = new JLabel("Format:");
		lblFormat1.setHorizontalAlignment(SwingConstants.TRAILING);
		lblFormat1.setBounds(295, 14, 46, 14);
		contentPane.add(lblFormat1);
		
		JLabel lblFormat2 = new JLabel("Format:");
		lblFormat2.setHorizontalAlignment(SwingConstants.TRAILING);
		lblFormat2.setBounds(295, 278, 46, 14);
		contentPane.add(lblFormat2);
		
		transmitListener = new TransmitActionListener(textPaneTX, comboBoxTXParse, textFieldStatusBar, dev);
		btnTransmit.addActionListener(transmitListener);
		receivedListener = new ReceiveActionListener(textPaneRX, comboBoxRXParse, textFieldStatusBar);
		// Changing the receive format only re-renders the stored bytes; it starts no new transfer.
		comboBoxRXParse.addActionListener(receivedListener);

		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the transmit pane is cleared; the stored bytes and the receive pane are
				// kept.
				textPaneTX.setText(null);
			}
		});
		
		btnLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				FileNameExtensionFilter ffiltText =  new FileNameExtensionFilter("Text Files (*.txt)", "txt");
				fc.addChoosableFileFilter(ffiltText);
				fc.setFileFilter(ffiltText);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// Set the starting folder to the startup folder
				fc.setCurrentDirectory(new File(AppProperties.getProperties().getProperty("user.dir")));
				int ret = fc.showOpenDialog(null);
				if (ret == JFileChooser.APPROVE_OPTION)
				{
					File f = fc.getSelectedFile();
					try {
						System.out.println("Opening " + f);
						FileReader fr = new FileReader(f);
						BufferedReader br = new BufferedReader(fr);
						// The file contents replace whatever was in the transmit pane.
						textPaneTX.read(br, null);
						br.close();
					} catch (FileNotFoundException ex) {
						System.out.println("Cannot find file " + f);
						// The red error stays until the next transmission resets the status bar.
						textFieldStatusBar.setForeground(Color.RED);
						textFieldStatusBar.setText("Error: Cannot find file " + f);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}				
			}
		});
	}

	/**
	 * Display the UI and wait for the user to close it.
	 */
	public void showAndWaitForClose() {
		// Blocks the caller until the frame is disposed. It must not run on the event dispatch
		// thread, or the close could never be processed.
		setVisible(true);
		try {
			latchClosed.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private class TransmitActionListener implements ActionListener {
		private final JTextPane tp;
		private final JComboBox<String> type;
		private final JTextField error;
		private final FT9xxSPI spi;

		public TransmitActionListener(JTextPane tp, JComboBox<String> type, JTextField error, FT9xxSPI spi) {
			this.tp = tp;
			this.type = type;
			this.error = error;
			this.spi = spi;
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Each click runs the whole transmission on the worker, after any earlier one.
			worker.execute(new Runnable() {

				@Override
				public void run() {
					String parse = (String) type.getSelectedItem();
					String text = tp.getText();
					// Reset the status bar so an error from the previous run does not linger.
					error.setForeground(Color.BLACK);
					error.setText(MainUI.COPYRIGHT_STRING);
					// Clear up any previously received bytes:
					try {
						receivedBytes.clear();
						if (text != null && text.length() > 0) {

							// Lines are split on any line ending ("\r\n", "\n" or "\r"), one transfer
							// a line.
							for (String line : text.split("\\R")) {
								System.out.println("Transferring \"" + line + "\" as " + parse);
								byte[] data = parse(line, parse);
								// A longer line aborts the rest of the transmission, and replies
								// already stored for earlier lines are discarded.
								if (data.length > 255) {
									throw new TooMuchDataException();
								}
								if (spi != null) {
									// With a device, store the bytes it sent back; without one,
									// store the sent bytes themselves.
									receivedBytes.add(spi.transfer(data));
								} else {
									receivedBytes.add(data);
								}
							}
						}

					} catch (NumberFormatException e) {
						// Every failure empties the stored bytes, so the receive pane shows
						// nothing rather than a partial result.
						receivedBytes.clear();
						error.setForeground(Color.RED);
						error.setText("Error: Unknown Number. " + e.getMessage());
					} catch (UnknownArgumentException e) {
						receivedBytes.clear();
						error.setForeground(Color.RED);
						error.setText("Error: Unknown Argument. " + parse);
					} catch (TooMuchDataException e) {
						receivedBytes.clear();
						error.setForeground(Color.RED);
						error.setText("Error: Too many bytes in a transfer");
					} catch (Exception e) {
						receivedBytes.clear();
						e.printStackTrace();
						error.setText(e.toString());
					} finally {
						// This runs even after an error, so the receive pane always reflects the
						// new, possibly empty, set.
						receivedListener.actionPerformed(null);
					}
				}
			});
		}

		/***
		 * Parse the output
		 * 
		 * @param line
		 *            The line to parse
		 * @param parseTo
		 *            The format the line is in.
		 * @return a byte[] of the parsed data
		 * @throws NumberFormatException
		 *             If there was a non parsable byte to send
		 * @throws UnknownArgumentException
		 *             If the transfer format is not supported
		 */
		private byte[] parse(String line, String parseTo) throws NumberFormatException, UnknownArgumentException {
			byte[] data = null;
			if (parseTo == PARSE_TYPES[0]) {
				// Text mode sends the line's bytes in the platform default charset.
				data = line.getBytes();
			} else if (parseTo == PARSE_TYPES[1] || parseTo == PARSE_TYPES[2]) {
				int radix;
				if (parseTo == PARSE_TYPES[1]) {
					radix = 10;
				} else if (parseTo == PARSE_TYPES[2]) {
					radix = 16;
				} else {
					throw new UnknownArgumentException();
				}
				// Tokens are whitespace-separated, e.g. hex "0A ff 10" gives 10, 255, 16. Leading
				// whitespace or an empty line yields an empty token, which parseInt rejects.
				String[] sdata = line.split("\\s+");
				data = new byte[sdata.length];
				for (int i = 0; i < sdata.length; i++) {
					int b = Integer.parseInt(sdata[i], radix);
					if (b > 255) {
						throw new NumberFormatException("For input string \"" + sdata[i] + "\"");
					}
					// Values 128..255 become the same bit pattern as a signed byte: 200 becomes
					// -56. Negative input down to -128 is accepted as typed.
					if (b > 127) {
						b = b - 256;
					}
					if (b > 127) {
						throw new NumberFormatException("For input string \"" + sdata[i] + "\"");
					} else if (b < -128) {
						throw new NumberFormatException("For input string \"" + sdata[i] + "\"");
					}
					data[i] = (byte) b;
				}
			} else {
				throw new UnknownArgumentException();
			}
			return data;
		}

		/**
		 * Thrown when an improper format is specified to
		 * {@link #parse(String, String)}
		 */
		private class UnknownArgumentException extends Exception {
			private static final long serialVersionUID = 1L;
		}

		/**
		 * Thrown when a single transfer holds more than 255 bytes.
		 */
		private class TooMuchDataException extends Exception {
			private static final long serialVersionUID = 1L;
		}
	}

	/**
	 * Listener for the Receive format combo box. The
	 * {@link TransmitActionListener} also calls it after each transmission.
	 */
	private class ReceiveActionListener implements ActionListener {
		/**
		 * Renders every stored transfer in the selected format, one transfer per line.
		 */
		private JTextPane tp;
		private JComboBox<String> type;

		public ReceiveActionListener(JTextPane tp, JComboBox<String> type, JTextField error) {
			this.tp = tp;
			this.type = type;
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			worker.execute(new Runnable() {

				@Override
				public void run() {
					StringBuilder sb = new StringBuilder();

					String parseTo = (String) type.getSelectedItem();
					try {
						for (byte[] transfer : receivedBytes) {
							sb.append(parse(transfer, parseTo));
							sb.append("\r\n");
						}
						tp.setText(sb.toString());
					} catch (UnknownArgumentException e) {
						// An unknown format blanks the pane.
						tp.setText("");
					}

				}

			});

		}

		/**
		 * Parse the byte[] out
		 * 
		 * @param data
		 *            The data to parse
		 * @param parseTo
		 *            What format to parse the data to
		 * @return The parsed string
		 * @throws UnknownArgumentException
		 *             If the format is not supported.
		 */
		private String parse(byte[] data, String parseTo) throws UnknownArgumentException {
			StringBuilder sb = new StringBuilder();
			if (parseTo == PARSE_TYPES[0]) {
				// Decoded with the platform default charset, the one text mode sends with.
				sb.append(new String(data));
			} else if (parseTo == PARSE_TYPES[1]) {
				for (int i = 0; i < data.length; i++) {
					// Shown unsigned: -56 prints as 200.
					sb.append(data[i] < 0 ? data[i] + 256 : data[i]);
					if (i < data.length - 1) { // Don't put a space on the last
												// byte
						sb.append(" ");
					}
				}
			} else if (parseTo == PARSE_TYPES[2]) {

				for (int i = 0; i < data.length; i++) {
					//This gracefully converts unsigned byte to hex.
					int b = data[i]; 
					String s = String.format("%02X", b);
					// A negative byte formats as eight digits ("FFFFFFFF" for -1), so keep only
					// the last two; 10 gives "0A".
					sb.append(s.substring(s.length() - 2));
					if (i < data.length - 1) { // Don't put a space on the last
												// byte
						sb.append(" ");
					}
				}
			} else {
				throw new UnknownArgumentException();
			}
			return sb.toString();
		}
		/**
		 * Thrown when an improper format is specified to
		 * {@link #parse(byte[], String)}
		 */
		private class UnknownArgumentException extends Exception {
			private static final long serialVersionUID = 1L;
		}
	}
}
