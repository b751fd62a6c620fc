package com.elnovik.swing;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

/**
 * A JLabel that shows its text as a link and opens the url in the desktop's browser when
 * clicked.
 */
public class JHyperlinkLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public JHyperlinkLabel(final String url, final String text) {
		super("<html><a href=\"\">" + text + "</a></html>");
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A failure (no browser, no desktop support, a bad address) is only printed.
				try {
					Desktop.getDesktop().browse(new URI(url));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
}
